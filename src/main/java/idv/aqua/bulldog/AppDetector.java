/*
 * Finds the app behind the first of up to ten running tasks whose base activity's package name
 * equals a running process name, and caches its label, pid, icon and base activity class name for
 * the getters. Call detectApp() first: until it finds a match the getters return null or 0, and
 * afterwards they keep the last match. An exception during the scan is only printed, so a failure
 * after the label and pid are set leaves the fields partly updated.
 */
package idv.aqua.bulldog;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.List;

class AppDetector {
	private ActivityManager mActivityManager;
	private PackageManager mPackageManager;
	private String mAppLabel;
	private int mAppPid;
	private Drawable mAppIcon;
	private String mActivityName;
	
	public AppDetector(ActivityManager am, PackageManager pm) {
		mActivityManager = am;
		mPackageManager = pm;
	}
	
	public String getAppName() {
		return mAppLabel;
	}
	
	public int getAppPid() {
		return mAppPid;
	}
	
	public Drawable getAppIcon() {
		return mAppIcon;
	}
	
	public String getActivityName() {
		return mActivityName;
	}
	
	public void detectApp()
	{
		///// Detect foreground app /////
		try {
			List<ActivityManager.RunningAppProcessInfo> processList = mActivityManager.getRunningAppProcesses();
			// At most ten tasks are listed; they are taken in the order returned, and the scan
			// stops at the first one that matches.
			List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(10);
			for (ActivityManager.RunningTaskInfo task : taskList)
			{
				ComponentName component = task.baseActivity;
				ApplicationInfo appInfo = mPackageManager.getApplicationInfo(component.getPackageName(), 0);
				ActivityManager.RunningAppProcessInfo processInfo = null;
				for (ActivityManager.RunningAppProcessInfo pInfo : processList)
				{
					if (pInfo.processName.equals(component.getPackageName()))
					{
						processInfo = pInfo;
						break;
					}
				}
				// A task whose package has no process of the same name is skipped and leaves the
				// fields as they were.
				if (processInfo == null) continue;
				
				mAppLabel = mPackageManager.getApplicationLabel(appInfo).toString();
				mAppPid = processInfo.pid;
				mAppIcon = mPackageManager.getActivityIcon(task.baseActivity);
				mActivityName = component.getClassName();
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace(); 
		}
	}
}
