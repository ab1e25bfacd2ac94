package com.obbedor.app.core.common;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.obbedor.app.core.activity.BaseActivity;

/**
 * Android helpers.
 */
public class AndroidUtil {

	/**
	 * Shows msg in a toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
	 */
	public static void showToast(Context context, String msg, int duration) {
		ToastUtil.showToast(context, msg, duration);
	}

	/** Shows msg in a short toast over the current screen. */
	public static void showToast(String msg) {
		ToastUtil.showToast(BaseActivity.baseContext, msg, Toast.LENGTH_SHORT);
	}

	public static int getScreenWidth(Context context) {
		return ToastUtil.getScreenWidth(context);
	}

	/**
	 * Whether web pictures may be loaded now: always, unless the user chose to load pictures on
	 * Wi-Fi only (BaseActivity.isJustWifi) and the current network is not Wi-Fi.
	 */
	public static boolean isCanLoadWebPicture() {
		if (!BaseActivity.isJustWifi)
			return true;
		ConnectivityManager manager = (ConnectivityManager) BaseActivity.baseContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The contact that the contact picker answered (uri): {"Name": display name, "Phone": its
	 * numbers joined by ","}; {} when the contact has neither.
	 */
	public static JsonObject getContact(Context context, Uri uri) {
		JsonObject contact = new JsonObject();
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null)
			return contact;
		try {
			if (!cursor.moveToFirst())
				return contact;
			String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			if (name != null)
				contact.addProperty("Name", name);
			Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
			if (phones != null) {
				StringBuilder numbers = new StringBuilder();
				while (phones.moveToNext()) {
					if (numbers.length() > 0)
						numbers.append(',');
					numbers.append(phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				}
				phones.close();
				if (numbers.length() > 0)
					contact.addProperty("Phone", numbers.toString());
			}
		} finally {
			cursor.close();
		}
		return contact;
	}
}
