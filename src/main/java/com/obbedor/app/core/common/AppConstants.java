package com.obbedor.app.core.common;

import android.content.Context;

import com.obbedor.wise.seller.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Constants and process-wide switches. init reads the server address from the string resource
 * http_server_ip and finds this device's address; it runs once when the application starts.
 */
public class AppConstants {

	/** The remote server's base URL, ending with "/". Set by init. */
	public static String SERVER_URL = "";

	/** The business Lua script: its name in the assets and in the app's files folder. */
	public static final String LUA_FILE_NAME = "business.lua";
	public static final String luaFileName = LUA_FILE_NAME;

	/** This device's IPv4 address and host name, passed to the Lua script's log. Set by init. */
	public static String ip = "";
	public static String ipAddress = "";

	/**
	 * The application's preferences file. The login screen, the register and password screens and
	 * the settings all read and write the same keys ("Phone", account + "PhonePassword", account +
	 * "isRememberPhone" ...), so every name below that they use is this one file.
	 */
	public static final String PREFS_NAME = "app_prefs";
	public static final String SHARED_PREFS_NAME = PREFS_NAME;
	public static final String PREFERENCES_NAME = PREFS_NAME;
	public static final String LOGIN_PREFERENCES = PREFS_NAME;
	public static final String PREFS_LOGIN = PREFS_NAME;

	/** One entry per login name: the last login answer of that account. */
	public static final String USER_INFO_PREFERENCES = "local_users";
	public static final String PREFS_LOCAL_USERS = USER_INFO_PREFERENCES;

	/** Suffix of the preferences file "database" + suffix that records which database files were copied. */
	public static final String DB_PREFS_SUFFIX = "_copied";

	/** Preference keys. */
	public static final String LOGIN_CLEAR_FLAG = "LoginClearFlag";
	public static final String SESSION_CLEAR_FLAG = "SessionClearFlag";
	/** Set when the receive/pay list has been opened: its unread marks are hidden from then on. */
	public static final String KEY_RECEIVE_PAY_READ = "ReceivePayRead";
	public static final String RECEIVE_PAY_READ_FLAG = KEY_RECEIVE_PAY_READ;
	public static final String KEY_RECEIVE_PAY_MENU_READ = "ReceivePayMenuRead";
	public static final String RECEIVE_PAY_RED_DOT_CLOSED = KEY_RECEIVE_PAY_MENU_READ;
	public static final String RECEIVE_PAY_TIP_KEY = KEY_RECEIVE_PAY_MENU_READ;

	/** Rows per page of a list. */
	public static final int PAGE_SIZE = 20;
	public static final int PageSize = PAGE_SIZE;
	public static final int SELECT_PAGE_SIZE = PAGE_SIZE;
	public static final int DETAIL_PAGE_SIZE = PAGE_SIZE;
	public static final int PROJECT_PAGE_SIZE = PAGE_SIZE;
	public static final int CONTENT_TYPE = PAGE_SIZE;
	public static final int DEFAULT_QUERY_TYPE = PAGE_SIZE;
	public static final int INVENTORY_COUNTS_MODULE = PAGE_SIZE;
	public static final int INVENTORY_SN_MODULE = PAGE_SIZE;

	/** Above this many matching products a product picker asks for a narrower search instead of listing. */
	public static final int MAX_PRODUCT_COUNT = 1000;
	public static final int LARGE_DATA_COUNT = MAX_PRODUCT_COUNT;
	public static final int LARGE_COUNT_LIMIT = MAX_PRODUCT_COUNT;

	/** The quick menu holds at most this many entries per user. */
	public static final int MAX_QUICK_MENU_COUNT = 15;

	/** Above this many changed rows, the upload sends the whole database file instead of SQL. */
	public static final int OFFLINE_FILE_THRESHOLD = 500;

	/** The version of the synced data format, sent with every upload. */
	public static final String DATA_VERSION = "1";

	/** The product menu, whose classes filter the transfer product picker. */
	public static final String MENU_ID_SETTING = "140101";

	/** ClassType values the unit screen receives from the screen that opened it. */
	public static final String UNIT_LIST = "UnitList";
	public static final String COMMON_SELECT = "CommonSelect";

	/** Intent actions: the unit screen (it shows a unit's detail when given its UnitId), the login screen. */
	public static final String ACTION_UNIT_DETAIL = IntentActions.ACTION_UNIT_EDIT;
	public static final String LOGIN_ACTION = IntentActions.ACTION_LOGIN;

	/** Process-wide switches. */
	public static boolean appActive = false;
	public static boolean isSyncing = false;
	public static boolean isUpdating = false;
	public static boolean menuEnabled = true;

	public static void init(Context context) {
		String server = context.getResources().getString(R.string.http_server_ip).trim();
		if (!server.startsWith("http://") && !server.startsWith("https://"))
			server = "http://" + server;
		if (!server.endsWith("/"))
			server = server + "/";
		SERVER_URL = server;

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements() && ip.length() == 0) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						ip = address.getHostAddress();
						ipAddress = address.getHostName();
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		appActive = true;
	}
}
