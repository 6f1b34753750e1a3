/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves. There is no ad
 * network here: this banner is a plain grey box of the ad's size, loadAd tells the listener that no
 * ad came, and it never reports a click.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View implements Ad {
    private AdListener mListener;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density),
                (int) (size.height * density)));
        setBackgroundColor(Color.GRAY);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * The request is ignored, unlike the SDK, which sends it to fetch an ad.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
    }
}
