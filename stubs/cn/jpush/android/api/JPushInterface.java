// Stand-in for the JPush push service client (no client package is served). There is no push
// service behind it: nothing is registered and no message ever arrives, so it only keeps the names
// the app's receiver listens for and answers alias requests with a failure.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class JPushInterface {

	/** The broadcast action of a custom message; JPushReceiver's intent-filter names it. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** The Bundle key of a message's extra JSON text. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	/** The answer to an alias request made while the push service is not running. */
	public static final int ERROR_PUSH_STOPPED = 6012;

	private static boolean debugMode = false;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/** Would start the push service; there is none, so this only logs in debug mode. */
	public static void init(Context context) {
		if (debugMode) {
			Log.d("JPush", "init: no push service in this build");
		}
	}

	/** Page statistics of the push service: nothing to record. */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * The alias is not registered anywhere, so the callback is told so (ERROR_PUSH_STOPPED) on the
	 * main thread, after this call returns, as the real service answers.
	 */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(ERROR_PUSH_STOPPED, alias, null);
			}
		});
	}
}
