/*
 * Shows the launch screen while it prepares local data and asks the server about versions, then
 * sends the user on. onCreate sends the version, menu and splash-image requests, adds missing user
 * columns, and creates or migrates the local version table. It also decides whether to check or
 * reload the Lua script, and on a connected device deletes stray files from the database folder.
 * Server replies arrive in handle, which stores menu data, shows the splash image and may start
 * DownloadLuaRunnable on its own thread. SplashTimerTask polls the shared canNext and
 * alreadyLoadLua flags and calls enterApp, which opens the help, pattern-login or main screen.
 */
package com.obbedor.wise.seller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.FileUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.db.DbManager;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.task.LoadLuaTask;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpActivity;
import com.obbedor.wise.seller.service.CheckVersionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends BaseActivity implements
		ImageLoader.ImageLoadListener {
	static Context context;
	static int retryCount = 0;
	AnimationDrawable animationDrawable = null;
	FrameLayout frameLayout = null;
	/**
	 * Starts at 1, the version sent in the Lua check on a new database; an existing database
	 * replaces it with the stored script version.
	 */
	private int luaVersion = 1;
	long startTime = 0;
	long pauseTime = 0;

	/**
	 * Set in onCreate; handle uses it to run the app version update, and onRestart uses it to
	 * cancel that update.
	 */
	private static BaseActivity currentActivity;
	String updateUrl = "";
	/**
	 * Filled from NowVersion when the server reports a newer script, and written to the version
	 * table by DownloadLuaRunnable after a successful download.
	 */
	String newLuaVersion = "";

	/**
	 * Called once on the UI thread by SplashTimerTask. Cancelling the timer and clearing canNext
	 * and alreadyLoadLua stops these static flags from carrying over and letting a later Splash
	 * skip its own checks.
	 */
	final void enterApp() {
		timer.cancel();
		canNext = false;
		alreadyLoadLua = false;
		final String vStartFlagSp = AppConstants.PREFS_NAME;
		SharedPreferences sp = getSharedPreferences(vStartFlagSp, MODE_PRIVATE);
		// The first-launch key is the help extra name joined with the device id. A missing key
		// reads false and sends the user to the help screen.
		boolean isStart = sp.getBoolean(HelpActivity.isFirstExtra + ToastUtil.getDeviceId(Splash.this), false);
		Intent intent = new Intent();
		if (!isStart) {
			/** 首次启动 **/
			intent.setAction(IntentActions.HELP);
			intent.putExtra(HelpActivity.isFirstExtra, true);
			// commit writes synchronously, so the flag is stored before the splash finishes.
			sp.edit().putBoolean(HelpActivity.isFirstExtra + ToastUtil.getDeviceId(Splash.this), true).commit();
		} else {
			try {
				// A row with is_last_login = 1 marks the user who signed in last. With no such
				// row, the session gets login state 1 and the user goes to the main screen.
				JSONObject selLoginUser = DbConfig
						.queryObject("select * from sys_local_user where is_last_login = 1", null);
				if (selLoginUser == null) {
					if (getIntent().hasExtra("IsPush")) {
						LogUtil.debug("isPush", "isPush");
						intent.putExtra("IsPush", true);
					}
					AppSession.getInstance().setLoginState(1);
					intent.setAction(IntentActions.MAIN);
				} else {
					AppSession.getInstance().setUserInfo(selLoginUser);
					if (getIntent().hasExtra("IsPush")) {
						LogUtil.debug("isPush", "isPush");
						intent.putExtra("IsPush", true);
					}

					// the last user logs in with the pattern set for it, when there is one
					if (1 == selLoginUser.optInt("is_open_pic")) {
						LocalUser.getInstance().setUserInfo(selLoginUser);
						intent.setAction(IntentActions.ACTION_ALTERNATE_LOGIN);
					} else
						intent.setAction(IntentActions.MAIN);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A failed query falls back to the main screen rather than leaving the splash up.
				intent.setAction(IntentActions.MAIN);
			}
		}

		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back does not return to it.
		Splash.this.finish();
	}

	private void downloadLuaPackage(String url) {
		// The download does network and file work, so it runs on its own thread. It reports back
		// through alreadyLoadLua, or through a fallback LoadLuaTask.
		Thread downloadThread = new Thread(new DownloadLuaRunnable(this, url));
		downloadThread.start();
	}

	@Override
	public void onImageLoaded(ImageView imgView, Drawable d,
			String imageUrl) {
		if (d != null) {
			imgView.setImageDrawable(d);
		}
	}

	@Override
	public void handle(final Object response, MessageType msgType) {
		// Dispatches a server reply by its action name. A reply whose success flag is false sets
		// canNext so the splash can move on, and for the Lua check it still loads the script
		// locally. A missing success field throws JSONException, which is only printed.
		try {
			if (response instanceof ServerResponse) {
				ServerResponse res = (ServerResponse) response;
				JSONObject result = res.getResult();
				if (result.getBoolean(ServerResponse.IS_SUCCESS)) {
					if ("CheckVersionBusiness.GetMobileVersion".equals(res
							.getAction())) {
						JSONObject data = result.getJSONObject("Data");
						currentActivity.updateAppVersion(data,true);
					} else if ("CheckVersionBusiness.GetMenuActivity".equals(res
							.getAction())) {
						if (!res.getResult().has(ServerResponse.DATA)) {
							// No data means there is no activity menu, so the show flag is
							// cleared.
							PermissionUtil.putBoolean(this,
									"IsShowActivitySlideMenu", false);
						} else {
							JSONObject slideMenuData = null;
							try {
								if (result.has("Data"))
									slideMenuData = result.getJSONObject("Data");
							}catch (Exception ex)
							{
								LogUtil.info("Splash","未取到活动数据");
							}
							if (slideMenuData != null) {
								PermissionUtil.putBoolean(this,
										"IsShowActivitySlideMenu", true);
								// If storing the menu data fails, the flag is cleared again, so
								// the menu is never marked shown without its data.
								if (!PermissionUtil.putString(
										this,
										"ActivitySlideMenuData",
										slideMenuData.toString())) {
									PermissionUtil.putBoolean(this,
											"IsShowActivitySlideMenu", false);
								}
							} else {
								PermissionUtil.putBoolean(this,
										"IsShowActivitySlideMenu", false);
							}
						}
					} else if ("CheckVersionBusiness.GetActivitySplash"
							.equals(res.getAction())) {
						if (res.getResult().has(ServerResponse.DATA)) {
							JSONObject activityPic = res.getResult()
									.getJSONObject(ServerResponse.DATA);
							String imageUrl = PermissionUtil.getString(
									activityPic, "ActivityBigImage");
							ImageLoader imageLoader = new ImageLoader(
									this);
							ImageView imageView = (ImageView) findViewById(R.id.activity_splash);
							// An empty ActivityBigImage URL keeps the default splash image.
							if (StringUtils.isNotEmpty(imageUrl)) {
								// A drawable returned at once is shown here; onImageLoaded, passed
								// as the listener, shows one delivered later and ignores null.
								Drawable d = imageLoader.loadDrawable(imageView, imageUrl,
										this, true);
								if (d != null) {
									imageView.setImageDrawable(d);
								}
							}
						}
					} else if ("CheckVersionBusiness.CheckLuaVersion".equals(res
							.getAction())) {
						JSONObject data = result.getJSONObject("Data");
						// A newer script is downloaded and its version kept for saving; otherwise
						// the installed script is loaded through LoadLuaTask.
						if(data.getBoolean("HasNew"))
						{
							newLuaVersion = data.getString("NowVersion");
							downloadLuaPackage(data.getString("Url"));
						}
						else
						{
							new LoadLuaTask().execute("");
						}
					}
				} else {
					canNext = true;
					if ("CheckVersionBusiness.CheckLuaVersion".equals(res
							.getAction())) {
						new LoadLuaTask().execute("");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from when onCreate schedules it; enterApp and onDestroy cancel it.
	 */
	Timer timer = new Timer();
	TimerTask timerTask = new SplashTimerTask(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mustLogin = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		CheckVersionService localSS = new CheckVersionService(this);
		String imei = ToastUtil.getDeviceId(this);
		try {
			localSS.getMobileVersion(imei);
			localSS.getMenuActivity(imei);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		/** 开屏页 **/
		startTime = Calendar.getInstance().getTimeInMillis();
		// Delay 0 and period 500 make the first check immediate. Once both flags are set, entry
		// happens at the first tick at or after 2000 ms: flags set at 2300 ms means entry at the
		// 2500 ms tick.
		timer.schedule(timerTask, 0, 500);

		// The database helpers are initialized here, before the queries below use DbConfig.
		DbConfig.init(this);
		DbManager.init(this);
		context = this;
		currentActivity = this;
		try {
			// count(*) makes SQLite return one row even for an empty table. The row's keys show
			// which columns exist, and pwd_type or dead_line is added with ALTER TABLE when its
			// key is absent.
			JSONObject result = DbConfig.queryObject(
					"select *,count(*) as b from sys_local_user", null);
			if (!result.has(AppSession.PWD_TYPE)) {
				DbConfig
						.execSQL(" alter table sys_local_user add pwd_type int default 0");
			}
			if (!result.has(AppSession.DEAD_LINE)) {
				DbConfig
						.execSQL(" alter table sys_local_user add dead_line varchar(200)");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			/**
			 * databasevertion表不存在时先创建，否则按版本号逐步升级本地数据
			 */
			JSONObject table = DbConfig
					.queryObject("select count(*) as count from  sqlite_master where type ='table' and name ='databasevertion'",
							null);
			int databasevertion = 0;
			if (table.getInt("count") == 0) {
				// A missing version table means a new install. Both id rows start at 1: the first
				// tracks the local schema, the second the Lua script. The server is then asked
				// about script version 1.
				DbConfig.execSQL("create table databasevertion(Id text,vertion integer)");
				DbConfig.execSQL("insert into databasevertion(id,vertion) values('ff55d778-151d-4295-aa85-f9e5ce7f656e',1)");
				DbConfig.execSQL("insert into databasevertion(id,vertion) values('26bfa67e-ed6e-4097-93ae-ca1909b85a63',1)");
				localSS.checkLuaVersion("A", luaVersion + "");
			} else {
				JSONObject vertion = DbConfig
						.queryObject("select vertion from databasevertion where id = 'ff55d778-151d-4295-aa85-f9e5ce7f656e'",
								null);
				databasevertion = vertion.getInt("vertion");
				// Each step runs only for its exact version and then bumps databasevertion, so the
				// steps chain. A database at version 5 runs steps 5 to 9 in one launch and ends at
				// 10 in the table. A version below 3 matches no step. The collected statements run
				// together in execSQLList.
				List<String> sqls = new LinkedList<String>();
				if (3 == databasevertion) {
					sqls.add("update local_Menu set ListAct='com.obbedor.wise.seller.action.InventoryCountsListActivity',NewAct='com.obbedor.wise.seller.action.InventoryCountsNewActivity' where Id='13'");
					sqls.add("update databasevertion set vertion = 4 where id = 'ff55d778-151d-4295-aa85-f9e5ce7f656e'");
					databasevertion = 4;
				}
				if (4 == databasevertion) {
					sqls
							.add("update local_menu set MenuName = '经营状况报告' where menuId = '130201'");
					sqls
							.add("update local_menu set MenuName = '利润报表' where menuId = '130202'");
					sqls
							.add("update local_menu set MenuName = '员工业绩报表' where menuId = '130203'");
					sqls
							.add("update databasevertion set vertion = 5 where id = 'ff55d778-151d-4295-aa85-f9e5ce7f656e'");
					databasevertion = 5;
				}
				if (5 == databasevertion) {
					sqls
							.add("update local_menu set ListAct = 'com.obbedor.wise.seller.action.BeginningDataQueryActivity' where menuId = '140401'");
					sqls
							.add("update databasevertion set vertion = 6 where id = 'ff55d778-151d-4295-aa85-f9e5ce7f656e'");
					databasevertion = 6;
				}
				if (6 == databasevertion) {
					sqls
							.add("update local_menu set ListAct = 'com.obbedor.wise.seller.action.BuyReportActivity' where menuId = '130101'");
					sqls
							.add("update local_menu set ListAct = 'com.obbedor.wise.seller.action.SaleReportActivity' where menuId = '130102'");
					sqls
							.add("update local_menu set ListAct = 'com.obbedor.wise.seller.action.StockStateActivity' where menuId = '130103'");
					sqls
							.add("update local_menu set ListAct = 'com.obbedor.wise.seller.action.BusiStateReportActivity' where menuId = '130201'");
					sqls
							.add("update local_menu set ListAct = 'com.obbedor.wise.seller.action.ProfitReportActivity' where menuId = '130202'");
					sqls
							.add("update local_menu set ListAct = 'com.obbedor.wise.seller.action.EmployeeSaleReportActivity' where menuId = '130203'");
					sqls
							.add("update databasevertion set vertion = 7 where id = 'ff55d778-151d-4295-aa85-f9e5ce7f656e'");
					databasevertion = 7;
				}
				if (7 == databasevertion) {
					//删除旧版LUA脚本
					FileUtil.delete(DbConfig.BASE_PATH + AppConstants.LUA_FILE_NAME);
					sqls
							.add("update databasevertion set vertion = 8 where id = 'ff55d778-151d-4295-aa85-f9e5ce7f656e'");
					DbConfig.execSQL("insert into databasevertion(id,vertion) values('26bfa67e-ed6e-4097-93ae-ca1909b85a63',1)");
					databasevertion = 8;
				}
				if (8 == databasevertion) {
					sqls.add("insert into local_menu(ID,MenuId,MenuName,MenuIcon,MenuDetail,MenuRemark,MenuOrder,ParentId,ListAct,NewAct,DetailAct,CanAdd,MenuType)  \n" +
							"values \n" +
							"(56,'18','专属客服','','','',0,0,'','','',0,0);");
					sqls.add("insert into local_menu(ID,MenuId,MenuName,MenuIcon,MenuDetail,MenuRemark,MenuOrder,ParentId,ListAct,NewAct,DetailAct,CanAdd,MenuType)  \n" +
							"values \n" +
							"(57,'1801','专属客服','','','',0,56,'','','',0,0);");
					sqls.add("insert into local_menu(ID,MenuId,MenuName,MenuIcon,MenuDetail,MenuRemark,MenuOrder,ParentId,ListAct,NewAct,DetailAct,CanAdd,MenuType)  \n" +
							"values \n" +
							"(58,'180101','新手向导','801','手把手教您如何使用软件','',0,57,'com.joyintech.wise.seller.action.initMenuActivity','','',0,0);");
					sqls.add("update databasevertion set vertion = 9 where id = 'ff55d778-151d-4295-aa85-f9e5ce7f656e'");
					databasevertion = 9;
				}
				if (9 == databasevertion) {
					sqls.add("insert into local_menu(ID,MenuId,MenuName,MenuIcon,MenuDetail,MenuRemark,MenuOrder,ParentId,ListAct,NewAct,DetailAct,CanAdd,MenuType)  \n" +
							"values \n" +
							"(59,'110205','核销欠款','207','单据间进行账目核销操作','',0,1102,'com.obbedor.wise.seller.action.ClearanceListActivity','com.obbedor.wise.seller.action.ClearanceAddActivity','',1,0);");
					sqls.add("update databasevertion set vertion = 10 where id = 'ff55d778-151d-4295-aa85-f9e5ce7f656e'");
				}
				DbConfig.execSQLList(sqls);
				// The second id row holds the installed script version; it replaces the default
				// luaVersion before the server check.
				vertion = DbConfig
						.queryObject("select vertion from databasevertion where id = '26bfa67e-ed6e-4097-93ae-ca1909b85a63'",
								null);
				luaVersion = vertion.getInt("vertion");

				try {
					// Opening and closing the bundled asset only tests that it exists. If it
					// exists, the server is asked about the stored version; if the open or the
					// check throws, the script is loaded locally instead.
					baseContext.getResources().getAssets().open(AppConstants.LUA_FILE_NAME).close();
					localSS.checkLuaVersion("A",
							luaVersion + "");
				} catch (Exception e) {
					new LoadLuaTask().execute("");
				}
			}
			// The splash image request goes out on both branches, after the database work.
			localSS.getActivitySplash(PermissionUtil.getClientInfo(), ToastUtil
					.getDeviceId(this));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The network state is stored for the rest of the app. Without a network, canNext is set
		// at once, so the timer does not wait for a server reply.
		JoyinWiseApplication.setNetworkAvailable(checkNetworkState());

		if (!checkNetworkState()) {
			canNext = true;
		} else {
			try {
				// Only when online, plain files in the database folder are deleted unless their
				// names contain ALL_DB, TEMP_DB, joyin_login_user_3 or localHistory; subfolders
				// are kept. A missing folder ends onCreate here, since nothing follows.
				String path = DBHelper.PATH;
				File file = new File(path);
				if (!file.exists() || !file.isDirectory()) {
					return;
				}
				String[] tempList = file.list();
				File temp = null;
				for (int i = 0; i < tempList.length; i++) {
					String delFile = tempList[i];
					if (delFile.contains("ALL_DB")
							|| delFile.contains("TEMP_DB")
							|| delFile.contains("joyin_login_user_3")
							|| delFile.contains("localHistory")) {
						continue;
					}
					// A separator is added only when the path lacks a trailing one.
					if (path.endsWith(File.separator)) {
						temp = new File(path + delFile);
					} else {
						temp = new File(path + File.separator + delFile);
					}
					if (temp.isFile()) {
						temp.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Stops the polling, so the task cannot call enterApp on a destroyed activity.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		LogUtil.info("Splash", "onRestart");
		// When the splash returns to the front, the pending version update on currentActivity is
		// cancelled.
		BaseActivity.cancleUpdate(currentActivity);
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	/**
	 * 开屏计时：每500毫秒检查一次，版本检查已放行（canNext）、Lua脚本已就位（alreadyLoadLua）
	 * 且开屏页至少显示了SPLASH_MIN_TIME毫秒后，在UI线程进入应用。
	 */
	static class SplashTimerTask extends TimerTask {
		static final long SPLASH_MIN_TIME = 2000;
		Splash activity;

		SplashTimerTask(Splash activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			long now = Calendar.getInstance().getTimeInMillis();
			// The elapsed time uses the activity's startTime: a start at 10000 ms and now at 11500
			// ms gives 1500 ms, below 2000, so this tick waits.
			if (canNext && alreadyLoadLua && now - activity.startTime >= SPLASH_MIN_TIME) {
				// 只进入一次：之后的轮询不再执行
				cancel();
				// enterApp starts an activity and finishes this one, so it is moved from the timer
				// thread onto the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.enterApp();
					}
				});
			}
		}
	}

	/**
	 * 下载服务端的新版Lua脚本，放到脚本目录；下载失败时改用assets中的脚本。
	 */
	static class DownloadLuaRunnable implements Runnable {
		Splash activity;
		String url;

		DownloadLuaRunnable(Splash activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void run() {
			InputStream in = null;
			OutputStream out = null;
			boolean done = false;
			try {
				URLConnection conn = new URL(url).openConnection();
				// A 30 s connect timeout and a 60 s read timeout make a stalled server throw,
				// which takes the fallback path.
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(60000);
				in = conn.getInputStream();
				// The script goes to rootPath plus the script name; mkdirs first creates any
				// missing parent folders.
				File file = new File(DbConfig.rootPath + AppConstants.LUA_FILE_NAME);
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int len;
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.flush();
				// done is set only after the whole body is written and flushed, so a partial
				// download counts as failed.
				done = true;
			} catch (Exception e) {
				LogUtil.info("Splash", "Lua脚本下载失败");
				e.printStackTrace();
			} finally {
				try {
					// Both streams are closed whether or not the copy succeeded.
					if (out != null)
						out.close();
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// On success, the second id row gets the new script version and alreadyLoadLua lets
			// the timer go on; this runs on the download thread. On failure, LoadLuaTask is
			// started on the UI thread instead.
			if (done) {
				// 转义单引号，避免服务端返回值破坏SQL语句
				DbConfig.execSQL("update databasevertion set vertion = '"+activity.newLuaVersion.replace("'", "''")+"' where id = '26bfa67e-ed6e-4097-93ae-ca1909b85a63'");
				alreadyLoadLua = true;
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new LoadLuaTask().execute("");
					}
				});
			}
		}
	}
}
