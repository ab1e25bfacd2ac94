package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务基类
 * A service method packs its arguments into JSON and runs it off the UI thread, on the account's
 * local business (a *LDBusiness method taking that JSON) or on the server, then posts
 * ServerResponse(action, result) to the activity that made the service. A failure comes back as a
 * result with IsSuccess false and a Message.
 */
public class BaseService {
	static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/** The message of a call that did not reach the server. */
	public static final String UNREACHABLE = "网络连接失败，请检查网络";

	protected BaseActivity activity;

	public BaseService(BaseActivity activity) {
		this.activity = activity;
	}

	/** Runs business.method(params) in the background and posts its answer as action. */
	protected void local(final String action, final Object business, final String method, final JSONObject params) {
		executor.execute(new Runnable() {
			public void run() {
				JSONObject result;
				try {
					result = (JSONObject) business.getClass().getMethod(method, JSONObject.class).invoke(business, params);
				} catch (Exception e) {
					LogUtil.logError("BaseService", action + ": " + e);
					result = failure("操作失败");
				}
				post(action, result);
			}
		});
	}

	/** Posts params to the server's action in the background and posts its answer as action. */
	protected void remote(final String action, final JSONObject params) {
		executor.execute(new Runnable() {
			public void run() {
				post(action, request(action, params));
			}
		});
	}

	/** Hands a result to the activity as the answer to action. */
	protected void post(String action, JSONObject result) {
		if (result == null || !result.has(ServerResponse.IS_SUCCESS))
			result = failure("操作失败");
		activity.sendMessageToActivity(new ServerResponse(action, result), MessageType.CLOSE_PROGRESS_BAR);
	}

	/** A synchronous call of the server's action: its JSON answer, or a failure when unreachable. */
	public static JSONObject request(String action, JSONObject params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(AppConstants.SERVER_URL + action).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			String token = AppSession.getInstance().getToken();
			if (token != null)
				conn.setRequestProperty("Token", token);
			OutputStream out = conn.getOutputStream();
			out.write(params.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
			in.close();
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (Exception e) {
			LogUtil.logError("BaseService", action + ": " + e);
			return failure(UNREACHABLE);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static JSONObject failure(String message) {
		JSONObject result = new JSONObject();
		try {
			result.put(ServerResponse.IS_SUCCESS, false);
			result.put(ServerResponse.MESSAGE, message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
