/*
 * Base screen for the app's activities, holding process-wide static state that every screen
 * shares: the most recent screen and context, the list of started screens, the account-set state
 * and server switches, and the update-download and sync dialogs. Each screen adds itself to
 * activityList in onStart. onCreate restores a lost login session from preferences, builds a
 * CallbackHandler on the creating thread's looper and, at most once per process, schedules a
 * 5-second check that starts the upload service. Gate methods read the static state to allow or
 * block business screens, and logout and exitSystem end every listed screen through finishHisAct.
 * The update path runs updateAppVersion, then installApk for a finished cached package, a download
 * on a DownloadTask thread whose progress reaches the shared dialog through
 * DownloadProgressHandler, or a confirm dialog whose listeners carry it on.
 */
package com.obbedor.app.core.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obbedor.app.core.codec.Codec;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.FileUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.handler.CallbackHandler;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.service.DataNetSynIntentService;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.app.core.task.UpdateCheckTask;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.MainActivity;
import com.obbedor.wise.seller.activity.setting.SettingActivity;
import com.obbedor.wise.seller.service.BorrowInService;
import com.welsavel.qsm.app.core.common.WiseActions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit onCreate, onStart and onDestroy, which keep the static screen list and the
 * current context. mustLogin is read inside this onCreate, so a subclass that turns it off must do
 * so before super.onCreate runs, for example in a field initializer.
 */
public class BaseActivity extends ActivityGroup {
	/**
	 * onCreate sets baseContext and baseAct, and onStart sets them again, so they point to the
	 * screen most recently created or started. Static helpers such as installApk and the toasts in
	 * the handlers use them when they have no activity of their own.
	 */
	public static Context baseContext = null;
	public static BaseActivity baseAct = null;
	/**
	 * Set only in onCreate, unlike baseContext and baseAct, which onStart also refreshes.
	 */
	public static Object thisObj = null;
	/**
	 * The back key on a screen of exactly this class asks before exiting instead of finishing, and
	 * the sliding menu's home item on it only closes the menu.
	 */
	public static Class Main_Menu_Class = MainActivity.class;
	
	/**
	 * Raw list of the screens that have been started and not yet finished through onDestroy or the
	 * back key. finishHisAct finishes each entry and then empties the list.
	 */
	public static List activityList = new ArrayList();
	public static int state = 1;	//0 期初      1 启用     2 封帐    3 锁定
	public static int sob_state = 1;
	/**
	 * Package file name chosen by updateAppVersion. download, the DownloadTask completion flag,
	 * installApk and InstallListener all read it, so it has to be set before any download starts.
	 */
	public static String fileName = "";
    public static List<Map> BorrowListData = new ArrayList();
    
    public static final String PARAM_TO_ClassType = "classType";
    public static final String TO_AddPage = "AddPage";
    public static final String TO_EditPage = "EditPage";
    
    /**
     * Update state from the last server reply: 2 is an optional update, 3 a forced one, and any
     * other value means none. cancleUpdate and CancelDownloadListener branch on it.
     */
    static int appState = 0;
    
    /**
     * When true and the session is empty, onCreate reloads the last login from the login
     * preferences.
     */
    public boolean mustLogin = true;
    
    public static JSONArray warehouseArray = null; //仓库数组
    public static JSONArray snJSONArray = null;   //开启序列号后商品的序列号缓存数据
    public static JSONArray snJSONArrayPerMerchandise = null;   //开启序列号后商品的序列号缓存数据
    
    public static List selectedSerialIdList = null; //用户选中的序列号ID拼接后
    public static List<Map> perSelectedSerialIds = null; //用户选中的序列号批量删除
    public static boolean isOpenSn = false; //根据这个来判断 是否有序列号业务
    public static int isOpenSaleTaxRate = 0;//销售税率开关返回值
    public static String defaultSaleTaxRate = "";//销售税率默认值
    public static int isOpenPurchaseTaxRate = 0;//采购税率开关返回值
    public static String defaultPurchaseTaxRate = "";//采购税率默认值

    /**
     * Cleared by finishHisAct. The sync timer is scheduled only while it is true, and
     * SynCheckTimerTask checks it again on each run.
     */
    public static boolean isLogin = false;  //判断是否登录成功
    public static int IsOpenIO = 0;
    
    public static int MoneyDecimalDigits = 2;//小数保留位数
    public static boolean hasNoReadIO = false;//是否有出入库单有效期过去红点提示
    public static int out_not_read = 0;
    public static int in_not_read = 0;
    
    public static String last_read_out_list_time = "";//最后阅读出库单查询列表的时间
    public static String last_read_in_list_time = "";//最后阅读入库单查询列表的时间
    public static boolean hasNoReadReceivePay = false;//是否在收款信息那提示
    
    public static boolean isJustWifi = false;//是否只在wifi下更新版本
    public static boolean isAcceptNotification = true;//是否接收推送的通知
    
    public static boolean isHidePicture = false;//是否保持隐藏图片
    public String subclassType;//添加/编辑界面类型
    public View menuroot = null;
    protected boolean IsShowMenu = true;
    
    public static String suffixForPush = "";
    /**
     * Set in onCreate to Codec.encode(userId + accountSetCode), or left as the plain concatenation
     * if encoding throws. It is appended to preference keys, such as the invite red-dot flag, so
     * each user and account set keeps its own value.
     */
    public static String suffix = "";
    
    //权限固定menuId
    public static String inv_menu_id = "100301";
    public static String clientMenuId = "120101";
    public static String saleOrderMenuId = "100100";
    public static String saleMenuId = "100101";
    public static String clearanceMenuId = "110205";
    public static String PrintSetMenuId = "150101";
    public static String saleReturnMenuId = "100102";
    public static String buyOrderMenuId = "100200";
    public static String buyMenuId = "100201";
    public static String buyReturnMenuId = "100202";
    public static String receiveMenuId = "110201";
    public static String payMenuId = "110202";
    public static String outMenuId = "100307";
    public static String inMenuId = "100308";
 
    public static boolean login_flag = false;
    
    public static Map<String, List<JSONObject>> allSnMap = null;
    public static boolean alreadyLoadLua = false;
    AlertDialog.Builder builder = null;  
    BorrowInService saleAndstorageBusiness = null;
    private ActionConstants commonBusiness = null;
    
    /**
     * Set true when an automatic update check lets the start go on: no update, a background
     * download on wifi, "以后再说", or a cancelled download. Set false when a cached package is handed
     * to the installer.
     */
    public static boolean canNext = false;
    public static String payEndDate = "";
    public static int payEndState = 1;
    public static boolean isShowPayEndTip = false;
    /**
     * Static so the timer is scheduled by only one screen per process, even though each instance
     * owns its own Timer.
     */
    private static boolean isStartTimer = false;
    /**
     * 安装包下载任务及下载进度框
     */
	public static DownloadTask downloadTask = null;
	/**
	 * Download percentage from 0 to 100. The download thread writes it, and the main-thread
	 * handler and InstallListener read it. 100 marks a finished package.
	 */
	public static int progress = 0;
	/**
	 * These views are static so the static DownloadProgressHandler and listeners can reach them.
	 * initDownloadDialog fills them and clearDownload empties most of them.
	 */
	public static Dialog dialog_download = null;
	public static ProgressBar downloadProgressBar = null;
	public static Button btn_yes = null;
	public static TextView titleDown = null;
	/**
	 * Sync dialog and its bar, set by synDataDialog and read by SynDataHandler.
	 */
	static ProgressBar synProgressBar = null;
	static Dialog synDialog = null;
	/**
	 * Sync percentage. SynDataHandler keeps polling until it reaches deltaSyn.
	 */
	public static int synProgress = 0;
	public static String synError = "";
	public static int deltaMakeData = 15;
	public static int deltaUpload = 40;
	public static int deltaDownload = 65;
	/**
	 * Once synProgress reaches this value (100), SynDataHandler closes the sync dialog. The
	 * smaller values are on the same 0–100 scale.
	 */
	public static int deltaSyn = 100;
	
    protected final String PRODUCT_MENU_ID = "140101";
    public boolean isRefreshing = false;
    public boolean flag = false;
    public boolean isSearching = false;

