/*
 * Lets the user add a new unit or view and edit an existing one, depending on whether the
 * launching intent carries a "UnitId" extra. onCreate binds the views, then initData checks
 * permissions, sets the title and title-bar button, and for an existing unit sends a detail query
 * whose reply reaches handle and is shown read-only by fillUnitData. Clicks on two icons toggle
 * stopState and decimalState, which saveUnit sends together with the trimmed name and the remark
 * once validation passes. The saving flag blocks a second save request until handle gets a
 * successful save reply or any failed reply. After a successful save or removal, handle flags a
 * list screen to reload, chosen by the "ClassType" extra, and closes the page.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.IConfirmCallBack;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.adapter.UnitKeys;
import com.obbedor.wise.seller.activity.common.CommonSelectActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存单位信息
 */
public class UnitSaveActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Created in initData; every query, save and remove goes through it, and handle processes the
     * replies by action name.
     */
    BorrowInService request = null;

    // 单位ID
    String unitId = "";

    // 标题栏对象
    TitleBarView titleBar = null;
    // 当前模块的权限编码
    private String permissionCode = "140104";
    // 单位名称
    private String unitName = "";

    /**
     * Holds the unit name; saveUnit reads it trimmed and validates it as required.
     */
    private FormEditText nameInput = null;
    FormRemarkEditText remarkInput = null;

    // 状态 0启用 1停用
    private int stopState = 0;

    // 是否开启小数位
    private int decimalState = 0;

    // 启用、停用checkbox
    ImageView stopStateImg = null;

    // 是否开启小数位checkbox
    ImageView decimalStateImg = null;

    /**
     * Hidden on load in both modes; shown only after the edit button is pressed by a user who also
     * has delete permission.
     */
    LinearLayout deleteLayout = null;

    /**
     * Taken from the "ClassType" extra; after a save it decides which list screen is flagged for
     * refresh, and when empty neither is flagged.
     */
    private String classType = "";
    // 防止重复提交保存
    private boolean saving = false;

    /**
     * Locks or unlocks the name, the remark and both toggle icons together, so the form is either
     * fully editable or fully read-only.
     */
    private void setEditable(boolean enable)
    {
        if(enable){

            nameInput.setEditMode(true,true);
            stopStateImg.setClickable(true);
            decimalStateImg.setClickable(true);

            remarkInput.setCanEdit(true);
        }else{

            remarkInput.setCanEdit(false);
            nameInput.setEditMode(false,true);
            stopStateImg.setClickable(false);
            decimalStateImg.setClickable(false);
        }
    }

    /**
     * Must run before initData, which uses titleBar and deleteLayout and so needs them already
     * bound.
     */
    private void initViews()
    {
        // 标题栏对象
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        deleteLayout = (LinearLayout)findViewById(R.id.delete_unit);
        // 单位名称
        nameInput = (FormEditText) findViewById(R.id.unit_name);
        // 状态是否启用
        stopStateImg = (ImageView) findViewById(R.id.stop_state_img);
        // 是否开启小数位
        decimalStateImg = (ImageView) findViewById(R.id.decimal_state_img);
        // 备注
        remarkInput = (FormRemarkEditText) findViewById(R.id.remark);

        deleteLayout.setOnClickListener(this);
        stopStateImg.setOnClickListener(this);
        decimalStateImg.setOnClickListener(this);

    }

    /**
     * A present "UnitId" extra means detail mode; without it the screen opens empty and editable
     * for a new unit, and unitId stays empty.
     */
    private void initData()
    {
        request = new BorrowInService(UnitSaveActivity.this);
        if (getIntent().hasExtra("ClassType")) {
            classType = getIntent().getStringExtra("ClassType");
        }

        if (getIntent().hasExtra("UnitId")) {
            // 单位 权限编码 140104
            if (!PermissionUtil.hasPermission(permissionCode, PermissionUtil.PERM_VIEW)) {
                CommonUtil.showToast(this,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
                this.finish();
                return;
            }
            titleBar.setTitle("单位详细");
            unitId = getIntent().getStringExtra("UnitId");
            deleteLayout.setVisibility(View.GONE);
            try {
                // Only sends the query; the form is filled later, when handle receives the
                // ACT_QUERY_UNIT reply. On JSONException the trace is printed and the form stays
                // empty.
                request.queryUnitDetail(unitId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Without edit permission no button is added, so the detail form stays read-only.
            if (PermissionUtil.hasPermission(permissionCode, PermissionUtil.PERM_EDIT)) {
                // The edit button unlocks the form, shows the delete row to a user who may delete,
                // and replaces itself with a save button, so a second tap saves.
                titleBar.setRightFirstButton(R.drawable.title_edit_btn, new View.OnClickListener() {
                    public void onClick(View v) {
                        setEditable(true);
                        if (PermissionUtil.hasPermission(permissionCode, PermissionUtil.PERM_DELETE))
                            deleteLayout.setVisibility(View.VISIBLE);
                        titleBar.setRightFirstButton(R.drawable.title_finish_btn, new View.OnClickListener() {
                            public void onClick(View v) {
                                saveUnit();
                            }
                        },"保存");
                    }
                },"编辑");
            }
        } else {
            deleteLayout.setVisibility(View.GONE);
            setEditable(true);
            titleBar.setTitle("新增单位");
            titleBar.setRightFirstButton(R.drawable.title_finish_btn, new View.OnClickListener() {
                public void onClick(View v) {
                    saveUnit();
                }
            },"保存");
        }
    }

    /**
     * For stopState, 0 means enabled and shows the "able" drawable; any other value shows
     * "unable".
     */
    private void updateStopStateIcon()
    {
        if (stopState == 0) {
            stopStateImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.able));
        } else {
            stopStateImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.unable));
        }
    }

    /**
     * The sense is the reverse of the stop flag: decimalState 1 (decimals on) shows "able", and 0
     * shows "unable".
     */
    private void updateDecimalStateIcon()
    {
        if (decimalState == 1) {
            decimalStateImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.able));
        } else {
            decimalStateImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.unable));
        }
    }

    /**
     * Builds a one-field validation array for the name. For example, an input of "   " trims to
     * "", fails the required check, and the validator's message is shown with no request sent.
     */
    public void saveUnit()
    {
        try {
            unitName = nameInput.getText().trim();

            JSONArray array = new JSONArray();
            array.put(new JSONObject().put(FieldValidator.PARAM_NAME, "单位名称")
                    .put(FieldValidator.PARAM_REQUIRED, true).put(FieldValidator.PARAM_VALUE, unitName));
            JSONObject validate = FieldValidator.validate(array);

            if(!validate.getBoolean(FieldValidator.PARAM_IS_PASS)){
                alert(validate.getString(FieldValidator.PARAM_MESSAGE));
            }else{
                String userId = AppSession.getCurrentUser().getUserId();
                // The user name is lower-cased with the device's default locale before it is sent.
                String userName = AppSession.getCurrentUser().getUserName().toLowerCase(Locale.getDefault());
                String productId = AppSession.getCurrentUser().getProductId();
                String remark = remarkInput.getText().toString();
                // Guards against double submission: a second tap before the reply is ignored,
                // because handle resets saving only when a reply arrives.
                if(!saving){
                    saving = true;
                    // An empty unitId here marks a new unit. The flags are sent as strings, so
                    // decimalState 1 becomes "1".
                    request.saveUnit(unitId, userId, userName,
                            unitName, "" + decimalState, remark, productId, "" + stopState);
                }
            }

        } catch (Exception e) {
            CommonUtil.showToast(this,"保存单位失败", Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }

    /**
     * The server returns both flags as strings, so they are parsed to ints, e.g. "1" becomes 1 for
     * decimalState.
     */
    public void fillUnitData(ServerResponse message)
            throws JSONException
    {
        JSONObject data = message.getData().getJSONObject(ServerResponse.PARAM_DATA);
        unitName = data.getString(UnitKeys.PARAM_UNIT_NAME);
        decimalState = Integer.parseInt(data.getString(UnitKeys.PARAM_IS_DECIMAL));
        stopState = Integer.parseInt(data.getString(UnitKeys.PARAM_IS_STOP));
        String remark = data.getString(UnitKeys.PARAM_REMARK);

        ((TextView)findViewById(R.id.is_state_lable)).setText("状态");

        if(stopState == 0){
            ((TextView)findViewById(R.id.is_state_text)).setText("启用");
        }else{
            ((TextView)findViewById(R.id.is_state_text)).setText("停用");
        }

        if(1 == decimalState){
            ((TextView)findViewById(R.id.is_decimal_text)).setText("开启");
        }else{
            ((TextView)findViewById(R.id.is_decimal_text)).setText("关闭");
        }


        remarkInput.setText(remark);
        // Detail mode swaps each toggle icon for a text label that shows the loaded state.
        stopStateImg.setVisibility(View.GONE);
        findViewById(R.id.is_state_text).setVisibility(View.VISIBLE);
        decimalStateImg.setVisibility(View.GONE);
        findViewById(R.id.is_decimal_text).setVisibility(View.VISIBLE);
        nameInput.setText(unitName);
        // The loaded record starts read-only until the edit button calls setEditable(true).
        setEditable(false);

        // Sets the icon backgrounds to match the loaded values.
        updateStopStateIcon();
        updateDecimalStateIcon();
    }

    public void closePage()
    {
        finish();
    }

    /**
     * Ignores senders other than ServerResponse. A successful reply is dispatched by action name;
     * an unsuccessful one, of any action, goes to the else branch.
     */
    @Override
    public void handle(Object sender, MessageType type)
    {
        try {
            if ((sender instanceof ServerResponse)) {
                ServerResponse message = (ServerResponse) sender;
                if (message.getData().getBoolean(ServerResponse.PARAM_IS_SUCCESS)) {
                    if ("ACT_UnitSetting_SaveUnit".equals(message.getActionName())) {
                        saving = false;
                        Toast.makeText(this, message.getData().getString(ServerResponse.PARAM_MESSAGE),
                                Toast.LENGTH_LONG).show();
                        // Only a save started from the unit list sets
                        // BaseTabListActivity.needReload; one started from the common select
                        // screen sets CommonSelectActivity.needRefresh instead.
                        if(classType.equals(AppConstants.UNIT_LIST))
                        {
                            // 新增单位后打开单位详细
                            if(StringUtils.isEmpty(unitId))
                            {
                                // After adding a unit, its detail screen opens with the new id
                                // read from the reply's "Data" object, then this page closes.
                                Intent intent = new Intent();
                                intent.putExtra("ClassType", AppConstants.UNIT_LIST);
                                intent.putExtra("UnitId", message.getData().getJSONObject("Data").getString("UnitId"));
                                intent.setAction(AppConstants.ACTION_UNIT_DETAIL);
                                startActivity(intent);
                            }
                            BaseTabListActivity.needReload = true;
                        }else if(classType.equals(AppConstants.COMMON_SELECT)) {
                            CommonSelectActivity.needRefresh = true;
                        }
                        closePage();
                    }else if (BorrowInService.ACT_QUERY_UNIT.equals(message.getActionName())) {
                        fillUnitData(message);
                    }else if ("ACT_UnitSetting_RemoveUnit".equals(message.getActionName())) {
                        CommonUtil.showToast(this, message.getData().getString(ServerResponse.PARAM_MESSAGE),
                                Toast.LENGTH_LONG);

                        BaseTabListActivity.needReload = true;
                        closePage();
                    }
                }else{
                    // Resets the guard so the user can retry, and shows the server's message as a
                    // dialog.
                    saving = false;
                    sendMessageToActivity(message.getData().getString(ServerResponse.PARAM_MESSAGE),
                            MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.stop_state_img:
                // Toggles only between 0 and 1; any other value stays unchanged. For example, 0
                // becomes 1 and the icon switches to "unable".
                if (stopState == 0) {
                    stopState = 1;
                } else if (stopState == 1) {
                    stopState = 0;
                }

                updateStopStateIcon();
                break;
            case R.id.decimal_state_img:

                // Same toggle for the decimal flag; 0 becomes 1 and the icon switches to "able".
                if (decimalState == 0) {
                    decimalState = 1;
                } else if (decimalState == 1) {
                    decimalState = 0;
                }

                updateDecimalStateIcon();

                break;
            case R.id.delete_unit:
                // Removal is sent only after the user confirms; its reply is handled in the remove
                // branch of handle.
                confirm("确定要删除该单位？",new IConfirmCallBack() {
                    @Override
                    public void onCall() {
                        try {
                            request.removeUnit(unitId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * The layout must be set before initViews looks up the views, and initViews must run before
     * initData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unit_save);
        initViews();
        initData();
    }
}
