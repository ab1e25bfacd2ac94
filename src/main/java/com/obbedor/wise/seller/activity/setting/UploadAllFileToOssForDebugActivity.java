/*
 * A debug screen whose sync button shows a progress bar and sends message 0 to handler. The
 * handler closes the bar and shows a completion alert. Pressing the alert's button sends message 1
 * to a second handler, which finishes the activity. onCreate builds ossDirectory from the date and
 * the organization ID.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传本地数据包（调试用）
 */
public class UploadAllFileToOssForDebugActivity extends BaseActivity{

	List fileList = null;
	Map uploadedFileMap = new HashMap();
	String ossDirectory = "debug/";// 上传目录：debug/日期/机构ID/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_all_file_to_oss_for_debug);

		TitleBarView title = (TitleBarView) findViewById(R.id.titleBar);
		title.setTitle("上传本地数据包");
		title.setBtnLeftOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// After this and the next line, the value reads "debug/" + formatted current time + "/" +
		// orgId + "/".
		ossDirectory = ossDirectory + DateUtil.format(Long.valueOf(System.currentTimeMillis())) + "/";
		ossDirectory = ossDirectory + AppSession.getInstance().getOrgId() + "/";

		findViewById(R.id.btnSyn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessageToActivity("数据包上传中...", MessageType.PROGRESS_BAR);
				// handler is assigned later in onCreate, but clicks arrive only after onCreate
				// returns, so it is set by then.
				handler.sendEmptyMessage(0);
			}
		});

		Looper.myLooper();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 0){
					sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
					// This inner handler reacts only to what == 1, which NotifyHandlerListener
					// sends when a dialog button is pressed.
					alert(UploadAllFileToOssForDebugActivity.this, "所有文件上传完毕", new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if(msg.what == 1){
								finish();
							}
						}
					});
				}
			}
		};
	}

	Handler handler;

	/**
	 * Shows msg with an OK button; OK sends message 1 to handler.
	 */
	final void alert(Context context, String msg, Handler handler) {
		alert(msg, new NotifyHandlerListener(handler));
	}

	static class NotifyHandlerListener implements DialogInterface.OnClickListener {
		Handler handler;

		NotifyHandlerListener(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The pressed button's index is ignored; any button sends message 1.
			handler.sendEmptyMessage(1);
		}
	}
}
