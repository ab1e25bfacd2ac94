package com.obbedor.app.core.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.wise.seller.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Toasts and dialogs, plus the device, app, picture and menu-icon helpers the screens share.
 */
public class ToastUtil {

	/** Text of the short toast shown while a list reloads. */
	private static final String LOADING_TEXT = "正在加载...";

	/** Preference keys. */
	private static final String DEVICE_ID_KEY = "DeviceId";
	private static final String LOGIN_FLAG_KEY = "LoginFlag";
	private static final String LOGO_KEY_SUFFIX = "_Circle_ContactLogo";

	/** The value of cp_sys_config_m.DownLoadTime before the first download. */
	private static final String NEVER_SYNCED = "1999-01-01 00:00:00";

	/** Prefix of the drawable shown for a menu icon code, e.g. menu_icon_207. */
	private static final String MENU_ICON_PREFIX = "menu_icon_";

	// ---------------------------------------------------------------- toasts

	public static void show(Context context, Object msg, int duration) {
		showToast(context, msg, duration);
	}

	/** Shows msg in a short toast on the current screen. */
	public static void show(String msg) {
		showToast(BaseActivity.baseContext, msg, Toast.LENGTH_SHORT);
	}

	/** Tells the user the screen is loading its data: a short toast. */
	public static void show(Context context) {
		showLoading(context);
	}

