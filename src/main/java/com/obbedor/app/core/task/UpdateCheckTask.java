package com.obbedor.app.core.task;

import android.content.Intent;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.service.UpDateDataIntentService;

/**
 * 检查是否有离线数据需要上传
 * Checks the server like NetworkCheckTask. When it is reachable, a user is logged in and local
 * changes wait for upload, the upload service is started (unless a sync is already running).
 */
public class UpdateCheckTask extends NetworkCheckTask {

	@Override
	protected void onPostExecute(Boolean online) {
		if (online && BaseActivity.isLogin && DBHelper.hasOffLineData
				&& !AppConstants.isSyncing && BaseActivity.baseContext != null) {
			BaseActivity.baseContext.startService(new Intent(BaseActivity.baseContext, UpDateDataIntentService.class));
		}
	}
}
