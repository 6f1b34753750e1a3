/*
 * Runs as instrumentation: onCreate raises the static flag that Bulldog checks, and start() leads
 * to onStart, which launches Bulldog in a new task and waits for the main thread to go idle.
 */
package idv.aqua.bulldog;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

public class BootstrapInstrumentation extends Instrumentation {
	private static boolean mIsBootstraped = false;
	
	protected static boolean isBootstraped() {
		return mIsBootstraped;
	}
	
	@Override
	public void onCreate(Bundle arguments) {
		super.onCreate(arguments);
		// The flag is set before start(), so the Bulldog launched from onStart takes its normal
		// path instead of starting instrumentation again.
		mIsBootstraped = true;
		start();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(getTargetContext(), Bulldog.class);
		getTargetContext().startActivity(intent);
		waitForIdleSync();
	}
}
