/*
 * Runs DataSyncHelper.syncData off the main thread once per start request, one request at a time,
 * ignoring the intent's contents.
 */
package com.obbedor.app.core.service;

import android.app.IntentService;
import android.content.Intent;

import com.obbedor.app.core.sync.DataSyncHelper;

public class DataNetSynIntentService extends IntentService{
	public DataNetSynIntentService() {
		super("DataNetSynIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DataSyncHelper.syncData();
	}
}
