package com.obbedor.app.core.handler;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;

import java.lang.ref.WeakReference;

/**
 * 把业务应答和提示交给界面
 * Bound to the looper of the thread that made the activity. BaseActivity.sendMessageToActivity
 * puts the MessageType's value in msg.what and the payload in msg.obj. A ServerResponse goes to the
 * activity's handle(...) (handle_error(...) for REQUST_ERROR); text payloads of the built-in types
 * are shown here: a dialog, a progress dialog, or a notice that ends the session.
 */
public class CallbackHandler extends Handler {
	private final WeakReference<BaseActivity> activityRef;
	private ProgressDialog progressDialog = null;

	public CallbackHandler(Looper looper, BaseActivity activity) {
		super(looper);
		activityRef = new WeakReference<BaseActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		final BaseActivity activity = activityRef.get();
		if (activity == null)
			return;
		MessageType type = MessageType.fromValue(msg.what);
		Object obj = msg.obj;

		if (type == MessageType.REQUST_ERROR) {
			activity.handle_error(obj, type);
		} else if (obj instanceof ServerResponse) {
			activity.handle(obj, type);
		} else if (type == MessageType.SHOW_DIALOG) {
			showDialog(activity, String.valueOf(obj), null);
		} else if (type == MessageType.SHOW_PROGRESS_BAR || type == MessageType.PROGRESS_BAR) {
			showProgress(activity, String.valueOf(obj));
		} else if (type == MessageType.CLOSE_PROGRESS_BAR) {
			closeProgress();
		} else if (type == MessageType.NO_PERMISSION) {
			showDialog(activity, "您没有进行该操作的权限", null);
		} else if (type == MessageType.LOGIN_TIMEOUT) {
			showDialog(activity, "登录已超时，请重新登录", new LogoutListener(activity, null));
		} else if (type == MessageType.SOB_CHANGE) {
			showDialog(activity, "账套已发生变更，请重新登录", new LogoutListener(activity, null));
		} else if (type == MessageType.OTHER_LOGIN) {
			showDialog(activity, "您的账号已在其他设备登录，请重新登录", new LogoutListener(activity, null));
		} else if (type == MessageType.ReLoginAlert) {
			showDialog(activity, "您的账户当前没有数据，请于联网状态下重新登录并同步数据。",
					new LogoutListener(activity, String.valueOf(obj)));
		} else {
			activity.handle(obj, type);
		}
	}

	private void showDialog(BaseActivity activity, String text, DialogInterface.OnClickListener listener) {
		closeProgress();
		if (activity.isFinishing() || StringUtils.isEmpty(text))
			return;
		activity.alert(text, "确定", listener);
	}

	private void showProgress(BaseActivity activity, String text) {
		closeProgress();
		if (activity.isFinishing())
			return;
		progressDialog = ProgressDialog.show(activity, null, StringUtils.isEmpty(text) ? "请稍候..." : text, true);
	}

	private void closeProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The activity is paused or destroyed: its progress dialog is closed. Messages still arrive
	 * once it is shown again.
	 */
	public void release() {
		closeProgress();
	}

	/**
	 * Ends the session after the notice. Login names given (comma separated) have their local
	 * user data cleared first, so they must log in online again.
	 */
	static class LogoutListener implements DialogInterface.OnClickListener {
		private final BaseActivity activity;
		private final String loginNames;

		LogoutListener(BaseActivity activity, String loginNames) {
			this.activity = activity;
			this.loginNames = loginNames;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (StringUtils.isNotEmpty(loginNames))
				activity.clearLoginUsersInfo(loginNames);
			activity.logout(false);
		}
	}
}
