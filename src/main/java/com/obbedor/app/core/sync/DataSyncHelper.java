package com.obbedor.app.core.sync;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.activity.setting.UpdateDBActivity;

/**
 * 与服务器同步账套数据
 * Sends the local changes to the server and applies what the server sends back
 * (UpdateDBActivity.uploadLocalData), for the logged-in account. Only one sync runs at a time.
 */
public class DataSyncHelper {

	public static void syncData() {
		if (AppSession.getInstance().isEmpty() || AppConstants.isSyncing)
			return;
		AppConstants.isSyncing = true;
		try {
			UpdateDBActivity.uploadLocalData();
		} catch (Exception e) {
			LogUtil.logError("DataSyncHelper", "同步数据出现错误");
			e.printStackTrace();
		} finally {
			AppConstants.isSyncing = false;
		}
	}
}