    /**
     * Bound to the main looper, so messages sent from any thread change isRefreshing on the UI
     * thread.
     */
    Handler refreshingHandler = new RefreshingHandler(this);
    public SlidingMenu slidingMenu = null;
    private View.OnClickListener menuClickListener = new MenuClickListener(this);
    /**
     * Each instance creates a Timer, but only the instance that first meets the conditions in
     * onCreate schedules the task on it.
     */
    protected Timer timerToCheckSycData = new Timer();
    /**
     * Runs on the Timer's own thread, not the UI thread.
     */
    protected TimerTask task = new SynCheckTimerTask(this);

    /**
     * Uses the external storage root when it is mounted and the app cache dir otherwise, then
     * appends the session's backup folder. For example, root R and folder F give
     * "R/JOYINWISE_BACKUP_FILE_CACHE/F/".
     */
    public String getBackupDataCachePath() {
    	boolean sdCardExist = Environment.getExternalStorageState().equals( 
    			Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 

    	String path = "";
    		if(sdCardExist){ 
     			path = Environment.getExternalStorageDirectory().toString();
    		} 
    		else{   

    			path = getCacheDir().toString();
    		}
    	// The result ends in "/", so callers append file names directly.
    	return path += "/JOYINWISE_BACKUP_FILE_CACHE/"+AppSession.getInstance().getBackupFolderName()+"/";
    }
    
	/**
	 * Same storage choice as above. updateAppVersion adds the login mode as a subfolder, and
	 * updateVersion and InstallListener use the folder itself.
	 */
	public String getCachePath() {
		
		boolean sdCardExist = Environment.getExternalStorageState().equals( 
				Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 

		String path = "";
		if(sdCardExist){ 
 			path = Environment.getExternalStorageDirectory().toString();
		} 
		else{   

			path = getCacheDir().toString();
		}
		return path += "/JOYINWISE_FILE_CACHE/";
	}
	
	/**
	 * Folder where showProductImage expects product images cached under an encoded URL name.
	 */
	public String getProductPhotoCachePath() {	
		boolean sdCardExist = Environment.getExternalStorageState().equals( 
				Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 

		String path = "";
		if(sdCardExist){ 
 			path = Environment.getExternalStorageDirectory().toString();
		} 
		else{   

			path = getCacheDir().toString();
		}
		return path += "/JOYINWISE_PHOTO_FILE_CACHE/";
	}
	
    /**
     * Created in onCreate and released in onPause and onDestroy. sendMessageToActivity drops
     * messages while it is null.
     */
    protected CallbackHandler callbackHandler = null;

	/**
	 * Finishes every listed screen, including the caller if it is listed, then empties the list.
	 * Resetting isLogin also makes SynCheckTimerTask stop starting uploads.
	 */
	public static void finishHisAct() {
		LogUtil.logDebug("finishHisAct",activityList.size() + "");
		for(Iterator it = activityList.iterator();it.hasNext();){
			Activity activity = (Activity)it.next();
			activity.finish();
		}
		// Cleared only after the loop, so the iterator never sees the list change while it walks
		// it.
		activityList.clear();			
		isLogin = false;
	}
	
	/**
	 * Logs the sign-out, clears the session, finishes all screens, then ends the process.
	 */
	public static void exitSystem()
	{
        try {
            BaseLDBusiness business = new BaseLDBusiness();
            business.saveOperateLog("1", "退出账号", "", "", "");
			AppSession.getInstance().clear();
	        finishHisAct();
	        // System.exit ends the process, so no code after it in the caller runs.
	        System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    }

		public BaseActivity() {
		}

		/**
		 * 更新app版本
		 * @param ret 服务器返回值
		 * @throws JSONException
		 */
		public void updateAppVersion(JSONObject ret,final boolean isAuto) throws JSONException
		{
			// AppState must be an int in the reply or getInt throws JSONException to the caller. 2
			// asks, 3 forces, and anything else means the app is current.
			appState = ret.getInt("AppState");
			String updateLog = ret.getString("AppDes");
			// Dots are removed from the version and the login mode is appended. For example,
			// "3.2.1" with login mode 1 gives "joyinwise3211.apk".
			String updateVersion = PermissionUtil.getJsonString(ret, "AppVers").replace(".", "");
			fileName =  "joyinwise"+updateVersion+PermissionUtil.getLoginMode()+".apk";
			
			if(appState==2){
				final String downUrl = ret.getString("AppUrl");
				// With the auto-update preference on, the package is fetched without asking when
				// the network is wifi.
				if(PermissionUtil.getBooleanFlag(this, SettingActivity.appUpdateSetKey, false))
				{
					// The flag is saved under the file name only when DownloadTask finishes. A
					// file that exists without the flag is a partial download and is not
					// installed.
					boolean hasDown = PermissionUtil.getBooleanFlag(this, fileName, false);
					
					String savePath= getCachePath()+PermissionUtil.getLoginMode()+"/"+fileName;
					// A finished package from an earlier run is installed at once instead of being
					// downloaded again.
					if(new File(savePath).exists()&&hasDown){
						canNext = false;
						installApk(savePath, true);
					}else if("wifi".equals(ToastUtil.getNetworkType(this))){
						String dir = getCachePath()+PermissionUtil.getLoginMode();
						delAllFile(dir);
						canNext = true;
						download(downUrl, dir+"/");
					}else{
						//非wifi网络环境升级需要确认
						this.confirm(updateLog, "更新","以后再说",createUpdateVersionListener(downUrl),new LaterUpdateListener(this,isAuto));
					}
				}else{
					// Auto-update preference off: every optional update asks first, whatever the
					// network.
					this.confirm(updateLog, "更新","以后再说",createUpdateVersionListener(downUrl),new ConfirmUpdateCancelListener(this,isAuto));						
				}
			}else if(appState==3){
				// Forced update: the alert has only the update button, and cancelling the download
				// dialog afterwards exits the app.
				final String downUrl = ret.getString("AppUrl");
				this.alert(updateLog, "更新", createUpdateVersionListener(downUrl));
			}else{
				// No update: leftover packages are deleted. An automatic check lets the start
				// proceed, while a manual check tells the user the app is current.
				String dir = getCachePath()+PermissionUtil.getLoginMode();
				LogUtil.logInfo("删除之前的安装包");
				delAllFile(dir);
				if(isAuto){
					canNext = true;
				}else{
					ToastUtil.showToast(baseContext, "当前是最新版本", Toast.LENGTH_LONG);
				}
			}
		}
		
		/**
		 * The listener dismisses the question and starts updateVersion with this URL.
		 */
		private DialogInterface.OnClickListener createUpdateVersionListener(String url) {
            return new UpdateVersionListener(this,url);

		}
		
		/**
		 * Declining an optional update restarts from START_ACTION with the last local user, or the
		 * default user when none is marked last, and finishes the given activity. Declining a
		 * forced one exits. Any other appState does nothing.
		 */
		protected static void cancleUpdate(Activity activity){
			if(2 == appState){	
				Intent intent = new Intent();
				
				JSONObject obj;
				try {
					// Reads the row the last login marked with is_last_login = 1. The default user
					// is used when there is none.
					obj = DbConfig.queryFirstRow("select * from sys_local_user where is_last_login = 1",null);
					if(obj == null){
						LocalUser.getInstance().initDefault(1);
						intent.setAction(IntentActions.START_ACTION);
					}
					else
					{
						LocalUser.getInstance().setUserInfo(obj);
						intent.setAction(IntentActions.START_ACTION);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				activity.startActivity(intent);
				activity.finish();
			}else if(3 == appState){
				exitSystem();
			}
		}

	public void showToastMessage(String msg){
		ToastUtil.showToast(this, msg, Toast.LENGTH_SHORT);
	}

	/** A content uri another app may read and write for file (the app's FileProvider, res/xml/file_paths.xml). */
	public android.net.Uri getUriForFile(java.io.File file){
		return android.support.v4.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
	}

	/**
	 * 弹出信息
	 * @param msg 信息内容
	 */
	public void alert(String msg){
		// Posts a SHOW_DIALOG message through callbackHandler instead of building a dialog, so
		// nothing happens before onCreate has created the handler.
		sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
	}

	/**
	 * Single-button alert labelled "确定" that closes after the click.
	 */
	public void alert(String msg, DialogInterface.OnClickListener listener){
		alert(msg, "确定", listener);
	}
	
	/**
	 * 显示确定按钮的简单信息。
	 * @param msg
	 * @param listener 点确定后的监听处理
	 */
	public void alert(String msg, String buttonName, DialogInterface.OnClickListener listener){
        try{
            // closeAfterClick is true here. Exceptions from building or showing the dialog are
            // printed and not rethrown.
            Dialog dialog =  ToastUtil.createDialog(this,msg, null, buttonName, null, listener, null, true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 显示确定按钮的简单信息。
	 * @param msg
	 * @param title 标题
	 *  @param okName 确定按钮名称
	 * @param listener 点击确定按钮后的监听处理
	 */
	public void alert(String msg, String title,String okName, DialogInterface.OnClickListener listener,boolean closeAfterClick){
		// Unlike the shorter overloads, exceptions from building or showing the dialog reach the
		// caller.
		Dialog dialog =  ToastUtil.createDialog(this,msg, title, okName, null, listener, null, closeAfterClick);
		dialog.show();
	}

	public void alertConfirm(String msg,String okName, DialogInterface.OnClickListener listener){
		// closeAfterClick is false, so the listener decides when the dialog closes.
		Dialog dialog =  ToastUtil.createDialog(this,msg, null, okName, null, listener, null, false);
		dialog.show();
	}
	
	/**
	 * 显示确定取消按钮的信息
	 * @param msg 提示信息
	 * @param okClickListener 点击确定按钮后的监听处理
	 */
	public void confirm(String msg, DialogInterface.OnClickListener okClickListener){
		confirm(msg,"确定","取消",okClickListener,null);
	}
	
	/**
	 * 显示确定取消按钮的信息
	 * @param msg 提示信息
	 * @param ok 确定按钮名称
	 * @param cancel 取消按钮名称
	 * @param okClickListener 点击确定按钮后的监听处理
	 * @param cancelClickListener 点击取消按钮后的监听处理
	 */
	public void confirm(String msg, String ok, String cancel, DialogInterface.OnClickListener okClickListener,DialogInterface.OnClickListener cancelClickListener){
		// Built with closeAfterClick false. The listeners in this class each call dismiss
		// themselves.
		Dialog dialog = ToastUtil.createDialog(this,msg, null, ok, cancel, okClickListener, cancelClickListener, false);
		dialog.show();
	}
	
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
    com.d.a.a_2.a(ToastUtil.getChannel(this));
  
    // Built from the restored session. If the session is still empty, it holds whatever its
    // getters return.
    BaseActivity.suffix = AppSession.getInstance().getUserId()+AppSession.getInstance().getAccountSetCode();
	try {
		BaseActivity.suffix = Codec.encode(BaseActivity.suffix);
	} catch (Exception e) {
		e.printStackTrace();
	}
	// These statics now point to this screen until another one is created or started.
	BaseActivity.baseContext = this;
    BaseActivity.baseAct = this;
    BaseActivity.thisObj = this;
    // A new update check is started each time any screen is created.
    UpdateCheckTask u = new UpdateCheckTask();
    u.execute("");
    // After a recreate with an empty session, the last saved login and local user are read back
    // from the login preferences. A parse failure is printed and leaves the session empty.
    if(mustLogin){
    	if(AppSession.getInstance().isEmpty())
    	{
    	    try {
        		SharedPreferences prefs_login = null;
        		prefs_login = baseAct.getSharedPreferences(AppConstants.PREFS_LOGIN, Context.MODE_PRIVATE);
        	    String loginInfo = prefs_login.getString("LastLoginInfo","");
         		String lastLocalLoginInfo = prefs_login.getString("LastLocalLoginInfo","");
        		if(StringUtils.isNotEmpty(loginInfo))
        	    		AppSession.getInstance().setLoginInfo(new JSONObject(loginInfo));
        		if(StringUtils.isNotEmpty(lastLocalLoginInfo))
        			LocalUser.getInstance().setUserInfo(new JSONObject(lastLocalLoginInfo));
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    
    try
    {
        Date now = new Date();
        if(DBHelper.preUpDate != null){
            // 300000 ms is 5 minutes. If the last mark was 6 minutes ago, the time is reset to now
            // and the database is flagged as holding data to upload. Within 5 minutes nothing
            // changes.
            if(now.getTime() - DBHelper.preUpDate.getTime() > 300000){	//超过5分钟，将数据库标记为有未上传数据状态
                DBHelper.preUpDate = now;
                DBHelper.hasOffLineData = true;
            }
        }else{
            // The first screen only records the time and does not set the upload flag.
            DBHelper.preUpDate = now;
        }
    }
    catch(Exception e)
    {}
    
    // The looper of the thread running onCreate, which is the UI thread for activities, so
    // callbacks are handled there.
    Looper threadLooper = Looper.myLooper();
    callbackHandler = new CallbackHandler(threadLooper,this);    

    LogUtil.logDebug(BaseActivity.class.getSimpleName(), "onCreate");
    // Both helpers receive this screen, so each screen has its own instances for the query methods
    // below.
    saleAndstorageBusiness = new BorrowInService(this);
    commonBusiness = new ActionConstants(this);
    // Scheduled once per process, only after login, and only for a login name other than the
    // R.string.show_username text. The first run is immediate, then every 5000 ms.
    if(!isStartTimer && isLogin && !AppSession.getInstance().getLoginName().equals(getResources().getString(R.string.show_username)))
    	{
    		isStartTimer = true;
    		timerToCheckSycData.schedule(task, 0, 5000);
    	}
	}
	
	/**
	 * Each query method below hands the request to a helper and only prints a JSONException.
	 */
	public void queryDecimalNum(){
		try {
			saleAndstorageBusiness.queryDecimalNum();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询商品开关
	 */
	public void queryIsOpenSn(){
		try {
			saleAndstorageBusiness.queryIsOpenSn();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询销售税率开关以及默认值
	 */
	public void querySaleTaxRateIsOpenAndValue(){
		try {
			saleAndstorageBusiness.querySaleTaxRate();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询采购税率开关以及默认值
	 */
	public void queryBuyTaxRateIsOpenAndValue(){
		try {
			saleAndstorageBusiness.queryBuyTaxRate();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询出入库开关
	 */
	public void queryIOState(){
		try {
			// With login mode 1 and an active session, an empty time is sent. In every other case
			// the session's last sync time is sent.
			String lastTime = "";
			//本地登录模式下不传上次同步时间
			if(PermissionUtil.getLoginMode() == 1 && AppSession.getInstance().isLoggedIn()){
				lastTime = "";
			}else{
				lastTime = AppSession.getInstance().getLastSyncTime();
			}
			commonBusiness.queryIOState(AppSession.getInstance().getUserId(), lastTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询收付款状态
	 */
	public void quereyReceivePayState(){
		try {
			// Reads the last sync time and discards the value. Only queryReceivePayState is sent.
			if(1 != PermissionUtil.getLoginMode() || !AppSession.getInstance().isLoggedIn()){
				AppSession.getInstance().getLastSyncTime();
			}
			commonBusiness.queryReceivePayState();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询账套状态
	 */
	public void querySOBState(){
		try {
			// The query is tied to the session's current account set.
			String AccountSetCode = AppSession.getInstance().getAccountSetCode();
			saleAndstorageBusiness.querySOBState(AccountSetCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 切换账套的锁定状态
	 */
	public void changeSOBState(){
		try {
			// A locked set (state 3) sends unlock = true. Any other state sends false, which asks
			// for a lock.
			boolean unlock = !isLock();
			String accountSetCode = AppSession.getInstance().getAccountSetCode();
			saleAndstorageBusiness.changeSOBState(accountSetCode, unlock);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查当前账套状态是否允许进行业务操作
	 */
	public boolean canChangeStore(){
		// State 0 offers to open the account set. State 3 offers an unlock when the stock-count
		// menu holds the lock flag, and otherwise tells the user to ask an admin. Any other state,
		// including 2, returns true.
		boolean result = false;
		if(state == 0){
			showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
		}else if(state == 3){
			// Decides whether the user can unlock the set here or has to go to an administrator.
			if(PermissionUtil.isMenuLocked(inv_menu_id, PermissionUtil.LOCK_FLAG)){
				this.confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消", 
						new GoUnlockListener(this),new CloseAfterAlertListener(this));
			}else{
				this.alert("账套已锁定，请联系管理员进行解锁!");
			}
		}else{
			result = true;
		}
		return result;
	}
	
	/**
	 * Like the overload above, but state 2 (closed) is also refused. Its alert finishes the given
	 * activity when backFlag is set.
	 */
	public boolean canChangeStore(final Activity activity,final boolean backFlag){
		boolean result = false;
		if(state == 0){
			showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
		}else if(state == 2){
			// The dialog is non-blocking, so this method returns false before the user taps OK.
			this.alert("当前账套为封账状态，不能使用该功能", new BackAfterAlertListener(this,backFlag,activity));
		}else if(state == 3){
			if(PermissionUtil.isMenuLocked(inv_menu_id, PermissionUtil.LOCK_FLAG)){
				this.confirm("账套已锁定，无法进行该业务操作，请先解锁。", "去解锁", "取消", new GoUnlockListener(this)
				,new CloseAfterAlertListener(this));
			}else{
				this.alert("账套已锁定，请联系管理员进行解锁!");
			}
		}else{
			result = true;
		}
		return result;
	}

    /**
     * 提示先进行开账操作
     */
    public void showOpenOsDialog(String title){
        // Both buttons dismiss. "开账" then opens the opening menu.
        confirm("当前账套为期初状态，请先进行开账操作！", "开账", "取消", new OpenAccountSetListener(this)
                ,new CloseAfterAlertListener(this));
    }

    /**
     * Deletes only the plain files directly inside the folder. Subfolders and the folder itself
     * stay. A missing path or a path that is not a folder is left untouched.
     */
    public static boolean delAllFile(String path) {
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
             return flag;
        }
        if (!file.isDirectory()) {
             return flag;
        }
        // file.list() is only reached for an existing directory.
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
             // Works whether or not the path already ends in a separator. Both "a/b" and "a/b/"
             // with "x.apk" give "a/b/x.apk".
             if (path.endsWith(File.separator)) {
                 temp = new File(path + tempList[i]);
            } else {
                 temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                 temp.delete();
            }
       }
       return flag;
  }
	
	/**
	 * State 0 offers to open the account set, state 2 is refused with an alert, and states 1 and 3
	 * return true.
	 */
	public boolean isCanDoBusi(){
	    boolean result = false;
        if(state == 0){
            showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
        }else if(state == 2){
            alert("当前账套为封账状态，不能使用该功能", new CloseAfterAlertListener(this));
        }else{
            result = true;
        }
        return result;
    }
	
	/**
	 * State 3 is the locked state. changeSOBState toggles on this.
	 */
	public boolean isLock(){
		return state == 3;
	}
	
	/**
	 * 注销账号
	 * @param isClearDB  是否清除数据库 true 清除 ，false 不清除
	 */
	public void logout(boolean isClearDB){
        // The sign-out is logged before the session is cleared, while the user is still known.
        BaseLDBusiness business = new BaseLDBusiness();
        business.saveOperateLog("1", "退出账号", "", "", "");
        ToastUtil.showLoading(this,true);
		isShowPayEndTip = false;
		// Marks the app inactive before the screens are finished.
		AppConstants.appActive = false;
		JSONObject obj;
		
		LocalUser.getInstance().clear();
		AppSession.getInstance().clear();	

		// Databases are closed and cleared before sys_local_user is queried. That query decides
		// whether the start screen gets the last local user or the default one, and the last user
		// with a pattern set logs in with it.
		DbConfig.closeAll(this);
		DBHelper.clearDB();
		// The action is chosen below. If the query throws, the intent is started with no action
		// set.
		Intent intent = new Intent();
		
		try {
			obj = DbConfig.queryFirstRow("select * from sys_local_user where is_last_login = 1",null);
			if(obj == null){
				LocalUser.getInstance().initDefault(1);
				intent.setAction(IntentActions.START_ACTION);
			}
			else
			{
				LocalUser.getInstance().setUserInfo(obj);
				// A local user with is_open_pic = 1 goes to ACTION_ALTERNATE_LOGIN, and any other
				// user to START_ACTION.
				intent.setAction(1 == obj.optInt("is_open_pic") ? IntentActions.ACTION_ALTERNATE_LOGIN : IntentActions.START_ACTION);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The receiving screen reads the IsClearDB extra. It is only added when the caller asked
		// for it.
		if(isClearDB){
			intent.putExtra("IsClearDB", true);			
		}

		// The next screen is started before finishHisAct finishes this one, while this context can
		// still start activities.
		startActivity(intent);
		
		JoyinWiseApplication.setAppFlag(false);
	    // This screen is in activityList, so it is finished here as well.
	    finishHisAct();
	}	

	/**
	 * Single-button dialog that closes after the click. Passing null as the button name leaves the
	 * label to ToastUtil.createDialog.
	 */
	public Dialog initAlertDialog(String title, String content,DialogInterface.OnClickListener buttonClick){
		return ToastUtil.createDialog(this,content, title,null, null,buttonClick, null, true); 	
	}

	/**
	 * 带复选框的提示框
	 */
	protected Dialog initDialogLocation(String title, String content, String checkboxContent, String leftName,
			String rightName, boolean checked, View.OnClickListener leftListener,
			View.OnClickListener rightListener, View.OnClickListener checkboxListener) {
		// The checkbox state lives in the ImageView tag as a Boolean. CheckboxClickListener flips
		// it and the caller reads it back from the view passed to checkboxListener.
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(R.layout.dialog_alert_with_checkbox);
		Window window = dialog.getWindow();
		Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams l = window.getAttributes();
		// Sized from the display. A 1080×1920 screen gives a dialog 972 wide and 768 high.
		l.height = (int) (d.getHeight() * 0.4); // 高度设置为屏幕的0.4
		l.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		window.setAttributes(l);
		ImageView checkbox = (ImageView) dialog.findViewById(R.id.iv_checkbox);
		if (checked) {
			checkbox.setImageResource(R.drawable.class_check);
			checkbox.setTag(true);
		} else {
			checkbox.setImageResource(R.drawable.class_uncheck);
			checkbox.setTag(false);
		}
		((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
		((TextView) dialog.findViewById(R.id.tv_content)).setText(content);
		((TextView) dialog.findViewById(R.id.tv_checkbox_content)).setText(checkboxContent);
		// The whole checkbox row is clickable, not only the icon.
		dialog.findViewById(R.id.ll_checkbox).setOnClickListener(new CheckboxClickListener(this, checkbox, checkboxListener));
		TextView left = (TextView) dialog.findViewById(R.id.tv_left);
		left.setText(leftName);
		left.setOnClickListener(leftListener);
		TextView right = (TextView) dialog.findViewById(R.id.tv_right);
		right.setText(rightName);
		right.setOnClickListener(rightListener);
		return dialog;
	}

	/**
	 * 未离线登录时，从assets复制空数据库并启动数据同步服务
	 */
	public void initEmptyDB(){
		// Stands in as the copy flag when the database file is missing, so a missing file always
		// forces a copy.
		int notCopied = 0;
		// The demo account (LoginActivity.login_flag) gets the empty database afresh at each login
		// (its data is reset, as its login alert says); only another account's database is flagged
		// as holding offline data and starts both sync services, whether or not the copy succeeded.
		if(!LoginActivity.login_flag){
			DBHelper.preUpDate = new Date();
			DBHelper.hasOffLineData = true;
		}
		// One preference file records, per database file name, whether the empty database was
		// copied.
		SharedPreferences prefs = getSharedPreferences("database" + AppConstants.DB_PREFS_SUFFIX, Context.MODE_PRIVATE);
		String dbFileName = AppSession.getInstance().getDbFileName();
		String localDbFileName = AppSession.getInstance().getLocalDbFileName();
		// 1 once a copy was attempted for this file name, 0 otherwise.
		int copied = prefs.getInt(dbFileName, 0);
		//数据库文件不存在或尚未复制过时才复制（演示账号每次登录都复制）
		if(LoginActivity.login_flag || (FileUtil.exists(DBHelper.getDbFilePath()) ? copied : notCopied) == 0){
			try {
				InputStream inputStream = getAssets().open("joyin_empty.db");
				// available() sizes the buffer to the whole asset, so one read fills it.
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				inputStream.close();
				OutputStream outputStream = openFileOutput(dbFileName, Context.MODE_PRIVATE);
				outputStream.write(buffer);
				outputStream.close();
				// The same empty asset is opened a second time and written to the local database
				// file, so both files start identical.
				InputStream localInputStream = getAssets().open("joyin_empty.db");
				byte[] localBuffer = new byte[localInputStream.available()];
				localInputStream.read(localBuffer);
				localInputStream.close();
				OutputStream localOutputStream = openFileOutput(localDbFileName, Context.MODE_PRIVATE);
				localOutputStream.write(localBuffer);
				localOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				LogUtil.logError("TAG", "数据库文件复制失败");
			}
			// Written after the catch, so the flag becomes 1 even when the copy threw. Later calls
			// then copy only if the database file is missing.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(dbFileName, 1);
			editor.commit();
		}
		// These services are started only for the non-flagged account. synServiceStarted records
		// that the sync service was started.
		if(!LoginActivity.login_flag){
			startService(new Intent(this, DataNetSynIntentService.class));
			LoginActivity.synServiceStarted = true;
			startService(new Intent(this, UpDateDataIntentService.class));
		}
	}

	/**
	 * The menu stays fixed while the content slides, because the behind scroll scale is 0. Touch
	 * mode 0 is passed for the content above.
	 */
	public SlidingMenu initMainSlidingMenu(int menuLayout, int mode){
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(mode);
		slidingMenu.setTouchModeAbove(0);
		slidingMenu.setBehindOffsetRes(R.dimen.main_slidingmenu_offset);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(menuLayout);
		slidingMenu.setBehindScrollScale(0.0f);
		// The menu layout must contain all eight item ids, or findViewById returns null and
		// setting the listener fails.
		initMenuClickListener();
		return slidingMenu;
	}

	/**
	 * Right-side menu with no item listeners. Closing it hides the soft keyboard.
	 */
	public SlidingMenu initSlidingMenu(int menuLayout){
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		slidingMenu.setTouchModeAbove(0);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(menuLayout);
		slidingMenu.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
		slidingMenu.setOnClosedListener(new MenuClosedListener(this));
		return slidingMenu;
	}

	/**
	 * All items share one listener, which branches on the view id.
	 */
	private void initMenuClickListener(){
		View menu = slidingMenu.getMenu();
		menu.findViewById(R.id.main_sliding_menu_home).setOnClickListener(menuClickListener);
		menu.findViewById(R.id.main_sliding_menu_waring).setOnClickListener(menuClickListener);
		menu.findViewById(R.id.main_sliding_menu_base_data).setOnClickListener(menuClickListener);
		menu.findViewById(R.id.main_sliding_menu_account).setOnClickListener(menuClickListener);
		menu.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(menuClickListener);
		menu.findViewById(R.id.main_sliding_menu_invite).setOnClickListener(menuClickListener);
		menu.findViewById(R.id.main_sliding_menu_sys).setOnClickListener(menuClickListener);
		menu.findViewById(R.id.main_sliding_menu_service).setOnClickListener(menuClickListener);
	}

	/**
	 * Any class type other than "EditPage" counts as an add page. The extra is read once and kept
	 * in subclassType.
	 */
	public boolean isAddPage(){
		if(subclassType == null){
			subclassType = getIntent().getStringExtra(PARAM_TO_ClassType);
		}
		// Both a missing extra and an unset subclassType reach this comparison with null.
		return !subclassType.equals(TO_EditPage);
	}
	
	/**
	 * 下载文件
	 * @param urlString URL地址
	 * @param savePath 保存的目录
	 */
	public void download(final String urlString, final String savePath) {
        // Creates the target folder first. Failures are printed and the download is still
        // attempted.
        try {
            File destDir = new File(savePath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Resets a visible bar so a new download does not start from the last percentage.
        if(downloadProgressBar != null && downloadProgressBar.isShown())
			downloadProgressBar.setProgress(0);
		// savePath must end with a separator because fileName is appended directly. The previous
		// task is simply replaced.
		downloadTask = new DownloadTask(urlString, savePath+fileName);
		downloadTask.start();
	}

	
	/**下载文件进度框*/
	public static Dialog initDownloadDialog(final Activity activity,String title, 
			String okName, String cancelName,
			View.OnClickListener okListener,View.OnClickListener cancelListener) {
		// Fills the static dialog, title, bar and button fields that DownloadProgressHandler and
		// InstallListener use. A second call replaces them.
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.download_dialog, null);// 主界面
	
		//初始化Dialog
		dialog_download = new Dialog(activity);
		dialog_download.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_download.setContentView(layout);
		titleDown=(TextView)layout.findViewById(R.id.alert_title); 
		if(title != null)
		titleDown.setText(title);
		
		downloadProgressBar=(ProgressBar)layout.findViewById(R.id.downloadProgressBar);
		downloadProgressBar.setMax(100);
		downloadProgressBar.setProgress(0);
		
		Button alert_btn_no =(Button)layout.findViewById(R.id.alert_btn_no); 
		if(cancelName != null)
		alert_btn_no.setText(cancelName);
		alert_btn_no.setOnClickListener(cancelListener);
		
		btn_yes = (Button)layout.findViewById(R.id.alert_btn_yes);
		btn_yes.setOnClickListener(okListener); 
		// Not cancelable, so only the two buttons close it, and the back key does not.
		if(dialog_download != null){
			dialog_download.setCancelable(false);
		}
		if(okName != null)
		btn_yes.setText(okName);
		
		return dialog_download;
	}

	/**
	 * dialog_download and titleDown are kept. The progress handler checks them for null before
	 * use.
	 */
	public void clearDownload(){
		//清空操作
		downloadProgressBar = null;
		btn_yes = null;				
		downloadTask = null;
		progress = 0;
	}

	/**
	 * True only when an active network exists and reports connected. Whether the server itself
	 * answers is not tested.
	 */
	public boolean checkNetworkState(){
		NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean result;
		if(networkInfo != null && networkInfo.isConnected()){
			result = true;
			LogUtil.logInfo("NetStatus", "服务器可链接");
		}else{
			result = false;
			LogUtil.logInfo("NetStatus", "无法链接服务器!");
		}
		return result;
	}

	/**
	 * LastLocalLoginInfo is removed whatever loginName is given. Only the other two keys depend on
	 * the name.
	 */
	public void clearLoginSharedPreferences_URLInfo(String loginName){
		SharedPreferences prefs = getSharedPreferences(AppConstants.PREFS_LOGIN, Context.MODE_PRIVATE);
		// Each remove is committed on its own editor, so the three writes happen one after
		// another.
		prefs.edit().remove("LastLocalLoginInfo").commit();
		prefs.edit().remove(loginName + "isRememberPhone").commit();
		prefs.edit().remove(loginName + "_Circle_ContactLogo").commit();
	}

	public void clearLoginUserInfo(String loginName){
		// Single quotes are doubled so the name stays one SQL string literal. For example, a'b
		// becomes 'a''b'.
		DbConfig.execSql("delete from sys_local_user where login_name = '" + loginName.replace("'", "''") + "'");
		getSharedPreferences(AppConstants.PREFS_LOCAL_USERS, Context.MODE_PRIVATE).edit().remove(loginName).commit();
	}

	/**
	 * @param loginNames 逗号分隔的登录名
	 */
	public void clearLoginUsersInfo(String loginNames){
		// Names are split on commas without trimming. "a, b" deletes "a" and " b".
		String[] names = loginNames.split(",");
		int length = names.length;
		for(int i = 0; i < length; i++){
			DbConfig.execSql("delete from sys_local_user where login_name = '" + names[i].replace("'", "''") + "'");
			getSharedPreferences(AppConstants.PREFS_LOCAL_USERS, Context.MODE_PRIVATE).edit().remove(names[i]).commit();
		}
	}

	/**
	 * Download thread. The loop stops on end of stream or when cancelled is set, and progress
	 * reaches the main thread only through fileUploadOrDownloadHandler messages.
	 */
	public class DownloadTask extends Thread {
		String savePath;
		String url;
		/**
		 * Set by stopAllThreed from another thread. The loop checks it after each read.
		 */
		boolean cancelled = false;

		public DownloadTask(String url, String savePath) {
		    LogUtil.logInfo("DownloadTask", savePath+"==="+url);
			this.url = url;
			this.savePath = savePath;					
		}

		@Override
		public void run() {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				int readLength = 0;
				URL sourceUrl = new URL(url);
				
				URLConnection urlConnection = sourceUrl.openConnection();
				// -1 when the server sends no length. Progress then stays unchanged until the
				// completion step sets it to 100.
				int fileLength = urlConnection.getContentLength();
			    File file = new File(savePath);
				// An existing file is overwritten from the start by the FileOutputStream below.
				if (!file.exists()) {
					file.createNewFile();
				}
				inputStream = urlConnection.getInputStream();
				outputStream = new FileOutputStream(file);
				// 10 KB chunks. Each chunk sends one progress message.
				byte[] buffer = new byte[1024 * 10];			
				int len = 0;
				// The read comes before the cancelled test, so after a cancel one more chunk may
				// be read but is not written.
				while (((len = inputStream.read(buffer)) != -1) && cancelled == false) {
					readLength += len;					
					outputStream.write(buffer, 0, len);
					// Integer percentage of the bytes so far. 5120 of 20480 bytes gives 25.
					if (fileLength > 0)
					progress = (new Double((readLength*1.0/fileLength) * 100).intValue());					
					
					// Message 0 carries no data, and the handler reads the shared progress field.
					fileUploadOrDownloadHandler.sendEmptyMessage(0);
				}
				outputStream.flush();
				LogUtil.logError("download_over", "download_over");
				
				//下载完成写入下载标记
				if (!cancelled) {
					// The completion flag under fileName is what updateAppVersion later needs to
					// install without downloading again. A cancelled download never sets it.
					PermissionUtil.saveDownloadFlag(baseAct, fileName, true);
					progress = 100;
					fileUploadOrDownloadHandler.sendEmptyMessage(0);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Every failure, including a bad URL or a failed connection, ends with message 1,
				// which closes the dialog and shows a failure toast.
				fileUploadOrDownloadHandler.sendEmptyMessage(1);
			}catch(Exception e){
			    e.printStackTrace();
			    fileUploadOrDownloadHandler.sendEmptyMessage(1);
            }finally{
				LogUtil.logInfo("finally","finally 执行了");
				// Runs after success, cancel or failure. Close errors are only printed.
				try {
					if (outputStream != null)
						outputStream.close();
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created per screen but bound to the main looper. DownloadTask reaches it through the screen
	 * that started the download.
	 */
	public Handler fileUploadOrDownloadHandler = new DownloadProgressHandler(this);
	
	/**
	 * 下载并更新app安装包
	 */
	final void updateVersion(String url)
	{
		 // Clears the previous download's fields before new dialog views are assigned.
		 clearDownload();
		 // "安装" stays guarded by InstallListener until progress reaches 100, and "取消" stops the
		 // thread.
		 dialog_download = initDownloadDialog(this,"下载进度", "安装","取消", new InstallListener(this), new CancelDownloadListener(this));
		 dialog_download.show();
		 // Saves straight into the cache folder without the login-mode subfolder, matching the
		 // path InstallListener installs from.
		 download(url, getCachePath());
	}
	/****
	 * 安装下载好的软件
	 */
	static void installApk(String savePath,boolean isFinish)
	{
        // A missing file only logs. isFinish is not read.
        File file = new File(savePath);
        if (file.exists()) {
			// A package whose signature does not match the installed app is deleted and not
			// installed.
			if (!isSignedLikeInstalledApp(file.getAbsolutePath())) {
				LogUtil.logInfo("MainActivity","package signature does not match");
				file.delete();
				return;
			}

			try {
				// 644 on the file and 755 on its folder let the installer process read a package
				// stored in app-private space. Failures are printed and installation goes on.
				String chmodPackage = "chmod 644 "+file.getAbsolutePath();
				String chmodPath = "chmod 755 "+file.getParentFile().getAbsolutePath();
				Runtime.getRuntime().exec(chmodPackage);
				Runtime.getRuntime().exec(chmodPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
            LogUtil.logInfo("MainActivity","file is exist");
            // Installation is handed to DateUtil.installPackage with the shared file name and the
            // folder it is in.
            DateUtil.installPackage(fileName, baseAct, file.getParentFile().getAbsolutePath());
        }else{

            LogUtil.logInfo("MainActivity","file is not exist");
        }  
	}

	/**
	 * True only when the archive and the installed app have the same package name and equal
	 * signature arrays, the same count in the same order. Any missing info or exception gives
	 * false.
	 */
	private static boolean isSignedLikeInstalledApp(String apkPath) {
		try {
			PackageManager pm = baseAct.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(baseAct.getPackageName(), PackageManager.GET_SIGNATURES);
			// An archive that cannot be parsed, or one without signatures, is treated as not
			// matching.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed == null || installed.signatures == null) {
				return false;
			}
			Signature[] archiveSignatures = archive.signatures;
			return installed.packageName.equals(archive.packageName)
					&& Arrays.equals(archiveSignatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * FLAG_TRANSLUCENT_STATUS exists from API 19, hence the annotation. It is set with |= and
	 * cleared with &= ~ so other window flags stay.
	 */
	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		if (on) {
			params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		} else {
			params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		window.setAttributes(params);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        com.d.a.b.b(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
        com.d.a.b.a(this);
		// Released on pause, so callbacks that arrive while the screen is in the background are
		// not delivered to it. Errors are ignored.
		try{
			callbackHandler.release();
		}catch(Exception e){}
		
	}
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
		try{
			callbackHandler.release();
			// Removes one occurrence. Errors from release are ignored, but an exception there
			// skips the removal.
			activityList.remove(this);
		}catch(Exception e){}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart can run more than once for the same instance, so it is appended only when not
		// already listed. List.remove in onDestroy and onKeyDown drops one entry per call.
		if(!activityList.contains(this))
			activityList.add(this);
		baseContext = this;
		baseAct=this;
	}

	/***
	 * 停止下载线程
	 */
	public static void stopAllThreed()
	{
		// Without a running task there is nothing to stop.
		if(downloadTask!=null){
			// The flag is set before interrupt because a blocking socket read may not respond to
			// interrupt. The flag ends the loop after the current read returns.
			downloadTask.cancelled = true;
			downloadTask.interrupt();
		}
	}
	
//----------------------------------控制处理流程--------------------------------------------
	public void handle_error(Object obj,MessageType msgType){};
	/**
	 * Default result handling. A successful reply to SOB_ACTION sets the account set to enabled
	 * (1). Subclasses override this for their own actions.
	 */
	public void handle(Object obj,MessageType msgType) {
		try {
			if(obj instanceof ServerResponse)
			{
				JSONObject result = ((ServerResponse)obj).getJsonObject();
				// A reply without the success key throws JSONException, which is printed.
				if (result.getBoolean(ServerResponse.SUCCESS_KEY)
							&& BorrowInService.SOB_ACTION.equals(((ServerResponse)obj).getAction())) 
					state = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	 /**
	  * True when the package of the top running task is one of the home-screen apps.
	  */
	 public boolean isHome(){    
		 List homes = getHomes();    
		 ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);    
		 // Asks for one task, the top one, and reads its top activity's package.
		 List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);    
		 return homes.contains(rti.get(0).topActivity.getPackageName());  
	}    
	 
	 /**  
	 * 获得属于桌面的应用的应用包名称  
	 * @return 返回包含所有包名的字符串列表  */  
	 
	 private List getHomes(){    
		 // Raw list of package names of every activity answering MAIN with the HOME category.
		 List names = new ArrayList();    
		 PackageManager packageManager = this.getPackageManager();
		 Intent intent = new Intent(Intent.ACTION_MAIN);    
		 intent.addCategory(Intent.CATEGORY_HOME);    
		 // MATCH_DEFAULT_ONLY keeps only activities that also declare the DEFAULT category.
		 List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);    
		 for(ResolveInfo ri : resolveInfo){       
			 names.add(ri.activityInfo.packageName);
			 LogUtil.logInfo(ri.activityInfo.packageName);
			 }    
		 return names;  
		 }  

		/**
		 * The back key is always consumed here. Other keys go to the superclass.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = true;
			// On the main menu class, back opens the exit question. On any other screen it
			// finishes the screen and removes it from the list.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (getClass() == Main_Menu_Class) {
						exitConfirm();
					} else {
						// Removed here and again in onDestroy. List.remove drops one entry per
						// call and does nothing when none is left.
						finish();
						activityList.remove(this);
					}
			} else
				result = super.onKeyDown(keyCode, event);
			return result;
		}


	/**
	 * Confirming exits the whole app through exitSystem, and "取消" leaves it running.
	 */
	private void exitConfirm()
	{
		this.confirm("确定离开智慧商贸客户端？",
				new ExitListener(this));
	}
	
	/**
	 * Ids are offset from Menu.FIRST so they do not collide with items a subclass adds from
	 * Menu.FIRST.
	 */
	private static final int MENU_LOGOUT = Menu.FIRST+1;
	private static final int MENU_EXIT = Menu.FIRST+2;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Subclasses set IsShowMenu to false to skip the logout and exit items.
		if(IsShowMenu)
		{
			super.onCreateOptionsMenu(menu);
			MenuItem logout = menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE,"注销");
			logout.setIcon(R.drawable.sys_loginout);
			MenuItem exit = menu.add(Menu.NONE, MENU_EXIT, Menu.NONE,"退出");
			exit.setIcon(R.drawable.sys_exit);
		}
		// Returns true even with IsShowMenu false, which still shows the menu, with no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Logout keeps the database, since false is passed as isClearDB.
		switch (item.getItemId()) {
			case MENU_EXIT: // 退出
				exitConfirm();
				break;
			case MENU_LOGOUT: // 注销
				logout(false);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Packs the type's value into what and the payload into obj, so CallbackHandler can dispatch
	 * on the type.
	 */
	public void sendMessageToActivity(Object obj, MessageType messageType) 
	{
		LogUtil.logInfo("BaseActivity", "callbackHandler is "+callbackHandler);
		
		// Messages sent before onCreate are dropped silently.
		if(callbackHandler != null){
			Message msg = callbackHandler.obtainMessage();
			msg.what = messageType.getValue();
			msg.obj = obj;
			callbackHandler.sendMessage(msg);
		}
	}

	Handler synDataHandler = new SynDataHandler(this);
	/**
	 * 显示同步进度的dialog
	 */
	public void showSynDataDialog(){		
		// Built on baseAct, the most recent screen, not necessarily this one.
		synDialog = synDataDialog(baseAct);
		synDialog.show();

		// Starts the polling loop of SynDataHandler right away.
		synDataHandler.sendEmptyMessage(1);
	}
	
	/**
	 * 同步进度的弹出框
	 */
	public Dialog synDataDialog(Activity activity){
		// Stores the bar in the static field that SynDataHandler updates. A second dialog replaces
		// the first bar.
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.data_syn_dialog, null);// 主界面
		//初始化Dialog
		Dialog syn_dialog = new Dialog(activity);
		syn_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		syn_dialog.setContentView(layout); 
		
		synProgressBar=(ProgressBar)layout.findViewById(R.id.synProgressBar);
		synProgressBar.setMax(100);
		synProgressBar.setProgress(0);
		
		// Cancelable, so back closes it. The handler keeps polling until synProgress reaches
		// deltaSyn anyway.
		if(syn_dialog != null){
			syn_dialog.setCancelable(true);
		}
		
		return syn_dialog;
	}

	/**
	 * Alpha ranges from 0 (transparent) to 1 (opaque) and applies to the whole window.
	 */
	public void setBackgroundAlpha(float alpha){
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = alpha;
		getWindow().setAttributes(params);
	}

	/**
	 * 新功能介绍弹出框
	 */
	public void showNewFunction(){
		View layout = getLayoutInflater().inflate(R.layout.new_function, null);
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		// Neither back nor an outside touch closes it. Only the two buttons do.
		dialog.setCancelable(false);
		((ImageView) layout.findViewById(R.id.close_btn)).setOnClickListener(new CloseNewFunctionListener(this, dialog));
		((Button) layout.findViewById(R.id.confirm_btn)).setOnClickListener(new ConfirmNewFunctionListener(this, dialog));
		dialog.show();
	}

	/**
	 * 用系统查看器打开缓存的商品图片
	 */
	public void showProductImage(String url){
		// An empty or null URL leaves the method without starting anything.
		Intent intent = new Intent();
		if(StringUtils.isNotEmpty(url)){
			intent.setAction(Intent.ACTION_VIEW);
			File file;
			try {
				// The cached name is the encoded URL plus its extension. "x/p.jpg" gives
				// encode("x/p.jpg") + ".jpg". A URL with no dot throws inside the try, and the
				// method returns.
				file = new File(getProductPhotoCachePath() + Codec.encode(url) + url.substring(url.lastIndexOf(".")));
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			}
			// Without a file name, no viewer is started.
			if (file == null)
				return;
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			startActivity(intent);
		}
	}

	/**
	 * "去缴费" opens payment selection and "确定" finishes this screen.
	 */
	public void showTimeoutDialog(){
		confirm("当前账户已到期，请缴费后重新登录使用!", "去缴费", "确定", new GoPayListener(this), new TimeoutConfirmListener(this));
	}

	/**
	 * Keeps the refreshing flag of the list screens: message 1 marks a refresh as running, any
	 * other message as done.
	 */
	static class RefreshingHandler extends Handler {
		BaseActivity activity;

		RefreshingHandler(BaseActivity activity) {
			// Bound to the main looper, so isRefreshing is only changed on the UI thread.
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.isRefreshing = (msg.what == 1);
		}
	}

	/**
	 * Items of the main sliding menu.
	 */
	static class MenuClickListener implements View.OnClickListener {
		BaseActivity activity;

		MenuClickListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			int id = v.getId();
			if (id == R.id.main_sliding_menu_home) {
				// Already on the main screen, so the menu is only closed.
				if (activity.getClass() == Main_Menu_Class) {
					activity.slidingMenu.showContent();
					return;
				}
				intent.setClass(activity, Main_Menu_Class);
				// CLEAR_TOP goes back to the existing main screen and closes the screens above it
				// in the task, rather than adding another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else if (id == R.id.main_sliding_menu_waring) {
				intent.setAction(IntentActions.STOCK_STATE);
			} else if (id == R.id.main_sliding_menu_base_data) {
				intent.setAction(IntentActions.BASE_DATA_MENU);
			} else if (id == R.id.main_sliding_menu_account) {
				intent.setAction(IntentActions.ACCOUNT_INFO);
			} else if (id == R.id.main_sliding_menu_setting) {
				intent.setAction(IntentActions.SETTINGS);
			} else if (id == R.id.main_sliding_menu_invite) {
				// The invite row is the activity stored from GetMenuActivity: the invite screen shows
				// its title and address.
				PermissionUtil.savePrefBoolean(activity, "IsShowedRedDotSlideMenuInvite" + suffix, false);
				intent.setAction(IntentActions.INVITE);
			} else if (id == R.id.main_sliding_menu_sys) {
				intent.setAction(IntentActions.UPDATE_DB);
			} else if (id == R.id.main_sliding_menu_service) {
				intent.setAction(WiseActions.about_Action);
			} else {
				// Ids not listed are ignored, and the menu stays open.
				return;
			}
			// The menu is closed before the next screen starts, so it is shut when the user comes
			// back.
			activity.slidingMenu.showContent();
			// An action with no matching activity shows a toast instead of crashing.
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.showToast(activity, "无法打开该功能", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Every 5 seconds: once a user is logged in, local changes wait for upload and no sync runs,
	 * the upload service is started.
	 */
	static class SynCheckTimerTask extends TimerTask {
		BaseActivity activity;

		SynCheckTimerTask(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Prefers the most recent screen's context so the service is started from a live
			// screen.
			Context context = baseContext != null ? baseContext : activity;
			// All four checks run on the timer thread each time. The network test comes last, so
			// it is only queried when there is something to upload.
			if (isLogin && DBHelper.hasOffLineData && !AppConstants.isSyncing && activity.checkNetworkState()) {
				context.startService(new Intent(context, UpDateDataIntentService.class));
			}
		}
	}

	/**
	 * "以后再说" of the update question when the update preference is on: an automatic check goes
	 * on with the start.
	 */
	static class LaterUpdateListener implements DialogInterface.OnClickListener {
		BaseActivity activity;
		boolean isAuto;

		LaterUpdateListener(BaseActivity activity, boolean isAuto) {
			this.activity = activity;
			this.isAuto = isAuto;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// A manual check only closes the dialog. An automatic one lets the start continue.
			if (isAuto)
				canNext = true;
		}
	}

	/**
	 * "以后再说" of the update question: an automatic check goes on with the start.
	 */
	static class ConfirmUpdateCancelListener implements DialogInterface.OnClickListener {
		BaseActivity activity;
		boolean isAuto;

		ConfirmUpdateCancelListener(BaseActivity activity, boolean isAuto) {
			this.activity = activity;
			this.isAuto = isAuto;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (isAuto)
				canNext = true;
		}
	}

	/**
	 * "更新" of the update question: downloads the package with the progress dialog.
	 */
	static class UpdateVersionListener implements DialogInterface.OnClickListener {
		BaseActivity activity;
		String url;

		UpdateVersionListener(BaseActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.updateVersion(url);
		}
	}

	/**
	 * "去解锁" when the stock count locked the account set: opens the stock count list.
	 */
	static class GoUnlockListener implements DialogInterface.OnClickListener {
		BaseActivity activity;

		GoUnlockListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// ACTION_UNLOCK is an implicit intent. A missing handler would throw from this click.
			dialog.dismiss();
			activity.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
		}
	}

	/**
	 * OK of the closed-account-set alert: leaves the screen when backFlag is set.
	 */
	static class BackAfterAlertListener implements DialogInterface.OnClickListener {
		BaseActivity activity;
		boolean backFlag;
		Activity target;

		BackAfterAlertListener(BaseActivity activity, boolean backFlag, Activity target) {
			this.activity = activity;
			this.backFlag = backFlag;
			this.target = target;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Without backFlag, the screen stays open after the alert.
			if (backFlag && target != null)
				target.finish();
		}
	}

	/**
	 * "取消" of the unlock and opening-state questions, and OK of the closed-account-set alert of
	 * isCanDoBusi: only closes the dialog.
	 */
	static class CloseAfterAlertListener implements DialogInterface.OnClickListener {
		BaseActivity activity;

		CloseAfterAlertListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * "开账" of the opening-state question: opens the opening (期初) menu where the account set is
	 * opened.
	 */
	static class OpenAccountSetListener implements DialogInterface.OnClickListener {
		BaseActivity activity;

		OpenAccountSetListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.startActivity(new Intent(IntentActions.INIT_MENU));
		}
	}

	/**
	 * Toggles the check box of initDialogLocation (its tag holds the Boolean state) and then calls
	 * the caller's listener.
	 */
	static class CheckboxClickListener implements View.OnClickListener {
		BaseActivity activity;
		ImageView checkbox;
		View.OnClickListener listener;

		CheckboxClickListener(BaseActivity activity, ImageView checkbox, View.OnClickListener listener) {
			this.activity = activity;
			this.checkbox = checkbox;
			this.listener = listener;
		}

		@Override
		public void onClick(View v) {
			// A missing tag counts as unchecked, so the first click checks the box.
			boolean checked = !Boolean.TRUE.equals(checkbox.getTag());
			checkbox.setTag(checked);
			checkbox.setImageResource(checked ? R.drawable.class_check : R.drawable.class_uncheck);
			if (listener != null)
				listener.onClick(checkbox);
		}
	}

	/**
	 * Hides the soft keyboard when the menu from initSlidingMenu closes.
	 */
	static class MenuClosedListener implements SlidingMenu.OnClosedListener {
		BaseActivity activity;

		MenuClosedListener(BaseActivity activity) {
			this.activity = activity;
		}

		/**
		 * A closed filter menu hides the keyboard its inputs may have opened.
		 */
		@Override
		public void onClosed() {
			// Run after the close, so the keyboard opened by the menu's inputs goes away.
			ToastUtil.hideSoftKeyboard(activity);
		}
	}

	/**
	 * Progress of the package download: 0 moves the bar, 1 reports a failed download.
	 */
	static class DownloadProgressHandler extends Handler {
		BaseActivity activity;

		DownloadProgressHandler(BaseActivity activity) {
			// Bound to the main looper, so the static views are touched only on the UI thread.
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Reads the shared progress field rather than the message, so back-to-back messages
			// show the latest value.
			if (msg.what == 0) {
				if (downloadProgressBar != null)
					downloadProgressBar.setProgress(progress);
				// At 100, the title reads "下载完成" and the install button is enabled.
				if (progress >= 100) {
					if (titleDown != null)
						titleDown.setText("下载完成");
					if (btn_yes != null)
						btn_yes.setEnabled(true);
				}
			} else if (msg.what == 1) {
				// The failure toast is shown even when no dialog is open, as with the background
				// wifi download.
				if (dialog_download != null && dialog_download.isShowing())
					dialog_download.dismiss();
				ToastUtil.showToast(activity, "下载失败，请稍后重试", Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * "安装" of the download dialog: installs the package once it is complete.
	 */
	static class InstallListener implements View.OnClickListener {
		BaseActivity activity;

		InstallListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// An early click only shows a toast. The dialog stays and the download continues.
			if (progress < 100) {
				ToastUtil.showToast(activity, "正在下载，请稍候", Toast.LENGTH_SHORT);
				return;
			}
			if (dialog_download != null)
				dialog_download.dismiss();
			// Same path updateVersion downloads to: the cache folder plus fileName.
			installApk(activity.getCachePath() + fileName, true);
		}
	}

	/**
	 * "取消" of the download dialog: stops the download. A forced update (state 3) ends the app.
	 */
	static class CancelDownloadListener implements View.OnClickListener {
		BaseActivity activity;

		CancelDownloadListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Stops the thread first so no more progress messages reach the closed dialog.
			stopAllThreed();
			if (dialog_download != null)
				dialog_download.dismiss();
			activity.clearDownload();
			// A forced update (appState 3) exits the whole app. Any other state lets the start
			// continue.
			if (appState == 3)
				exitSystem();
			else
				canNext = true;
		}
	}

	/**
	 * Confirm listener of the exit question. It dismisses the dialog and ends the process through
	 * exitSystem.
	 */
	static class ExitListener implements DialogInterface.OnClickListener {
		BaseActivity activity;

		ExitListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			exitSystem();
		}
	}

	/**
	 * Moves the sync progress bar to synProgress every half second until the sync reaches
	 * deltaSyn, then closes the dialog and shows synError if there was one.
	 */
	static class SynDataHandler extends Handler {
		BaseActivity activity;

		SynDataHandler(BaseActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// The bar may be null if no sync dialog was built. Polling goes on regardless.
			if (synProgressBar != null)
				synProgressBar.setProgress(synProgress);
			if (synProgress < deltaSyn) {
				// Checks again in 500 ms. Nothing else ends the loop before synProgress reaches
				// deltaSyn.
				sendEmptyMessageDelayed(1, 500);
				return;
			}
			if (synDialog != null && synDialog.isShowing())
				synDialog.dismiss();
			// The error is shown once and then cleared, so a later sync starts without it.
			if (StringUtils.isNotEmpty(synError)) {
				ToastUtil.showToast(baseContext != null ? baseContext : activity, synError, Toast.LENGTH_LONG);
				synError = "";
			}
		}
	}

	/**
	 * Close icon of the new-function dialog. It only dismisses the dialog.
	 */
	static class CloseNewFunctionListener implements View.OnClickListener {
		BaseActivity activity;
		Dialog dialog;

		CloseNewFunctionListener(BaseActivity activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	/**
	 * Confirm button of the new-function dialog. It also only dismisses.
	 */
	static class ConfirmNewFunctionListener implements View.OnClickListener {
		BaseActivity activity;
		Dialog dialog;

		ConfirmNewFunctionListener(BaseActivity activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	/**
	 * "去缴费" of the expired-account question: opens the choice of service to pay for.
	 */
	static class GoPayListener implements DialogInterface.OnClickListener {
		BaseActivity activity;

		GoPayListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// PAY_PRODUCT_SELECT is an implicit intent, resolved by the app's manifest.
			activity.startActivity(new Intent(IntentActions.PAY_PRODUCT_SELECT));
		}
	}

	/**
	 * "确定" of the expired-account question: the bill cannot be made, so the screen closes.
	 */
	static class TimeoutConfirmListener implements DialogInterface.OnClickListener {
		BaseActivity activity;

		TimeoutConfirmListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Finishes only the screen that showed the question. The app keeps running.
			activity.finish();
		}
	}
}
