/*
 * Resets a forgotten password in two server round trips: it requests a verification code for a
 * phone number or email, then submits that code with a new password. Text watchers on the four
 * input fields each keep one flag in checkFlags. updateNextButton swaps the title bar's Next
 * button between an inert grey listener and an active one that calls submitReset. requestVeriCode
 * and submitReset check the input locally before they call PasswordService, whose replies arrive
 * in handle. A sent code starts a 60-second resend countdown on the activity's Handler, and a
 * successful reset clears the remembered password for that account and opens the login screen.
 */
package com.obbedor.wise.seller.activity.forgetpassword;

import android.view.View;
import android.text.TextWatcher;
import android.text.Editable;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.CustomEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.service.PasswordService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ForgetPasswordActivity extends BaseActivity {
	
	private String tag = "ForgetPasswordActivity";
	private PasswordService service = null; 
	
	CustomEditText phoneEdit = null;
	CustomEditText passwordEdit = null;
	CustomEditText rePasswordEdit = null;
	EditText veriCodeEdit = null;
	Button getVeriCodeButton = null;
	
	/**
	 * Four Boolean entries, one per field, in the order phone, password, confirm password, code;
	 * an entry is true when its field holds text. The watchers write by index, so the list must
	 * keep exactly this size.
	 */
	@SuppressWarnings("rawtypes")
	List checkFlags = null;
	
	/**
	 * Seconds left before a code can be requested again; it goes back to 60 each time the
	 * countdown ends.
	 */
	int countdownSeconds = 60;
	
	Handler handler = new Handler();
	/**
	 * Runs once a second after a code is sent. For example, the first run shows 59; the 60th run
	 * reaches 0, restores the button, unlocks the phone field, and stops because it does not post
	 * itself again.
	 */
	Runnable countdownRunnable = new Runnable() {
		public void run() {
			countdownSeconds--;
			if(countdownSeconds==0)
			{//到达60秒
				
				getVeriCodeButton.setEnabled(true);
				getVeriCodeButton.setBackgroundResource(R.drawable.green_btn_selector);
				getVeriCodeButton.setText("获取验证码");
				countdownSeconds = 60;
				phoneEdit.setEnabled(true);
				
				return;
			}
			else
			{
				getVeriCodeButton.setText("重新获取("+countdownSeconds+")");
			}
			
			handler.postDelayed(this, 1000);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base class's
		// onCreate runs.
		mustLogin = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.forget_password);
		
		initViews();
	}
	
	private void initViews(){
		service = new PasswordService(this);
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("忘记密码");
		
		titleBar.setRightFirstButton(R.drawable.title_finish_btn_gray,new InitialNextClickListener(this),"下一步");
		titleBar.setBtnRightFirstLLBackgroud(R.color.main_search_background_n);
			
		phoneEdit = (CustomEditText)findViewById(R.id.phone_num);
		phoneEdit.setHint("手机号或邮箱");
		
		passwordEdit = (CustomEditText)findViewById(R.id.password);
		passwordEdit.setHint("新密码");
		
		rePasswordEdit = (CustomEditText)findViewById(R.id.re_password);
		rePasswordEdit.setHint("确认密码");
		
		veriCodeEdit = (EditText)findViewById(R.id.veri_code);
		veriCodeEdit.setHint("获得的验证码");
		
		
		getVeriCodeButton = (Button)findViewById(R.id.get_veri_code_btn);
		getVeriCodeButton.setOnClickListener(new GetVeriCodeClickListener(this));
		
		// Must be filled before the watchers are attached, because each watcher writes its index
		// with set, which throws on a missing index.
		checkFlags = new ArrayList();
		checkFlags.add(false);checkFlags.add(false);checkFlags.add(false);checkFlags.add(false);
		phoneEdit.addTextWatcher(new PhoneTextWatcher(this));
		passwordEdit.addTextWatcher(new PasswordTextWatcher(this));
		rePasswordEdit.addTextWatcher(new RePasswordTextWatcher(this));
		veriCodeEdit.addTextChangedListener(new VeriCodeTextWatcher(this));

	}
	
	/**
	 * Enables Next only when all four flags are true; otherwise it installs the grey do-nothing
	 * listener. It is called after every text change, so the listener and the button's look are
	 * replaced each time.
	 */
	final void updateNextButton() {
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		boolean enabled = true;
		
		for (int i = 0; i < checkFlags.size(); i++) {
			if (!((Boolean) checkFlags.get(i))) {
				enabled = false;
			}
		}
		
		if (enabled) {
			titleBar.setRightFirstButton(R.drawable.title_finish_btn,new NextClickListener(this),"下一步");
			titleBar.setBtnRightFirstLLBackgroud(R.drawable.quick_title_back_btn);
		}else{
			titleBar.setRightFirstButton(R.drawable.title_finish_btn_gray,new DisabledNextClickListener(this),"下一步");
			titleBar.setBtnRightFirstLLBackgroud(R.color.main_search_background_n);
		}
	}
	
	/**
	 * Checks the input in a fixed order and stops at the first failure, focusing that field. The
	 * order is: phone or email, then a code of exactly 6 characters, then both passwords at 6 to
	 * 14 characters, then whether they match. For example, the password "abc12" (5 characters)
	 * stops at the length check before the confirm field is read.
	 */
	final void submitReset(){
		String phone = phoneEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String rePassword = rePasswordEdit.getText().toString();
		String veriCode = veriCodeEdit.getText().toString();
		
		if(StringUtils.isEmpty(phone))
		{
			ToastUtil.show(this, "手机号或邮箱不能为空", Toast.LENGTH_LONG);
			phoneEdit.requestFocus();
		}else if(!DateUtil.isMobile(phone) 
				&& !DateUtil.isEmail(phone))
		{
			ToastUtil.show(this, "手机号或邮箱不合法", Toast.LENGTH_LONG);
			phoneEdit.requestFocus();
		}else if(StringUtils.isEmpty(veriCode))
		{
			ToastUtil.show(this, "验证码不能为空", Toast.LENGTH_LONG);
			veriCodeEdit.requestFocus();
		}else if(veriCode.length() != 6)
		{
			ToastUtil.show(this, "验证码为6位", Toast.LENGTH_LONG);
			veriCodeEdit.requestFocus();
		}else if(StringUtils.isEmpty(password)){
			ToastUtil.show(this, "新密码不能为空", Toast.LENGTH_LONG);
			passwordEdit.requestFocus();
		}else if(password.length() < 6 || password.length() > 14){
			ToastUtil.show(this, "新密码长度需介于6~14个字符之间的非空格字符", Toast.LENGTH_LONG);
			passwordEdit.requestFocus();
		}
		else if(StringUtils.isEmpty(rePassword))
		{
			ToastUtil.show(this, "确认密码不能为空", Toast.LENGTH_LONG);
			rePasswordEdit.requestFocus();
		}else 
			if(rePassword.length() < 6 || rePassword.length() > 14){
			ToastUtil.show(this, "确认新密码长度需介于6~14个字符之间的非空格字符", Toast.LENGTH_LONG);
			rePasswordEdit.requestFocus();
		}
		else
		{
			// A mismatch clears both password fields, which through their watchers also drops
			// their flags and greys out Next again.
			if(!password.equals(rePassword)){
				ToastUtil.show(this, "确认密码与新密码不一致", Toast.LENGTH_LONG);
				passwordEdit.setText("");
				rePasswordEdit.setText("");
				passwordEdit.requestFocus();
				return;
			}
			// The reply arrives later in handle. A JSONException here is only logged, and the user
			// sees no message.
			try {
				service.resetPassword(phone, veriCode, password);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Applies the same phone-or-email checks as submitReset; only the address is needed to ask for
	 * a code.
	 */
	final void requestVeriCode(){
		String phone = phoneEdit.getText().toString();
		
		if(!StringUtils.isNotEmpty(phone))
		{
			ToastUtil.show(this, "手机号或邮箱不能为空", Toast.LENGTH_LONG);
			phoneEdit.requestFocus();
		}else if(!DateUtil.isMobile(phone) && !DateUtil.isEmail(phone))
		{
			ToastUtil.show(this, "手机号或邮箱不合法", Toast.LENGTH_LONG);
			phoneEdit.requestFocus();
		}else
		{
			try {
				service.sendVeriCode(phone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void handle(Object data, MessageType messageType){
		
		try{
		if(data instanceof ServerResponse)
		{
			ServerResponse serverResponse = (ServerResponse)data;
			if(serverResponse.getData().getBoolean(ServerResponse.KEY_SUCCESS))
			{
				if(PasswordService.ACTION_SEND_VERI_CODE.equals(serverResponse.getAction()))
				{
					// Removing any pending run first keeps a single countdown chain, so the label
					// does not drop twice a second.
					handler.removeCallbacks(countdownRunnable);
					handler.postDelayed(countdownRunnable, 1000);
					getVeriCodeButton.setBackgroundColor(getResources().getColor(R.color.no_click_color));
					
					getVeriCodeButton.setEnabled(false);
					// The phone field stays locked while the countdown runs, so the address cannot
					// change while the code is fresh.
					phoneEdit.setEnabled(false);
				}else if(PasswordService.ACTION_RESET_PASSWORD.equals(serverResponse.getAction()))
				{
					ToastUtil.show(this, serverResponse.getData().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
					
					//设置修改密码记住登录密码信息
					SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
					// Each key is the entered phone or email plus a suffix, so only that account's
					// remembered login is affected. The remember flag and the stored password are
					// cleared, and the address is saved under "Phone".
					sharedPreferences.edit().putBoolean(phoneEdit.getText().toString()+"isRememberPhone", false).commit();//记住密码
					sharedPreferences.edit().putString(phoneEdit.getText().toString() + "PhonePassword", "").commit();//记住密码
					sharedPreferences.edit().putString("Phone",phoneEdit.getText().toString()).commit();//手机号
					
					//重置密码成功，返回到登录
					startActivity(new Intent(baseAct,LoginActivity.class));
					// Stops a running countdown so it does not keep posting to a finished screen.
					handler.removeCallbacks(countdownRunnable);
					finish();
				}
			}else
			{
				alert(serverResponse.getData().getString(ServerResponse.KEY_MESSAGE));
			}
		}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/** The grey Next button: the form is not complete yet, so it does nothing. */
	static class InitialNextClickListener implements View.OnClickListener {
		/**
		 * Ignores the activity; taps do nothing.
		 */
		InitialNextClickListener(ForgetPasswordActivity activity) {
		}

		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * Keeps the same no-op behaviour; updateNextButton uses it whenever any of the four fields is
	 * empty.
	 */
	static class DisabledNextClickListener extends InitialNextClickListener {
		DisabledNextClickListener(ForgetPasswordActivity activity) {
			super(activity);
		}
	}

	/** The active Next button: resets the password. */
	static class NextClickListener implements View.OnClickListener {
		private final ForgetPasswordActivity activity;

		NextClickListener(ForgetPasswordActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.submitReset();
		}
	}

	/**
	 * Routes taps on the get-code button to requestVeriCode.
	 */
	static class GetVeriCodeClickListener implements View.OnClickListener {
		private final ForgetPasswordActivity activity;

		GetVeriCodeClickListener(ForgetPasswordActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.requestVeriCode();
		}
	}

	/** Sets one of the four flags from whether its field holds text, and updates the Next button. */
	static class FlagTextWatcher implements TextWatcher {
		private final ForgetPasswordActivity activity;
		private final int index;

		FlagTextWatcher(ForgetPasswordActivity activity, int index) {
			this.activity = activity;
			this.index = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void afterTextChanged(Editable s) {
			// Any character counts, spaces included; the length checks happen only in submitReset.
			activity.checkFlags.set(index, s.length() > 0);
			activity.updateNextButton();
		}
	}

	/**
	 * Writes flag index 0, the phone or email field.
	 */
	static class PhoneTextWatcher extends FlagTextWatcher {
		PhoneTextWatcher(ForgetPasswordActivity activity) {
			super(activity, 0);
		}
	}

	/**
	 * Writes flag index 1, the new password field.
	 */
	static class PasswordTextWatcher extends FlagTextWatcher {
		PasswordTextWatcher(ForgetPasswordActivity activity) {
			super(activity, 1);
		}
	}

	/**
	 * Writes flag index 2, the confirm password field.
	 */
	static class RePasswordTextWatcher extends FlagTextWatcher {
		RePasswordTextWatcher(ForgetPasswordActivity activity) {
			super(activity, 2);
		}
	}

	/**
	 * Writes flag index 3, the verification code field.
	 */
	static class VeriCodeTextWatcher extends FlagTextWatcher {
		VeriCodeTextWatcher(ForgetPasswordActivity activity) {
			super(activity, 3);
		}
	}
}
