package com.obbedor.wise.seller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.obbedor.app.core.common.LuaUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: start screens as the app does, wait for background work, read what is shown. */
public class Screens {

	/** Starts the activity that an intent of the app names (explicit or by its action). */
	public static Activity start(Intent intent) throws Exception {
		Class<?> cls;
		if (intent.getComponent() != null) {
			cls = Class.forName(intent.getComponent().getClassName());
		} else {
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(intent, 0);
			if (found.isEmpty())
				throw new AssertionError("no activity for " + intent);
			cls = Class.forName(found.get(0).activityInfo.name);
		}
		return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
	}

	public static Activity start(String action) throws Exception {
		return start(new Intent(action));
	}

	/** The next activity the app started, started in turn; null when none. */
	public static Activity next() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Runs the main looper and lets background threads work until the condition holds (60 s at most: the machine may be busy). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits until the app starts another activity and starts it. */
	public static Activity waitNext() throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return found[0] != null;
			}
		});
		return start(found[0]);
	}

	/** Runs Lua text on the app's one Lua state, holding its lock as the app's own calls do: the screens' queries may still run. */
	public static int lua(String text) {
		synchronized (LuaUtil.class) {
			return LuaUtil.getLua().LdoString(text);
		}
	}

	/** Pulls a list down from its top and lets go, as a finger does, then lets a long press's time pass. */
	public static void pull(ListView rows) {
		long t = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 405, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 405, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the latest dialog shown, joined. */
	public static String lastDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || d.getWindow() == null ? "" : String.join("|", texts(d.getWindow().getDecorView()));
	}

	/** The visible texts under a view, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence h = ((TextView) v).getHint();
			if (t != null && t.length() > 0)
				out.add(t.toString());
			else if (h != null && h.length() > 0)
				out.add("[" + h + "]");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** What a person sees: the activity, its title and its visible texts. */
	public static String describe(Activity a) {
		return a.getClass().getName() + "\n" + a.getTitle() + "\n" + String.join(" | ", texts(a.getWindow().getDecorView()));
	}
}
