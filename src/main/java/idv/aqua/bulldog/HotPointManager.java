/*
 * Keeps a small floating system-alert icon on screen and forwards its taps and long presses to a
 * listener. The window can be widened to hold one extra view next to the icon. A visibility flag
 * makes show and hide add or remove the window only once each. Position, alpha and extra-view
 * changes take effect by hiding and re-showing, since the layout params are handed over only in
 * addView. stop sets a flag that no method here clears, so show does nothing after it. The
 * vanishing time decides the icon's opacity on each show: negative keeps it opaque, zero makes it
 * invisible at once, and a positive number of seconds schedules mClearSprite to clear it later.
 */
package idv.aqua.bulldog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

class HotPointManager {
    public interface HotPointClickListener {
        public void onClick();
        public void onLongClick();
    }
    
    final static String TAG = "HotPointManager"; 
    /**
     * Gets onClick for a tap on the icon and onLongClick for a long press; the long press is
     * consumed, so no click follows it.
     */
    HotPointClickListener mListener;
    
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mHotPointLayout;
    private View mHotPoint;
    private ImageView mHotPointIcon;
    private ViewGroup mExtraViewContainer;
    
    /**
     * The Handler is bound to the constructing thread's looper, so mClearSprite runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Only hides the icon's pixels with alpha 0; the window stays attached and the icon still
     * takes clicks. When an extra view is open, the toggle re-shows the window, which sets alpha
     * 255 and posts this runnable again; the next line then clears it at once, and the re-posted
     * run later finds no extra view and only clears again.
     */
    private Runnable mClearSprite = new Runnable() {
        @Override
        public void run() {
            if (mHasExtraView)
                toggleExtraView(null);
            mHotPointIcon.setAlpha(0);
        }
    };
    
    /**
     * Mirrors whether mHotPoint is attached to the window manager, so addView and removeView are
     * never called twice in a row.
     */
    private boolean mIsHotPointVisible = false;
    // when stop is called, even if show() is called, the hot point should
    // not be show, so keep a stop flag here.
    private boolean mIsStop = false;
    private boolean mHasExtraView = false;
    
    /**
     * -1 by default, so the icon never vanishes until setVanishingTime is called.
     */
    private int mVanishingTime;
    
    public HotPointManager(HotPointClickListener listener, 
            WindowManager windowManager, Context context) {
        mListener = listener;
        mWindowManager = windowManager;
        mHotPoint = LayoutInflater.from(context).inflate(R.layout.hot_point_view, null);
        mHotPointIcon = (ImageView) mHotPoint.findViewById(R.id.hot_point_icon);
        mExtraViewContainer = (ViewGroup) mHotPoint.findViewById(R.id.extra_view_container);
        // Pixel size of a 40-dp icon, used as both width and height of the window.
        int size = getSize();
        
        mHotPointIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick();
            }
        });
        
        mHotPointIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.onLongClick();
                return true;
            }
        });
        
        mHotPointLayout = new WindowManager.LayoutParams();
        mHotPointLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        mHotPointLayout.width = size;
        mHotPointLayout.height = size;
        mHotPointLayout.x = 0;
        mHotPointLayout.y = 0;
        mHotPointLayout.format = PixelFormat.RGBA_8888;
        // NOT_TOUCH_MODAL lets touches outside this small window reach the apps below, and
        // NOT_FOCUSABLE keeps key input away from it.
        mHotPointLayout.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Window-level translucency, separate from the icon's own alpha, which the vanishing time
        // controls.
        mHotPointLayout.alpha = 0.3f;
        mVanishingTime = -1;
    }
    
    public void show() {
        if (!mIsStop && !mIsHotPointVisible) {
            mIsHotPointVisible = true;
            
            // With an extra view the window is five icon sizes wide; the height stays one icon
            // size.
            if (mHasExtraView)
                mHotPointLayout.width = getSize() * 5;
            else
                mHotPointLayout.width = getSize();
                
            mWindowManager.addView(mHotPoint, mHotPointLayout);
            
            if (mVanishingTime < 0)
                mHotPointIcon.setAlpha(255);
            else if (mVanishingTime == 0)
                mHotPointIcon.setAlpha(0);
            else {
                mHotPointIcon.setAlpha(255);
                mHandler.removeCallbacks(mClearSprite);
                // Example: 3 seconds posts the runnable for 3000 ms; removing it first leaves only
                // one pending clear.
                mHandler.postDelayed(mClearSprite, mVanishingTime * 1000);
            }
        }
    }
    
    public void hide() {
        if (mIsHotPointVisible) {
            mIsHotPointVisible = false;
            mWindowManager.removeView(mHotPoint);
            // Cancels a pending clear so it cannot fire while the view is detached.
            mHandler.removeCallbacks(mClearSprite);
        }
    }
    
    /**
     * Does not resize or re-add the window by itself; toggleExtraView follows it with hide and
     * show so the width shrinks.
     */
    public void removeExtraView() {
        mHasExtraView = false;
        mExtraViewContainer.removeAllViews();
    }
    
    /**
     * A null view is harmless only when an extra view is already shown, because then the remove
     * branch runs. Both branches re-add the window, which also shows it if it was hidden, unless
     * stop was called.
     */
    public void toggleExtraView(View view) {
        if (mHasExtraView) {
            removeExtraView();
            hide();
            show();
        } else {
            mHasExtraView = true;
            mExtraViewContainer.addView(view);
            hide();
            show();
        }
    }
    
    public void stop() {
        mIsStop = true;
        hide();
    }

    public void setVanishingTime(int second) {
        mVanishingTime = second;
    }
    
    public int getVanishingTime() {
        return mVanishingTime;
    }
    
    /**
     * The new offsets are stored even when hidden and apply on the next show.
     */
    public void setPosition(int x, int y) {
        mHotPointLayout.x = x;
        mHotPointLayout.y = y;
        if (mIsHotPointVisible) {
            hide();
            show();
        }
    }
    
    public void setAlpha(float alpha) {
        // An exact float comparison skips the costly re-add when the value is unchanged.
        if (mHotPointLayout.alpha != alpha) {
            mHotPointLayout.alpha = alpha;
            if (mIsHotPointVisible) {
                hide();
                show();
            }
        }
    }
    
    public float getAlpha() {
        return mHotPointLayout.alpha;
    }
    
    private int getSize() {
        DisplayMetrics metric = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metric);
        // Example: densityDpi 240 gives 40 * 240 / 160 = 60 px; integer division truncates, so 213
        // dpi gives 53.
        return 40 * metric.densityDpi / 160;
    }
}
