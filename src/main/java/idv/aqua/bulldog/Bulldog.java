/*
 * Activity with two paths. On a launch without instrumentation it starts BootstrapInstrumentation
 * and finishes. Once launched under instrumentation it shows the main screen or the ad screen and
 * starts BulldogService. The buttons and lifecycle reach the service only through broadcasts: set
 * temp path, stop service, and start or stop hotkey detection. Every pause finishes the activity,
 * so the static mMainScreen and mHandler carry the screen choice and the pending timer over to the
 * next instance.
 */
package idv.aqua.bulldog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class Bulldog extends Activity {
	private static final String TAG = "Bulldog";
	public static final String TEMP_PATH_STORAGE = "temp_path";
	public static final String TEMP_PATH_KEY     = "temp-path";
	public static final String DEFAULT_TEMP_PATH = "";
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * Set true only on the instrumented path; onDestroy ends the whole process while it is false.
	 */
	private boolean mIsInstrummented = false;
	/**
	 * Static so the next instance reopens the screen that was showing when the last one finished.
	 */
	private static boolean mMainScreen = true;
	private Button mConfigTempPath;
	private Button mStopService;
	private Button mAdBotton;
	private AdView mAdView;
	/**
	 * Static, as every pause finishes this activity: the instance the user returns to must reach
	 * the timer that the one left behind posted.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Posted 22000 ms after the user leaves through the ad. It fires only if no onResume has
	 * removed it first; it then broadcasts AD_CLICK and puts the main screen back.
	 */
	private Runnable timer = new Runnable() {
		@Override
		public void run() {
			sendBroadcast(new Intent("android.intent.action.AD_CLICK"));
			mMainScreen = true;
			loadMainScreen();
			Toast.makeText(Bulldog.this, "【Moonlit Team 汉化出品】感谢支持！", Toast.LENGTH_LONG).show();
		}
	};
	
	private void switchToAd() {
		mMainScreen = false;
		setContentView(R.layout.ad_screen);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layout);
        // The old banner is detached and destroyed before a new one is made, so repeated switches
        // keep one AdView in the layout.
        if (mAdView != null) {
        	layout.removeView(mAdView);
        	mAdView.destroy();
        	mAdView = null;
        }
        
        mAdView = new AdView(this, AdSize.BANNER, AD_UNIT_ID);
        layout.addView(mAdView);
       	
        mAdView.setAdListener(new AdListener() {
			@Override
			public void onDismissScreen(Ad ad) { }
	
			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
				Toast.makeText(getApplicationContext(), "Sorry, can NOT get advertisement. Please try again later.", Toast.LENGTH_LONG).show();
			}
	
			@Override
			public void onLeaveApplication(Ad ad) {
				mHandler.postDelayed(timer, 22000);
			}
	
			@Override
			public void onPresentScreen(Ad ad) {}
	
			@Override
			public void onReceiveAd(Ad ad) {}
		});
        
     // Initiate a generic request to load it with an ad
        mAdView.loadAd(new AdRequest());
	}
	
	private void loadMainScreen() {
		setContentView(R.layout.main);
		mConfigTempPath = (Button)findViewById(R.id.btn_config_cache_path);
        mStopService = (Button)findViewById(R.id.btn_stop_service);
        mAdBotton = (Button)findViewById(R.id.btn_go_ad);
        
        mConfigTempPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(Bulldog.this);
				final View pathView = factory.inflate(R.layout.temp_path_config, null);
				final EditText pathEdit = (EditText)pathView.findViewById(R.id.temp_file_path);
				// The dialog is prefilled from the stored preference, or DEFAULT_TEMP_PATH when
				// none is stored. Confirming only broadcasts the typed path; nothing here writes
				// the preference.
				SharedPreferences sp = getSharedPreferences(Bulldog.TEMP_PATH_STORAGE, Context.MODE_PRIVATE);
				String path = sp.getString(Bulldog.TEMP_PATH_KEY, Bulldog.DEFAULT_TEMP_PATH);
				pathEdit.setText(path);
				
				AlertDialog dialog = new AlertDialog.Builder(Bulldog.this)
					.setTitle("临时文件路径")
					.setMessage("设置临时文件路径，如\"/sdcard\"。这可能需要几百MB。即时搜索结果会丢失。")
					.setView(pathView)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("android.intent.action.SET_TEMP_PATH");
							intent.putExtra("path", pathEdit.getText().toString());
							sendBroadcast(intent);
						}
					})
					.setNegativeButton("取消", null)
					.create();
				
				dialog.show();
			}
        	
        });
        
        mStopService.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		stopService();
        		// The stop request goes out as a broadcast and does not wait for the service
        		// before finishing.
        		finish();
        	}
        });
        
        mAdBotton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToAd();
			}
        	
        });
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
	    super.onCreate(savedInstanceState);
	    
	    // Not yet under instrumentation: this instance launches BootstrapInstrumentation and
	    // finishes, and because mIsInstrummented stays false, its onDestroy then exits the
	    // process.
	    if (!BootstrapInstrumentation.isBootstraped()) {
	    	ComponentName component = new ComponentName(this, BootstrapInstrumentation.class);
	    	startInstrumentation(component, null, null);
	    	finish();
	    } else {
	    	mIsInstrummented = true;
	    	
	    	// The screen choice comes from the static flag, so an instance finished on the ad
	    	// screen comes back on it.
	    	if (mMainScreen)
	    		loadMainScreen();
	    	else
	    		switchToAd();
	    	
	        startService(new Intent(getApplicationContext(), BulldogService.class));
	    }
	}
	
	private void stopHotkeyDetection() {
		sendBroadcast(new Intent("android.intent.action.STOP_HOTKEY_DETECTION"));
	}
	
	private void startHotkeyDetection() {
		sendBroadcast(new Intent("android.intent.action.START_HOTKEY_DETECTION"));
	}
	
	private void stopService() {
    	sendBroadcast(new Intent("android.intent.action.STOP_SERVICE"));
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
	    super.onResume();
	    // Coming back before the 22000 ms delay cancels the pending timer, whichever instance
	    // posted it.
	    mHandler.removeCallbacksAndMessages(null);
	    // Hotkey detection runs only while this activity is not in front: it is stopped here and
	    // started again in onPause.
	    stopHotkeyDetection();
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		startHotkeyDetection();
		// Finishing on every pause means no instance stays behind; the next launch builds a new
		// one from the static state.
		finish();
	    super.onPause();
	}
	
	@Override
	public void onStop() {
		Log.i(TAG, "onStop()");
	    super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// On the ad screen, Back returns to the main screen instead of leaving the activity.
		if (!mMainScreen) {
			mMainScreen = true;
			loadMainScreen();
		} else
			super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
	    super.onDestroy();
	    
	    if (!mIsInstrummented)
	    	System.exit(0);
        else if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
	}
}
