package com.obbedor.wise.seller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.obbedor.wise.seller.activity.Splash;
import com.obbedor.wise.seller.activity.help.HelpActivity;

import org.junit.Test;
import server.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the launcher activity under Robolectric, follows the
 * activities the app starts until one stays, and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

	@Test
	public void start() throws Exception {
		// the stand-in server on the address the app is set to (http_server_ip), its state kept in a file
		if (System.getProperty("standin.state") == null)
			System.setProperty("standin.state", "target/stand-in-state.json");
		StandInServer server = new StandInServer();
		server.start(Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.http_server_ip).replaceAll(".*:", "")));
		try {
			run();
		} finally {
			server.stop();
		}
	}

	private void run() throws Exception {
		Activity shown = Robolectric.buildActivity(Splash.class).setup().get();
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 4000) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				shown = Screens.start(next);
				quietSince = System.currentTimeMillis();
			} else if (shown instanceof HelpActivity && !shown.isFinishing()) {
				// the first run's help pages wait for the user: page to the last one and tap start
				System.out.println("==== screen ====\n" + Screens.describe(shown) + "\n================");
				ViewPager pager = (ViewPager) shown.findViewById(R.id.helpPager);
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				shadowOf(Looper.getMainLooper()).idle();
				shown.findViewById(R.id.iv_start).performClick();
			}
			Thread.sleep(50);
		}
		System.out.println("==== screen ====\n" + Screens.describe(shown) + "\n================");
	}
}
