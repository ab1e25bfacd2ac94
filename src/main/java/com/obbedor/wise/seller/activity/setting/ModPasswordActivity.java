/*
 * Password change form. The title bar's save button runs validateAndSubmit, which checks the three
 * fields in order, shows a toast and focuses the field at the first failure, and otherwise sends
 * updatePassword. The reply arrives in handle. On success it logs the operation, stores the new
 * password in the session, clears the local last-login mark and the remembered phone password,
 * then logs out. On failure it shows the server's message.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AppRecommendService;

import org.json.JSONException;

/**
 * 修改密码界面
 *
 */
public class ModPasswordActivity extends BaseActivity {
	
	AppRecommendService userBusiness = null;
	
	private void initView(){
		userBusiness = new AppRecommendService(this);
		TitleBarView title = (TitleBarView)findViewById(R.id.titleBar);
		title.setTitle("密码修改");
		title.setRightFirstButton(R.drawable.title_finish_btn, new SaveClickListener(this), "保存");
	}
	
	/**
	 * Kept from validateAndSubmit until handle, which copies it into AppSession.password on
	 * success. A second save before the reply replaces it.
	 */
	private String newPasswordText;
	
	/**
	 * 验证表单，并执行保存操作
	 */
	final void validateAndSubmit(){
		try{
			String oldPasswordText = ((FormEditText)findViewById(R.id.oldPassword)).getText();
			newPasswordText = ((FormEditText)findViewById(R.id.newPassword)).getText();
			String newPasswordConfirmText = ((FormEditText)findViewById(R.id.newPasswordConfirm)).getText();
		    // isNotEmpty is negated, so an empty old-password field stops the save here.
		    if(!StringUtils.isNotEmpty(oldPasswordText)){
		    	ToastUtil.showToast(ModPasswordActivity.this, "请输入原密码", Toast.LENGTH_LONG);
		    	((FormEditText)findViewById(R.id.oldPassword)).requestFocus();
		    	return;
		    }
		    if(!StringUtils.isNotEmpty(newPasswordText)){
		    	ToastUtil.showToast(ModPasswordActivity.this, "请输入新密码", Toast.LENGTH_LONG);
		    	((FormEditText)findViewById(R.id.newPassword)).requestFocus();
		    	return;
		    }
		    // Allowed lengths run from 6 to 14 inclusive. For example, 5 and 15 characters are
		    // rejected, while 6 and 14 pass.
		    if(newPasswordText.length() < 6 
		    		|| newPasswordText.length() > 14){
		    	ToastUtil.showToast(ModPasswordActivity.this, "新密码长度需介于6~14个字符之间的非空格字符", Toast.LENGTH_LONG);
		    	((FormEditText)findViewById(R.id.newPassword)).requestFocus();
		    	return;
		    }
		    if(!StringUtils.isNotEmpty(newPasswordConfirmText)){
		    	ToastUtil.showToast(ModPasswordActivity.this, "请输入确认新密码", Toast.LENGTH_LONG);
		    	((FormEditText)findViewById(R.id.newPasswordConfirm)).requestFocus();
		    	return;
		    }
		    
		    // The confirmation gets the same 6 to 14 length check.
		    if(newPasswordConfirmText.length() < 6 
		    		|| newPasswordConfirmText.length() > 14){
		    	ToastUtil.showToast(ModPasswordActivity.this, "确认新密码长度需介于6~14个字符之间的非空格字符", Toast.LENGTH_LONG);
		    	((FormEditText)findViewById(R.id.newPasswordConfirm)).requestFocus();
		    	return;
		    }
		    // On a mismatch, focus goes to the new-password field rather than the confirmation.
		    if(!newPasswordConfirmText.equals(newPasswordText)){
		    	ToastUtil.showToast(ModPasswordActivity.this, "两次输入的新密码不一致", Toast.LENGTH_LONG);
		    	((FormEditText)findViewById(R.id.newPassword)).requestFocus();
		    	return;
		    }
		    
		    // Sends the user id with both passwords. The reply comes back through handle.
		    userBusiness.updatePassword(AppSession.getInstance().getUserId(), oldPasswordText, newPasswordText);
		    
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	@Override 
	public void handle(Object data,MessageType messageType)  {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse response = (ServerResponse)data;
				if(response.getData().getBoolean(ServerResponse.SUCCESS)){
					// Success handling only runs for the password-update action. Other successful
					// replies do nothing.
					if("User.UpdatePassword".equals(response.getAction())){
						BaseLDBusiness baseBusiness = new BaseLDBusiness();
						baseBusiness.saveOperateLog("1","更改登录密码","","","");
						ToastUtil.showToast(ModPasswordActivity.this, response.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						AppSession.password = newPasswordText;
						// Clears is_last_login for every row of sys_local_user, not only the
						// current user's.
						DbConfig.execSql("update sys_local_user set is_last_login=0");  
						SharedPreferences   sp = getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
						// Both keys start with the current phone, so remembering is turned off and
						// the stored password emptied only for that phone.
						sp.edit().putBoolean(AppSession.getInstance().getPhone() + "isRememberPhone", false).commit();
						sp.edit().putString(AppSession.getInstance().getPhone() + "PhonePassword", "").commit();
						// Runs last, after the session password and stored credentials have been
						// updated.
						logout(false);
					}
				}
				else {
					// Shows the server's failure message. The form keeps its input.
					alert(response.getData().getString(ServerResponse.MESSAGE));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mod_password);
		initView();
	}

	/**
	 * "保存" of the title bar: checks the form and sends the change.
	 */
	static class SaveClickListener implements View.OnClickListener {
		ModPasswordActivity activity;

		SaveClickListener(ModPasswordActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Validation and submit happen together, so every tap on save re-reads all three
			// fields.
			activity.validateAndSubmit();
		}
	}
}
