package com.welsavel.qsm.app.core.common.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.service.BaseService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a request to the server (AppConstants.SERVER_URL + action, as BaseService.request does)
 * off the UI thread and hands its JSON answer to a callback on the UI thread: the success callback
 * when IsSuccess is true, else the error callback, or (with none) a toast of the answer's Message
 * over the context the util was got for.
 */
public class AsyncRequestUtil {

	/** What a request's answer is handed to. */
	public interface Callback {
		void onResult(JSONObject response) throws JSONException;
	}

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Context context;

	private AsyncRequestUtil(Context context) {
		this.context = context;
	}

	public static AsyncRequestUtil getInstance() {
		return new AsyncRequestUtil(null);
	}

	public static AsyncRequestUtil getInstance(Context context) {
		return new AsyncRequestUtil(context);
	}

	public void request(Callback onSuccess, JSONObject params, String action) {
		request(onSuccess, null, params, action);
	}

	public void request(final Callback onSuccess, final Callback onError, final JSONObject params, final String action) {
		final Handler main = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			public void run() {
				final JSONObject response = BaseService.request(action, params);
				main.post(new Runnable() {
					public void run() {
						answer(response, onSuccess, onError);
					}
				});
			}
		});
	}

	private void answer(JSONObject response, Callback onSuccess, Callback onError) {
		try {
			if (response.optBoolean(ServerResponse.IS_SUCCESS, false))
				onSuccess.onResult(response);
			else if (onError != null)
				onError.onResult(response);
			else if (context != null)
				ToastUtil.showToast(context, response.optString(ServerResponse.MESSAGE, "请求失败"), Toast.LENGTH_SHORT);
		} catch (JSONException e) {
			e.printStackTrace();
			if (context != null)
				ToastUtil.showToast(context, "数据格式错误", Toast.LENGTH_SHORT);
		}
	}
}
