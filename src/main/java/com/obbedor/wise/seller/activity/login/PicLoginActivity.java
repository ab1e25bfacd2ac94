/*
 * Logs the current LocalUser in with a drawn gesture pattern. The pattern's cells become a text
 * string, the password stored for this user is encrypted with that string, and login sends the
 * name, the encrypted password, the pattern and the device id. handle reads the reply: an expired
 * account only gets a posted notice, while a valid one may start a background logo download and
 * then enterMainMenu marks the account as last login, reloads it, sets up the databases and opens
 * the main menu. The onResume refresh plus the select-user link let the account change while this
 * screen stays in the stack.
 */
package com.obbedor.wise.seller.activity.login;

import java.net.URL;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.File;
import com.obbedor.app.core.common.IntentActions;
import android.view.View;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.LoginRequest;
import com.obbedor.wise.seller.views.LockPatternView;
import com.obbedor.wise.seller.views.PatternPasswordStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PicLoginActivity extends BaseActivity{
	LockPatternView lockPatternView;
	ImageLoader helper;
	String tag = "PicLoginActivity";
	TextView tipView = null;
	private TextView forgetView = null;
	LoginRequest loginRequest = null;
	BorrowInService syncRequest = null;
	/**
	 * Static, so it holds the last drawn pattern text for every instance of this screen.
	 */
	private static String pattern = "";
	/**
	 * Counts the patterns drawn on this instance.
	 */
	int retryCount = 0;
	/**
	 * Created with the activity on its thread, so runnables posted here run on the UI thread.
	 */
	private Handler handler = new Handler();

	private String deadLineDate ;

	/**
	 * Refreshes the network flag first, then sends; a JSONException from the device id or the send
	 * is only printed, and the screen waits for another pattern.
	 */
	final void login(String password, String pic){
		//判断是否连接网络
		JoyinWiseApplication.setNetworkAvailable(checkNetworkState());
		
		String userName = LocalUser.getInstance().getLoginName();
		String pwd = LocalUser.getInstance().encryptPassword(password,pic);
		String deviceID;
		 try {
			deviceID = ToastUtil.getDeviceId((Context) this);
			loginRequest.send(userName, pwd, pic,2, deviceID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    private void initViews(){
    	tipView = (TextView) findViewById(R.id.pic_tip);
    	forgetView = (TextView) findViewById(R.id.forget_pic);
    	forgetView.setText(Html.fromHtml("<u>忘记手势图案？</u>"));
    	forgetView.setOnClickListener(new ForgetPicClickListener(this));
    	// login uses this request, so it is created before the pattern listener is attached below.
    	loginRequest = new LoginRequest(this);
    	syncRequest = new BorrowInService(this);
        lockPatternView = (LockPatternView) findViewById(R.id.lpv_lock);
		lockPatternView.setOnPatternListener(new PatternListener(this));

    	LinearLayout selectUserLayout = (LinearLayout) findViewById(R.id.select_user);
    	selectUserLayout.setOnClickListener(new SelectUserClickListener(this));
    	// The account's picture and name are shown by onResume.
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	mustLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_login);
        helper = new ImageLoader(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 显示当前账户的头像和名称（切换账户后回到本页时也更新）
        ((ImageView) findViewById(R.id.icon)).setImageBitmap(ToastUtil.getCurrentUserIcon(this));
        ((TextView) findViewById(R.id.login_name)).setText(LocalUser.getInstance().getLoginName());
    }

	public void enterMainMenu(){
		String sql = "select * from sys_local_user where id = '"+LocalUser.getInstance().getUserId()+"'";
		// as the password login: this account is marked as the last login, whose pattern screen comes next
		DbConfig.execSql("update sys_local_user set is_last_login = case when id = ? then 1 else 0 end", new Object[]{LocalUser.getInstance().getUserId()});
        try {
			if (false) {
				throw (JSONException) null;
			}
			// The row is reloaded after the update, so LocalUser sees the new is_last_login value.
			LocalUser.getInstance().setCurrentUser(DbConfig.queryOne(sql, null));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// as the password login: an empty database when the account has none here (after 重置数据)
		initEmptyDB();
		// These follow initEmptyDB, so they run on whatever database it has left in place.
		DBHelper.initDB();
		LuaUtil.initLuaDB();
		Intent i = new Intent();
    	i.setClass(this, Main_Menu_Class);
		// Started for result with request code 100.
		startActivityForResult(i, 100);
	}
	
	@Override
	public void handle(Object response, MessageType messageType) {
		try {
			// Replies of any other type are ignored.
			if(response instanceof ServerResponse) {
				ServerResponse res = (ServerResponse)response;
				JSONObject resJson = res.getJson();
				if(resJson.getBoolean(ServerResponse.SUCCESS_FIELD)){
					if(LoginRequest.LOGIN_ACTION.equals(res.getAction())){//登录
						// A login reply without IsDeadLine only shows the server's message.
						if(resJson.getJSONObject("Data").has("IsDeadLine")){
							// DeadLineDate is stored before the IsDeadLine test, so both branches
							// keep it in LocalUser.
							deadLineDate = resJson.getJSONObject("Data").getString("DeadLineDate");
							AppSession.getInstance().setLoginData(resJson.getJSONObject("Data"));
							AppSession.getInstance().setLoginName(LocalUser.getInstance().getLoginName());
							LocalUser.getInstance().setDeadLineDate(deadLineDate);
							if(resJson.getJSONObject("Data").getBoolean("IsDeadLine")){
								String tdate = DateUtil.format(LocalUser.getInstance().getDeadLineDate());
								// Posted through the handler, so the alert runs on the UI thread;
								// this branch never calls enterMainMenu.
								handler.post(new DeadLineNoticeRunnable(this, tdate));
							} else{
							    //如果logo有变化就更新
							    SharedPreferences preferences = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
								// Key is the session's key prefix, "_", then the suffix; e.g.
								// prefix "p" gives "p_Circle_ContactLogo".
								String lastValue = preferences.getString(AppSession.getInstance().getKeyPrefix()+ "_"+logoKeySuffix, "");
								logoValue = AppSession.getInstance().getLogoValue();
								// The download runs only when nothing is saved yet or the value
								// differs; an unchanged logo skips it.
								if (StringUtils.isEmpty(lastValue) || !lastValue.equals(logoValue)) {
									//把logo信息保存到本地
									preferences.edit().putString(AppSession.getInstance().getKeyPrefix()+ "_"+logoKeySuffix, logoValue).commit();
									//重新获取logo
									ContactLogoThread thread = new ContactLogoThread(this);
									// Runs off the UI thread because it opens a network stream.
									thread.start();
								}

								// Reached whether or not the logo changed; the download is not
								// awaited.
								enterMainMenu();
							}
						} else {
							alert(resJson.getString(ServerResponse.MESSAGE_FIELD));
						}
					}
				} else {
					alert(resJson.getString(ServerResponse.MESSAGE_FIELD));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	String logoKeySuffix = "Circle_ContactLogo";//用于在SharedPreferences中保存联系方式
	/**
	 * Written by handle and read by ContactLogoThread on its own thread.
	 */
	String logoValue = "";

	/** 忘记手势图案：用密码登录这个账户 */
	static class ForgetPicClickListener implements View.OnClickListener {
		PicLoginActivity activity;

		ForgetPicClickListener(PicLoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The login screen is opened with this account's name already in AppSession, and this
			// screen is closed.
			AppSession.getInstance().setLoginName(LocalUser.getInstance().getLoginName());
			Intent intent = new Intent(IntentActions.ACTION_LOGIN);
			intent.putExtra("IsFromSelectUserLogin", true);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * 画完手势即登录：手势的格子号连成的串为pic，本机保存的登录密码按手势加密后交本地登录核对
	 */
	static class PatternListener implements LockPatternView.OnPatternListener {
		PicLoginActivity activity;

		PatternListener(PicLoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPatternStart() {
			activity.tipView.setText("请绘制手势密码");
		}

		@Override
		public void onPatternCleared() {
		}

		@Override
		public void onPatternCellAdded(byte[] cells) {
		}

		@Override
		public void onPatternDetected(byte[] cells) {
			// Stored in the static field so the pattern text outlives this listener call.
			pattern = PatternPasswordStore.toText(cells);
			activity.retryCount++;
			// The stored password for the current user id is encrypted with the pattern text
			// inside login.
			activity.login(PatternPasswordStore.storedPassword(LocalUser.getInstance().getUserId()), pattern);
		}
	}

	/** 切换账户 */
	static class SelectUserClickListener implements View.OnClickListener {
		PicLoginActivity activity;

		SelectUserClickListener(PicLoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// This screen is not finished, so coming back resumes it and onResume shows the newly
			// chosen account.
			activity.startActivity(new Intent(IntentActions.USER_SELECT));
		}
	}

	/** 账户已到期：提示，不进入主页 */
	static class DeadLineNoticeRunnable implements Runnable {
		PicLoginActivity activity;
		String deadLineDate;

		DeadLineNoticeRunnable(PicLoginActivity activity, String deadLineDate) {
			this.activity = activity;
			this.deadLineDate = deadLineDate;
		}

		@Override
		public void run() {
			activity.alert("您的账户已于" + deadLineDate + "到期，请续费后使用！", "温馨提示", "知道了", null, true);
		}
	}

	/** 下载企业logo存入缓存目录 */
	static class ContactLogoThread extends Thread {
		PicLoginActivity activity;

		ContactLogoThread(PicLoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// An empty logo value means nothing to fetch.
			if (StringUtils.isEmpty(activity.logoValue))
				return;
			try {
				InputStream in = new URL(activity.logoValue).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// Data that does not decode as an image writes no file.
				if (bitmap == null)
					return;
				// Named by the session's user name, so each account keeps its own cached logo.
				File file = new File(activity.getCachePath() + AppSession.getInstance().getUserName() + "_Circle_LOGO.png");
				// Creates any missing directories on the path before writing.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
