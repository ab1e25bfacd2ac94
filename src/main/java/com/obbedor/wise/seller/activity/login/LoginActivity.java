/*
 * Runs the seller app's login screen: it takes an account name and password, or a fixed demo
 * account, sends them through LoginRequest, and reacts to the server's replies in handle. A
 * successful login reply stores session data in AppSession and per-account settings in
 * SharedPreferences, then either shows an expiry notice or moves on to initAccountData.
 * initAccountData writes the local user row in sys_local_user and calls checkDeadLine, which ends
 * in navigateToNext. Account-state and open-account replies also come back through handle. The
 * static nested listener classes keep a reference to the activity and read or change its
 * package-private fields directly.
 */
package com.obbedor.wise.seller.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.db.SqlBuilder;
import com.obbedor.app.core.task.CheckNetworkTask;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.receiver.JPushReceiver;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.LoginRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	String logTag = "LoginActivity";

	String contactCodeKey="ContactCode";
	String userLoginNameKey="UserLoginName";
	String passwordKey="Password";
	/**
	 * Suffix added to an account name to build its saved-password key, so account "alice" keeps
	 * its password under "alicePhonePassword".
	 */
	String phonePasswordKeySuffix = "PhonePassword";
	String loginTypeKey="LoginType";
	/**
	 * Joined as name + "_" + this value to hold the logo URL last seen for that account in
	 * LOGIN_PREFERENCES; ContactLogoTask uses the same suffix with the user name in another
	 * preferences file.
	 */
	String contactLogoKey="Circle_ContactLogo";
	/**
	 * Trimmed account name, set in handle on a successful login. initAccountData uses it to find
	 * or create the account's sys_local_user row, so handle must set it before that method runs.
	 */
	String loginName;
	/**
	 * Trimmed typed password, or the demo password when login_flag is set; navigateToNext passes
	 * it to AppSession again.
	 */
	private String loginPassword;
	private String deadLineDate;
	/**
	 * When true, navigateToNext treats the launch like one with the IsPush extra and then resets
	 * this flag to false.
	 */
	public static boolean fromPushNotification = false;

	private Button showPasswordButton;
	public static boolean pushLoginPending = false;
	/** 本次进程中已登录成功（isLogin）；isShow：以演示账号登录（login_flag）；synServiceStarted：同步服务已启动 */
	public static boolean hasLoggedIn = false;
	public static boolean isShow = false;
	public static boolean synServiceStarted = false;
	String picPasswordSecurityKey = "PIC_PASSWORD_SECURITY";
	
	/**
	 * Key holding the account name last entered, read back to prefill the account field on the
	 * next launch.
	 */
	String phoneKey = "Phone";
	/**
	 * Also a suffix: the remember flag for account "alice" is stored under "aliceisRememberPhone".
	 */
	String rememberPhoneKey = "isRememberPhone";
	EditText passwordEdit = null;
	EditText phoneEdit = null;
	ImageView rememberImage = null;
	/**
	 * Whether the password is saved for the current account; the checkbox image toggles it, and it
	 * is reloaded per account from preferences.
	 */
	boolean rememberPhone = true;
	Button loginButton = null;

	LoginRequest loginService = null;
	BorrowInService userService = null;
	ImageLoader startupHelper;

	ImageView logoImage = null;
	TextView hintText = null;

	private Handler handler = new Handler();
	boolean loginFlag = false;

	/**
	 * Counts automatic login retries after registration; DelayedLoginRunnable stops after three.
	 */
	int pendingCount = 0;
	
	/**
	 * Carries the device id from sendDeviceId to JPushInterface.setAlias, and tagAliasCallback
	 * receives the result.
	 */
	final Handler messageHandler = new DeviceIdHandler(this);
	final TagAliasCallback tagAliasCallback = new TagAliasListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mustLogin = false;
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.login);
			IsShowMenu = false;
			startupHelper = new ImageLoader(this);
			initViews();
		}catch(Exception e) {
			
		}
	}

	/**
	 * Attaches every listener and fills the account and password fields. The fields are first
	 * loaded from preferences. The IsFromSelectUser, IsFromSelectUserLogin, isFromClickForget and
	 * OtherUser extras then override them in that order, so a later case wins. A registration
	 * hand-off ends by pressing the login button itself.
	 */
	private void initViews() {
		boolean isFromClickForget = getIntent().getBooleanExtra("isFromClickForget", false);
		
		showPasswordButton = (Button) findViewById(R.id.btn_show);
		
		// Queues the device id as message 1001, so DeviceIdHandler registers it as the push alias
		// on the main looper.
		sendDeviceId();
		
		showPasswordButton.setOnClickListener(new ShowPasswordListener(this));
		
		 Button forgetBt = (Button) findViewById(R.id.btn_forget);
		 forgetBt.setOnClickListener(new ForgetPasswordListener(this));		
		
		boolean isRegister = getIntent().getBooleanExtra("isRegister", false);
		String phoneNum = getIntent().getStringExtra("phoneNum");
		loginService = new LoginRequest(this);
		userService = new BorrowInService(this);

		logoImage = (ImageView) findViewById(R.id.logo);
		SharedPreferences sp = this.getSharedPreferences(AppConstants.LOGIN_PREFERENCES, Context.MODE_PRIVATE);
		
		Bitmap bm = ToastUtil.getLogoBitmap(this);
		logoImage.setImageBitmap(bm);
			
		passwordEdit = (EditText) findViewById(R.id.password);
		passwordEdit.addTextChangedListener(new PasswordWatcher(this));

		phoneEdit = (EditText) findViewById(R.id.phoneNum);  
		phoneEdit.addTextChangedListener(new PhoneWatcher(this));
		phoneEdit.setOnFocusChangeListener(new PhoneFocusListener(this));

		findViewById(R.id.btnClear).setOnClickListener(new ClearClickListener(this));

		// The more-users button appears only when sys_local_user already holds at least one
		// account.
		if(hasLocalUser()){
			findViewById(R.id.more_user).setVisibility(View.VISIBLE);
			findViewById(R.id.more_user).setOnClickListener(new MoreUserListener(this));
		}else{
			findViewById(R.id.more_user).setVisibility(View.GONE);
		}
		
		rememberImage = (ImageView) findViewById(R.id.btn_rember);

		//注册后直接填入注册数据
		if(isRegister){
			// A fresh registration becomes the remembered account with a blank saved password, so
			// the reads below pick up the new phone number; IS_INIT is reset to false for it.
			sp.edit().putString(phoneKey, phoneNum).commit();
			sp.edit().putString(phoneNum+phonePasswordKeySuffix, "").commit();
			sp.edit().putBoolean("IS_INIT", false).commit();		 
		}
		
		// The keys are built from the text just placed in the field. If it reads "alice", the
		// password comes from "alicePhonePassword" and the checkbox state from
		// "aliceisRememberPhone". With no saved account, both default to empty and false.
		phoneEdit.setText(sp.getString(phoneKey, ""));
		passwordEdit.setText(sp.getString(phoneEdit.getText().toString()+phonePasswordKeySuffix,""));	
		rememberPhone = sp.getBoolean(phoneEdit.getText().toString()+rememberPhoneKey, false);
		updateRememberIcon();

		rememberImage.setOnClickListener(new RememberClickListener(this));

		boolean isFromSelectUser = getIntent().getBooleanExtra("IsFromSelectUser", false);
		boolean IsFromSelectUserLogin = getIntent().getBooleanExtra("IsFromSelectUserLogin", false);

		if(isFromSelectUser){
			// Fills the password from preferences whether or not that account's remember flag is
			// set.
			passwordEdit.setText(sp.getString(AppSession.getInstance().getLoginName()+phonePasswordKeySuffix,""));
			phoneEdit.setText(AppSession.getInstance().getLoginName());
		}else if(IsFromSelectUserLogin){
			// Unlike the branch above, this restores the password only when the account's remember
			// flag is true; onActivityResult repeats the same logic for a picker result.
			String loginName = AppSession.getInstance().getLoginName();
			rememberPhone = sp.getBoolean(loginName+rememberPhoneKey, false);
			phoneEdit.setText(AppSession.getInstance().getLoginName());
			if(rememberPhone){
				String loginPassword = sp.getString(loginName+phonePasswordKeySuffix, "");
				passwordEdit.setText(loginPassword);
			}
			else
				passwordEdit.setText("");
			updateRememberIcon();
		}

		//点击忘记密码传来标识为登录
		if(isFromClickForget){
			passwordEdit.setText("");
			// Also wipes the saved password of the account shown in the field, so the next launch
			// does not refill it.
			sp.edit().putString(phoneEdit.getText().toString()+phonePasswordKeySuffix, "").commit();
		}

		// The mere presence of OtherUser, whatever its value, empties both fields.
		if(getIntent().hasExtra("OtherUser")){
			passwordEdit.setText("");
			phoneEdit.setText("");
		}

		Button login = (Button) findViewById(R.id.btn_login);
		login.setOnClickListener(new LoginClickListener(this));

		findViewById(R.id.btn_register).setOnClickListener(new RegisterClickListener(this));
		findViewById(R.id.btn_qq_login).setOnClickListener(new QqLoginClickListener(this));

		if(isRegister){
			// This runs after the login listener is attached, so the simulated click goes through
			// LoginClickListener and doLogin using the password passed in the intent.
			passwordEdit.setText(getIntent().getStringExtra("password"));
			//自动登录
			login.performClick();
		}
	}

	/**
	 * Reads every row of sys_local_user only to test for at least one. A JSONException is printed
	 * and treated as having no local users.
	 */
	private boolean hasLocalUser(){
		try {
			JSONArray localUserArr = DbConfig.queryArray("select * from sys_local_user", null);
			if(localUserArr != null && localUserArr.length() >= 1){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void updateRememberIcon() {
		if (rememberPhone) {
			rememberImage.setImageResource(R.drawable.already_add_menu_icon);
		} else {
			rememberImage.setImageResource(R.drawable.checked_n);
		}
	}

	/**
	 * Validation applies only to typed input. An empty account, an empty password, or a trimmed
	 * password shorter than six characters is refused; "abc12" fails, for example. Each refusal
	 * shows a toast and returns before any request is sent. The demo path takes both values from
	 * string resources and skips these checks. The server's answer arrives later in handle.
	 */
	final void doLogin() {
		new CheckNetworkTask().execute("");
		JoyinWiseApplication.setNetworkAvailable(checkNetworkState());

		String phone,password;
		if(login_flag){
			phone = getResources().getString(R.string.show_username);
			password = getResources().getString(R.string.show_passsword);
		}else {
			phone = phoneEdit.getText().toString().trim();
			password = passwordEdit.getText().toString().trim();

			if (StringUtils.isEmpty(phone)) {
				ToastUtil.showToast(this,
						"请输入用户名/手机号/邮箱", Toast.LENGTH_LONG);
				return;
			} else if (StringUtils.isEmpty(password)) {
				ToastUtil.showToast(this, "请输入登录密码", Toast.LENGTH_LONG);
				return;
			} else if (password.length() < 6) {
				ToastUtil.showToast(this,
						"密码输入有误，请重新输入", Toast.LENGTH_LONG);
				return;
			}
		}
		
		try {
			// The same device id registered as the push alias is sent with the request.
			String eid = ToastUtil.getDeviceId(LoginActivity.this);
			loginService.login(phone.trim(), password, null, 1, eid);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	private void checkDeadLine() {
		// Accounts whose deadline is disabled or marked ignored go straight on. Otherwise, a
		// deadline later than DateUtil.formatAfterDays(now, 15) also goes straight on. A deadline
		// within the next 15 days, or already past, is formatted and posted as a
		// DeadLineCheckRunnable, which decides whether to block or warn.
		if (AppSession.getInstance().isDeadLineEnabled() && !AppSession.getInstance().isDeadLineIgnored()) {
			// 查看用户到期时间
			if (AppSession.getInstance().getDeadLineDate().compareTo(
					DateUtil.formatAfterDays(new Date(), 15)) > 0) {
				navigateToNext();
			} else {
				final String deadLineDateStr = DateUtil.formatDate(AppSession
						.getInstance().getDeadLineDate());
				handler.post(new DeadLineCheckRunnable(LoginActivity.this,
						deadLineDateStr));
			}
		} else {
			navigateToNext();
		}
	}
	
	private void sendDeviceId(){
		String eid = ToastUtil.getDeviceId(LoginActivity.this);
		
		messageHandler.sendMessage(messageHandler.obtainMessage(1001, eid));
	}

	/**
	 * Prepares local storage for the logged-in account and always ends in checkDeadLine. It runs
	 * initEmptyDB, DBHelper.initDB and LuaUtil.initLuaDB before any query. It is reached from
	 * handle, after an open-account reply, and from OpenAccountCancelListener.
	 */
	public void initAccountData() {
		LogUtil.debug(logTag, "SOBID="
				+ AppSession.getInstance().getSobId());

		initEmptyDB();
		DBHelper.initDB();
		LuaUtil.initLuaDB();

		AppSession.getInstance().setDemoMode(login_flag);
		// Real accounts are saved to sys_local_user. The demo account only has its quick-menu rows
		// deleted for the session's user id.
		if (!login_flag) {
			// sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so
			// ab'c becomes 'ab''c' in the query.
			String sql = "select * from sys_local_user where login_name = " + DatabaseUtils.sqlEscapeString(loginName.trim());
			AppSession.getInstance().setLoginType(1);
			AppSession.getInstance().setLoginName(loginName.trim());
			AppSession.getInstance().setDeadLineDate(
					deadLineDate);
			AppSession.getInstance().setPassword(loginPassword, null);
			//清除所有本地账户的上次登录状态
			DbConfig.execute("update sys_local_user set is_last_login=0");
			// Every row's is_last_login is cleared first, and setIsLastLogin(1) is called before
			// toRecord, so the row written here is the one marked as last login.
			try {
				JSONObject localInfo = DbConfig.queryObject(sql, null);
				AppSession.getInstance().setIsLastLogin(1);
				String uuId;
				String saveSql;
				// No row for this name means a first login on this device: a random UUID becomes
				// the session id and the record is inserted. Otherwise the record updates the row
				// whose id column matches the id in AppSession.
				if (localInfo == null) {
					uuId = UUID.randomUUID().toString();
					AppSession.getInstance().setId(uuId);
					saveSql = SqlBuilder.buildInsert(AppSession.getInstance().toRecord(),
							"sys_local_user");
				} else {
					saveSql = SqlBuilder.buildUpdate(AppSession.getInstance().toRecord(),
							"sys_local_user",
							"id");
				}
				DbConfig.execute(saveSql);

				// The row is read back after saving, so AppSession and LocalUser both hold what
				// the table now contains.
				AppSession.getInstance().loadLocalUser(DbConfig.queryObject(sql, null));
				// the local user (whose picture password the settings set) is the one logged in
				LocalUser.getInstance().setUserInfo(DbConfig.queryObject(sql, null));

				//检查表字段
				List<String> dataSources = new LinkedList<String>();

				String quotedLoginName = DatabaseUtils.sqlEscapeString(AppSession.getInstance().getLoginName());
				JSONObject localUsr = DbConfig.queryObject("select * from sys_local_user where login_name = " + quotedLoginName, null);
				// Adds the IsShowTip and IsShowTabTip columns when this account's row lacks them,
				// and sets each to 1 for this login name only. When both columns exist, the batch
				// is empty.
				if(localUsr != null &&!localUsr.has("IsShowTip")){
					dataSources.add("alter table sys_local_user add IsShowTip int ");
					dataSources.add("update sys_local_user set IsShowTip=1 where login_name = " + quotedLoginName);
				}

				if(localUsr != null &&!localUsr.has("IsShowTabTip")){
					dataSources.add("alter table sys_local_user add IsShowTabTip int ");
					dataSources.add("update sys_local_user set IsShowTabTip=1 where login_name = " + quotedLoginName);
				}

				DbConfig.executeBatch(dataSources);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			DbConfig
					.execute("delete from local_user_quickmenu where userId = '"
							+ AppSession.getInstance().getUserId() + "'");
		}

		// Runs for demo and real accounts alike, even when saving the local row threw, because
		// those exceptions are only printed.
		checkDeadLine();
	}

	//0:期初
	public void checkAccountState(final ServerResponse serverResponse)
			throws JSONException {
		// Stores the RESULT integer in state. A value of 0 asks whether to open the account:
		// OpenAccountListener requests the opening, and OpenAccountCancelListener enters directly.
		// Any other value enters directly through initAccountData.
		state = serverResponse.getJson().getInt(
				ServerResponse.RESULT);
		if (state == 0) {
			confirm(
					"当前账套为期初状态，请先进行开账操作！",
					"开账",
					"取消",
					new OpenAccountListener(this),
					new OpenAccountCancelListener(this));
		} else {
			initAccountData();
		}
	}

	/**
	 * Picks the next screen and leaves login. A push launch, marked by the IsPush extra or
	 * fromPushNotification, opens the business report with Type 408 only if the user holds view
	 * permission for code 405. Without that permission, a toast explains and the normal
	 * destination is used. The normal destination is the main menu class when enabled, otherwise
	 * the HOME action.
	 */
	public void navigateToNext() {
		Intent intent = new Intent();
		if (getIntent().hasExtra("IsPush")
				|| fromPushNotification) {
			fromPushNotification = false;
			if (!PermissionUtil.hasPermission(ToastUtil
							.getPermissionCode(405),PermissionUtil.VIEW_PERMISSION)) {
				ToastUtil.showToast(LoginActivity.this,
						"对不起，您无查看经营状况报告的权限",
						Toast.LENGTH_LONG);
				if (AppSession.getInstance().isMainMenuEnabled()) {
					intent.setClass(this, BaseActivity.Main_Menu_Class);
				} else {
					intent.setAction(IntentActions.HOME);
				}
			} else {
				intent.setAction(IntentActions.BUSINESS_REPORT);
				intent.putExtra("Type", 408);
				intent.putExtra("IsPush", true);
			}
		} else {
			if (AppSession.getInstance().isMainMenuEnabled()) {
				intent.setClass(this, BaseActivity.Main_Menu_Class);
			} else {
				intent.setAction(IntentActions.HOME);
			}
		}
		// The session password and the Is_show extra are set for every destination; demo logins
		// pass true.
		AppSession.getInstance().setPassword(loginPassword);
		intent.putExtra("Is_show", login_flag);
		startActivity(intent);
		// finish only schedules the close, so the flag updates and the push enabling below still
		// run after the next activity has been started.
		finish();
		isLogin = true;
		// hasLoggedIn and isShow copy the login result into statics of this class that other code
		// can read without an instance.
		hasLoggedIn = true;
		isShow = login_flag;
		ToastUtil.updateLoginFlag(this, false);
		//登录成功后开启极光推送
		JPushReceiver.setPushOpened(this, true);
	}

	/**
	 * Receives every server reply for this screen and dispatches on the action. A successful login
	 * saves session data, preferences and the remembered password, then shows an expiry notice or
	 * continues to initAccountData. An account-state reply goes to checkAccountState. An
	 * open-account reply sets state to 1 and continues to initAccountData. A JSONException outside
	 * the failure branch is only printed, which leaves the user on this screen.
	 */
	@Override
	public void handle(Object message, MessageType type) {
		try {
			if (message instanceof ServerResponse) {
				ServerResponse serverResponse = (ServerResponse) message;
				
				JSONObject object = serverResponse.getJson();
				boolean succ = object
						.getBoolean(ServerResponse.SUCCESS);
				
				if (succ) {
					LogUtil.debug(logTag, serverResponse.getAction());
					if (LoginRequest.ACTION_LOGIN.equals(serverResponse.getAction())) {
						PermissionUtil.saveFlag(baseContext, AppConstants.LOGIN_CLEAR_FLAG, false);
						PermissionUtil.saveFlag(baseContext, AppConstants.SESSION_CLEAR_FLAG, false);
						// In edition type 2, the server's IsDeadLine is overwritten with false.
						// This guarantees the key exists and sends the flow to initAccountData
						// instead of the expiry notice.
						if (2 == PermissionUtil.getEditionType()) {
							object.getJSONObject("Data").put("IsDeadLine",false);
						}
						AppSession.getInstance().setLoginData(
								object.getJSONObject("Data"));
						
						// The name is read from the field when the reply arrives, not taken from
						// the value that was sent. For the demo it is replaced below with the
						// resource name.
						loginName = phoneEdit.getText().toString()
								.trim();
						if(login_flag){
							AppSession.getInstance().setLoginName(getResources().getString(R.string.show_username));
							AppSession.getInstance().setLoginName(getResources().getString(R.string.show_username));
							ToastUtil.setDemoLogin(true);
						}else{
							AppSession.getInstance().setLoginName(loginName);
							AppSession.getInstance().setLoginName(loginName);
						}

						loginPassword = passwordEdit.getText().toString().trim();
						if(login_flag){
							loginName = getResources().getString(R.string.show_username);
							loginPassword = getResources().getString(R.string.show_passsword);
						}

						// 保存密码变量为当前静态变量
						AppSession.currentPassword = loginPassword;

							// All saving and the next step sit inside this check. A Data object
							// without IsDeadLine ends the handling once AppSession.currentPassword
							// is set.
							if (object.getJSONObject("Data").has("IsDeadLine")) {
								deadLineDate = object.getJSONObject("Data").getString("DeadLineDateStr");
								if(login_flag){
									AppSession.getInstance().setLoginName(getResources().getString(R.string.show_username));
									AppSession.getInstance().setLoginName(getResources().getString(R.string.show_username));
								}else{
									AppSession.getInstance().setLoginName(loginName);
									AppSession.getInstance().setLoginName(loginName);
								}

								AppSession.getInstance().setDeadLineDate(deadLineDate);
								final SharedPreferences sp = LoginActivity.this.getSharedPreferences(
										AppConstants.LOGIN_PREFERENCES, Context.MODE_PRIVATE);
								// Stores the account field's untrimmed text as the account to
								// prefill next time.
								sp.edit()
										.putString(phoneKey, phoneEdit.getText().toString())
										.commit();

								SharedPreferences spUserInfo = LoginActivity.this.getSharedPreferences(AppConstants.USER_INFO_PREFERENCES,Context.MODE_PRIVATE);
								// Keeps the full reply JSON under the account name in
								// USER_INFO_PREFERENCES.
								spUserInfo.edit().putString(loginName,object.toString()).commit();

								// With remember on, the untrimmed password text is saved under
								// name + PhonePassword; with it off, that key is blanked. The
								// remember choice itself is then saved per account under name +
								// isRememberPhone.
								if (rememberPhone) {
									sp.edit().putString(loginName+phonePasswordKeySuffix,
											passwordEdit.getText().toString())
											.commit();
									
									String contactLogo = sp.getString(AppSession.getInstance().getLoginName()+"_"+contactLogoKey, "");
									String bis = AppSession.getInstance().getContactLogo();
									// The logo is fetched only when this account has no stored
									// logo URL or the session's URL differs from it. The new URL
									// is recorded before ContactLogoTask starts on its own thread,
									// so a later login with the same URL skips the download
									// whatever its outcome.
									if(StringUtils.isEmpty(contactLogo) || !contactLogo.equals(bis)) {
										sp.edit().putString(AppSession.getInstance().getLoginName()+"_"+contactLogoKey, bis).commit();
										//写入logo
										ContactLogoTask task = new ContactLogoTask(this, bis);
										task.start();
									}
								} else {
									sp.edit().putString(loginName+phonePasswordKeySuffix, "")
											.commit();
								}
							//记住密码选择的每个用户
							sp.edit().putBoolean(loginName+rememberPhoneKey,rememberPhone).commit();

							// When IsDeadLine is true, the posted notice says the account has
							// expired and nothing continues. When it is false, the flow goes to
							// initAccountData, which still checks the 15-day window.
							if (object.getJSONObject("Data").getBoolean("IsDeadLine")) {
								final String deadLineDateStr = DateUtil.formatDate(AppSession.getInstance().getDeadLineDate());
								handler.post(new DeadLineNoticeRunnable(LoginActivity.this, deadLineDateStr));
							} else {
								initAccountData();
							}
						}
					} else if (ActionConstants.QUERY_ACCOUNT_STATE.equals(serverResponse.getAction())) {
						checkAccountState(serverResponse);
					} else if (ActionConstants.OPEN_ACCOUNT
							.equals(serverResponse.getAction())) {
						state = 1;
						AppSession.getInstance().setState(state);
						initAccountData();
					}
				} else {
					try {
						// A RESULT object carrying ClientError produces a two-button dialog with
						// the server's message: DownloadConfirmListener only dismisses it, and
						// DownloadCancelListener opens AppConstants.SERVER_URL. If RESULT is not
						// an object, getJSONObject throws, and the catch below shows the plain
						// message.
						if (object.has(ServerResponse.RESULT)
								&& object
										.getJSONObject(ServerResponse.RESULT) != null
								&& object.getJSONObject(ServerResponse.RESULT).has(
										"ClientError")) {
							confirm(
									object.getString(ServerResponse.MESSAGE),
									"知道了",
									"下载安装",
									new DownloadConfirmListener(this),
									new DownloadCancelListener(this));
						} else {

							String res =  object.getString(ServerResponse.MESSAGE);

							// The server message is shown as is when the user is not new and the
							// debug flag is on, when the reply is not for a login, or when the app
							// flag is on. Otherwise, for a failed login, the four connection
							// messages and the password-verification text are replaced by a notice
							// to log in online and sync data first.
							if ((!PermissionUtil.isNewUser(loginName) && JoyinWiseApplication.getDebugFlag())
									|| !LoginRequest.ACTION_LOGIN.equals(serverResponse.getAction())
									|| JoyinWiseApplication.getAppFlag()) {
								// A failed login right after registration is retried by
								// DelayedLoginRunnable 500 ms later instead of showing a dialog.
								if(getIntent().getBooleanExtra("isRegister", false) && LoginRequest.ACTION_LOGIN.equals(serverResponse.getAction())){
									Button login = (Button) findViewById(R.id.btn_login);
									login.postDelayed(new DelayedLoginRunnable(this,
											login), 500);
								}else {
									sendMessageToActivity(
											object.getString(ServerResponse.MESSAGE),
											MessageType.SHOW_DIALOG);
								}
							} else if (!res.equals("连接服务器超时,请检查网络是否设置正常!")
									&& !res.equals("连接服务器失败,服务器无响应!")
									&& !res.equals("网络连接失败，请检查网络设置!")
									&& !res.equals("您的网络目前不稳定,请重试!")
									&& !res.contains("密码验证失败,或选择联网后重试")) {
								sendMessageToActivity(
										object.getString(ServerResponse.MESSAGE),
										MessageType.SHOW_DIALOG);
							} else {
								alert("您的账户当前没有数据，请于联网状态下登录并同步数据。",
										"温馨提示", "知道了", null, true);
							}
						}

					}catch(Exception e){
						// Any exception while sorting out the failure falls back to showing the
						// server's message.
						sendMessageToActivity(
								object.getString(ServerResponse.MESSAGE),
								MessageType.SHOW_DIALOG);
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Acts only on the account picker's result: request code 100, result code 3 and a non-null
		// intent. Any other result leaves the fields untouched.
		if (intent != null&&requestCode == 100 && resultCode == 3) {
			boolean IsFromSelectUserLogin = intent.getBooleanExtra("IsFromSelectUserLogin", false);
			if(IsFromSelectUserLogin){
				String loginName = AppSession.getInstance().getLoginName();
				SharedPreferences sp = this.getSharedPreferences(AppConstants.LOGIN_PREFERENCES, Context.MODE_PRIVATE);

				rememberPhone = sp.getBoolean(loginName+rememberPhoneKey, false);
				phoneEdit.setText(AppSession.getInstance().getLoginName());
				if(rememberPhone){
					String loginPassword = sp.getString(loginName+phonePasswordKeySuffix, "");
					passwordEdit.setText(loginPassword);
				}
				else
					passwordEdit.setText("");
				updateRememberIcon();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean tag = false;
		// Back is consumed after finishHisAct and never reaches the base handler; other keys get
		// the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finishHisAct();
			tag = true;
		}else {
			tag = super.onKeyDown(keyCode, event);
		}
		
		return tag;
	}

	/**
	 * 把设备号设为推送别名（消息1001，obj为设备号）
	 */
	static class DeviceIdHandler extends Handler {
		LoginActivity activity;

		DeviceIdHandler(LoginActivity activity) {
			// Bound to the main looper, so setAlias runs on the UI thread whichever thread sends
			// the message.
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only message 1001 is handled, and its obj must be the device id string; other
			// messages are ignored.
			if (msg.what == 1001) {
				JPushInterface.setAlias(activity.getApplicationContext(), (String) msg.obj, activity.tagAliasCallback);
			}
		}
	}

	/**
	 * 推送别名设置结果
	 */
	static class TagAliasListener implements TagAliasCallback {
		LoginActivity activity;

		TagAliasListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			// Code 0 means the alias was set. Any other code is only logged, with no retry.
			if (code == 0) {
				LogUtil.info(activity.logTag, "推送别名设置成功:" + alias);
			} else {
				LogUtil.info(activity.logTag, "推送别名设置失败,code=" + code);
			}
		}
	}

	/**
	 * 显示/隐藏密码
	 */
	static class ShowPasswordListener implements View.OnClickListener {
		LoginActivity activity;

		ShowPasswordListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			EditText edit = activity.passwordEdit;
			// Switches between masked and plain text based on the current transformation and
			// labels the button with the opposite action. It then puts the cursor back at the end
			// of the text.
			if (edit.getTransformationMethod() instanceof PasswordTransformationMethod) {
				edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				activity.showPasswordButton.setText("隐藏");
			} else {
				edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				activity.showPasswordButton.setText("显示");
			}
			edit.setSelection(edit.getText().length());
		}
	}

	/**
	 * 忘记密码
	 */
	static class ForgetPasswordListener implements View.OnClickListener {
		LoginActivity activity;

		ForgetPasswordListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(IntentActions.FORGET_PASSWORD));
		}
	}

	/**
	 * 密码为空时不显示“显示密码”按钮
	 */
	static class PasswordWatcher implements TextWatcher {
		LoginActivity activity;

		PasswordWatcher(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Hides the button whenever the password is empty, including after the field is
			// cleared in code, since setText also reaches this watcher.
			activity.showPasswordButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 输入账号时显示清除按钮
	 */
	static class PhoneWatcher implements TextWatcher {
		LoginActivity activity;

		PhoneWatcher(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shows the button only when the field has both text and focus. PhoneFocusListener
			// applies the same rule when focus changes, so together they keep the button in step.
			boolean show = s.length() > 0 && activity.phoneEdit.hasFocus();
			activity.findViewById(R.id.btnClear).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 账号框失去焦点时隐藏清除按钮
	 */
	static class PhoneFocusListener implements View.OnFocusChangeListener {
		LoginActivity activity;

		PhoneFocusListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			boolean show = hasFocus && activity.phoneEdit.getText().length() > 0;
			activity.findViewById(R.id.btnClear).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 清除账号
	 */
	static class ClearClickListener implements View.OnClickListener {
		LoginActivity activity;

		ClearClickListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Emptying the field triggers PhoneWatcher, which then hides this clear button.
			activity.phoneEdit.setText("");
		}
	}

	/**
	 * 选择本机登录过的账户，结果由onActivityResult(100, 3)处理
	 */
	static class MoreUserListener implements View.OnClickListener {
		LoginActivity activity;

		MoreUserListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Request code 100 is the one onActivityResult checks for.
			activity.startActivityForResult(new Intent(IntentActions.LOGIN_USER_SELECT), 100);
		}
	}

	/**
	 * 记住密码
	 */
	static class RememberClickListener implements View.OnClickListener {
		LoginActivity activity;

		RememberClickListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Only the in-memory choice changes here; it is written to preferences after a
			// successful login.
			activity.rememberPhone = !activity.rememberPhone;
			activity.updateRememberIcon();
		}
	}

	/**
	 * 登录
	 */
	static class LoginClickListener implements View.OnClickListener {
		LoginActivity activity;

		LoginClickListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Clears login_flag before doLogin so the typed values are used, even after an earlier
			// demo attempt.
			login_flag = false;
			activity.doLogin();
		}
	}

	/**
	 * 注册
	 */
	static class RegisterClickListener implements View.OnClickListener {
		LoginActivity activity;

		RegisterClickListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(IntentActions.REGISTER));
		}
	}

	/**
	 * 体验演示账号：以show_username/show_passsword登录（login_flag）
	 */
	static class QqLoginClickListener implements View.OnClickListener {
		LoginActivity activity;

		QqLoginClickListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Setting login_flag makes doLogin send the resource demo credentials, and makes
			// handle record the session under the demo name.
			login_flag = true;
			activity.doLogin();
		}
	}

	/**
	 * 账户15天内到期：已过期的不能进入；未过期的提示后进入
	 */
	static class DeadLineCheckRunnable implements Runnable, DialogInterface.OnClickListener {
		LoginActivity activity;
		String deadLineDate;

		DeadLineCheckRunnable(LoginActivity activity, String deadLineDate) {
			this.activity = activity;
			this.deadLineDate = deadLineDate;
		}

		@Override
		public void run() {
			// Compares the two strings from DateUtil.formatDate character by character. A deadline
			// that sorts before today's string gets an alert with no listener, which blocks entry.
			// Otherwise, a warning is shown whose button leads on.
			if (deadLineDate.compareTo(DateUtil.formatDate(new Date())) < 0) {
				activity.alert("您的账户已于" + deadLineDate + "到期，请续费后使用！", "温馨提示", "知道了", null, true);
			} else {
				activity.alert("您的账户将于" + deadLineDate + "到期，请及时续费！", "温馨提示", "知道了", this, true);
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the warning for a not-yet-expired account carries this listener, so its button
			// continues to navigateToNext.
			activity.navigateToNext();
		}
	}

	/**
	 * 服务端答复账户已到期（IsDeadLine）：提示并停在登录页
	 */
	static class DeadLineNoticeRunnable implements Runnable {
		LoginActivity activity;
		String deadLineDate;

		DeadLineNoticeRunnable(LoginActivity activity, String deadLineDate) {
			this.activity = activity;
			this.deadLineDate = deadLineDate;
		}

		@Override
		public void run() {
			// Passes no listener, so the user stays on the login screen.
			activity.alert("您的账户已于" + deadLineDate + "到期，请续费后使用！", "温馨提示", "知道了", null, true);
		}
	}

	/**
	 * 开账
	 */
	static class OpenAccountListener implements DialogInterface.OnClickListener {
		LoginActivity activity;

		OpenAccountListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// handle processes an OPEN_ACCOUNT success by setting state to 1 and continuing to
				// initAccountData.
				new ActionConstants(activity).openAccount();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 暂不开账，以期初状态进入
	 */
	static class OpenAccountCancelListener implements DialogInterface.OnClickListener {
		LoginActivity activity;

		OpenAccountCancelListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Enters with state still holding the 0 read in checkAccountState.
			activity.initAccountData();
		}
	}

	/**
	 * 下载企业logo，按AccountInfoActivity的方式存入缓存目录
	 */
	static class ContactLogoTask extends Thread {
		LoginActivity activity;
		String logoUrl;

		ContactLogoTask(LoginActivity activity, String logoUrl) {
			this.activity = activity;
			this.logoUrl = logoUrl;
		}

		@Override
		public void run() {
			// Runs off the UI thread. An empty URL or an image that fails to decode stops before
			// any file or preference is written.
			if (StringUtils.isEmpty(logoUrl))
				return;
			InputStream in = null;
			FileOutputStream out = null;
			try {
				in = new URL(logoUrl).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null)
					return;
				// The file and preference key use the session user name, not the login name that
				// handle's logo URL key uses. User "bob" gets bob_Circle_LOGO.png and the key
				// bob_Circle_ContactLogo.
				String userName = AppSession.getInstance().getUserName();
				String fileName = userName + "_Circle_LOGO.png";
				File file = new File(activity.getCachePath() + fileName);
				// Creates any missing parent folders; preferences then store only the file name,
				// not the full path.
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				activity.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
						.putString(userName + "_" + activity.contactLogoKey, fileName).commit();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// Closes the output before the input, for whichever of them was opened.
					if (out != null)
						out.close();
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 客户端版本过低提示的“知道了”
	 */
	static class DownloadConfirmListener implements DialogInterface.OnClickListener {
		LoginActivity activity;

		DownloadConfirmListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * 客户端版本过低提示的“下载安装”：打开服务器的下载地址
	 */
	static class DownloadCancelListener implements DialogInterface.OnClickListener {
		LoginActivity activity;

		DownloadCancelListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Opens AppConstants.SERVER_URL in whatever app handles ACTION_VIEW for it.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.SERVER_URL)));
		}
	}

	/**
	 * 注册后自动登录失败时稍后重试，最多3次
	 */
	static class DelayedLoginRunnable implements Runnable {
		LoginActivity activity;
		Button login;

		DelayedLoginRunnable(LoginActivity activity, Button login) {
			this.activity = activity;
			this.login = login;
		}

		@Override
		public void run() {
			// Retries at most three times. The first three failures raise pendingCount to 1, 2 and
			// 3 and click login again. The fourth resets it to 0 and shows the failure alert, so a
			// later run starts counting afresh.
			if (activity.pendingCount < 3) {
				activity.pendingCount++;
				login.performClick();
			} else {
				activity.pendingCount = 0;
				activity.alert("自动登录失败，请重新登录");
			}
		}
	}
}
