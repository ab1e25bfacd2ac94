/*
 * Checks that a push message received while logged in ends in a notification whose tap opens the
 * report screen. A fresh account is logged in, then an in-package message-received broadcast
 * carries a JSON extra of type "1". The test polls until the notification manager holds a
 * notification, starts the intent saved in its content PendingIntent, and checks the screen's
 * class, its Type extra and its heading.
 */
package com.obbedor.app.core.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message of the day's business report, received while logged in: its notification opens that report. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void aReportPushOpensTheBusinessReport() throws Exception {
		Accounts.registerAndLogin();
		Context app = RuntimeEnvironment.getApplication();
		// Package category and setPackage keep the broadcast to this app's own receivers.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
				.setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"1\",\"content\":\"昨日经营状况\",\"productversion\":\"1\"}"));
		// waitFor idles the main looper and polls every 20 ms for up to 60 s, so posting the
		// notification may happen off the main thread.
		Screens.waitFor(() -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// getSavedIntent is the intent a tap would fire; Screens.start resolves and launches it
		// the way the system would.
		Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
		Activity report = Screens.start(tapped);
		assertEquals("com.obbedor.wise.seller.activity.report.ReportActivity", report.getClass().getName());
		assertEquals(408, report.getIntent().getIntExtra("Type", 0));
		Screens.waitFor(() -> Screens.texts(report.getWindow().getDecorView()).contains("经营状况报告"));
	}
}
