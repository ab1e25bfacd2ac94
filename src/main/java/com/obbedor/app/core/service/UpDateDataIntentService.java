/*
 * Uploads offline data on a worker thread, guarded by shared static flags. It runs
 * UpdateDBActivity.uploadLocalData only when DBHelper.hasOffLineData is set and
 * AppConstants.isSyncing is not. On every exit path it clears isSyncing, isUpdating and
 * LoginActivity.pushLoginPending.
 */
package com.obbedor.app.core.service;

import android.app.IntentService;
import android.content.Intent;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.setting.UpdateDBActivity;

public class UpDateDataIntentService extends IntentService{
	public UpDateDataIntentService() {
		super("UpDateDataIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			LogUtil.log("onHandleIntent start "+DBHelper.hasOffLineData+" "+AppConstants.isSyncing);
			//同步时，停止调用同步服务
			if(DBHelper.hasOffLineData && !AppConstants.isSyncing )
			{
				try {
					LogUtil.log("onHandleIntent run");
					// Pending is cleared and syncing set before the upload starts, so other code
					// testing isSyncing sees an upload in progress.
					DBHelper.hasOffLineData = false;
					AppConstants.isSyncing = true;
					UpdateDBActivity.uploadLocalData();
					LogUtil.log("onHandleIntent end");
				} catch (Exception e) {
					LogUtil.log("onHandleIntent Exception");
					// A failed upload marks the data as still pending so the next start request
					// retries it.
					DBHelper.hasOffLineData = true;
					AppConstants.isSyncing = false;
					AppConstants.isUpdating = false;
					LoginActivity.pushLoginPending = false;
					e.printStackTrace();
				} finally{
					LogUtil.log("onHandleIntent finally");
					LoginActivity.pushLoginPending = false;
					AppConstants.isSyncing = false;
					AppConstants.isUpdating = false;
				}
			}else{
				LoginActivity.pushLoginPending = false;
				AppConstants.isSyncing = false;
				AppConstants.isUpdating = false;
			}
			
		} catch (Exception e) {
		}
	}
}
