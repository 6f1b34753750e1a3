/*
 * Shows a full-screen, 80%-opaque system-alert overlay on which the user touches to place an icon,
 * then reports where it was placed. Each touch on the frame moves the icon under the finger and
 * records the touch point relative to the central view. Tapping the icon passes that point to
 * onConfigDone and removes the overlay. Releasing the back key calls onCancel and removes it
 * instead. show must come first, because both paths end in hide, which removes the frame from the
 * window manager.
 */
package idv.aqua.bulldog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

public class HotPointConfig {
    final static String TAG = "HotPointConfig";
    
    public interface HotPointConfigListener {
        public void onConfigDone(int x, int y);
        public void onCancel();
    }
    
    /**
     * Receives exactly one callback per dismissal: onConfigDone when the icon is tapped, or
     * onCancel on back.
     */
    private HotPointConfigListener mListener;
    
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mHotPointLayout;
    private AbsoluteLayout mAbsLayout;
    private View mCenterView;
    private View mHotPoint;
    private View mFrame;
    
    /**
     * Half the icon width, so the icon's centre rather than its corner lands under the finger.
     */
    private int mOffset;

    // x, y coordinate relative to mCenterView
    private int mPosX = 0;
    private int mPosY = 0;
    
    /**
     * True until the first touch, so the icon is moved into the absolute layout only once; a
     * second addView of a view that already has a parent would throw.
     */
    private boolean mInitial = true;
    
    public HotPointConfig(HotPointConfigListener listener,
            WindowManager windowManager, Context context) {
        mListener = listener;
        
        mWindowManager = windowManager;
        
        mFrame = LayoutInflater.from(context).inflate(R.layout.hot_point_location_config, null);
        mCenterView = mFrame.findViewById(R.id.central_point);
        mAbsLayout = (AbsoluteLayout) mFrame.findViewById(R.id.abs_layout);
        mHotPoint = mFrame.findViewById(R.id.hot_point_icon);
        
        mHotPointLayout = new WindowManager.LayoutParams();
        // A system-alert window sits above other apps, and FILL_PARENT in both dimensions lets the
        // frame catch touches anywhere on screen.
        mHotPointLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        mHotPointLayout.width = WindowManager.LayoutParams.FILL_PARENT;
        mHotPointLayout.height = WindowManager.LayoutParams.FILL_PARENT;
        mHotPointLayout.format = PixelFormat.RGBA_8888;
        mHotPointLayout.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mHotPointLayout.alpha = 0.8f;
        
        mHotPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the last touch point; if the frame was never touched this is (0, 0), the
                // top-left corner of the central view.
                mListener.onConfigDone(mPosX, mPosY);
                HotPointConfig.this.hide();
            }
        });
        
        mFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mInitial) {
                    mInitial = false;
                    // move icon to absolute position
                    ((ViewGroup) mHotPoint.getParent()).removeView(mHotPoint);
                    mAbsLayout.addView(mHotPoint);
                }
                    
                // Example: icon width 60 gives offset 30, so a touch at (200, 300) puts the icon
                // at (170, 270), centred on the finger. mPosX is then 200 minus the central view's
                // left edge within its parent.
                mOffset = mHotPoint.getWidth() >> 1;
                
                mPosX = (int) event.getX() - mCenterView.getLeft();
                mPosY = (int) event.getY() - mCenterView.getTop();
                
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) 
                    mHotPoint.getLayoutParams();
                
                params.x = (int) event.getX() - mOffset;
                params.y = (int) event.getY() - mOffset;
                mHotPoint.setLayoutParams(params);
                
                // Consuming the event keeps move events coming, so the icon follows a drag and not
                // just the first press.
                return true;
            }
        });
        
        // Without touch-mode focus the frame would not get key events, and the back-key listener
        // below would never fire.
        mFrame.setFocusableInTouchMode(true);
        mFrame.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Acts only on key release, so one back press cancels once; the down event returns
                // false and is not consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    mListener.onCancel();
                    HotPointConfig.this.hide();
                    ret = true;
                }
                return ret;
            }
        });
    }
    
    public void show() {
        mWindowManager.addView(mFrame, mHotPointLayout);
    }
    
    private void hide() {
        mWindowManager.removeView(mFrame);
    }

}
