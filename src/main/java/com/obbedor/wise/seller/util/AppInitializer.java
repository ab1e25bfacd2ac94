package com.obbedor.wise.seller.util;

import android.content.Context;

import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.db.DbManager;

/**
 * 应用启动初始化
 * Runs once from the application's onCreate, before any screen: opens the system databases on the
 * application context, so receivers and services that run without a screen can use them too.
 */
public class AppInitializer {
	private static AppInitializer instance = null;

	public static synchronized AppInitializer getInstance() {
		if (instance == null)
			instance = new AppInitializer();
		return instance;
	}

	public void init(Context context) {
		Context appContext = context.getApplicationContext();
		DbConfig.init(appContext);
		DbManager.init(appContext);
	}
}
