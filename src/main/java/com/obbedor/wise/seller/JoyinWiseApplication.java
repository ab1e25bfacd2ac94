/*
 * Holds process-wide static state for the app: three server URLs, plus login, network and debug
 * flags that other code sets and reads through static accessors. onCreate fills the URLs from
 * string resources after initializing AppConstants. It then initializes AppInitializer with the
 * application context and starts JPush with its debug logging turned on.
 */
package com.obbedor.wise.seller;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.obbedor.app.core.common.AppConstants;

/**
 * 应用程序基类
 * 
 */
public class JoyinWiseApplication extends Application {
	/**
	 * These stay null until onCreate reads them from the string resources.
	 */
	public static String orderUrl;
	public static String feedBackUrl;
	public static String salePayUrl;

	private static boolean appFlag = false;

	public static void setAppFlag(boolean appFlag) {
		JoyinWiseApplication.appFlag = appFlag;
	}
	
	public static boolean getAppFlag() {
		return appFlag;
	}
	
	private static boolean networkAvailable;
	
	public static void setNetworkAvailable(boolean networkAvailable) {
		JoyinWiseApplication.networkAvailable = networkAvailable;
	}
	
	public static boolean getNetworkAvailable() {
		return networkAvailable;
	}
	
	public static boolean isNetworkAvailable() {
		return networkAvailable;
	}
	
	/** 联网登录状态 */
	public static boolean isOnline() {
		// isOnline and isSyncPromptEnabled both return appFlag, so a single setAppFlag call
		// switches both.
		return appFlag;
	}
	
	public static boolean isSyncPromptEnabled() {
		return appFlag;
	}
	
	private static boolean debugFlag;
	
	public static void setDebugFlag(boolean debugFlag) {
		JoyinWiseApplication.debugFlag = debugFlag;
	}
	
	public static boolean getDebugFlag() {
		return debugFlag;
	}
	
	/** 初始化应用程序参数 */
	@Override
	public void onCreate() {
		super.onCreate();
		AppConstants.init(this.getApplicationContext());
		orderUrl = getString(R.string.order_url);
		feedBackUrl = getString(R.string.submit_feed_back_url);
		salePayUrl = getString(R.string.sale_pay_url);
		com.obbedor.wise.seller.util.AppInitializer.getInstance().init(this.getApplicationContext());
		JPushInterface.setDebugMode(true); 	//设置开启日志
		JPushInterface.init(this);     		//初始化 JPush
	}
}
