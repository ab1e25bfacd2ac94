/*
 * Second registration step for an email address: it shows the address and takes the six-character
 * code from the mail. It sends that code, together with the values carried over from
 * RegisterActivity, to IndustryQuery.register. A Handler runnable counts down 60 seconds while the
 * resend button is disabled, starting on entry and again after each successful resend. handle
 * reacts to two server actions: a code reply restarts the countdown, and a register reply updates
 * shared preferences and opens LoginActivity. For known mail domains, a link opens the provider's
 * web mail.
 */
package com.obbedor.wise.seller.activity.register;

import android.text.TextWatcher;
import android.text.Editable;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.service.IndustryQuery;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class RegisterEmailActivity extends BaseActivity implements View.OnClickListener{
    private String TAG = "RegisterPhoneActivity";
    IndustryQuery registerBiz = null;
    Button getVeriCodeButton = null;
    
    private String phoneNum = "";
    private String contactName = "";
    private String password = "";
    private String rePassword = "";
    private String linkMan = "";
    private String linkTel = "";
    private String industryId = "";
    private String inviteContactName = "";
    
    EditText veriCodeView = null;
    
    private TextView registerByPhoneView = null;
    /**
     * Maps the text after '@' to a web mail address; it is filled once in initViews and used both
     * for the link's visibility and for its target.
     */
    private Map mailDomainUrls = null;
    /**
     * Set when a register request goes out and cleared by handle on the register reply or on any
     * failure reply.
     */
    private boolean submitting = false;
	
	private void initViews(){
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("注册");
		// Next starts with the unavailable look, but its listener calls doRegister anyway, and
		// doRegister does its own checks.
		titleBar.setRightFirstButton(R.drawable.title_next_unavailabe_btn,
				new GotoLoginListener(RegisterEmailActivity.this), "下一步");
		titleBar.setBtnRightFirstLLBackgroud(R.color.main_search_background_n);
		
		veriCodeView = (EditText) findViewById(R.id.veri_code);
		veriCodeView.addTextChangedListener(new VeriCodeTextWatcher(this,titleBar));
		
		mailDomainUrls = new HashMap();
		initMailDomains();
		
		getVeriCodeButton = (Button)findViewById(R.id.get_veri_code_btn);
		registerBiz = new IndustryQuery(RegisterEmailActivity.this);
		
		// These keys match the extras put by RegisterActivity.gotoNextStep; the address comes from
		// PhoneNumOrEmail.
		phoneNum = getIntent().getStringExtra("PhoneNumOrEmail");
		contactName = getIntent().getStringExtra("contactName");
		password = getIntent().getStringExtra("password");
		linkMan = getIntent().getStringExtra("LinkMan");
		linkTel = getIntent().getStringExtra("LinkTel");
		rePassword = getIntent().getStringExtra("rePassword");
		inviteContactName = getIntent().getStringExtra("InviteContactName");
		industryId = getIntent().getStringExtra("ContactIndustry");
		
		((FormEditText)findViewById(R.id.email)).setText(phoneNum);

        // The previous screen already asked for a code, so the resend button starts disabled and
        // the countdown begins. handler and countdownRunnable already exist here because field
        // initializers run when the activity object is built, before onCreate.
        handler.postDelayed(countdownRunnable, 1000);
        getVeriCodeButton.setBackgroundColor(getResources().getColor(R.color.no_click_color));
        getVeriCodeButton.setEnabled(false);
		getVeriCodeButton.setOnClickListener(this);
		
		registerByPhoneView = (TextView)findViewById(R.id.register_by_phone);
		registerByPhoneView.setOnClickListener(this);
		
    	TextView goEmailView = (TextView)findViewById(R.id.go_email);
		goEmailView.setText(Html.fromHtml("<u>去邮箱查收邮件</u>"));
		String domian = phoneNum.substring(phoneNum.lastIndexOf("@")+1,phoneNum.length());
		// The link and its listener are set up only for domains in mailDomainUrls, so the lookup
		// in onClick always finds an address.
		if(mailDomainUrls.containsKey(domian)){
			goEmailView.setVisibility(View.VISIBLE);
			goEmailView.setText(Html.fromHtml("<u>去邮箱查收邮件</u>"));
			goEmailView.setOnClickListener(this);
		}else{
			goEmailView.setVisibility(View.GONE);
		}
	}
	
	private void initMailDomains(){
		mailDomainUrls.put("qq.com", "http://mail.qq.com");
		mailDomainUrls.put("gmail.com", "http://mail.google.com");
		mailDomainUrls.put("sina.com", "http://mail.sina.com.cn");
		mailDomainUrls.put("163.com", "http://mail.163.com");
		mailDomainUrls.put("126.com", "http://mail.126.com");
		mailDomainUrls.put("yeah.net", "http://www.yeah.net/");
		mailDomainUrls.put("sohu.com", "http://mail.sohu.com/");
		mailDomainUrls.put("tom.com", "http://mail.tom.com/");
		mailDomainUrls.put("sogou.com", "http://mail.sogou.com/");
		mailDomainUrls.put("139.com", "http://mail.10086.cn/");
		mailDomainUrls.put("hotmail.com", "http://www.hotmail.com");
		mailDomainUrls.put("live.com", "http://login.live.com/");
		mailDomainUrls.put("live.cn", "http://login.live.cn/");
		mailDomainUrls.put("live.com.cn", "http://login.live.com.cn");
		mailDomainUrls.put("189.com", "http://webmail16.189.cn/webmail/");
		mailDomainUrls.put("yahoo.com.cn", "http://mail.cn.yahoo.com/");
		mailDomainUrls.put("yahoo.cn", "http://mail.cn.yahoo.com/");
		mailDomainUrls.put("eyou.com", "http://www.eyou.com/");
		mailDomainUrls.put("21cn.com", "http://mail.21cn.com/");
		mailDomainUrls.put("188.com", "http://www.188.com/");
		mailDomainUrls.put("foxmail.com", "http://www.foxmail.com");
		mailDomainUrls.put("aliyun.com", "http://mail.aliyun.com/");
	}

	/**
	 * Checks the code before sending: an empty code or any length other than 6 is refused with a
	 * toast, so "12345" fails. The code is not trimmed.
	 */
	final void doRegister(){
		String veriCode = veriCodeView.getText().toString();
		if(StringUtils.isEmpty(veriCode)){
			ToastUtil.show(
					RegisterEmailActivity.this, "验证码不能为空",
					Toast.LENGTH_LONG);
			veriCodeView.requestFocus();
			return;
		}
		
		if(veriCode.length() != 6){
			ToastUtil.show(
					RegisterEmailActivity.this, "验证码长度不正确",
					Toast.LENGTH_LONG);
			veriCodeView.requestFocus();
			return;
		}
        try {
        	// A second tap while a register request is pending only shows a tip.
        	if(!submitting){
        		submitting = true;
        		this.registerBiz.register(phoneNum, industryId, password, rePassword, veriCode, contactName, linkMan, linkTel, inviteContactName);
        	}else{
        		ToastUtil.show(RegisterEmailActivity.this, getResources().getString(R.string.register_same_submit_tip),Toast.LENGTH_SHORT);
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Passes the account and password to LoginActivity with isRegister set, then finishes this
     * screen so Back does not return to it.
     */
    public void gotoLogin() {
        final Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("isRegister",true);
        intent.putExtra("phoneNum", phoneNum);
        intent.putExtra("password", password);
        startActivity(intent);
        finish();
    }
	
	@Override
	public void handle(Object obj, MessageType messageType) {
		try {
			if (obj instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) obj;

				if (response.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
					// A resend succeeded: any pending tick is removed first, so only one runnable
					// runs. The count restarts from countdownSeconds, which is 60 here because the
					// button is enabled only after the runnable has reset it.
					if (IndustryQuery.ACTION_SEND_CODE.equals(response.getAction())) {
						handler.removeCallbacks(countdownRunnable);
						handler.postDelayed(countdownRunnable, 1000);
						getVeriCodeButton.setBackgroundColor(getResources().getColor(R.color.no_click_color));
                        getVeriCodeButton.setEnabled(false);
					} else if (IndustryQuery.ACTION_REGISTER.equals(response.getAction())) {
						submitting = false;
						ToastUtil.show(RegisterEmailActivity.this,
                                response.getData().getString(ServerResponse.KEY_MESSAGE),
                                Toast.LENGTH_LONG);
                        // Each edit is committed on its own. The remember flag and stored password
                        // keys are prefixed with the account, while Phone holds the account
                        // itself.
                        final SharedPreferences mSettings = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
                        mSettings.edit().putBoolean(phoneNum + "isRememberPhone", false).commit();
                        mSettings.edit().putString(phoneNum + "PhonePassword", "").commit();
                        mSettings.edit().putString("Phone", phoneNum).commit();
                        gotoLogin();
					}
				} else {
					submitting = false;
					sendMessageToActivity(response.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_veri_code_btn:
			try {
				// There is no submitting guard here; repeated taps are held off because the button
				// is disabled during the countdown.
				registerBiz.sendVeriCode(phoneNum);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.go_email:
			String domian = phoneNum.substring(phoneNum.lastIndexOf("@")+1,phoneNum.length());
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse((String)mailDomainUrls.get(domian));
			intent.setData(content_url);
			startActivity(intent);
			break;
		case R.id.register_by_phone:
			// Closing this screen returns to RegisterActivity, which was not finished when it
			// opened this one.
			finish();
			break;
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mustLogin = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_email);
		
		initViews();
	}

	@Override
	public void onDestroy() {
		// Stops pending countdown ticks, so the runnable does not touch the button after the
		// activity is gone.
		handler.removeCallbacks(countdownRunnable);
		super.onDestroy();
	}

	int countdownSeconds = 60;
	Handler handler = new Handler();
	/**
	 * Each tick shows the remaining seconds and posts itself again one second later. Starting from
	 * 60, the run at 1 s shows 60 and the run at 61 s shows 0. That last run restores the request
	 * label, enables the button and resets the counter to 60 for the next round.
	 */
	Runnable countdownRunnable = new Runnable(){
		@Override
		public void run() {
			getVeriCodeButton.setText(countdownSeconds+"秒");
			if(countdownSeconds == 0){
				getVeriCodeButton.setText("获取验证码");
                getVeriCodeButton.setEnabled(true);
				countdownSeconds = 60;
				return;
			}
			countdownSeconds--;
			handler.postDelayed(this, 1000);
		}
	};

	/** The Next button: registers with the code from the mail. */
	static class GotoLoginListener implements View.OnClickListener {
		private final RegisterEmailActivity activity;

		GotoLoginListener(RegisterEmailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.doRegister();
		}
	}

	/** Shows the Next button as usable once the code has its 6 characters. */
	static class VeriCodeTextWatcher implements TextWatcher {
		private final RegisterEmailActivity activity;
		private final TitleBarView titleBar;

		VeriCodeTextWatcher(RegisterEmailActivity activity, TitleBarView titleBar) {
			this.activity = activity;
			this.titleBar = titleBar;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Ready means exactly 6 characters, untrimmed. The Next button is rebuilt with a new
			// GotoLoginListener on every edit, and only its look depends on ready.
			boolean ready = s.length() == 6;
			titleBar.setRightFirstButton(ready ? R.drawable.title_next_btn : R.drawable.title_next_unavailabe_btn,
					new GotoLoginListener(activity), "下一步");
			titleBar.setBtnRightFirstLLBackgroud(ready ? R.drawable.quick_title_back_btn : R.color.main_search_background_n);
		}
	}
}
