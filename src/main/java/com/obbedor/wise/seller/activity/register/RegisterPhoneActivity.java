/*
 * Second registration step: shows the phone or email passed in the launching intent, takes a
 * six-digit verification code, and submits the whole registration through RegisterBusiness. Server
 * replies come back through handle. A resend reply restarts the countdown; a completed
 * registration resets the stored login prefs and hands off to login. The resend button, the
 * countdown ticker and handle share countdownSeconds, sendCount and the handler. The ticker and
 * the listeners read fields that initViews fills. A submitting flag keeps only one registration
 * request in flight.
 */
package com.obbedor.wise.seller.activity.register;

import android.text.TextWatcher;
import android.text.Editable;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.service.RegisterBusiness;

import org.json.JSONException;

public class RegisterPhoneActivity extends BaseActivity implements View.OnClickListener {
    private String logTag = "RegisterPhoneActivity";

    RegisterBusiness registerService = null;


    private String phoneOrEmail = "";
    private String contactName = "";
    private String password = "";
    private String rePassword = "";
    private String contactIndustry = "";
    private String inviteContactName = "";
    /**
     * Counts verification-code sends. It starts at 1 and rises only on a successful resend reply,
     * so with the limit of 3 in onClick, two resends succeed here and the next tap on the button
     * closes the screen.
     */
    int sendCount = 1;

    Button getVeriCodeBtn;

    EditText veriCodeEdit = null;
    private String linkMan = "";
    private String linkTel = "";

    private TextView registerByEmailView = null;

    TitleBarView titleBar = null;

    /**
     * True from the moment a registration request goes out until handle sees its DONE reply or a
     * failure reply; it stops the same form being submitted twice.
     */
    private boolean submitting = false;

    /**
     * Seconds left before the resend button is enabled again; only CountdownTicker decrements it,
     * and it resets it to 60 on reaching 0.
     */
    int countdownSeconds = 60;

    /**
     * Created during construction, so it posts to the main thread's looper, and the ticker may
     * touch views from its callbacks.
     */
    Handler handler = new Handler();

    Runnable countdownRunnable = new CountdownTicker(this);

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("注册");
        // The Next button starts in its unavailable look. VeriCodeChangeWatcher swaps the look
        // once six characters are typed, but either look still submits.
        titleBar.setRightButton(R.drawable.title_next_unavailabe_btn, new NextStepClickListener(this), "下一步");
        titleBar.setBtnRightFirstLLBackgroud(R.color.main_search_background_n);
        veriCodeEdit = (EditText) findViewById(R.id.veri_code);
        veriCodeEdit.addTextChangedListener(new VeriCodeChangeWatcher(this));
        registerByEmailView = (TextView) findViewById(R.id.register_by_email);
        registerByEmailView.setOnClickListener(this);
        getVeriCodeBtn = (Button) findViewById(R.id.get_veri_code_btn);

        registerService = new RegisterBusiness(this);

        Intent intent = getIntent();
        // getStringExtra returns null for any extra the caller did not put, replacing the empty
        // defaults declared above.
        phoneOrEmail = intent.getStringExtra("PhoneNumOrEmail");
        contactName = intent.getStringExtra("contactName");
        linkMan = intent.getStringExtra("LinkMan");
        linkTel = intent.getStringExtra("LinkTel");
        password = intent.getStringExtra("password");
        rePassword = intent.getStringExtra("rePassword");
        contactIndustry = intent.getStringExtra("ContactIndustry");
        inviteContactName = intent.getStringExtra("InviteContactName");

        FormEditText phoneTV = (FormEditText) findViewById(R.id.phone);
        phoneTV.setText(phoneOrEmail);

        // The screen opens with the countdown already running and the resend button disabled, so a
        // code cannot be requested again for about a minute; the first tick comes one second after
        // this post.
        handler.postDelayed(countdownRunnable, 1000);
        getVeriCodeBtn.setBackgroundColor(this.getResources().getColor(R.color.no_click_color));

        getVeriCodeBtn.setEnabled(false);

