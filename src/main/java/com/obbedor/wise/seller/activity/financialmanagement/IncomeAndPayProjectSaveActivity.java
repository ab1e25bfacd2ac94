/*
 * Form for creating, viewing and editing one income or expense project. The intent extras Id,
 * is_in and IsSys set its starting state. An empty Id gives an editable new project. A non-empty
 * Id queries the detail and starts read-only, with an edit button only when IsSys is "0" and EDIT
 * rights are granted. refreshView reapplies visibility and editability after isIn, projectId or
 * isReadOnly changes. Save and delete go through ProjectService, their replies arrive in handle,
 * and finishAndReturn flags the calling list to reload before closing.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.AccountTypeKeys;
import com.obbedor.wise.seller.activity.common.CommonSelectActivity;
import com.obbedor.wise.seller.service.ProjectService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收支项目新增/修改类
 */
public class IncomeAndPayProjectSaveActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The same permission code as the list screen.
	 */
	private String permCode = "110102";
	ProjectService projectService = null;
	
	/**
	 * Empty means a new project; otherwise it is the project to show and edit.
	 */
	String projectId = "";
	private boolean isIn = true;
	private ImageView typeImage;
	TitleBarView titleBar = null;
	
	/**
	 * True once an existing project is opened, until the edit button is pressed.
	 */
	boolean isReadOnly = false;
	/**
	 * "0" allows editing and deletion; any other value blocks the edit button and the delete
	 * action.
	 */
	private String sysFlag = "0";

	/**
	 * Blocks duplicate saves: it is set in saveProject and cleared only when a save reply arrives.
	 */
	private boolean submitting = false;
	private void initView()
	{
		projectService = new ProjectService(this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		if(getIntent().hasExtra("Id"))
		{
			projectId = getIntent().getStringExtra("Id");
		}
		if(getIntent().hasExtra("is_in"))
		{
			isIn = getIntent().getBooleanExtra("is_in", true);
		}
		if(getIntent().hasExtra("IsSys"))
		{
			sysFlag = getIntent().getStringExtra("IsSys");
		}
				
		if(StringUtils.isEmpty(projectId))
		{
			titleBar.setTitle("新增项目");
			titleBar.setRightButton(R.drawable.title_finish_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveProject();
				}
			},"保存" );
		}
		else{
			if(!PermissionUtil.hasPermission(permCode,PermissionUtil.VIEW))
			{
				ToastUtil.showToast(this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
				this.finish();
			}
			
			isReadOnly = true;
			
			titleBar.setTitle("项目详细");
			try {
				// The detail arrives later in handle, which passes it to fillForm.
				projectService.queryDetail(projectId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(sysFlag.equals("0"))
			{
				if(PermissionUtil.hasPermission(permCode,PermissionUtil.EDIT))
				{
					titleBar.setRightButton(R.drawable.title_edit_btn, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Switches the form to editable and replaces the edit button with a
							// save button. The title ends as the edit title.
							isReadOnly = false;
							refreshView();
							
							titleBar.setTitle("新增项目");
							titleBar.setTitle("编辑项目");
							titleBar.setRightButton(R.drawable.title_finish_btn, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									saveProject();
								}
							},"保存" );
						}
					},"保存");
				}
			}
		}
		
		typeImage = (ImageView)findViewById(R.id.income_pay_type_img);
		typeImage.setOnClickListener(this);
	
		//删除项目
		LinearLayout deleteBtn = (LinearLayout) findViewById(R.id.delete_project);
		// Without DELETE rights the button stays hidden and gets no listener; refreshView also
		// shows it only with DELETE rights.
		if(!PermissionUtil.hasPermission(permCode,PermissionUtil.DELETE))
		{
			deleteBtn.setVisibility(View.GONE);
		}
		else
		{
			deleteBtn.setOnClickListener(this);
		}
		refreshView();
	}
	
	final void refreshView(){
		TextView typeStrView = (TextView)findViewById(R.id.income_pay_type_str);
		TextView typeView = (TextView)findViewById(R.id.income_pay_type);
		FormEditText title = (FormEditText) findViewById(R.id.projectName);
		FormRemarkEditText remark = (FormRemarkEditText) findViewById(R.id.remark);
		LinearLayout deleteBtn = (LinearLayout) findViewById(R.id.delete_project);
		
		if(isIn){
			// An existing project shows its type as fixed text. A new one shows a tappable icon
			// that toggles the type.
			if(StringUtils.isNotEmpty(projectId)){
				typeImage.setVisibility(View.GONE);
				typeStrView.setVisibility(View.VISIBLE);
				typeStrView.setText("收入");
				typeImage.setClickable(false);
			}else{
				typeImage.setImageResource(R.drawable.in_project_icon);
				typeImage.setVisibility(View.VISIBLE);
				typeStrView.setVisibility(View.GONE);
				typeImage.setClickable(true);
			}
		}else{
			if(StringUtils.isNotEmpty(projectId)){
				typeImage.setVisibility(View.GONE);
				typeStrView.setVisibility(View.VISIBLE);
				typeStrView.setText("支出");
				typeImage.setClickable(false);
			}else{
				typeImage.setImageResource(R.drawable.out_project_icon);
				typeImage.setVisibility(View.VISIBLE);
				typeStrView.setVisibility(View.GONE);
				typeImage.setClickable(true);
			}
		}
		
		// Read-only mode overrides the clickable and visibility states set above.
		if(isReadOnly){
			typeStrView.setTextColor(getResources().getColor(R.color.detail_content));
			typeView.setTextColor(getResources().getColor(R.color.detail_label));
			
			title.setEditMode(false,false);
			remark.setCanEdit(false);
			
			typeImage.setClickable(false);
			deleteBtn.setVisibility(View.GONE);
		}else{
			title.setEditMode(true, true);
			remark.setCanEdit(true);
			// When editing an existing project the type cannot change, and delete is shown only
			// with DELETE rights.
			if(StringUtils.isNotEmpty(projectId)){
				typeImage.setClickable(false);
				if(PermissionUtil.hasPermission(permCode,PermissionUtil.DELETE))
				{
					deleteBtn.setVisibility(View.VISIBLE);
				}
			}else{
				typeImage.setClickable(true);
				deleteBtn.setVisibility(View.GONE);
			}
		}
	}
	
	public void finishAndReturn(){
		// With a "ClassType" extra the select screen's static refresh flag is set; otherwise the
		// tab-list base class's reload flag is set.
		if(getIntent().hasExtra("ClassType")){
			CommonSelectActivity.needRefresh = true;
		}else{
			BaseTabListActivity.needReload = true;
		}
		finish();
	}
	
	public void fillForm(ServerResponse sr) throws JSONException
	{
		JSONObject jo = sr.getData().getJSONObject(ServerResponse.DATA);
		
		FormEditText title = (FormEditText) findViewById(R.id.projectName);
		FormRemarkEditText remark = (FormRemarkEditText) findViewById(R.id.remark);
		
		// NAME and REMARK are read with getString, which throws JSONException if either is missing
		// and stops the fill. IS_EDIT is optional.
		title.setText(jo.getString(AccountTypeKeys.NAME));
		remark.setText(jo.getString(AccountTypeKeys.REMARK));
		
		if(jo.has(AccountTypeKeys.IS_EDIT))
		{
			String IsEdit = jo.getString(AccountTypeKeys.IS_EDIT);
			if("1".equals(IsEdit) || "true".equals(IsEdit)) //true、1为只读
			{
				title.setEnabled(false);
			}
		}
	}
	
	public void saveProject(){
		try{
			String projectName = ((FormEditText)findViewById(R.id.projectName)).getText().trim();
			String remark = ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();
			
			JSONArray ja_Ver = new JSONArray();
			// Only the trimmed project name is validated, as a required field, so a name of only
			// spaces fails.
			ja_Ver.put(new JSONObject().put(FieldValidator.FIELD_NAME,"账目类型").put(FieldValidator.REQUIRED, true).put(FieldValidator.FIELD_VALUE, projectName));
			JSONObject jo = FieldValidator.validate(ja_Ver);
			
			if(!jo.getBoolean(FieldValidator.IS_VALID))
			{
				alert(jo.getString(FieldValidator.ERROR_MESSAGE));
			}else{
				String accountId = AppSession.getInstance().getAccountId();
				String userCode = AppSession.getInstance().getUserCode();
				String verifyCode =  AppSession.getInstance().getVerifyCode();
				if(!submitting)
				{
					submitting = true;
					// Type code "1" is income and "2" expense, matching the list queries. An empty
					// projectId is sent for a new project.
					projectService.save(projectId, projectName, isIn?"1":"2", remark, accountId, userCode, verifyCode);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle(Object uiData,MessageType msgType) {
		try{
			if(uiData instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)uiData;
				if(sr.getData().getBoolean(ServerResponse.SUCCESS)){//请求成功，取得数据
					if(ProjectService.ACTION_QUERY_DETAIL.equals(sr.getAction()))
					{
						fillForm(sr);
					}
					else if(ProjectService.ACTION_DELETE.equals(sr.getAction()))
					{
						ToastUtil.showToast(this, sr.getData().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
						finishAndReturn();
					}
					else if(ProjectService.ACTION_SAVE.equals(sr.getAction()))
					{
						ToastUtil.showToast(this, sr.getData().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
							// After saving an existing project, a fresh read-only detail screen
							// for it is opened before this one finishes.
							if(StringUtils.isNotEmpty(projectId))//编辑已有项目时
							{
								Intent intent = new Intent();
								intent.setAction(IntentActions.INCOME_AND_PAY_PROJECT_SAVE);
								intent.putExtra("Id", projectId);
								intent.putExtra("is_in",isIn);
								intent.putExtra("IsSys", sysFlag);
								startActivity(intent);
							}
						submitting = false;
						finishAndReturn();
					}
				}else{//请求失败
					// Clearing the flag on failure lets the user retry the save.
					submitting = false;
					sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.income_pay_type_img:
			// The icon toggles the type; refreshView keeps it clickable only for new projects
			// being edited.
			if(isIn){
				typeImage.setImageResource(R.drawable.out_project_icon);
				isIn = false;
			}else{
				typeImage.setImageResource(R.drawable.in_project_icon);
				isIn = true;
			}
			refreshView();
			break;
		case R.id.delete_project: //删除
			// Any sysFlag other than "0" blocks deletion.
			if(!sysFlag.equals("0"))
			{
				alert("系统内置账目类型不能删除!");
			}
			else
			{
				confirm("确定要删除该账目类型？",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
						try {
							// The reply reaches handle, which shows a toast and calls
							// finishAndReturn.
							projectService.deleteProject(projectId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up its views.
		setContentView(R.layout.running_types_save);

		initView();
	}

}
