/*
 * Collects a feedback title, description and, for some accounts, a phone number, validates them
 * and sends them through FeedBackService, then reports the server's answer. initView must run
 * first: it binds the form fields and decides from the session display name whether a phone entry
 * is required, which both checkInput and submitFeedback read. Tapping submit runs checkInput, then
 * submitFeedback fills in username and contact from the session and calls the service. The outcome
 * arrives in handle, which closes the screen on success.
 */
package com.obbedor.wise.seller.activity.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.FeedBackService;

import org.json.JSONException;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{
	private FormEditText titleEdit = null;
	private FormRemarkEditText contentEdit = null;
	private FormEditText phoneEdit = null;
	
	/**
	 * Contact sent with the feedback. It is first set to the session display name in initView,
	 * then replaced during submission by the typed phone or by session data.
	 */
	private String contact = "";
	/**
	 * True when the display name equals the show_username string; then the phone row is shown and
	 * its value becomes the contact.
	 */
	private boolean phoneRequired = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);
		initView();
	}
	
	/**
	 * Rejects input by showing a toast and returning false. With phoneRequired, the phone must be
	 * non-empty and pass isMobile, and it is stored in contact as a side effect. Title and content
	 * may each be empty, but not both: title "" with content "x" passes.
	 */
	private boolean checkInput(){
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();
		
		//非手机号用户
		if(phoneRequired)
		{
			contact = phoneEdit.getText().toString();
			if (StringUtils.isEmpty(contact)) { 
				ToastUtil.showToast(FeedBackActivity.this, "请填写手机号", Toast.LENGTH_LONG);
				return false;
            }
			if (!StringUtils.isMobile(contact)) {
                ToastUtil.showToast(FeedBackActivity.this, "请填写正确的手机号", Toast.LENGTH_LONG);
                return false;
            }
		}
		if(title.equals("") && content.equals(""))
		{
			ToastUtil.showToast(FeedBackActivity.this, "请填写主题或内容", Toast.LENGTH_LONG);
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private void submitFeedback()
	{
		if(checkInput()){
			FeedBackService backService = new FeedBackService(this);
			
			try {
				String title = titleEdit.getText().toString();
				String remark = contentEdit.getText().toString();
				String copyTo = AppSession.getInstance().getCopyTo();
				String username = AppSession.getInstance().getLoginName();
				
				if(phoneRequired)
				{
					username = "";
				}
				else{
					// 登录名为邮箱时取手机号作联系方式，否则登录名即手机号
					if(username.contains("@"))
					{
						contact = AppSession.getInstance().getPhone();
					}
					else
					{
						contact = username;
						username = "";
					}
				}
				
				LogUtil.debug("submitFeedback","submitFeedback");
				backService.submitFeedback(remark, username, contact, title, "", copyTo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void initView() {
		TitleBarView titleBarView=(TitleBarView)findViewById(R.id.titleBar);
		titleBarView.setTitle("意见反馈");
		
		titleEdit = (FormEditText)findViewById(R.id.title);
		contentEdit = (FormRemarkEditText)findViewById(R.id.content);
		phoneEdit = (FormEditText)findViewById(R.id.phone);
		
		contact = AppSession.getInstance().getDisplayName();
		
        if (contact.equals(getResources().getString(R.string.show_username))) { //用户登陆显示用户名时，需要用户填写手机号联系方式
            phoneRequired = true;
            findViewById(R.id.phone_ll).setVisibility(View.VISIBLE);
        }
        else{
        	phoneRequired = false;
        	findViewById(R.id.phone_ll).setVisibility(View.GONE);
        }
		
		findViewById(R.id.submit).setOnClickListener(this);
		
		contentEdit.setFirstLineBackgrountt(getResources().getColor(R.color.form_content_line));
		contentEdit.setTextHint("感谢您使用我们的产品！请描述您的使用场景和遇到的问题或希望的效果");
		
		
	}
	
	/**
	 * Receives the service result. A ServerResponse whose data has isSuccessful true toasts and
	 * finishes the activity, false only toasts, and any other result type is ignored.
	 */
	@Override
	public void handle(Object result, MessageType messageType) {
		ServerResponse serverResponse = null;
		try {
			if (result instanceof ServerResponse) {
				serverResponse = (ServerResponse) result;
				if (serverResponse.getData().getBoolean(
						"isSuccessful")) {
					
					ToastUtil.showToast(FeedBackActivity.this, "提交反馈意见成功", Toast.LENGTH_LONG);
					finish();
				}
				else{
					ToastUtil.showToast(FeedBackActivity.this, "提交反馈意见失败", Toast.LENGTH_LONG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			LogUtil.debug("submit","submit");
			submitFeedback();
			break;
		default:
			break;
		}
	}
	
}
