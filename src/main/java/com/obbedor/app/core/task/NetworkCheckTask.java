package com.obbedor.app.core.task;

import android.os.AsyncTask;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.wise.seller.JoyinWiseApplication;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查能否连上服务器
 * Tries the server off the UI thread. Any HTTP answer counts as online. The result is kept as the
 * application's online flag (JoyinWiseApplication.getAppFlag) and is the task's result, so a caller
 * can wait for it with get().
 */
public class NetworkCheckTask extends AsyncTask<String, Integer, Boolean> {
	private static final int TIMEOUT = 3000;

	@Override
	protected Boolean doInBackground(String... params) {
		boolean online = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(AppConstants.SERVER_URL).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.getResponseCode();
			online = true;
		} catch (Exception e) {
			online = false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		JoyinWiseApplication.setAppFlag(online);
		return online;
	}
}
