/*
 * Shows one warehouse as a read-only detail, as an editor, or as a blank form for a new warehouse,
 * depending on whether a warehouseId extra arrived and on readOnly. onCreate sets the layout and
 * calls init, which picks the mode and runs initViews. initViews sets up the title bar and the
 * toggles, asks the server for the warehouse count and, for an existing warehouse, requests its
 * record. Replies come back through handle, which fills the form from the record, sets the default
 * toggle from the count, and finishes after a save or delete with BaseListActivity.needReload set.
 * fillForm writes the shared fields stateValue, defaultValue, branchId, tel, link and isSys, which
 * save, onClick and the contact listeners then read.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextWatcher;
import android.text.Editable;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.adapter.WarehouseAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarehouseSaveActivity extends BaseActivity implements View.OnClickListener{
    FormEditText shortNameEdit;
    private String tag = "WarehouseSaveActivity";
    BorrowInService warehouseService = null;
    /**
     * Set to this in onCreate; the toasts in handle and onClick use it.
     */
    private Context context = null;
    String warehouseId = "";
    private TitleBarView titleBar = null;
    /**
     * 0 means enabled and 1 disabled: fillForm shows the able image for 0, and the state toggle in
     * onClick flips between the two values.
     */
    private int stateValue = 0;
    /**
     * 1 marks the default warehouse; the count reply presets it, and fillForm overwrites it from
     * the record.
     */
    private int defaultValue = 0;
    private ImageView stateImage = null;
    private ImageView defaultImage = null;
    /**
     * True while an existing warehouse is shown as a detail; EditClickListener clears it to switch
     * the same screen to editing.
     */
    boolean readOnly = false;
    private LinearLayout deleteLayout = null;
    private DropDownView storeDropDown = null;
    /**
     * The selected store id, which save refuses when empty. A new form starts with the session's
     * branch, fillForm takes the record's BranchId, and a branch picker result replaces it.
     */
    private String branchId = "";
    private String branchName = "";
    private LinearLayout contactGroup = null;
    /**
     * Returns the value as a string, or "" when the key is absent or getString throws, so callers
     * can set it straight into a field.
     */
    private String getJsonString(JSONObject json, String key)
    {
        String value = "";
        if (json.has(key)) {
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
    private void init(){
        warehouseService = new BorrowInService(this);
        warehouseId = getIntent().getStringExtra("warehouseId");
        // A non-empty id means an existing warehouse, first shown read-only; no id means a new
        // warehouse. initViews repeats the same test to choose its mode.
        if(StringUtils.isNotEmpty(warehouseId))
            readOnly = true;
        else
            readOnly = false;

        initViews();
    }

    /**
     * 初始化界面
     */
    final void initViews(){
        titleBar = (TitleBarView)findViewById(R.id.titleBar);
        deleteLayout = (LinearLayout)findViewById(R.id.delete_warehouse);
        storeDropDown = (DropDownView)findViewById(R.id.stores);
        // Only role 1 sees the store picker; other roles keep the branch from the session on a new
        // form, or from the record.
        if(CommonUtil.getRole() == 1)
            storeDropDown.setVisibility(View.VISIBLE);
        else
            storeDropDown.setVisibility(View.GONE);

        deleteLayout.setOnClickListener(this);
        storeDropDown.setOnClickListener(this);
        contactGroup = (LinearLayout)findViewById(R.id.contact_group);
        // Asked on every initViews call, including after the edit button; its reply sets
        // defaultValue and the default image from the count, replacing what fillForm set if the
        // reply comes later.
        warehouseService.queryWarehouseCount();
        if(StringUtils.isNotEmpty(warehouseId))
        {
            // readOnly gives a detail view with an edit button and no delete row; after
            // EditClickListener clears it, the title bar offers save and the delete row appears.
            if(readOnly)
            {
                titleBar.setTitle("仓库详细");
                titleBar.setRightFirstButton(R.drawable.title_edit_btn, new EditClickListener(this), "编辑");
                deleteLayout.setVisibility(View.GONE);

            }else
            {
                titleBar.setTitle("编辑仓库");
                titleBar.setRightFirstButton(R.drawable.title_finish_btn, new SaveClickListener(this), "保存");
                deleteLayout.setVisibility(View.VISIBLE);

            }
        }else
        {
            titleBar.setTitle("新增仓库");
            // A new warehouse starts in the session's branch, shown preselected in the picker.
            branchId = AppSession.getInstance().getBranchId();
            branchName = AppSession.getInstance().getBranchName();
            storeDropDown.setSelectedValue(branchId,branchName);
            // NewSaveClickListener adds nothing to SaveClickListener, so both modes run save,
            // which sends this.warehouseId, empty or null here.
            titleBar.setRightFirstButton(R.drawable.title_finish_btn, new NewSaveClickListener(this), "保存");
            deleteLayout.setVisibility(View.GONE);
        }
        stateImage = (ImageView)findViewById(R.id.state_image);
        stateImage.setOnClickListener(this);

        defaultImage = (ImageView)findViewById(R.id.default_img);
        defaultImage.setOnClickListener(this);

        try {
            // For an existing warehouse the record is requested on each initViews call, so
            // switching to edit refills the form from the server with the fields now editable.
            if(StringUtils.isNotEmpty(warehouseId))
                warehouseService.queryWarehouseById(warehouseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        shortNameEdit = (FormEditText)findViewById(R.id.warehouseShortName);
        shortNameEdit.addTextWatcher(new ShortNameWatcher(this));
    }

    /**
     * 保存仓库数据提交服务端进行修改
     */
    final void save()
    {
        try {
            // Field ids and variable names cross over: link is read from the warehouseTel field,
            // tel from the warehouseMail field (validated under the email label), and Fax further
            // down from warehouseLink.
            String shortName = shortNameEdit.getText().trim();
            String code = ((FormEditText)findViewById(R.id.warehouseCode)).getText();
            String link = ((FormEditText)findViewById(R.id.warehouseTel)).getText();
            String tel = ((FormEditText)findViewById(R.id.warehouseMail)).getText();
            String zipcode = ((FormEditText)findViewById(R.id.warehouseZipcode)).getText();

            // Each entry gives FieldValidator a label, a required flag, the value and an optional
            // TYPE: the name is required, while the email (type 2) and zip code (type 3) are only
            // type-checked. On failure the validator's message is alerted and nothing is sent.
            JSONArray vArray = new JSONArray();

            vArray.put(new JSONObject()
                    .put(FieldValidator.LABEL, "仓库名称")
                    .put(FieldValidator.REQUIRED, true)
                    .put(FieldValidator.VALUE, shortName));

            vArray.put(new JSONObject()
                    .put(FieldValidator.LABEL, "邮箱")
                    .put(FieldValidator.REQUIRED, false)
                    .put(FieldValidator.VALUE, tel)
                    .put(FieldValidator.TYPE, 2));

            vArray.put(new JSONObject()
                    .put(FieldValidator.LABEL, "邮编")
                    .put(FieldValidator.REQUIRED, false)
                    .put(FieldValidator.VALUE, zipcode)
                    .put(FieldValidator.TYPE, 3));

            JSONObject vResult = FieldValidator.validate(vArray);

            if(!vResult.getBoolean(FieldValidator.VALID))
            {
                alert(vResult.getString(FieldValidator.MESSAGE));
                return;
            }
            // Checks run in order and only the first failing one alerts: a disabled default
            // warehouse (stateValue 1 with defaultValue 1), then an empty branchId, then a code
            // that is non-empty and fails isValidCode. An empty code passes.
            if (1 == stateValue && defaultValue == 1) {
                alert("默认仓库不能设为停用。");
            } else if(StringUtils.isEmpty(branchId))
            {
                alert("请选择所属门店");
            }else if(StringUtils.isNotEmpty(code) && !(StringUtils.isValidCode(code)))
            {
                alert("请输入正确的编号，如：字母,数字,下划线,横线");
            }else
            {
                String Fax = ((FormEditText)findViewById(R.id.warehouseLink)).getText();
                String address = ((FormEditText)findViewById(R.id.warehouseAddress)).getText();
                String remark = ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();
                String CompanyId = AppSession.getInstance().getCompanyId();
                String StaffId = AppSession.getInstance().getStaffId();
                String AccountId = AppSession.getInstance().getAccountId();
                // submitting blocks a second save while one is pending; handle clears it when a
                // save succeeds and on any failed response.
                if (!submitting) {
                    submitting = true;
                    warehouseService.saveWarehouse(branchId, defaultValue, this.warehouseId, code, shortName, "", Fax, link, zipcode, tel, address,remark,CompanyId,StaffId,AccountId, stateValue);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Filled by fillForm from the record's TEL and LINKMAN, and read by the phone, message and
     * contact listeners.
     */
    String tel = "";
    String link = "";
    /**
     * Starts at "0", so a new form's state toggle and delete checks pass; fillForm replaces it
     * with the record's IsSys.
     */
    private String isSys = "0";
    public void fillForm(ServerResponse sr) throws JSONException
    {
        // DATA must be a JSON object. Text fields use getJsonString, so missing keys become empty,
        // but STATE and IS_DEFAULT use getString, which throws JSONException when absent; handle
        // catches it and the rest of the form stays unfilled.
        JSONObject cJson = sr.getData().getJSONObject(ServerResponse.DATA);
        FormRemarkEditText remark = ((FormRemarkEditText)findViewById(R.id.remark));
        FormEditText code = (FormEditText)findViewById(R.id.warehouseCode);
        FormEditText Fax = (FormEditText)findViewById(R.id.warehouseLink);
        tel = getJsonString(cJson,WarehouseAdapter.TEL);
        link = getJsonString(cJson,WarehouseAdapter.LINKMAN);
        FormEditText cLink = (FormEditText)findViewById(R.id.warehouseTel);
        FormEditText zipcode = (FormEditText) findViewById(R.id.warehouseZipcode);
        FormEditText mail = (FormEditText) findViewById(R.id.warehouseMail);
        FormEditText address = (FormEditText) findViewById(R.id.warehouseAddress);
        // The branch name comes under BranchListAdapter's BRANCH_NAME key, not a warehouse key.
        branchName = getJsonString(cJson,BranchListAdapter.BRANCH_NAME);
        remark.setText(getJsonString(cJson,WarehouseAdapter.REMARK));
        shortNameEdit.setText(getJsonString(cJson,WarehouseAdapter.WAREHOUSE_NAME));
        code.setText(getJsonString(cJson,WarehouseAdapter.WAREHOUSE_CODE));
        // LINKMAN goes into the warehouseLink field and TEL into warehouseTel, the fields save
        // reads back as Fax and link.
        Fax.setText(link);
        cLink.setText(tel);
        zipcode.setText(getJsonString(cJson,WarehouseAdapter.ZIPCODE));
        mail.setText(getJsonString(cJson,WarehouseAdapter.EMAIL));
        address.setText(getJsonString(cJson,WarehouseAdapter.ADDRESS));
        stateValue = StringUtils.toInt(cJson.getString(WarehouseAdapter.STATE));
        defaultValue = StringUtils.toInt(cJson.getString(WarehouseAdapter.IS_DEFAULT));
        isSys = getJsonString(cJson,"IsSys");
        branchId = getJsonString(cJson,"BranchId");
        // The two flags have opposite senses: state 0 shows the able image, while for the default
        // flag 1 shows it.
        if (stateValue ==0) {
            stateImage.setImageResource(R.drawable.able);
            ((TextView)findViewById(R.id.is_state_text)).setText("启用");
        }else {
            stateImage.setImageResource(R.drawable.unable);
            ((TextView)findViewById(R.id.is_state_text)).setText("停用");
        }

        if(1 == defaultValue){
            defaultImage.setImageResource(R.drawable.able);
            ((TextView)findViewById(R.id.is_default_text)).setText("开启");
        }else {
            defaultImage.setImageResource(R.drawable.unable);
            ((TextView)findViewById(R.id.is_default_text)).setText("关闭");
        }
        // Read-only mode locks the fields and swaps both toggles for their text labels.
        if(readOnly)
        {
            ((TextView)findViewById(R.id.is_state_label)).setText("状态");
            storeDropDown.setTextValue(branchName, false);
            storeDropDown.setEditableState(false,false);
            shortNameEdit.setEditMode(false,true);
            code.setEditMode(false, false);
            Fax.setEditMode(false, false);
            cLink.setEditMode(false, false);
            zipcode.setEditMode(false, false);
            mail.setEditMode(false, false);
            address.setEditMode(false, false);
            defaultImage.setVisibility(View.GONE);
            findViewById(R.id.is_default_text).setVisibility(View.VISIBLE);
            stateImage.setVisibility(View.GONE);
            findViewById(R.id.is_state_text).setVisibility(View.VISIBLE);
            remark.setCanEdit(false);
            // The contact row for calling, messaging and adding a contact appears only when TEL is
            // non-empty.
            if(StringUtils.isNotEmpty(tel))
            {
                contactGroup.setVisibility(View.VISIBLE);
                LinearLayout phone = (LinearLayout)findViewById(R.id.phone);
                LinearLayout message = (LinearLayout)findViewById(R.id.messgage);
                LinearLayout namecard = (LinearLayout)findViewById(R.id.name_card);
                phone.setOnClickListener(new PhoneClickListener(this));
                message.setOnClickListener(new MessageClickListener(this));
                namecard.setOnClickListener(new NameCardClickListener(this));
            }

        }else
        {
            // Editing hides the contact row and shows both toggles in place of their text labels.
            storeDropDown.setTextValue(branchName, true);
            storeDropDown.setEditableState(true,false);
            shortNameEdit.setEditMode(true, true);
            code.setEditMode(true, false);
            contactGroup.setVisibility(View.GONE);
            Fax.setEditMode(true, false);
            cLink.setEditMode(true, false);
            zipcode.setEditMode(true, false);
            mail.setEditMode(true, false);
            address.setEditMode(true, false);
            defaultImage.setVisibility(View.VISIBLE);
            findViewById(R.id.is_default_text).setVisibility(View.GONE);
            stateImage.setVisibility(View.VISIBLE);
            findViewById(R.id.is_state_text).setVisibility(View.GONE);
            remark.setCanEdit(true);
        }

    }

    private boolean submitting = false;
    @Override
    public void handle(Object data, MessageType mt) {
        try {
            if(data instanceof ServerResponse)
            {
                ServerResponse sr = (ServerResponse)data;
                if(sr.getData().getBoolean(ServerResponse.SUCCESS))
                {
                    if("ACT_WareHouse_QueryWareHouseById".equals(sr.getAction()))
                    {
                        fillForm(sr);
                    }else if("ACT_WareHouse_SaveWareHouse".equals(sr.getAction()))
                    {
                        // After an existing warehouse is saved, a fresh detail screen with the
                        // same id is started before this one finishes; a new warehouse just
                        // finishes.
                        String retMessage = sr.getData().getString(ServerResponse.MESSAGE);
                        Toast.makeText(context, retMessage, Toast.LENGTH_LONG).show();
                        if(StringUtils.isNotEmpty(this.warehouseId))
                        {
                            Intent intent = new Intent();
                            intent.putExtra("warehouseId", this.warehouseId);
                            intent.setAction(IntentActions.ACTION_WAREHOUSE_DETAIL);
                            startActivity(intent);
                        }

                        // The list screen checks this static flag in onRestart and reloads once.
                        BaseListActivity.needReload = true;
                        this.submitting = false;
                        finish();
                    }else if("ACT_WareHouse_QueryWareHouseCount".equals(sr.getAction()))
                    {
                        // A count of 0 turns the default flag on and any other count turns it off;
                        // for example 0 gives defaultValue 1 and 3 gives 0.
                        int count = sr.getData().getInt(ServerResponse.DATA);
                        if(count == 0){
                            defaultValue = 1;
                            defaultImage.setImageResource(R.drawable.able);
                        }else {
                            defaultValue = 0;
                            defaultImage.setImageResource(R.drawable.unable);
                        }
                    }else if("ACT_WareHouse_RemoveWareHouseById".equals(sr.getAction()))
                    {
                        ToastUtil.showToast(this,sr.getData().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
                        BaseListActivity.needReload = true;
                        finish();
                    }
                }else
                {
                    // Any failed response, not only a save, clears submitting so save can be
                    // pressed again, and shows the server message in a dialog.
                    this.submitting = false;
                    sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the branch picker, is handled, and only result code 1 counts as a
        // selection, with the id under SelectedId and the name under Name.
        switch (requestCode){
            case 0:
                if (resultCode == 1) {
                    branchId = data.getStringExtra("SelectedId");
                    branchName = data.getStringExtra("Name");
                    storeDropDown.setTextValue(branchName, true);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.state_image)
        {
            // The state can change only while isSys is "0"; otherwise a toast refuses. The default
            // toggle below has no such check.
            if("0".equals(isSys))
            {
                if(stateValue == 0)
                {
                    stateImage.setImageResource(R.drawable.unable);
                    stateValue = 1;
                }else
                {
                    stateImage.setImageResource(R.drawable.able);
                    stateValue = 0;
                }
            }else
            {
                Toast.makeText(context, "主仓库不能停用", Toast.LENGTH_LONG).show();
            }

        }else if(v.getId() == R.id.default_img)
        {
            if(1 == defaultValue){
                defaultImage.setImageResource(R.drawable.unable);
                defaultValue = 0;
            }else {
                defaultImage.setImageResource(R.drawable.able);
                defaultValue = 1;
            }
        }else if(v.getId() == R.id.delete_warehouse)
        {
            // Deletion is offered only when isSys is "0", the same rule the list screen applies to
            // IS_SYS.
            if("0".equals(isSys))
            {
                confirm("确定要删除当前的仓库吗？", new DeleteConfirmListener(this));
            }else
            {
                alert("默认仓库不允许删除");
            }
        }else if(v.getId() == R.id.stores)
        {
            // The picker opens only while editing; it receives the current branch and ClassType,
            // and its answer returns through onActivityResult with request code 0.
            if(!readOnly)
            {
                Intent intent = new Intent();
                intent.putExtra("SelectedId", branchId);
                intent.putExtra("Name", branchName);
                intent.putExtra("ClassType", IntentActions.ACTION_WAREHOUSE_DETAIL);
                intent.setAction(IntentActions.ACTION_BRANCH_SELECT);
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because initViews looks up every view with
        // findViewById.
        setContentView(R.layout.warehouse_save);
        context = this;
        init();
    }

    /**
     * The title bar's edit button on the read-only detail: turns the form into the editor.
     */
    static class EditClickListener implements View.OnClickListener {
        WarehouseSaveActivity activity;

        EditClickListener(WarehouseSaveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Clears readOnly and reruns initViews, which rebuilds the title bar as an editor and
            // requests the record again, so fillForm makes the fields editable.
            activity.readOnly = false;
            activity.initViews();
        }
    }

    /**
     * The title bar's save button.
     */
    static class SaveClickListener implements View.OnClickListener {
        WarehouseSaveActivity activity;

        SaveClickListener(WarehouseSaveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.save();
        }
    }

    /**
     * The title bar's save button for a new warehouse.
     */
    static class NewSaveClickListener extends SaveClickListener {
        NewSaveClickListener(WarehouseSaveActivity activity) {
            super(activity);
        }
    }

    /**
     * Keeps the warehouse name within 20 characters as it is typed.
     */
    static class ShortNameWatcher implements TextWatcher {
        WarehouseSaveActivity activity;

        ShortNameWatcher(WarehouseSaveActivity activity) {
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
            // For example, pasting 25 characters keeps the first 20; the delete fires
            // afterTextChanged again, which then finds length 20 and stops.
            if (s.length() > 20)
                s.delete(20, s.length());
        }
    }

    /**
     * Calls the warehouse's phone.
     */
    static class PhoneClickListener implements View.OnClickListener {
        WarehouseSaveActivity activity;

        PhoneClickListener(WarehouseSaveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            try {
                // ACTION_CALL dials at once and needs the call permission; any exception, such as
                // a refused permission, is only printed.
                activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + activity.tel)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a text message to the warehouse's phone.
     */
    static class MessageClickListener implements View.OnClickListener {
        WarehouseSaveActivity activity;

        MessageClickListener(WarehouseSaveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The smsto: URI opens a messaging app with tel as the recipient.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + activity.tel)));
        }
    }

    /**
     * Adds the warehouse's contact and phone to the phone's contacts.
     */
    static class NameCardClickListener implements View.OnClickListener {
        WarehouseSaveActivity activity;

        NameCardClickListener(WarehouseSaveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Opens the contacts insert screen prefilled with tel as the phone and link as the
            // name.
            Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, activity.tel);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, activity.link);
            activity.startActivity(intent);
        }
    }

    /**
     * Deletes this warehouse once the user confirms.
     */
    static class DeleteConfirmListener implements DialogInterface.OnClickListener {
        WarehouseSaveActivity activity;

        DeleteConfirmListener(WarehouseSaveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Removes the warehouse by this screen's warehouseId; handle then toasts, sets
                // needReload and finishes.
                activity.warehouseService.removeWarehouse(activity.warehouseId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