        getVeriCodeBtn.setOnClickListener(this);
    }


    final void submitRegister() {
        String veriCode = veriCodeEdit.getText().toString();

        // The code is validated here as well as in the watcher, because the Next listener is
        // active whatever the code length.
        if (!StringUtils.isNotEmpty(veriCode)) {
            ToastUtil.showToast(this, "验证码不能为空", Toast.LENGTH_LONG);
            veriCodeEdit.requestFocus();
            return;
        }

        if (veriCode.length() != 6) {
            ToastUtil.showToast(this, "验证码长度不正确", Toast.LENGTH_LONG);
            veriCodeEdit.requestFocus();
            return;
        }

        try {
            //提交注册信息
            if (!submitting) {
                // The flag is set before the call, so a second tap while the request is pending
                // only shows the duplicate-submit tip.
                submitting = true;
                registerService.register(phoneOrEmail, contactIndustry, password, rePassword,veriCode, contactName, linkMan, linkTel, inviteContactName);
            }
            else
                ToastUtil.showToast(this, this.getResources().getString(R.string.register_same_submit_tip), Toast.LENGTH_SHORT);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the phone and password on for the login screen, and finishes this screen so Back does
     * not return to it.
     */
    public void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("isRegister", true);//注册成功
        intent.putExtra("phoneNum", phoneOrEmail);
        intent.putExtra("password", password);
        startActivity(intent);
        this.finish();
    }

    /**
     * Only ServerResponse replies are handled. On success, the action decides what happens: RESEND
     * restarts the countdown and counts a send, and DONE resets the stored login prefs and opens
     * login. On failure, the message is shown as a dialog and submitting is released.
     */
    @Override
    public void handle(Object data,MessageType type) {
        try {
            if (data instanceof ServerResponse) {
                ServerResponse response = (ServerResponse) data;
                if (response.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
                    if (RegisterBusiness.REGISTER_TAG_RESEND.equals(response.getAction())) {
                        //验证码已发送，重新开始计时
                        handler.removeCallbacks(countdownRunnable);
                        // Any pending tick is cancelled first, so two chains of the ticker never
                        // run at once and count down twice per second. countdownSeconds is already
                        // back at 60 here, because the button is only enabled after the ticker
                        // resets it.
                        handler.postDelayed(countdownRunnable, 1000);
                        getVeriCodeBtn.setBackgroundColor(this.getResources().getColor(R.color.no_click_color));
                        getVeriCodeBtn.setEnabled(false);
                        sendCount++;
                    } else if (RegisterBusiness.REGISTER_TAG_DONE.equals(response.getAction())) {
                        submitting = false;
                        ToastUtil.showToast(this, response.getData().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
                        //清空登录密码
                        SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME,
                                MODE_PRIVATE);
                        // Each edit is committed on its own; together they turn off remembering
                        // for this phone, blank its saved password and store it as the last phone
                        // used.
                        sp.edit().putBoolean(phoneOrEmail + "isRememberPhone", false).commit();
                        sp.edit().putString(phoneOrEmail + "PhonePassword", "").commit();
                        sp.edit().putString("Phone", phoneOrEmail).commit();
                        goToLogin();
                    }
                } else {
                    // Any unsuccessful reply, for a resend or a registration, releases the flag so
                    // the user can submit again.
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
                // Example: sendCount is 1, two successful resends make it 3, and the next tap
                // closes the screen instead of sending.
                if (sendCount >= 3) {
                    finish();
                    return;
                }

                try {
                    registerService.sendVeriCode(phoneOrEmail);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.register_by_email:
                this.finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it already holds false while the base class's onCreate
        // runs.
        mustLogin = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_phone);

        initViews();
    }

    @Override
    public void onDestroy() {
        // Drops the queued ticks, so the ticker, which holds this activity, stops touching its
        // views once the activity is destroyed.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

	/** Counts the resend button down from 60 seconds, then enables it again. */
	static class CountdownTicker implements Runnable {
		private final RegisterPhoneActivity activity;

		CountdownTicker(RegisterPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Trace from 60: the ticks show 60 down to 1 seconds. The tick at 0 restores the
			// get-code label, enables the button and resets the counter to 60, about 61 seconds
			// after the first post.
			activity.getVeriCodeBtn.setText(activity.countdownSeconds + "秒");
			if (activity.countdownSeconds == 0) {
				activity.getVeriCodeBtn.setText("获取验证码");
				activity.getVeriCodeBtn.setEnabled(true);
				activity.countdownSeconds = 60;
				return;
			}
			activity.countdownSeconds--;
			// Reposts itself every second; the chain ends only when the counter reaches zero or
			// the handler's callbacks are removed.
			activity.handler.postDelayed(this, 1000);
		}
	}

	/** The Next button: submits the registration with the code. */
	static class NextStepClickListener implements View.OnClickListener {
		private final RegisterPhoneActivity activity;

		NextStepClickListener(RegisterPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.submitRegister();
		}
	}

	/** Shows the Next button as usable once the code has its 6 characters. */
	static class VeriCodeChangeWatcher implements TextWatcher {
		private final RegisterPhoneActivity activity;

		VeriCodeChangeWatcher(RegisterPhoneActivity activity) {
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
			// Only the length is checked here; submitRegister repeats the length check and also
			// rejects an empty code.
			boolean ready = s.length() == 6;
			// A fresh NextStepClickListener is installed on each change, so the title button
			// submits in both states; only its look follows readiness.
			activity.titleBar.setRightButton(ready ? R.drawable.title_next_btn : R.drawable.title_next_unavailabe_btn,
					new NextStepClickListener(activity), "下一步");
			activity.titleBar.setBtnRightFirstLLBackgroud(ready ? R.drawable.quick_title_back_btn : R.color.main_search_background_n);
		}
	}
}