	/**
	 * Shows msg in a toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). Nothing is
	 * shown without a context or with an empty message.
	 */
	public static void showToast(Context context, Object msg, int duration) {
		String text = StringUtils.nullToEmpty(msg);
		if (context == null || text.length() == 0)
			return;
		Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showMessage(Context context, Object msg, int duration) {
		showToast(context, msg, duration);
	}

	public static void showLoading(Context context) {
		showToast(context, LOADING_TEXT, Toast.LENGTH_SHORT);
	}

	/** The loading toast; longTime shows it for Toast.LENGTH_LONG. */
	public static void showLoading(Context context, boolean longTime) {
		showToast(context, LOADING_TEXT, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}

	public static void showProgress(Context context) {
		showLoading(context);
	}

	// ---------------------------------------------------------------- dialogs

	/**
	 * A dialog with message msg, an optional title, an ok button (named okName, "确定" when null) and,
	 * when cancelName is not null, a cancel button. A button click calls its listener and closes the
	 * dialog. closeAfterClick also lets the back key and a touch outside close it; when false the
	 * user must press a button. The dialog is returned unshown.
	 */
	public static Dialog createDialog(Context context, String msg, String title, String okName, String cancelName,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
			boolean closeAfterClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (StringUtils.isNotEmpty(title))
			builder.setTitle(title);
		if (StringUtils.isNotEmpty(msg))
			builder.setMessage(toDialogText(msg));
		builder.setPositiveButton(StringUtils.isEmpty(okName) ? "确定" : okName, okListener);
		if (cancelName != null)
			builder.setNegativeButton(cancelName, cancelListener);
		AlertDialog dialog = builder.create();
		dialog.setCancelable(closeAfterClick);
		dialog.setCanceledOnTouchOutside(closeAfterClick);
		return dialog;
	}

	public static Dialog showConfirmDialog(Context context, String msg, String title, String okName, String cancelName,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
			boolean closeAfterClick) {
		return createDialog(context, msg, title, okName, cancelName, okListener, cancelListener, closeAfterClick);
	}

	/**
	 * Dialog text: a message that carries the markup of StringUtils.colorText and its siblings is
	 * shown styled (line breaks kept), any other message as it is.
	 */
	static CharSequence toDialogText(String msg) {
		if (msg.contains("<font") || msg.contains("<b>"))
			return Html.fromHtml(msg.replace("\n", "<br/>"));
		return msg;
	}

	/** Shows html in the web view. */
	public static void showHtmlContent(WebView webView, String html) {
		webView.loadDataWithBaseURL(null, StringUtils.nullToEmpty(html), "text/html", "utf-8", null);
	}

	// ---------------------------------------------------------------- device and app

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** The application's package, known without a context. */
	public static String getPackageName() {
		return R.class.getPackage().getName();
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return StringUtils.nullToEmpty(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getClientVersion(Context context) {
		return getVersionName(context);
	}

	/** The device model, sent as the client name. */
	public static String getClientName() {
		return StringUtils.nullToEmpty(Build.MODEL);
	}

	/**
	 * The device's id: Settings.Secure.ANDROID_ID, or, where the device has none, a random id kept in
	 * the preferences so it stays the same.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (StringUtils.isNotEmpty(id))
			return id;
		SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
		id = prefs.getString(DEVICE_ID_KEY, "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_ID_KEY, id).commit();
		}
		return id;
	}

	/** "wifi", "mobile", "other", or "none" without a connection. */
	public static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "none";
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return "wifi";
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return "mobile";
		return "other";
	}

	/**
	 * The distribution channel: the application's meta-data "CHANNEL", "default" when the manifest
	 * names none.
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("CHANNEL") != null)
				return String.valueOf(info.metaData.get("CHANNEL"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "default";
	}

	public static String getChannelName(Context context) {
		return getChannel(context);
	}

	/** The server address the recommended-app and local-data requests go to (set by AppConstants.init). */
	public static String getRequestUri(Context context) {
		return AppConstants.SERVER_URL;
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static void hideSoftKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (focus != null && manager != null)
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * The device's date order as a pattern of "yyyy", "MM" and "dd" joined by "-", e.g.
	 * "MM-dd-yyyy".
	 */
	public static String getDateFormat(Context context) {
		char[] order = android.text.format.DateFormat.getDateFormatOrder(context);
		StringBuilder pattern = new StringBuilder();
		for (char c : order) {
			if (pattern.length() > 0)
				pattern.append('-');
			if (c == 'y')
				pattern.append("yyyy");
			else if (c == 'M')
				pattern.append("MM");
			else
				pattern.append("dd");
		}
		return pattern.toString();
	}

	// ---------------------------------------------------------------- session and login

	public static String getCurrentUserId(Context context) {
		return StringUtils.nullToEmpty(AppSession.getInstance().getUserId());
	}

	/** Key part that keeps one user's preferences apart from another's. */
	public static String getUserKey(Context context) {
		return getCurrentUserId(context);
	}

	/** Remembers whether the next start must show the login screen. */
	public static void updateLoginFlag(Context context, boolean mustLogin) {
		context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(LOGIN_FLAG_KEY, mustLogin).commit();
	}

	/** Marks the session as the demo account's (or not). */
	public static void setDemoLogin(boolean demo) {
		AppSession.getInstance().setDemoMode(demo);
	}

	/**
	 * True once the main screen's guide has been shown to the logged-in user: the local user row's
	 * IsShowTip is no longer 1.
	 */
	public static boolean isGuideShown() {
		try {
			JSONObject row = DbConfig.queryFirstRow("select IsShowTip from sys_local_user where login_name = ?",
					new String[] { StringUtils.nullToEmpty(AppSession.getInstance().getLoginName()) });
			return row == null || row.optInt("IsShowTip", 0) != 1;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/** True once the account's data has been downloaded from the server at least once. */
	public static boolean isDataSynced() {
		String time = getLastSyncTime();
		return time.length() > 0;
	}

	public static boolean hasSyncedData() {
		return isDataSynced();
	}

	/** The time of the last download from the server, "" before the first one. */
	public static String getLastSyncTime() {
		try {
			if (DBHelper.db == null)
				return "";
			JSONObject row = DBHelper.queryJSONObject("select Value from cp_sys_config_m where Key = ?",
					new String[] { "DownLoadTime" });
			String time = row == null ? "" : row.optString("Value", "").trim();
			return NEVER_SYNCED.equals(time) ? "" : time;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getNowTime() {
		return new SimpleDateFormat(DateUtil.DATE_TIME_PATTERN, Locale.US).format(new Date());
	}

	public static long getStartOfYear(int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0);
		return calendar.getTimeInMillis();
	}

	public static long getEndOfYear(int year) {
		return getStartOfYear(year + 1) - 1;
	}

	// ---------------------------------------------------------------- menus

	/**
	 * The menu id whose view permission guards report type code: 401 purchase report, 402 sale
	 * report, 403 stock state, 405 and 408 business state, 406 profit, 407 employee sales. Another
	 * code is returned as text.
	 */
	public static String getPermissionCode(int code) {
		switch (code) {
			case 401:
				return "130101";
			case 402:
				return "130102";
			case 403:
				return "130103";
			case 405:
			case 408:
				return "130201";
			case 406:
				return "130202";
			case 407:
				return "130203";
			default:
				return String.valueOf(code);
		}
	}

	/** The id of the menu whose icon code (local_menu.MenuIcon) is iconCode; "" when none has it. */
	public static String getMenuId(int iconCode) {
		try {
			JSONObject row = DbConfig.queryFirstRow("select MenuId from local_menu where MenuIcon = ?",
					new String[] { String.valueOf(iconCode) });
			return row == null ? "" : row.optString("MenuId", "");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The drawable of menu icon code iconCode: the drawable named menu_icon_ + code, or
	 * menu_icon_default when the app has none of that name.
	 */
	public static int getMenuIcon(int iconCode) {
		Context context = BaseActivity.baseContext;
		int id = 0;
		if (context != null)
			id = context.getResources().getIdentifier(MENU_ICON_PREFIX + iconCode, "drawable",
					context.getPackageName());
		return id != 0 ? id : R.drawable.menu_icon_default;
	}

	public static int getMenuIconRes(int iconCode) {
		return getMenuIcon(iconCode);
	}

	public static int getIconRes(int iconCode) {
		return getMenuIcon(iconCode);
	}

	// ---------------------------------------------------------------- pictures

	/** The logged-in account's logo, round; the default logo when none was saved. */
	public static Bitmap getLogoBitmap(Context context) {
		return getUserIcon(context, AppSession.getInstance().getUserName());
	}

	/** The logo of the account that logs in on the gesture screen. */
	public static Bitmap getCurrentUserIcon(Context context) {
		return getUserIcon(context, LocalUser.getInstance().getLoginName());
	}

	/**
	 * The logo saved for account userName (its file name is kept under userName +
	 * "_Circle_ContactLogo" in the cache folder), or the default logo.
	 */
	public static Bitmap getUserIcon(Context context, String userName) {
		SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
		String fileName = prefs.getString(StringUtils.nullToEmpty(userName) + LOGO_KEY_SUFFIX, "");
		BaseActivity activity = context instanceof BaseActivity ? (BaseActivity) context : BaseActivity.baseAct;
		if (fileName.length() > 0 && activity != null) {
			File file = new File(activity.getCachePath() + fileName);
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null)
					return bitmap;
			}
		}
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_logo);
	}

	/** The drawable drawn into a new bitmap of its own size (1 x 1 when it has none). */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/** The largest centred circle of bitmap, transparent outside. */
	public static Bitmap toCircleBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/** A logo as the screens show it: round. */
	public static Bitmap toLogoBitmap(Bitmap bitmap) {
		return toCircleBitmap(bitmap);
	}

	// ---------------------------------------------------------------- views

	/** Makes listView tall enough for all its rows, for a list inside a scrolling page. */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null)
			return;
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * Ties a detail page's bill header to the scrolling of content: the header hides once the page
	 * has scrolled past it and shows again back at the top, and a tap on the title bar scrolls the
	 * page back to the top.
	 */
	public static void bindHeaderScroll(Activity activity, View content, View titleBar, final View header) {
		final ScrollView scrollView = findScrollView(content);
		if (scrollView == null || header == null)
			return;
		scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				int limit = Math.max(header.getHeight(), 1);
				if (scrollY > limit && header.getVisibility() == View.VISIBLE)
					header.setVisibility(View.GONE);
				else if (scrollY == 0 && header.getVisibility() != View.VISIBLE)
					header.setVisibility(View.VISIBLE);
			}
		});
		if (titleBar != null) {
			titleBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollView.smoothScrollTo(0, 0);
					header.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	public static void initScrollHeader(Activity activity, View content, View titleBar, View header) {
		bindHeaderScroll(activity, content, titleBar, header);
	}

	private static ScrollView findScrollView(View view) {
		View current = view;
		while (current != null) {
			if (current instanceof ScrollView)
				return (ScrollView) current;
			ViewParent parent = current.getParent();
			current = parent instanceof View ? (View) parent : null;
		}
		return null;
	}
}
