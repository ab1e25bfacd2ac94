package com.obbedor.wise.seller.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.TagAliasCallback;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateFormatter;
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
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.model.UserSession;
import com.obbedor.app.core.receiver.JPushReceiver;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.LoginRequest;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	String logTag = "LoginActivity";

	String contactCodeKey="ContactCode";
	String userLoginNameKey="UserLoginName";
	String passwordKey="Password";
	String phonePasswordKeySuffix = "PhonePassword";
	String loginTypeKey="LoginType";
	String contactLogoKey="Circle_ContactLogo";
	String loginName;
	private String loginPassword;
	private String deadLineDate;
	public static boolean fromPushNotification = false;

	private Button showPasswordButton;
	public static boolean pushLoginPending = false;
	String picPasswordSecurityKey = "PIC_PASSWORD_SECURITY";
	
	String phoneKey = "Phone";
	String rememberPhoneKey = "isRememberPhone";
	EditText passwordEdit = null;
	EditText phoneEdit = null;
	ImageView rememberImage = null;
	boolean rememberPhone = true;
	Button loginButton = null;

	LoginRequest loginService = null;
	BorrowInService userService = null;
	ImageLoader startupHelper;

	ImageView logoImage = null;
	TextView hintText = null;

	private Handler handler = new Handler();
	boolean loginFlag = false;

	int pendingCount = 0;
	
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

	private void initViews() {
		boolean isFromClickForget = getIntent().getBooleanExtra("isFromClickForget", false);
		
		showPasswordButton = (Button) findViewById(R.id.btn_show);
		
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

		if(hasLocalUser()){
			findViewById(R.id.more_user).setVisibility(View.VISIBLE);
			findViewById(R.id.more_user).setOnClickListener(new MoreUserListener(this));
		}else{
			findViewById(R.id.more_user).setVisibility(View.GONE);
		}
		
		rememberImage = (ImageView) findViewById(R.id.btn_rember);

		//注册后直接填入注册数据
		if(isRegister){
			sp.edit().putString(phoneKey, phoneNum).commit();
			sp.edit().putString(phoneNum+phonePasswordKeySuffix, "").commit();
			sp.edit().putBoolean("IS_INIT", false).commit();		 
		}
		
		phoneEdit.setText(sp.getString(phoneKey, ""));
		passwordEdit.setText(sp.getString(phoneEdit.getText().toString()+phonePasswordKeySuffix,""));	
		rememberPhone = sp.getBoolean(phoneEdit.getText().toString()+rememberPhoneKey, false);
		updateRememberIcon();

		rememberImage.setOnClickListener(new RememberClickListener(this));

		boolean isFromSelectUser = getIntent().getBooleanExtra("IsFromSelectUser", false);
		boolean IsFromSelectUserLogin = getIntent().getBooleanExtra("IsFromSelectUserLogin", false);

		if(isFromSelectUser){
			passwordEdit.setText(sp.getString(UserSession.getInstance().getLoginName()+phonePasswordKeySuffix,""));
			phoneEdit.setText(UserSession.getInstance().getLoginName());
		}else if(IsFromSelectUserLogin){
			String loginName = UserSession.getInstance().getLoginName();
			rememberPhone = sp.getBoolean(loginName+rememberPhoneKey, false);
			phoneEdit.setText(UserSession.getInstance().getLoginName());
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
			sp.edit().putString(phoneEdit.getText().toString()+phonePasswordKeySuffix, "").commit();
		}

		if(getIntent().hasExtra("OtherUser")){
			passwordEdit.setText("");
			phoneEdit.setText("");
		}

		Button login = (Button) findViewById(R.id.btn_login);
		login.setOnClickListener(new LoginClickListener(this));

		findViewById(R.id.btn_register).setOnClickListener(new RegisterClickListener(this));
		findViewById(R.id.btn_qq_login).setOnClickListener(new QqLoginClickListener(this));

		if(isRegister){
			passwordEdit.setText(getIntent().getStringExtra("password"));
			//自动登录
			login.performClick();
		}
	}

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
						"请输入用户名/手机号/邮箱", 1);
				return;
			} else if (StringUtils.isEmpty(password)) {
				ToastUtil.showToast(this, "请输入登录密码", 1);
				return;
			} else if (password.length() < 6) {
				ToastUtil.showToast(this,
						"密码输入有误，请重新输入", 1);
				return;
			}
		}
		
		try {
			String eid = ToastUtil.getDeviceId(LoginActivity.this);
			loginService.login(phone.trim(), password, null, 1, eid);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	private void checkDeadLine() {
		if (AppSession.getInstance().isDeadLineEnabled() && !AppSession.getInstance().isDeadLineIgnored()) {
			// 查看用户到期时间
			if (UserSession.getInstance().getDeadLineDate().compareTo(
					DateFormatter.formatAfterDays(new Date(), 15)) > 0) {
				navigateToNext();
			} else {
				final String deadLineDateStr = DateFormatter.formatDate(UserSession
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

	public void initAccountData() {
		LogUtil.debug(logTag, "SOBID="
				+ AppSession.getInstance().getSobId());

		DBHelper.initDB();
		LuaUtil.initLuaDB();
		initEmptyDB();

		AppSession.getInstance().setDemoMode(login_flag);
		if (!login_flag) {
			String sql = "select * from sys_local_user where login_name = " + DatabaseUtils.sqlEscapeString(loginName.trim());
			UserSession.getInstance().setLoginType(1);
			UserSession.getInstance().setLoginName(loginName.trim());
			UserSession.getInstance().setDeadLineDate(
					deadLineDate);
			UserSession.getInstance().setPassword(loginPassword, null);
			//清除所有本地账户的上次登录状态
			DbConfig.execute("update sys_local_user set is_last_login=0");
			try {
				JSONObject localInfo = DbConfig.queryObject(sql, null);
				UserSession.getInstance().setIsLastLogin(1);
				String uuId;
				String saveSql;
				if (localInfo == null) {
					uuId = UUID.randomUUID().toString();
					UserSession.getInstance().setId(uuId);
					saveSql = SqlBuilder.buildInsert(UserSession.getInstance().toRecord(),
							"sys_local_user");
				} else {
					saveSql = SqlBuilder.buildUpdate(UserSession.getInstance().toRecord(),
							"sys_local_user",
							"id");
				}
				DbConfig.execute(saveSql);

				UserSession.getInstance().loadLocalUser(DbConfig.queryObject(sql, null));

				//检查表字段
				List<String> dataSources = new LinkedList<String>();

				String quotedLoginName = DatabaseUtils.sqlEscapeString(AppSession.getInstance().getLoginName());
				JSONObject localUsr = DbConfig.queryObject("select * from sys_local_user where login_name = " + quotedLoginName, null);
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

		checkDeadLine();
	}

	//0:期初
	public void checkAccountState(final ServerResponse serverResponse)
			throws JSONException {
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

	public void navigateToNext() {
		Intent intent = new Intent();
		if (getIntent().hasExtra("IsPush")
				|| fromPushNotification) {
			fromPushNotification = false;
			if (!PermissionUtil.hasPermission(ToastUtil
							.getPermissionCode(405),PermissionUtil.VIEW_PERMISSION)) {
				ToastUtil.showToast(LoginActivity.this,
						"对不起，您无查看经营状况报告的权限",
						1);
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
		AppSession.getInstance().setPassword(passwordEdit.getText().toString());
		intent.putExtra("Is_show", login_flag);
		startActivity(intent);
		finish();
		isLogin = true;
		ToastUtil.updateLoginFlag(this, false);
		//登录成功后开启极光推送
		JPushReceiver.setPushOpened(this, true);
	}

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
						if (2 == PermissionUtil.getEditionType()) {
							object.getJSONObject("Data").put("IsDeadLine",false);
						}
						AppSession.getInstance().setLoginData(
								object.getJSONObject("Data"));
						
						loginName = phoneEdit.getText().toString()
								.trim();
						if(login_flag){
							UserSession.getInstance().setLoginName(getResources().getString(R.string.show_username));
							AppSession.getInstance().setLoginName(getResources().getString(R.string.show_username));
							ToastUtil.setDemoLogin(true);
						}else{
							UserSession.getInstance().setLoginName(loginName);
							AppSession.getInstance().setLoginName(loginName);
						}

						loginPassword = passwordEdit.getText().toString();
						if(login_flag){
							loginName = getResources().getString(R.string.show_username);
							loginPassword = getResources().getString(R.string.show_passsword);
						}

						// 保存密码变量为当前静态变量
						UserSession.currentPassword = loginPassword;

							if (object.getJSONObject("Data").has("IsDeadLine")) {
								deadLineDate = object.getJSONObject("Data").getString("DeadLineDateStr");
								if(login_flag){
									UserSession.getInstance().setLoginName(getResources().getString(R.string.show_username));
									AppSession.getInstance().setLoginName(getResources().getString(R.string.show_username));
								}else{
									UserSession.getInstance().setLoginName(loginName);
									AppSession.getInstance().setLoginName(loginName);
								}

								UserSession.getInstance().setDeadLineDate(deadLineDate);
								final SharedPreferences sp = LoginActivity.this.getSharedPreferences(
										AppConstants.LOGIN_PREFERENCES, Context.MODE_PRIVATE);
								sp.edit()
										.putString(phoneKey, phoneEdit.getText().toString())
										.commit();

								SharedPreferences spUserInfo = LoginActivity.this.getSharedPreferences(AppConstants.USER_INFO_PREFERENCES,Context.MODE_PRIVATE);
								spUserInfo.edit().putString(loginName,object.toString()).commit();

								if (rememberPhone) {
									sp.edit().putString(loginName+phonePasswordKeySuffix,
											passwordEdit.getText().toString())
											.commit();
									
									String contactLogo = sp.getString(AppSession.getInstance().getLoginName()+"_"+contactLogoKey, "");
									String bis = AppSession.getInstance().getContactLogo();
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

							if (object.getJSONObject("Data").getBoolean("IsDeadLine")) {
								final String deadLineDateStr = DateFormatter.formatDate(UserSession.getInstance().getDeadLineDate());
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

							if ((!PermissionUtil.isNewUser(loginName) && JoyinWiseApplication.getDebugFlag())
									|| !LoginRequest.ACTION_LOGIN.equals(serverResponse.getAction())
									|| JoyinWiseApplication.getAppFlag()) {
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
		if (intent != null&&requestCode == 100 && resultCode == 3) {
			boolean IsFromSelectUserLogin = intent.getBooleanExtra("IsFromSelectUserLogin", false);
			if(IsFromSelectUserLogin){
				String loginName = UserSession.getInstance().getLoginName();
				SharedPreferences sp = this.getSharedPreferences(AppConstants.LOGIN_PREFERENCES, Context.MODE_PRIVATE);

				rememberPhone = sp.getBoolean(loginName+rememberPhoneKey, false);
				phoneEdit.setText(UserSession.getInstance().getLoginName());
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
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finishHisAct();
			tag = true;
		}else {
			tag = super.onKeyDown(keyCode, event);
		}
		
		return tag;
	}
}
