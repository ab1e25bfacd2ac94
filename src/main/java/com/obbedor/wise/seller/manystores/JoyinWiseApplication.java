/*
 * Runs once per process start. It initialises AppConstants and ContextManager with the application
 * context and copies three URL strings from resources into static fields for other code to read.
 */
package com.obbedor.wise.seller.manystores;

import android.app.Application;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.common.ContextManager;

public class JoyinWiseApplication extends Application {
	private static boolean initialized = false;

	public static String orderUrl;
	public static String submitFeedBackUrl;
	public static String salePayUrl;

	@Override
	public void onCreate() {
		super.onCreate();

		AppConstants.init(getApplicationContext());

		// These static URLs stay null until onCreate has run.
		orderUrl = getString(R.string.order_url);
		submitFeedBackUrl = getString(R.string.submit_feed_back_url);
		salePayUrl = getString(R.string.sale_pay_url);

		ContextManager.getInstance().init(getApplicationContext());
	}
}
