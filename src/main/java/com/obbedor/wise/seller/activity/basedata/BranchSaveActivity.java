/*
 * Shows one store either as a read-only detail with edit and delete, or as a blank form for a new
 * store, and sends the matching requests through BorrowInService. Requests are asynchronous:
 * initTitle, validateForm, saveBranch and the delete listener only send, and handle receives each
 * ServerResponse and dispatches on its action name. An existing store is loaded into the fields
 * and the cached strings by showBranch, opened for editing by the title button and saved through
 * updateBranch. A new store is validated, checked for a duplicate name, packed into branchJson and
 * handed to BranchWarehouseSaveActivity, whose result code decides whether this screen closes or
 * shows an error.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.net.Uri;
import android.provider.ContactsContract;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchSaveActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Static so the warehouse screen can fill it and this class can read it; both screens set it
	 * back to null after a successful store save, so a later new store starts without the last
	 * warehouse's values.
	 */
	public static JSONObject warehouseJson = null;
	BorrowInService service = null;
	/**
	 * Empty means a new store; initTitle sets it from the "BranchId" extra, and handle uses a
	 * non-empty value to reopen the detail screen after a save.
	 */
	String branchId = "";
	TitleBarView titleBar = null;
    private FormEditText nameEdit = null;
    LinearLayout deleteBranchLayout = null;
	private LinearLayout contactGroup = null;
	/**
	 * Copied from the server's "IsSys" in showBranch; onClick allows deleting only while it is
	 * "0".
	 */
	String isSys = "0";
	/**
	 * Request body for a new store, filled from the form once the name check passes; each screen
	 * starts with a fresh object from initViews.
	 */
	private JSONObject branchJson = null;
	private boolean isNew = false;
	private FormRemarkEditText remarkEdit = null;
	private FormEditText codeEdit = null;
	private FormEditText linkEdit = null;
	private FormEditText telEdit = null;
	private FormEditText zipEdit = null;
	private FormEditText mailEdit = null;
	private FormEditText addressEdit = null;
	private LinearLayout phoneLayout = null;
	private LinearLayout messageLayout = null;
	private LinearLayout nameCardLayout = null;
	/**
	 * These strings, with remark and zipCode below, cache the values last loaded by showBranch;
	 * clearEmptyFields compares against them.
	 */
	private String branchName = "";
	private String remark = "";
	private String branchCode = "";
	private String branchLink = "";
	private String branchTel = "";
	private String zipCode = "";
	private String branchMail = "";
	private String branchAddress = "";
	
	/**
	 * Switches the form between detail and edit mode; entering edit mode also hides the call,
	 * message and name-card row that showBranch may have shown. The second setEditable argument is
	 * fixed per field and is true only for the name.
	 */
	private void setFieldsEnabled(boolean enable) {
		if(enable) {
			contactGroup.setVisibility(View.GONE);
			nameEdit.setEditable(true,true);
			codeEdit.setEditable(true,false);
			linkEdit.setEditable(true,false);
			telEdit.setEditable(true,false);
			zipEdit.setEditable(true,false);
			mailEdit.setEditable(true,false);
			addressEdit.setEditable(true,false);
			remarkEdit.setCanEdit(true);
		}
		else {
			nameEdit.setEditable(false,true);
			codeEdit.setEditable(false,false);
			linkEdit.setEditable(false,false);
			telEdit.setEditable(false,false);
			zipEdit.setEditable(false,false);
			mailEdit.setEditable(false,false);
			addressEdit.setEditable(false,false);
			remarkEdit.setCanEdit(false);
		}
	}
	private void initViews() {
		// service is created before initTitle runs, because initTitle may send the detail query
		// straight away.
		service = new BorrowInService(this);
		branchJson = new JSONObject();
		remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		codeEdit = (FormEditText)findViewById(R.id.branch_code);
		linkEdit = (FormEditText)findViewById(R.id.branch_link);
		telEdit = (FormEditText)findViewById(R.id.branch_tel);
		zipEdit = (FormEditText)findViewById(R.id.branch_zip_code);
		mailEdit = (FormEditText)findViewById(R.id.branch_mail);
		addressEdit = (FormEditText)findViewById(R.id.branch_address);
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
	
		deleteBranchLayout = (LinearLayout)findViewById(R.id.delete_branch);
		contactGroup = (LinearLayout) findViewById(R.id.contact_group);
		
		nameEdit = (FormEditText)findViewById(R.id.branch_name);

		// Must come after every view lookup, because initTitle uses deleteBranchLayout and
		// titleBar.
		initTitle();
	}
	
	private void initTitle()
   	{
		deleteBranchLayout.setOnClickListener(this);
		// The presence of the extra, not its value, decides between detail mode and new mode.
		if(getIntent().hasExtra("BranchId"))
		{
  			titleBar.setTitle("门店详细");
			branchId = getIntent().getStringExtra("BranchId");
   			try {
				// Only sends the query; the fields are filled later, when handle receives
				// ACT_Branch_QueryBranchById.
				service.queryBranchById(branchId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
   			titleBar.setRightButton(R.drawable.title_edit_btn,
   				new EditClickListener(this),"编辑");
   			// The delete row stays hidden in both modes until EditClickListener switches to
   			// editing.
   			deleteBranchLayout.setVisibility(View.GONE);
		}
		else
		{
			isNew = true;
   			titleBar.setTitle("新增门店");
   			titleBar.setRightButton(R.drawable.title_next_btn,
  				new NextStepListener(BranchSaveActivity.this),"下一步");
   			deleteBranchLayout.setVisibility(View.GONE);
		}
   	}
	
	/**
	 * Blanks each field whose cached value from showBranch is empty, e.g. a loaded branchTel of ""
	 * resets telEdit to "".
	 */
	final void clearEmptyFields() {
		if(StringUtils.isEmpty(remark)){
			remarkEdit.setText("");
		}
 	    if(StringUtils.isEmpty(branchCode)){
		    codeEdit.setText("");
	    }
	    if(StringUtils.isEmpty(branchLink)){
		    linkEdit.setText("");
	    }
	    if(StringUtils.isEmpty(branchTel)){
		    telEdit.setText("");
	    }
	    if(StringUtils.isEmpty(zipCode)){
		    zipEdit.setText("");
	    }
        if(StringUtils.isEmpty(branchMail)){
        	mailEdit.setText("");
	    }
        if(StringUtils.isEmpty(branchAddress)){
    	    addressEdit.setText("");
        }
	}
	/**
	 * Checks the new-store form locally and, when it passes, asks the server whether the name is
	 * taken; the flow then continues in handle on ACT_Branch_queryBranchExist. Only the name is
	 * required, mail and zip are optional and carry type codes 2 and 3, and the code is tested by
	 * isValidCode only when non-empty.
	 */
	final void validateForm(){
		// Trimmed so leading or trailing spaces affect neither the required-name check nor the
		// duplicate lookup.
		String warhouseName = nameEdit.getText().trim();
		String mail = mailEdit.getText();
		String zip = zipEdit.getText();
		String code = codeEdit.getText();
		
		try
		{
			JSONArray fields = new JSONArray();
			JSONObject field = new JSONObject();
			field.put(FieldValidator.LABEL, "门店名称").put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, warhouseName);
			fields.put(field);
			
			field = new JSONObject();
		    field.put(FieldValidator.LABEL, "邮箱").put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, mail).put(FieldValidator.TYPE, 2);
		    fields.put(field);
		    
		    field = new JSONObject();
		    field.put(FieldValidator.LABEL, "邮编").put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, zip).put(FieldValidator.TYPE, 3);
		    fields.put(field);
		    
		    JSONObject result = FieldValidator.validate(fields);
			if(!result.getBoolean(FieldValidator.IS_VALID))
			{
				alert(result.getString(FieldValidator.MESSAGE));
				// Each return stops before the name lookup, so a failed check sends no request.
				return;
			}
			if(StringUtils.isNotEmpty(code)
					&& !StringUtils.isValidCode(code))
			{
				alert("请输入正确的编号，如：字母,数字,下划线,横线");
				return;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		try {
			service.queryBranchExist(warhouseName);//判断门店名称是否已经存在
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
   	/**
   	 * Sends the edited store; for an existing store (isNew false) the form values go to
   	 * updateBranch one by one. The progress bar is shown before the fields are read.
   	 */
   	final void saveBranch()
   	{
		try {
			sendMessageToActivity("", MessageType.SHOW_PROGRESS_BAR);
			String warhouseName = nameEdit.getText().trim();
			String code = ((FormEditText)findViewById(R.id.branch_code)).getText();
			String tel = ((FormEditText)findViewById(R.id.branch_tel)).getText();
			String mail = ((FormEditText)findViewById(R.id.branch_mail)).getText();
			String zip = ((FormEditText)findViewById(R.id.branch_zip_code)).getText();
			String link = ((FormEditText)findViewById(R.id.branch_link)).getText();
			String address = ((FormEditText)findViewById(R.id.branch_address)).getText();
			String remark = ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();
			// For a new store the request carries branchJson plus the static warehouseJson, with
			// the session's contact, user and SOBId added.
			if(isNew){
				branchJson.put("BranchName", warhouseName);
				branchJson.put("BranchCode", code);
				branchJson.put("BranchLink", link);
				branchJson.put("BranchTel", tel);
				branchJson.put("BranchAddress", address);
				branchJson.put("BranchRemark", remark);
				branchJson.put("BranchEmail", mail);
				branchJson.put("BranchZip", zip);
				branchJson.put("ContactId", AppSession.getInstance().getContactId());
				branchJson.put("CreateUserId", AppSession.getInstance().getUserId());
				branchJson.put("IsDel", 0);
				branchJson.put("SOBId", AppSession.getInstance().getSobId());
				
				service.saveNewBranch(branchJson, warehouseJson);
			}
			else{
				service.updateBranch(branchId, warhouseName, code, link, tel, zip, mail, address, remark);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
   	}
   	
   	/**
   	 * Raises BaseListActivity.needReload before closing, so the shared list flag is set whenever
   	 * this screen finishes after a save or delete.
   	 */
   	public void finishAndRefresh()
   	{
   		BaseListActivity.needReload = true;
   		finish();
   	}
   	
   	/**
   	 * Reads the cached fields with getString, so a reply missing one of these keys throws
   	 * JSONException, which handle catches and prints.
   	 */
   	public void showBranch(ServerResponse sr) throws JSONException{
   		JSONObject data = sr.getData().getJSONObject(
   				ServerResponse.DATA);
   		remark = data.getString(BranchListAdapter.REMARK);
   		branchName = data.getString(BranchListAdapter.NAME);
   		branchCode = data.getString(BranchListAdapter.CODE);
   		branchLink = data.getString(BranchListAdapter.LINK);
   		branchTel = data.getString(BranchListAdapter.TEL);
   		zipCode = data.getString(BranchListAdapter.ZIP);
   		branchMail = data.getString(BranchListAdapter.MAIL);
   		branchAddress = data.getString(BranchListAdapter.ADDRESS);
   				
   	    remarkEdit.setText(remark);
   		nameEdit.setText(branchName);
   		codeEdit.setText(StringUtils.nullToEmpty(branchCode));
   		linkEdit.setText(StringUtils.nullToEmpty(branchLink));
   		telEdit.setText(StringUtils.nullToEmpty(branchTel));
   		if(data.has(BranchListAdapter.ZIP))
   			zipEdit.setText(StringUtils.nullToEmpty(zipCode));
   		if(data.has(BranchListAdapter.MAIL))
   			mailEdit.setText(StringUtils.nullToEmpty(branchMail));
   		addressEdit.setText(StringUtils.nullToEmpty(branchAddress));
   		// isSys is read after the fields are filled, and setFieldsEnabled(false) then leaves the
   		// loaded store read-only.
   		isSys = data.getString("IsSys");
   		setFieldsEnabled(false);
   		
   		String tel = data.getString(BranchListAdapter.TEL);
		String name = data.getString(BranchListAdapter.NAME);
		String address_li = branchLink;
			// The contact row appears only when the store has a phone; its three buttons capture
			// tel, the name and branchLink as they are now, so later edits do not change what they
			// dial or save.
			if(StringUtils.isNotEmpty(tel)){
	   			contactGroup.setVisibility(View.VISIBLE);
				phoneLayout = (LinearLayout) findViewById(R.id.phone);
		   		messageLayout = (LinearLayout) findViewById(R.id.messgage);
		   		nameCardLayout = (LinearLayout) findViewById(R.id.name_card);
		   		phoneLayout.setOnClickListener(new PhoneClickListener(BranchSaveActivity.this, tel));
		   		messageLayout.setOnClickListener(new MessageClickListener(BranchSaveActivity.this, tel));
		   		nameCardLayout.setOnClickListener(new NameCardClickListener(BranchSaveActivity.this, name, address_li, tel));
	   		}
   	}

	@Override
	public void handle(Object result, MessageType msgType) {
		// Every reply goes through here: a failed reply shows the server message as a dialog, and
		// a successful one is routed by its action name.
		try {
			if (result instanceof ServerResponse) {
				final ServerResponse sr = (ServerResponse) result;
				if (sr.getData().getBoolean(ServerResponse.SUCCESS)) {
					if ("ACT_Branch_QueryBranchById"
							.equals(sr.getAction())) {
						showBranch(sr);
					}
					else if ("ACT_Branch_SaveBranch"
							.equals(sr.getAction())) {
						sendMessageToActivity("", MessageType.SHOW_PROGRESS_BAR);
						ToastUtil.show(BranchSaveActivity.this, sr.getData()
								.getString(ServerResponse.MESSAGE),
								Toast.LENGTH_LONG);
						warehouseJson = null;
						// branchId is non-empty only for an existing store, so after an edit the
						// detail screen is reopened with the id the server returns, and this
						// screen then closes.
						if(!"".equals(branchId)){
							Intent intent = new Intent();
							intent.putExtra("BranchId", sr.getData().getJSONObject("Data").getString("BranchId"));
							intent.setAction(IntentActions.BRANCH_DETAIL);
							startActivity(intent);
						}
						finishAndRefresh();
						sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
					}
					else if ("ACT_Branch_RemoveBranchById"
							.equals(sr.getAction())) {
						Toast.makeText(BranchSaveActivity.this,
							sr.getData().getString(ServerResponse.MESSAGE),
							Toast.LENGTH_LONG)
							.show();
						finishAndRefresh();
					}
					else if("ACT_Branch_queryBranchExist"
							.equals(sr.getAction())) {
						// An IsExist of 1 stops the flow with a toast; any other value continues
						// to the warehouse step.
						if(sr.getData().getJSONObject(ServerResponse.DATA).getInt("IsExist")==1){
							Toast.makeText(BranchSaveActivity.this, "门店名称已存在", Toast.LENGTH_LONG).show();
						}else{
							Intent intent = new Intent();
							String warhouseName = nameEdit.getText().trim();
							
							String code = ((FormEditText)findViewById(R.id.branch_code)).getText();
							String tel = ((FormEditText)findViewById(R.id.branch_tel)).getText();
							String mail = ((FormEditText)findViewById(R.id.branch_mail)).getText();
							String zip = ((FormEditText)findViewById(R.id.branch_zip_code)).getText();
							String link = ((FormEditText)findViewById(R.id.branch_link)).getText();
							String address = ((FormEditText)findViewById(R.id.branch_address)).getText();
							String remark = ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();
							// NextStepListener, the only caller of validateForm, is set only in
							// new mode, so on this path isNew is true and branchJson is filled
							// from the form.
							if(isNew){
								branchJson.put("BranchName", warhouseName);
								branchJson.put("BranchCode", code);
								branchJson.put("BranchLink", link);
								branchJson.put("BranchTel", tel);
								branchJson.put("BranchAddress", address);
								branchJson.put("BranchRemark", remark);
								branchJson.put("BranchEmail", mail);
								branchJson.put("BranchZip", zip);
								branchJson.put("ContactId", AppSession.getInstance().getContactId());
								branchJson.put("CreateUserId", AppSession.getInstance().getUserId());
								branchJson.put("IsDel", 0);
								branchJson.put("SOBId", AppSession.getInstance().getSobId());
							}
							// The contact fields prefill the warehouse form, and BranchObj carries
							// the whole store as JSON text so the warehouse screen can send both
							// in one saveNewBranch call.
							intent.putExtra("Link", link);
							intent.putExtra("Tel", tel);
							intent.putExtra("ZipCode", zipEdit.getText().toString());
							intent.putExtra("Mail", mailEdit.getText().toString());
							intent.putExtra("Address", address);
							intent.putExtra("BranchObj", branchJson.toString());
							intent.setAction(IntentActions.BRANCH_WAREHOUSE_SAVE);
							// Request code 1 ties the answer to onActivityResult below.
							startActivityForResult(intent, 1);
						}
					}
				} else {
					sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The warehouse screen answers 1 after saving the store, so this form closes too, and 2
		// with an "ErrorMsg" extra when saving failed, which is shown here while the form stays
		// open. Other codes, such as a back press, leave this screen as it is.
		if(requestCode == 1){
			if(resultCode == 1){
				finish();
			}else if(resultCode == 2){
				sendMessageToActivity(data.getStringExtra("ErrorMsg"), MessageType.SHOW_DIALOG);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
   	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_branch:
			// isSys "0" marks a store that may be deleted; any other value gets the default-store
			// alert instead.
			if("0".equals(isSys))
			confirm("确定要删除当前的门店吗？", new DeleteConfirmListener(this));
			else alert("默认门店不允许删除");
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.branch_save);
		
		initViews();
	}

	/**
	 * The title bar's edit button on a store's detail: the first tap opens the fields for editing
	 * (and shows the delete row), the next saves them.
	 */
	static class EditClickListener implements View.OnClickListener {
		BranchSaveActivity activity;
		/**
		 * False until the first tap; after it, the same listener stays on the button as the save
		 * action.
		 */
		boolean editing = false;

		EditClickListener(BranchSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (editing) {
				activity.saveBranch();
				return;
			}
			editing = true;
			activity.setFieldsEnabled(true);
			activity.deleteBranchLayout.setVisibility(View.VISIBLE);
			activity.titleBar.setTitle("编辑门店");
			activity.titleBar.setRightButton(R.drawable.title_finish_btn, this, "保存");
		}
	}

	/**
	 * The next button of a new store: checks the form, then goes on to its first warehouse.
	 */
	static class NextStepListener implements View.OnClickListener {
		BranchSaveActivity activity;

		NextStepListener(BranchSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.validateForm();
		}
	}

	/**
	 * Calls the store's phone.
	 */
	static class PhoneClickListener implements View.OnClickListener {
		BranchSaveActivity activity;
		String tel;

		PhoneClickListener(BranchSaveActivity activity, String tel) {
			this.activity = activity;
			this.tel = tel;
		}

		@Override
		public void onClick(View v) {
			try {
				// ACTION_CALL can throw, for example without the call permission; the exception is
				// caught and printed, so the tap then does nothing.
				activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a text message to the store's phone.
	 */
	static class MessageClickListener implements View.OnClickListener {
		BranchSaveActivity activity;
		String tel;

		MessageClickListener(BranchSaveActivity activity, String tel) {
			this.activity = activity;
			this.tel = tel;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + tel)));
		}
	}

	/**
	 * Adds the store's contact to the phone's contacts.
	 */
	static class NameCardClickListener implements View.OnClickListener {
		BranchSaveActivity activity;
		String name;
		String contact;
		String tel;

		NameCardClickListener(BranchSaveActivity activity, String name, String contact, String tel) {
			this.activity = activity;
			this.name = name;
			this.contact = contact;
			this.tel = tel;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, tel);
			// The contact name is the cached branchLink when it is non-empty, otherwise the store
			// name, which also goes in as the company.
			intent.putExtra(ContactsContract.Intents.Insert.NAME, StringUtils.isNotEmpty(contact) ? contact : name);
			intent.putExtra(ContactsContract.Intents.Insert.COMPANY, name);
			activity.startActivity(intent);
		}
	}

	/**
	 * Deletes this store once the user confirms.
	 */
	static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		BranchSaveActivity activity;

		DeleteConfirmListener(BranchSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// On a successful reply, handle's ACT_Branch_RemoveBranchById case shows the
				// message and closes the screen.
				activity.service.removeBranch(activity.branchId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
