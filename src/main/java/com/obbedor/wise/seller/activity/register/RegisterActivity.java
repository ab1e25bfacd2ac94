/*
 * Collects the first registration form for a seller account: phone or email, password twice,
 * industry, and optional contact and inviter fields. It validates the form, asks the server
 * through IndustryQuery to send a verification code, and on success passes every value to the
 * email or phone step. Four flags in checkStates record whether the phone, password, confirmation
 * and industry are filled. Text watchers and the industry picker result set these flags and call
 * updateNextButton, which only restyles the title bar's Next button. Every Next listener ends in
 * checkAndSubmit, so tapping Next always runs the full validation, whatever the button looks like.
 * The submitting flag blocks a second code request until handle receives a reply.
 */
package com.obbedor.wise.seller.activity.register;

import android.text.TextWatcher;
import android.text.Editable;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.CustomEditText;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.IndustryQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
    private String TAG = "RegisterActivity";
    IndustryQuery registerBiz = null;
    TitleBarView titleBar = null;

    CustomEditText phoneNum,password,rePassword;
    CustomEditText contactName;
    private CustomEditText inviteContactPhone;
    private CustomEditText linkMan = null;
    private CustomEditText linkTel = null;
    private DropDownView industryView = null;
    boolean submitEnabled = true;
    
    private String phoneOrEmail = "";
    private String contactNameValue = "";
    private String passwordValue = "";
    private String rePasswordValue = "";
    private String industryId = "";
    private String inviteContactNameValue = "";
    private String linkManValue = "";
    private String linkTelValue = "";
    /**
     * Four Boolean flags in a fixed order: index 0 is phone or email, 1 is password, 2 is
     * confirmation and 3 is industry. updateNextButton shows the enabled style only when all four
     * are true.
     */
    List checkStates = null;

	/**
	 * Set when a code request is sent and cleared only in handle when a reply arrives, so a
	 * repeated tap in between only shows a tip.
	 */
	private boolean submitting = false;
	
	private void initViews(){
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("注册");
		// The button starts with the unavailable look, yet its listener still runs checkAndSubmit,
		// so the form can be submitted before every flag is set; the checks there then report what
		// is missing.
		titleBar.setRightFirstButton(R.drawable.title_next_unavailabe_btn,
				new NextStepClickListener(RegisterActivity.this), "下一步");
		titleBar.setBtnRightFirstLLBackgroud(R.color.main_search_background_n);
		// All four entries must exist before any watcher fires, because each watcher calls set on
		// its own index, which needs that index to be present.
		checkStates = new ArrayList();
		checkStates.add(false);
		checkStates.add(false);
		checkStates.add(false);
		checkStates.add(false);
		registerBiz = new IndustryQuery(RegisterActivity.this);
		
		phoneNum = (CustomEditText) findViewById(R.id.phoneNum);
		phoneNum.findViewById(R.id.mustInput).setVisibility(View.VISIBLE);
		phoneNum.setHint("手机号或邮箱");
		phoneNum.addTextWatcher(new PhoneNumWatcher(this));
		
		linkMan = (CustomEditText) findViewById(R.id.linkMan);
		
		linkTel = (CustomEditText) findViewById(R.id.linkTel);
		EditText linkTelValueView = linkTel.getTextValueView();
		// The digit filter is attached to the inner EditText directly, because it must rewrite
		// that view's own text and cursor.
		linkTelValueView.addTextChangedListener(new LinkTelTextWatcher(this, linkTelValueView));
		
		contactName = (CustomEditText) findViewById(R.id.contactName);

		industryView = (DropDownView) findViewById(R.id.ContactIndustry);
		industryView.findViewById(R.id.mustInput).setVisibility(View.VISIBLE);
		industryView.setOnClickListener(RegisterActivity.this);
		
		inviteContactPhone = (CustomEditText) findViewById(R.id.invitephoneNum);
		inviteContactPhone.setHint("填写邀请人账户");
		
		password = (CustomEditText) findViewById(R.id.LoginPassword);
		password.findViewById(R.id.mustInput).setVisibility(View.VISIBLE);
		password.addTextWatcher(new LoginPasswordListener(this));
		
		rePassword = (CustomEditText) findViewById(R.id.ReLoginPassword);
		rePassword.findViewById(R.id.mustInput).setVisibility(View.VISIBLE);
		rePassword.addTextWatcher(new ReLoginPasswordListener(this));
		
		// These watchers read contactName, password and rePassword in their constructors, so they
		// are added only after those fields are assigned above.
		contactName.addTextWatcher(new ContactNameListener(this));
		password.addTextWatcher(new PasswordListener(this));
		rePassword.addTextWatcher(new ConfirmPasswordListener(this));
		
		TextView useTipView = (TextView)findViewById(R.id.use_tip);
		useTipView.setText(Html.fromHtml("<u>使用条款</u>"));
		
    	TextView ourTelView = (TextView)findViewById(R.id.ourTel);
    	ourTelView.setText(Html.fromHtml("<u>"+ getResources().getString(R.string.link_phone)+"</u>"));
		
		// Both underlined texts are click targets handled in onClick: one opens the terms screen,
		// the other places a call.
		useTipView.setOnClickListener(this);
		ourTelView.setOnClickListener(this);

	}

	/**
	 * Runs the checks in screen order and stops at the first failure, showing a toast and moving
	 * focus to the failing field; a code for phoneOrEmail is requested only when every check
	 * passes. The values are kept in fields because gotoNextStep reads them later, after the
	 * server replies.
	 */
	final void checkAndSubmit(){
		
		// Clears error markers left by an earlier attempt, so only the field that fails now shows
		// one.
		phoneNum.setErrorImgVisiable(false);
		password.setErrorImgVisiable(false);
		rePassword.setErrorImgVisiable(false);
		
		linkManValue = linkMan.getText().toString();
		linkTelValue = linkTel.getText().toString();
		inviteContactNameValue = inviteContactPhone.getTextStr();
		phoneOrEmail = phoneNum.getText().toString().trim();
		
		if(StringUtils.isEmpty(phoneOrEmail)){
			ToastUtil.show(
					RegisterActivity.this, "手机号或邮箱不能为空",
					Toast.LENGTH_LONG);
			phoneNum.requestFocus();
			phoneNum.setErrorImgVisiable(true);
			return;
		}

		// Either form is accepted; the same value later decides whether the email step or the
		// phone step opens.
		if (!(DateUtil.isMobileNo(phoneOrEmail) || DateUtil.isEmail(phoneOrEmail))) {
			ToastUtil.show(RegisterActivity.this,
					"手机号码/邮箱格式错误",
					Toast.LENGTH_LONG);
			phoneNum.requestFocus();
			phoneNum.setErrorImgVisiable(true);
			return;
		}
		
		passwordValue = password.getText().toString().trim();
		
		if(StringUtils.isEmpty(passwordValue)){
			ToastUtil.show(
					RegisterActivity.this, "登录密码不能为空",
					Toast.LENGTH_LONG);
			password.requestFocus();
			password.setErrorImgVisiable(true);
			return;
		}
		
		// Length is counted after trim, so surrounding spaces are not counted: "  abc12 " trims to
		// 5 characters and is rejected, 14 characters pass and 15 fail.
		if (passwordValue.length() < 6 || passwordValue.length() > 14) {
			ToastUtil.show(
					RegisterActivity.this, "密码长度需介于6~14个字符之间的非空格字符",
					Toast.LENGTH_LONG);
			password.requestFocus();
			password.setErrorImgVisiable(true);
			return;
		}

		rePasswordValue = rePassword.getText().toString().trim();
		
		if(StringUtils.isEmpty(rePasswordValue)){
			ToastUtil.show(
					RegisterActivity.this, "确认密码不能为空",
					Toast.LENGTH_LONG);
			rePassword.requestFocus();
			rePassword.setErrorImgVisiable(true);
			return;
		}
		
		if (rePasswordValue.length() < 6 || rePasswordValue.length() > 14) {
			ToastUtil.show(
					RegisterActivity.this,
					"确认密码长度需介于6~14个字符之间的非空格字符",
					Toast.LENGTH_LONG);
			rePassword.requestFocus();
			rePassword.setErrorImgVisiable(true);
			return;
		}

		// Both values were trimmed, so they match even when only surrounding spaces differ; unlike
		// the checks above, this one sets no error marker.
		if (!passwordValue.equals(rePasswordValue)) {
			ToastUtil.show(
					RegisterActivity.this,
					"确认密码与密码不一致",
					Toast.LENGTH_LONG);
			rePassword.requestFocus();
			return;
		}
		
		// The contact phone is optional: an empty value passes, and anything else must satisfy
		// isValidTel.
		if(StringUtils.isNotEmpty(linkTelValue) && !StringUtils.isValidTel(linkTelValue)){
			ToastUtil.show(
					RegisterActivity.this, "联系电话格式有误",
					Toast.LENGTH_LONG);
			linkTel.requestFocus();
			return;
		}
		
		// The contact name is taken as typed, untrimmed and unchecked.
		contactNameValue = contactName.getText().toString() ;
		
        // industryId is set only by onActivityResult from the industry picker, so an empty value
        // means no industry was chosen.
        if(StringUtils.isEmpty(industryId))
        {
            ToastUtil.show(RegisterActivity.this,
                    "请选择商户行业", Toast.LENGTH_LONG);
            return;
        }
		
		//如果填写了邀请人账户，要做校验
        if (StringUtils.isNotEmpty(inviteContactNameValue)) {
        	// A value is rejected only when both tests fail, so any valid mobile number or email
        	// is accepted.
        	if(!DateUtil.isMobileNo(inviteContactNameValue) && !DateUtil.isEmail(inviteContactNameValue))
        	{
                ToastUtil.show(RegisterActivity.this,
                        "邀请人手机号码/邮箱格式错误", Toast.LENGTH_LONG);
                inviteContactPhone.requestFocus();
                return;
        	}
        }

        try {
        	// Blocks a second request while one is pending; handle clears the flag on a successful
        	// code reply or on any failure reply.
        	if(!submitting){
        		submitting = true;
        		this.registerBiz.sendVeriCode(phoneOrEmail);
        	}else{
        		ToastUtil.show(RegisterActivity.this, getResources().getString(R.string.register_same_submit_tip),Toast.LENGTH_SHORT);
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Chooses the next screen by whether phoneOrEmail is an email; otherwise it passed as a mobile
     * number. The extra keys must match the ones the next activity reads, as RegisterEmailActivity
     * does in initViews. This activity is not finished, so the next step can come back here with
     * finish().
     */
    private void gotoNextStep(){
    	Intent intent = new Intent();
    	if(DateUtil.isEmail(phoneOrEmail))
    		intent.setClass(this, RegisterEmailActivity.class);
    	else
    		intent.setClass(this, RegisterPhoneActivity.class);
		intent.putExtra("PhoneNumOrEmail", phoneOrEmail);
		intent.putExtra("contactName", contactNameValue);
		intent.putExtra("password", passwordValue);
		intent.putExtra("rePassword", rePasswordValue);
		intent.putExtra("InviteContactName", inviteContactNameValue);
		intent.putExtra("LinkMan", linkManValue);
		intent.putExtra("LinkTel", linkTelValue);
		intent.putExtra("ContactIndustry", industryId);
		startActivity(intent);
    }
	
	/**
	 * Picks the enabled or unavailable Next style from the four flags. Both branches install a
	 * listener that runs checkAndSubmit, so only the look changes.
	 */
	final void updateNextButton() {
        boolean canNext = true;

        // One false flag is enough to make canNext false: for example, phone, password and
        // confirmation typed with no industry chosen leaves index 3 false.
        for (int m = 0; m < checkStates.size(); m++) {
            if (!(Boolean) checkStates.get(m)) {
                canNext = false;
            }
        }

        if (canNext) {
            titleBar.setRightFirstButton(R.drawable.title_next_btn,
                    new NextEnabledClickListener(RegisterActivity.this), "下一步");
            titleBar.setBtnRightFirstLLBackgroud(R.drawable.quick_title_back_btn);
        } else {
            titleBar.setRightFirstButton(R.drawable.title_next_unavailabe_btn,
                    new NextDisabledClickListener(RegisterActivity.this), "下一步");
            titleBar.setBtnRightFirstLLBackgroud(R.color.main_search_background_n);
        }
    }
	
	@Override
	public void handle(Object obj, MessageType messageType) {
		try {
			if (obj instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) obj;

				// A success reply moves on only for the code-sending action; a success for any
				// other action leaves submitting unchanged. A failure reply for any action clears
				// submitting and shows the server message as a dialog.
				if (response.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (IndustryQuery.ACTION_SEND_CODE.equals(response.getAction())) {
						submitting = false;
						gotoNextStep();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one onClick uses for the industry picker, and only result code 1
        // brings back a selection in SelectedId and Name.
        if (requestCode == 1 && resultCode == 1) {
            industryId = intent.getStringExtra("SelectedId");
            String name = intent.getStringExtra("Name");
            industryView.setText(name);
            // The industry flag is set only when an id came back and is never set back to false
            // here, so an empty result keeps the earlier flag.
            if(StringUtils.isNotEmpty(industryId)){
            	checkStates.set(3, true);
            	updateNextButton();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ContactIndustry:
            Intent intent = new Intent();
            // The picker is opened through an action rather than a class, and it is given the
            // current id and name.
            intent.putExtra("ClassType", IntentActions.CLASS_TYPE);
            intent.setAction(IntentActions.ACTION_SELECT_INDUSTRY);
            intent.putExtra("SelectedId", industryId);
            intent.putExtra("Name", industryView.getText());
            startActivityForResult(intent, 1);
			break;
		case R.id.use_tip:
			intent = new Intent();
			intent.setClass(RegisterActivity.this,
					UseTipActivity_.class);
			startActivity(intent);
			break;
		case R.id.ourTel:
			// Any exception from starting the call, such as no app to handle it, is caught and
			// printed, so the screen stays open.
			try {
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ getResources().getString(R.string.link_phone))));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class's mustLogin is cleared before super.onCreate runs. setContentView must
		// come before initViews, whose findViewById calls need the layout.
		mustLogin = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Focus goes back to the phone or email field each time the screen resumes, for example
		// after the industry picker closes.
		phoneNum.requestFocus();
	}

	/** The Next button of the title bar: checks the form and asks for the code. */
	static class NextStepClickListener implements View.OnClickListener {
		private final RegisterActivity activity;

		NextStepClickListener(RegisterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.checkAndSubmit();
		}
	}

	static class NextEnabledClickListener extends NextStepClickListener {
		NextEnabledClickListener(RegisterActivity activity) {
			super(activity);
		}
	}

	static class NextDisabledClickListener extends NextStepClickListener {
		NextDisabledClickListener(RegisterActivity activity) {
			super(activity);
		}
	}

	/** Sets one of the four flags from whether its field holds text, and updates the Next button. */
	static class CheckStateWatcher implements TextWatcher {
		final RegisterActivity activity;
		private final int index;

		CheckStateWatcher(RegisterActivity activity, int index) {
			this.activity = activity;
			this.index = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// A field counts as filled when its trimmed text is non-empty: "   " sets the flag to
			// false and " a" sets it to true. The Next style is then recomputed.
			activity.checkStates.set(index, s.toString().trim().length() > 0);
			activity.updateNextButton();
		}
	}

	static class PhoneNumWatcher extends CheckStateWatcher {
		PhoneNumWatcher(RegisterActivity activity) {
			// Each index must match the flag order set up in initViews: 0 for phone or email, 1
			// for password, 2 for confirmation.
			super(activity, 0);
		}
	}

	static class LoginPasswordListener extends CheckStateWatcher {
		LoginPasswordListener(RegisterActivity activity) {
			super(activity, 1);
		}
	}

	static class ReLoginPasswordListener extends CheckStateWatcher {
		ReLoginPasswordListener(RegisterActivity activity) {
			super(activity, 2);
		}
	}

	/** Clears the error marker of a field once the user types in it again. */
	static class ErrorClearWatcher implements TextWatcher {
		private final CustomEditText field;

		ErrorClearWatcher(CustomEditText field) {
			this.field = field;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every edit, so a marker set by checkAndSubmit disappears as soon as the
			// field changes.
			field.setErrorImgVisiable(false);
		}
	}

	static class ContactNameListener extends ErrorClearWatcher {
		ContactNameListener(RegisterActivity activity) {
			super(activity.contactName);
		}
	}

	static class PasswordListener extends ErrorClearWatcher {
		PasswordListener(RegisterActivity activity) {
			super(activity.password);
		}
	}

	static class ConfirmPasswordListener extends ErrorClearWatcher {
		ConfirmPasswordListener(RegisterActivity activity) {
			super(activity.rePassword);
		}
	}

	/** Keeps the contact phone to digits and '-'. */
	static class LinkTelTextWatcher implements TextWatcher {
		private final EditText view;

		LinkTelTextWatcher(RegisterActivity activity, EditText view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Removes every character other than digits and '-': "010-12a3" becomes "010-123".
			String kept = s.toString().replaceAll("[^0-9-]", "");
			if (!kept.equals(s.toString())) {
				// setText fires this watcher again, but the new text already equals kept, so the
				// second pass changes nothing and there is no loop. The cursor is then moved to
				// the end.
				view.setText(kept);
				view.setSelection(kept.length());
			}
		}
	}
}
