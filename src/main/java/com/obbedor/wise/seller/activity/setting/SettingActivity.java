/*
 * Builds and runs the settings screen. It shows switches and entries that depend on permissions,
 * asks the server for the current configuration, and updates the screen as replies arrive.
 * initView wires every control and sends the first queries. Replies come back through handle,
 * which passes successful ones to loadState or handleResponse by action string and shows failures
 * in a dialog. Local switches such as Wi-Fi-only pictures and hidden product pictures change right
 * away and are saved to SharedPreferences; the negative-inventory, serial-number, notification and
 * quick-print switches change only when their reply action arrives. Clearing the cache deletes the
 * database file, builds an empty one and starts the update service; a Timer task then checks every
 * second and posts message 1 to a main-looper Handler, which stops the sync and reports the
 * result.
 */
package com.obbedor.wise.seller.activity.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.codec.Codec;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppPreferences;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.CheckVersionService;
import com.obbedor.wise.seller.views.PatternPasswordStore;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Tag passed to LogUtil.log in onCreate.
	 */
	String logTag = "SettingActivity";
     
    /**
     * The stored key is this name plus suffix, so each suffix keeps its own value; initView reads
     * it and onClick writes it.
     */
    public static String justWifiLoadPictureKey = "IsJustWifiLoadPicture";
    
    /**
     * Stored without suffix, so one value serves all suffixes; a missing value is read as true,
     * which means install updates automatically.
     */
    public static String appUpdateSetKey = "AppUpdateSet";
    
    /**
     * Written with suffix appended when the hide-picture switch is clicked.
     */
    public static String hideListProductPictureKey = "IsHideListProductPicture";
     
    private ImageView stateImage;
    
    /**
     * 1 means negative inventory is allowed and the able image shows. The reply to the SysConfig
     * query sets it, a SaveSysConfig reply flips it, and NegativeInventoryClickListener sends the
     * opposite of it.
     */
    int negativeInventoryState;
    
    private ImageView snStateImage;
    
    /**
     * Created in initView; used to query configuration, save the quick-print and offline-IO
     * settings, and update the push setting.
     */
    AppRecommendService sysConfigHelper = null;
    
    /**
     * Used by the negative-inventory and serial-number click listeners to send saves and by
     * initView to ask whether serial numbers are on.
     */
    BorrowInService syncService = null;
    
    Button actionButton = null;
    
    Button actionButtonAlt = null;
    
    /**
     * Set from the IsRoot reply just before querySOBState is called.
     */
    private boolean isRoot = false;
    
    private LinearLayout printLayout = null;
    
    private ImageView justWifiImage = null;
    
    private ImageView notificationImage = null;
    
    private ImageView quickPrintImage = null;
    
    private ImageView hideProductPictureImage = null;
    
    /**
     * Starts true. A click flips it locally before the save request is sent, and a SysConfigValue
     * reply for IsAllowOfflineIO overwrites it.
     */
    private boolean offlineIoAllowed = true;
    
    /**
     * 进度条
     */
    private ProgressDialog progressDialog = null;
    
    /**
     * Created with the field initializers, bound to the main looper; receives message 1 from
     * SyncCheckTask, which runs on the Timer thread.
     */
    Handler messageHandler = new SyncFinishedHandler(this);
    //图片密码
    private PatternPasswordStore settingDialog;
    
    ImageView picPasswordImage;
    
    /**
     * 0 means no pattern password; refreshPicPasswordImage treats any other value as on.
     */
    int picPasswordState;
    
    /**
     * Only a value of exactly 1 shows the able image, so 0 or 2 both show unable; the value is
     * stored as given.
     */
    private void updateNegativeInventoryState(int value){
    	if(1 == value){
    		stateImage.setImageResource(R.drawable.able);
    	}else{
    		stateImage.setImageResource(R.drawable.unable);
    	}
    	
    	negativeInventoryState = value;
    }
    
    /**
     * Runs once from onCreate after setContentView, because every findViewById here needs the
     * layout. It sets visibility by permission, attaches listeners, sends the first server queries
     * and shows the stored switch states.
     */
    private void initView(){
    	// Without permission to set stock configuration, the negative-inventory and serial-number
    	// rows and their divider lines are hidden.
    	if(!AppSession.getInstance().canSetStockConfig()){
    		findViewById(R.id.llState).setVisibility(View.GONE);
    		findViewById(R.id.first_lien).setVisibility(View.GONE);
    		findViewById(R.id.llSn).setVisibility(View.GONE);
    		findViewById(R.id.second_line).setVisibility(View.GONE);
    	}
    	
    	// These three rows use the activity itself as listener and are told apart by view id in
    	// onClick.
    	findViewById(R.id.is_allow_offline_io_ll).setOnClickListener(this);
    	findViewById(R.id.weibo_ll).setOnClickListener(this);
    	findViewById(R.id.qq_ll).setOnClickListener(this);
    	
		// The quick-print row stays only with print permission on the sale or sale-order menu;
		// otherwise it and its line are hidden and the tip gets no listener.
		if (PermissionUtil.hasPermission(saleMenuId, PermissionUtil.PRINT_PERMISSION) 
				|| PermissionUtil.hasPermission(saleOrderMenuId, PermissionUtil.PRINT_PERMISSION)) {
			findViewById(R.id.ll_quick_print_tip).setOnClickListener(this);
		}else {
			findViewById(R.id.ll_quick_print).setVisibility(View.GONE);
			findViewById(R.id.ll_quick_print_line).setVisibility(View.GONE);
		}
    	
    	// the local user (whose picture password this is), when none was taken up, is the last one logged in
    	if (LocalUser.getInstance().getUserId().length() == 0)
    		LocalUser.getInstance().setUserInfo(DbConfig.queryOne("select * from sys_local_user where is_last_login = 1", null));
    	// Holds the pattern password state per user id; saved from onActivityResult and
    	// PicPasswordClickListener.
    	settingDialog = new PatternPasswordStore(baseAct);
    	sysConfigHelper = new AppRecommendService(this);
    	syncService = new BorrowInService(this);
    	
    	TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
    	
    	printLayout = (LinearLayout)findViewById(R.id.print);
    	
    	// The print entry shows when any of the eight listed menus has print permission.
    	if (PermissionUtil.hasPermission(saleMenuId, PermissionUtil.PRINT_PERMISSION) 
    			|| PermissionUtil.hasPermission(saleReturnMenuId, PermissionUtil.PRINT_PERMISSION) 
    			|| PermissionUtil.hasPermission(buyMenuId, PermissionUtil.PRINT_PERMISSION) 
    			|| PermissionUtil.hasPermission(buyReturnMenuId, PermissionUtil.PRINT_PERMISSION) 
    			|| PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.PRINT_PERMISSION) 
    			|| PermissionUtil.hasPermission(payMenuId, PermissionUtil.PRINT_PERMISSION) 
    			|| PermissionUtil.hasPermission(outMenuId, PermissionUtil.PRINT_PERMISSION) 
    			|| PermissionUtil.hasPermission(inMenuId, PermissionUtil.PRINT_PERMISSION)) 
    		printLayout.setVisibility(View.VISIBLE);
    	else 
    		printLayout.setVisibility(View.GONE);
    	
    	// Runs after the check above, so missing view permission on the print-setting menu hides
    	// the entry even when a print permission was found.
    	if(!PermissionUtil.hasPermission(PrintSetMenuId, PermissionUtil.VIEW_PERMISSION)){
    		printLayout.setVisibility(View.GONE);
    	}
    	
    	justWifiImage = (ImageView)findViewById(R.id.just_wifi_state_img);
    	
    	quickPrintImage = (ImageView)findViewById(R.id.quick_print);
    	quickPrintImage.setOnClickListener(this);
    	
    	// The quick-print image starts from the session flag; the SetSysConfig reply keeps the
    	// flag and image in step afterwards.
    	if(AppSession.getInstance().isQuickPrint())
    		quickPrintImage.setImageResource(R.drawable.able);
    	else
    		quickPrintImage.setImageResource(R.drawable.unable);

    	
    	// Version type 2 hides the notification row and its line, but the image still gets its
    	// listener below.
    	if(PermissionUtil.getVersionType() == 2){
    		this.findViewById(R.id.accept_notification_line).setVisibility(View.GONE);
    		this.findViewById(R.id.accept_notification_ll).setVisibility(View.GONE);
    	}
    	notificationImage = (ImageView)findViewById(R.id.accept_notification_img);
    	notificationImage.setOnClickListener(this);
    	
    	//图片
    	hideProductPictureImage = (ImageView)findViewById(R.id.hide_list_product_picture);
    	 
    	justWifiImage.setOnClickListener(this);
    	
    	hideProductPictureImage.setOnClickListener(this);
    	
    	printLayout.setOnClickListener(this);
    	titleBarView.setTitle("系统设置");
    	
    	// All five requests share one try, so a JSONException while building one skips the ones
    	// after it.
    	try {
			// Replies to these queries come back through handle and are matched by action string
			// in handleResponse.
			sysConfigHelper.querySysConfig(AppSession.getInstance().getContactId());
			sysConfigHelper.querySysConfigValue("IsAllowOfflineIO");
			sysConfigHelper.loadConfig();
			new BorrowInService(SettingActivity.this).querySysConfigList();
			syncService.queryIsOpenSn();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The click listeners are static nested classes that hold the activity and read its state
		// fields at click time, not now.
		stateImage=(ImageView)findViewById(R.id.State_img);
		snStateImage=(ImageView)findViewById(R.id.sn_state_img);
		stateImage.setOnClickListener(new NegativeInventoryClickListener(this));
		snStateImage.setOnClickListener(new SnStateClickListener(this));

		try {			
			// Its reply carries BorrowInService.STATE_ACTION, which handle routes to loadState.
			BorrowInService isOpenHelper = new BorrowInService(SettingActivity.this);
			isOpenHelper.queryState();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The whole pattern-password row is hidden when the session says so.
		LinearLayout llSetPic = (LinearLayout) findViewById(R.id.ll_set_pic_password);
		if(AppSession.getInstance().isPicPasswordHidden())
			llSetPic.setVisibility(View.GONE);
		//图片密码设置
		picPasswordImage=(ImageView)findViewById(R.id.pic_password_img);
		// The image is set from the stored state before its listener is attached.
		refreshPicPasswordImage();
		picPasswordImage.setOnClickListener(new PicPasswordClickListener(this));
		
		LinearLayout clearLayout = (LinearLayout)findViewById(R.id.clean_cache);
		// A click asks for confirmation before clearing; a long click opens the file upload screen
		// instead.
		clearLayout.setOnClickListener(new ClearCacheClickListener(this));
		clearLayout.setOnLongClickListener(new UploadFilesLongClickListener(this));
		
		((LinearLayout)findViewById(R.id.mod_password)).setOnClickListener(new ModPasswordClickListener(this));
		((LinearLayout)findViewById(R.id.vistour)).setOnClickListener(new HelpClickListener(this));
		findViewById(R.id.notice).setOnClickListener(new NoticeClickListener(this));
		((LinearLayout)findViewById(R.id.reset_db)).setOnClickListener(new ResetDataClickListener(this));
		
		// Missing value counts as true, so the red dot shows until the recommend entry is first
		// clicked, which stores false under the same key.
		if (PermissionUtil.getBoolean(this,"IsShowedRedDotAppRecommend"+suffix,true)) {
			findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
		}
		((LinearLayout)findViewById(R.id.recommend_app)).setOnClickListener(new RecommendAppClickListener(this));
		((LinearLayout)findViewById(R.id.update_version)).setOnClickListener(new CheckVersionClickListener(this));
		
		this.findViewById(R.id.logout).setOnClickListener(new LogoutClickListener(this));
		
		// isJustWifi changes only when the key exists; otherwise it keeps the value it already
		// had.
		SharedPreferences localSharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME,Context.MODE_PRIVATE);
		if(localSharedPreferences.contains(justWifiLoadPictureKey+suffix)){
			isJustWifi = localSharedPreferences.getBoolean(justWifiLoadPictureKey+suffix,false);
		}
		
		// Shows the stored update mode; onActivityResult changes the text and value when the
		// update-setting screen returns.
		boolean isAppUpdateAuto = PermissionUtil.getBoolean(this,appUpdateSetKey,true);
		TextView appUpdateSetResultTxt = (TextView)findViewById(R.id.app_update_set_result);
		if(isAppUpdateAuto){
			appUpdateSetResultTxt.setText("自动安装更新");
		}else{
			appUpdateSetResultTxt.setText("提示安装更新");
		}
		this.findViewById(R.id.app_update_set).setOnClickListener(this);
		
		// If encoding throws, suffixForPush keeps the unencoded value read here.
		suffixForPush = AppPreferences.getInstance().getPushSuffix();
		
		try {
			suffixForPush = Codec.encode(suffixForPush);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Read from the session; the updateuserPush reply flips both this field and the session
		// flag.
		isAcceptNotification = AppSession.getInstance().isAcceptNotification();
		if(isAcceptNotification)
			notificationImage.setImageResource(R.drawable.able);
		else
			notificationImage.setImageResource(R.drawable.unable);
		
		if(isJustWifi)
			justWifiImage.setImageResource(R.drawable.able);
		else
			justWifiImage.setImageResource(R.drawable.unable);
		
		if(isHidePicture)
			hideProductPictureImage.setImageResource(R.drawable.able);
		else
			hideProductPictureImage.setImageResource(R.drawable.unable);
    }
    
    int snState;
    /**
     * Same rule as updateNegativeInventoryState: only 1 shows able, and the value is stored as
     * given.
     */
    private void updateSnState(int value){
    	if(1 == value)
    		snStateImage.setImageResource(R.drawable.able);
    	else
    		snStateImage.setImageResource(R.drawable.unable);
    	
    	snState = value;
    }
    /**
     * Runs only when no sync is in progress. Success requires that the database file existed as a
     * regular file and delete returned true; a missing file therefore gives the failure toast. On
     * success the alert's button logs out through ReloginListener.
     */
    final void resetDatabase(){
		if(!AppConstants.isSyncing){
			DBHelper.clearDB();
			
			boolean success = false;
			
			String filePath = DBHelper.getDbFilePath();
			File dbFile = new File(filePath);
			if (dbFile.exists() && dbFile.isFile()) {
				success = dbFile.delete();
			}
			if(success){
				alert("数据重置成功，请重新登录。",new ReloginListener(this));
			}
			else{
				ToastUtil.show(this,"重置数据失败", Toast.LENGTH_LONG);
			}
		}
		else{
			ToastUtil.show(this,"正在同步数据，请稍后再试！", Toast.LENGTH_LONG);
		}
    }
    
    /**
     * Created lazily in clearCacheAndResync and cancelled and set to null in stopSync.
     */
    Timer syncTimer;
    
    /**
     * stopSync sets it to null, so each clear gets a fresh task; java.util.Timer rejects a task
     * that was already scheduled or cancelled.
     */
    TimerTask syncTimerTask;
    
    /**
     * Login names of the current contact and SOB joined with commas, for example "a,b,c"; sent
     * with ReLoginAlert when the device is offline after clearing.
     */
    public String userLoginNames = "";
    
    /**
     * Called from ClearCacheClickListener after confirmation. Order: dismiss any old dialog,
     * prepare timer and task, clear the database, read the login names, delete the file, then
     * rebuild and sync only when online.
     */
    final void clearCacheAndResync(){
    	
    	boolean dbDeleted = false;
		
		/**
		 * 若当前商家正处于同步的过程中,则不进行下次同步检测
		 */
		if(!AppConstants.isSyncing){
			// An earlier dialog is dismissed before a new one may be shown below, so only one
			// remains on screen.
			if(progressDialog != null)
				progressDialog.dismiss();			
			if(syncTimer == null)
				syncTimer = new Timer();
			if(syncTimerTask == null)
				syncTimerTask = new SyncCheckTask(this);
			
			DBHelper.clearDB();
			
			String filePath = DBHelper.getDbFilePath();
			File dbFile = new File(filePath);
			
			String ContactId = AppSession.getInstance().getContactId();
			String SOBId = AppSession.getInstance().getSobId();
			
			userLoginNames = "";
			
			// The login names are read after clearDB but before the file is deleted, because once
			// the file is gone there is no table left to read.
			String sql = "select UserLoginName from CP_Sys_User "
				+ "where ContactId = '"	+ ContactId + "'"
				+ " and SOBId='"+SOBId+"'";
			JSONArray userLoginNameArr = null;
			
			try {
				userLoginNameArr = DBHelper.queryJSONArray(sql,null);
				// With rows "a", "b", "c", the loop adds a comma after every name but the last,
				// giving "a,b,c"; with no rows the value stays "".
				if (userLoginNameArr != null && userLoginNameArr.length() > 0) {
					int userLoginNameArrLength = userLoginNameArr.length();
					for (int i = 0; i < userLoginNameArrLength; i++) {
						JSONObject userLoginNameObj = userLoginNameArr
								.getJSONObject(i);
						if (i != userLoginNameArrLength - 1) {
							userLoginNames = userLoginNames
									+ userLoginNameObj
											.getString("UserLoginName") + ",";
						} else {
							userLoginNames = userLoginNames
									+ userLoginNameObj
											.getString("UserLoginName");
						}
					}
				}
			} catch (JSONException e) {
				// If one row lacks UserLoginName, the names joined before it are kept.
				e.printStackTrace();
			}
			
			if (dbFile.exists() && dbFile.isFile()) {
				dbDeleted = dbFile.delete();
			}
			// SQLite keeps its rollback journal next to the database as the same path plus
			// "-journal"; its delete result is ignored.
			String logFilePath = filePath+"-journal";
			dbFile = new File(logFilePath);
			if (dbFile.exists() && dbFile.isFile()) {
				dbFile.delete();
			}
			// The database file must have existed and been deleted; a "-journal" file goes with it
			// when there is one.
			if(dbDeleted){
				ToastUtil.show(this,"数据已清空", Toast.LENGTH_LONG);
				// Offline, the database is not rebuilt, since the sync that would fill it needs
				// the network.
				if(true == checkNetworkState()){
					// a new empty database in place of the deleted one, with the account's first rows
					initEmptyDB();
					// The database and the Lua database are set up again before the update service
					// starts writing to them.
					DBHelper.initDB();
					LuaUtil.initLuaDB();
					// Indeterminate and not cancelable; it stays until stopSync dismisses it.
					progressDialog = ProgressDialog.show(this, "请稍等...", "正在同步数据，请勿关闭软件...", true); 
					// With hasOffLineData true and synProgress at 0, SyncCheckTask.run cannot
					// finish at once: the second test fails until hasOffLineData is cleared, and
					// the first fails while deltaSyn is above 0.
					DBHelper.hasOffLineData = true;
					synProgress = 0;
					
					Intent i = new Intent(this.baseContext, UpDateDataIntentService.class);
					this.baseContext.startService(i);
					
					// First check after 2000 ms, then every 1000 ms, so at 2 s, 3 s, 4 s and so on
					// until the task cancels itself.
					if(syncTimer != null)
						syncTimer.schedule(syncTimerTask, 2000L, 1000L);
				}else{
					// The timer was created but never scheduled here; stopSync cancels it and
					// dismisses any dialog before the relogin alert is sent.
					stopSync();
					sendMessageToActivity(userLoginNames, MessageType.ReLoginAlert);
				}
				
			}
			else{
				// Reached when the file was missing or could not be deleted.
				ToastUtil.show(this,"清空缓存失败", Toast.LENGTH_LONG);
				if(progressDialog != null)
					progressDialog.dismiss();
			}
		}
		else{
			ToastUtil.show(this,"正在同步数据，请稍后再试！", Toast.LENGTH_LONG);
		}
    }
    
    
    /**
     * Reads the stored state into picPasswordState, so clicks and onActivityResult always start
     * from the saved value.
     */
    final void refreshPicPasswordImage(){
    	picPasswordState = AppPreferences.getInstance().getPicPasswordState();
    	if(picPasswordState==0)
    		picPasswordImage.setImageResource(R.drawable.unable);
    	else
    		picPasswordImage.setImageResource(R.drawable.able);

    }
    
   
    /**
     * 停止同步数据线程
     */
    public void stopSync()
	{
		// Safe to call again: each step is guarded and the fields are set to null. Called from
		// SyncFinishedHandler, onDestroy and the offline branch of clearCacheAndResync.
		if(progressDialog != null)
			progressDialog.dismiss();
		if(syncTimer != null)
		{
			syncTimer.cancel();
			syncTimer = null;
		}
		
		if(syncTimerTask != null)
		{
			syncTimerTask.cancel();
			syncTimerTask = null;
		}
	}

   
    static int counter = 0;

	/**
	 * Only successful replies other than STATE_ACTION reach this method. Each branch matches one
	 * action string, and an unknown action changes nothing.
	 */
	public void handleResponse(ServerResponse response) throws JSONException {
		JSONObject jd = null;
		// Only the IsAllowNegativeInventory code is applied; other config codes in this reply are
		// ignored.
		if ("SystemConfig.SysConfig".equals(response.getAction())) {
			jd = response.getData().getJSONObject("Data");
			if ("IsAllowNegativeInventory".equals(jd.getString("ConfigCode"))) {
				this.updateNegativeInventoryState(jd.getInt("ConfigValue"));
			}
			
		}
		else if("SystemConfig.SetSysConfig".equals(response.getAction())){
			// The reply body is not read; the session flag and image are flipped from their
			// current value.
			if(AppSession.getInstance().isQuickPrint()){
				AppSession.getInstance().setQuickPrint(false);
				quickPrintImage.setImageResource(R.drawable.unable);
			}
			else{
				AppSession.getInstance().setQuickPrint(true);
				quickPrintImage.setImageResource(R.drawable.able);
			}
		}
    	else if ("SystemConfig.SysConfigValue".equals(response.getAction())) {
    		jd = response.getData().getJSONObject("Data");
    		if ("IsAllowOfflineIO".equals(jd.getString("ConfigCode"))) {
    			String configValue = jd.getString("ConfigValue");
    			ImageView isAllowOfflineIOImage = (ImageView)findViewById(R.id.is_allow_offline_io);
    			// Any value other than "1", such as "0" or "", turns offline IO off.
    			if("1".equals(configValue)){
    				offlineIoAllowed = true;
    				isAllowOfflineIOImage.setImageResource(R.drawable.able);
    			}else{
    				offlineIoAllowed = false;
    				isAllowOfflineIOImage.setImageResource(R.drawable.unable);
    			}
    			
    		}
    	}else if (BorrowInService.SYS_CONFIG_LIST_ACTION.equals(response.getAction())) {		
			JSONArray jsonArray = response.getData().getJSONArray("Data");			
	    	// When several rows carry IsOpenIO, the last one wins; with no match IsOpenIO keeps
	    	// its previous value, and the row visibility is still set from it.
	    	if(jsonArray.length()>0){
		    	int len = jsonArray.length();			    		
		    	for(int i=0; i < len; i++){
		    		jd = jsonArray.getJSONObject(i);					    		
		    		if(jd.getString("ConfigCode").equals("IsOpenIO")){
		    			IsOpenIO=jd.getInt("ConfigValue");
			            }
			      }
	    	   }
    	   if(IsOpenIO==1){
    		   findViewById(R.id.io_warehouse_ll).setVisibility(View.VISIBLE);
    	   }else{
    		   findViewById(R.id.io_warehouse_ll).setVisibility(View.GONE);
    	   }
    	}else if ("CheckVersionBusiness.GetMobileVersion".equals(response.getAction())){
	    	 jd = response.getData().getJSONObject("Data");							    	 
	    	 // The version data goes to baseAct.updateAppVersion with false as second argument.
	    	 baseAct.updateAppVersion(jd,false);
	    }
    	/*商家是否为主账套*/
    	else if("SystemConfig.IsRoot".equals(response.getAction())){	    			   
    			   JSONObject jo=response.getData().getJSONObject("Data");
    			   // isRoot must be set before querySOBState, which runs right after it.
    			   isRoot=jo.getBoolean("IsRoot");	    			   	    			    		   
    			   querySOBState();	    			  
    	}else if("SystemConfig.updateuserPush".equals(response.getAction())){
    		// The reply body is not read; the field, image and session flag flip from their
    		// current value.
    		if(isAcceptNotification){
    			notificationImage.setImageResource(R.drawable.unable);
    			isAcceptNotification = false;
    			AppSession.getInstance().setAcceptNotification(false);
    		}else{
    			notificationImage.setImageResource(R.drawable.able);
    			isAcceptNotification = true;
    			AppSession.getInstance().setAcceptNotification(true);
    		}
    	}else if("ACT_Config_Sn".equals(response.getAction())){
			jd = response.getData().getJSONObject("Data");
			updateSnState(jd.getInt("ConfigValue"));		
    	}else if("SystemConfig.SaveSysConfig".equals(response.getAction())){
    		// Flips from the current state instead of reading the reply, so it relies on one reply
    		// per click sent by NegativeInventoryClickListener.
    		if( 1 == this.negativeInventoryState){
    			stateImage.setImageResource(R.drawable.unable);
    			negativeInventoryState=0;
    		}else{
    			stateImage.setImageResource(R.drawable.able);
    			negativeInventoryState=1;
    		}
    	}else if("SystemConfig.SaveSysConfigSn".equals(response.getAction())){
    		 // Same flip for the serial-number switch after SnStateClickListener's save.
    		 if(1==snState){
 				snStateImage.setImageResource(R.drawable.unable);
 				snState=0;
 			}else{
 				snStateImage.setImageResource(R.drawable.able);
 				snState=1;
 			}
    		
    	}else if(ActionConstants.UPDATE_CONTACT_STATE.equals(response.getAction())){
			// Marks the contact state as 1 both here and in the session.
			state=1;
			AppSession.getInstance().setState(state);
    	}
	}

	public void loadState(ServerResponse response) throws JSONException {		
		// Overwrites state with the STATE value from the reply data; a missing key throws
		// JSONException, which handle catches.
		state = response.getData().getInt(ServerResponse.STATE);
	}
	
	@Override
	public void handle(Object message, MessageType type) {
		try {			
			if (message instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) message;
				
				if (response.getData().getBoolean(ServerResponse.SUCCESS)){											
				    if (BorrowInService.STATE_ACTION.equals(response.getAction()))
						loadState(response);				    
				    else
				    	handleResponse(response);																
				}else{						
					// On failure the server's message text is shown in a dialog.
					sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE), com.obbedor.app.core.common.MessageType.SHOW_DIALOG);
				}			
			}			
		}catch (JSONException e) {					
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Result code 5 is handled whatever the request code; it comes back from the pattern
		// screen started by PicPasswordClickListener with request 5.
		if(resultCode == 5){
			picPasswordState =1;
			settingDialog.save(picPasswordState,LocalUser.getInstance().getUserId());
			refreshPicPasswordImage();
		}else if(requestCode == 30 && resultCode == 30){
			// Request and result 30 come from the update-setting screen; a missing IsAuto extra
			// counts as true.
			boolean isAuto = data.getBooleanExtra("IsAuto", true);
			TextView resultView = (TextView)findViewById(R.id.app_update_set_result);
			if(isAuto){
				resultView.setText("自动安装更新");
			}else{
				resultView.setText("提示安装更新");
			}
			PermissionUtil.putBoolean(this, appUpdateSetKey, isAuto);
		}
		// Always called, after the local handling, for every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.weibo_ll:
			Intent intent = new Intent(IntentActions.SHARE);
			intent.putExtra("WEIBOTYPE", "sina");
			startActivity(intent);			
			break;
		case R.id.qq_ll:
			intent = new Intent(IntentActions.SHARE);
			intent.putExtra("WEIBOTYPE", "qzone");
			startActivity(intent);
			break;
		case R.id.print:
			intent = new Intent();
			intent.setAction(IntentActions.PRINT_SELECT_LIST);
			startActivity(intent);
			break;
		case R.id.just_wifi_state_img:
			// commit writes synchronously, so the value is stored before the switch returns.
			SharedPreferences localSharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME,Context.MODE_PRIVATE);
			if(isJustWifi){
				justWifiImage.setImageResource(R.drawable.unable);
				isJustWifi = false;
				localSharedPreferences.edit().putBoolean(justWifiLoadPictureKey+suffix, false).commit();
			}else{
				justWifiImage.setImageResource(R.drawable.able);
				isJustWifi = true;
				localSharedPreferences.edit().putBoolean(justWifiLoadPictureKey+suffix, true).commit();
			}
			break;
		case R.id.hide_list_product_picture:
			SharedPreferences localSharedPreferences1 = getSharedPreferences(AppConstants.PREFS_NAME,Context.MODE_PRIVATE);
			if(isHidePicture){
				hideProductPictureImage.setImageResource(R.drawable.unable);
				isHidePicture = false;
				localSharedPreferences1.edit().putBoolean(hideListProductPictureKey+suffix, false).commit();
			}else{
				hideProductPictureImage.setImageResource(R.drawable.able);
				isHidePicture = true;
				localSharedPreferences1.edit().putBoolean(hideListProductPictureKey+suffix, true).commit();
			}
			break;
		case R.id.accept_notification_img:
			// Offline, nothing is sent and nothing changes; the only effect is the toast.
			if(JoyinWiseApplication.isOnline()){
				try {
					// This sends "0" while notifications are on and "1" while off, which is the
					// state after the toggle. The image and session flag change only in the updateuserPush
					// branch of handleResponse.
					if(isAcceptNotification)
						sysConfigHelper.updateUserPush("0");
					else
						sysConfigHelper.updateUserPush("1");
				} catch (JSONException e) {				
					e.printStackTrace();
				}
			}else{
				ToastUtil.show(this,"当前为离线状态，无法进行此操作", Toast.LENGTH_LONG);
			}
			break;
		case R.id.quick_print:
			// This sends the state after the toggle. Neither the session flag nor the
			// image changes here.
			String isQuickPrint = AppSession.getInstance().isQuickPrint()?"0":"1";
			try {
				sysConfigHelper.saveSysConfig("IsQuickPrintForMobile", isQuickPrint, "快速打印-移动端");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.app_update_set:
			// The current mode is sent as IsAuto; the screen returns the new one under the same
			// extra with request code 30.
			boolean isAuto = PermissionUtil.getBoolean(this,appUpdateSetKey,true);
			Intent it = new Intent();
			it.putExtra("IsAuto",isAuto);
			it.setAction(IntentActions.APP_UPDATE_SETTING);
			startActivityForResult(it,30);
			break;
		case R.id.is_allow_offline_io_ll:
			ImageView isAllowOfflineIOImage = (ImageView)findViewById(R.id.is_allow_offline_io);
			// Unlike the other server switches, this one flips the image and field before sending
			// the save with the new value.
			if(offlineIoAllowed){
				offlineIoAllowed = false;
				isAllowOfflineIOImage.setImageResource(R.drawable.unable);
			}else{
				offlineIoAllowed = true;
				isAllowOfflineIOImage.setImageResource(R.drawable.able);
			}
			try {
				sysConfigHelper.saveSysConfig("IsAllowOfflineIO", offlineIoAllowed?"1":"0");
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			break;
		case R.id.ll_quick_print_tip:
			// Version type 2 shows a tip that names only the sales order screen; other versions
			// also name the sale-order screen.
			if(2 == PermissionUtil.getVersionType()){
				alert("勾选后,在销售单开单或者详情页面触发打印时,将不再进行打印预览,直接触发打印.");
			}else{
				alert("勾选后,在销售单/销售订单开单或者详情页面触发打印时,将不再进行打印预览,直接触发打印.");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setContentView must run before initView, whose findViewById calls need the layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		LogUtil.log(logTag, "start");
		activityContext = this;		
		initView();
	}
	

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Back only dismisses the progress dialog; the sync timer keeps running until its task
    	// finishes or onDestroy calls stopSync.
    	if(keyCode == KeyEvent.KEYCODE_BACK && progressDialog != null)
    		progressDialog.dismiss();
    	
    	return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Set to this activity in onCreate.
	 */
	Context activityContext;
	
	Bitmap cachedBitmap = null;

	@Override
	public  void onRestart() {
		// sysConfigHelper was created in initView during onCreate, so it is set by the time
		// onRestart runs.
		try {			
			sysConfigHelper.querySysConfig(AppSession.getInstance().getContactId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//注意，此方法在返回界面时，同样有调用
		BorrowInService isOpenHelper = new BorrowInService(SettingActivity.this);
		try {			
			// Re-reads the contact state on return; the reply goes to loadState.
			isOpenHelper.queryState();							
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.onRestart();		
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops SyncCheckTask from posting again, and removeMessages(1) drops
		// a message already queued, so the handler does not act on a destroyed activity.
		stopSync();
		messageHandler.removeMessages(1);
		super.onDestroy();
	}

	/**
	 * 清空缓存后同步结束（消息1）：关闭进度框，提示结果
	 */
	static class SyncFinishedHandler extends Handler {
		SettingActivity activity;

		SyncFinishedHandler(SettingActivity activity) {
			// The main looper makes handleMessage run on the UI thread even though SyncCheckTask
			// sends from the Timer thread.
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only message 1 is handled; any other message is ignored.
			if (msg.what != 1)
				return;
			activity.stopSync();
			// A sync error is shown once in an alert and then cleared, so the next run starts with
			// no error; without one a completion toast is shown.
			if (StringUtils.isNotEmpty(synError)) {
				activity.alert(synError);
				synError = "";
			} else {
				ToastUtil.show(activity, "数据同步完成", Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * 每秒检查清空缓存后的同步是否结束
	 */
	static class SyncCheckTask extends TimerTask {
		SettingActivity activity;

		SyncCheckTask(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Runs on the Timer thread. With synProgress 10 and deltaSyn 10 the first test passes;
			// otherwise it finishes once no sync is running and no offline data remains.
			boolean finished = synProgress >= deltaSyn
					|| (!AppConstants.isSyncing && !DBHelper.hasOffLineData);
			if (finished) {
				// cancel stops further runs, so message 1 is sent only once per task.
				cancel();
				activity.messageHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * 允许负库存开关
	 */
	static class NegativeInventoryClickListener implements View.OnClickListener {
		SettingActivity activity;

		NegativeInventoryClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			try {
				// Sends the opposite of the current state, for example "0" while it is 1; the
				// image changes only on the SaveSysConfig reply.
				activity.syncService.saveSysConfig("IsAllowNegativeInventory", 1 == activity.negativeInventoryState ? "0" : "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 序列号开关
	 */
	static class SnStateClickListener implements View.OnClickListener {
		SettingActivity activity;

		SnStateClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			try {
				// Same pattern for serial numbers; the image changes on the SaveSysConfigSn reply.
				activity.syncService.saveSysConfigSn("IsOpenProductNum", 1 == activity.snState ? "0" : "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 图片密码开关：未开启时去设置图案（成功返回结果5），已开启时关闭
	 */
	static class PicPasswordClickListener implements View.OnClickListener {
		SettingActivity activity;

		PicPasswordClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// When off, the pattern screen opens and the switch turns on only if result code 5
			// comes back; when on, it turns off at once and is saved for the current user id.
			if (activity.picPasswordState == 0) {
				activity.startActivityForResult(new Intent(IntentActions.SET_PIC_PASSWORD), 5);
			} else {
				activity.picPasswordState = 0;
				activity.settingDialog.save(activity.picPasswordState, LocalUser.getInstance().getUserId());
				activity.refreshPicPasswordImage();
			}
		}
	}

	/**
	 * 清空缓存：确认后删除本机账套数据并重新同步
	 */
	static class ClearCacheClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
		SettingActivity activity;

		ClearCacheClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.confirm("清空缓存会删除本机的账套数据，并重新从服务器同步，确定继续吗？", this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The button value in which is not checked; whichever button confirm wires to this
			// listener starts the clear.
			activity.clearCacheAndResync();
		}
	}

	/**
	 * 长按清空缓存：上传本地文件（调试用）
	 */
	static class UploadFilesLongClickListener implements View.OnLongClickListener {
		SettingActivity activity;

		UploadFilesLongClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long click, so the normal click listener does not also
			// run.
			activity.startActivity(new Intent(IntentActions.UPLOAD_ALL_FILE_TO_OSS_FOR_DEBUG));
			return true;
		}
	}

	/**
	 * 修改密码
	 */
	static class ModPasswordClickListener implements View.OnClickListener {
		SettingActivity activity;

		ModPasswordClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(IntentActions.MOD_PASSWORD));
		}
	}

	/**
	 * 使用向导：再看一遍引导页
	 */
	static class HelpClickListener implements View.OnClickListener {
		SettingActivity activity;

		HelpClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(IntentActions.HELP));
		}
	}

	/**
	 * 新功能介绍
	 */
	static class NoticeClickListener implements View.OnClickListener {
		SettingActivity activity;

		NoticeClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Opens the new-feature notes through showNewFunction.
			activity.showNewFunction();
		}
	}

	/**
	 * 重置数据：确认后删除本机账套数据库
	 */
	static class ResetDataClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
		SettingActivity activity;

		ResetDataClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.confirm("重置数据会删除本机的账套数据，确定继续吗？", this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// resetDatabase itself refuses to run while a sync is in progress.
			activity.resetDatabase();
		}
	}

	/**
	 * 应用推荐：看过后不再显示红点
	 */
	static class RecommendAppClickListener implements View.OnClickListener {
		SettingActivity activity;

		RecommendAppClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Stores false under the same suffixed key that initView reads, and hides the dot now,
			// before the screen opens.
			PermissionUtil.putBoolean(activity, "IsShowedRedDotAppRecommend" + suffix, false);
			activity.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
			activity.startActivity(new Intent(IntentActions.RECOMMEND_APP));
		}
	}

	/**
	 * 检查新版本，答复由handleResponse的GetMobileVersion分支处理
	 */
	static class CheckVersionClickListener implements View.OnClickListener {
		SettingActivity activity;

		CheckVersionClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			try {
				// The device id is sent with the version query.
				new CheckVersionService(activity).getMobileVersion(ToastUtil.getDeviceId(activity));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 退出当前账号
	 */
	static class LogoutClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
		SettingActivity activity;

		LogoutClickListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.confirm("确定要退出当前账号吗？", this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Logs out with false as its argument, the same call ReloginListener makes.
			activity.logout(false);
		}
	}

	/**
	 * 数据重置成功后重新登录
	 */
	static class ReloginListener implements DialogInterface.OnClickListener {
		SettingActivity activity;

		ReloginListener(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Called from the success alert in resetDatabase, since the deleted database needs a
			// new login.
			activity.logout(false);
		}
	}
}
