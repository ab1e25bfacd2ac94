/*
 * Builds and submits a stock-in bill on one screen, keeping its rows in the static itemList. The
 * rows come either from a bill passed as JSON in the "IOObj" extra, or, when an "IOId" extra is
 * given, from a detail query whose reply bindDetail loads. Every server reply comes back through
 * handle, which dispatches on the action name. Saving is a chain: checkAndSubmit validates the
 * rows and the handler and calls querySOBState; a reply for ACTION_CHECK_STATE reaches
 * handleState, which submits only when the state is 1 or offlineMode is set. A successful add
 * clears the rows and raises reload flags on list screens, while dialogs and clicks go through
 * small static listener classes that hold the activity.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.IOBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IOInAddActivity extends BaseActivity implements View.OnClickListener {
    private String logTag = "IOInAddActivity";
    BorrowInService IOInService = null;
    ActionConstants commonBusiness = null;
    IOBusiness ioBusiness = null;
    boolean offlineMode = false;
    /**
     * Static, so the rows outlive this activity instance and are shared with any screen that reads
     * the field; every exit path and initViews clear it so a new visit does not inherit stale
     * rows.
     */
    public static List<Map<String, Object>> itemList = new ArrayList<Map<String,Object>>();
    // the same list under the name SNAddActivity reads
    public static List productList = itemList;
    private String userId = "";
    private DropDownView userView = null;
    private TitleBarView titleBar = null;
    /**
     * Set from the "IOId" extra in initViews, where an empty value means a bill passed as JSON.
     * After a successful add, handle overwrites it with the new bill's ID, which
     * PrintConfirmListener sends as "BillKey".
     */
    String ioId = "";//当前单据关联的ID，如果是修改和复制则为单据id ，如果是新增则为空
    String billId = "";
    boolean isBuyReturn = false;//是否是采购退货
    /**
     * Guards against a second submitIn. It is set in handleState and cleared only in handle when
     * an add or print-setting reply reports failure.
     */
    private boolean submitting = false;
    /**
     * Holds the source bill, from the "IOObj" extra or from the detail reply. handleState and the
     * handler picker read its IDs, so it must be loaded before saving.
     */
    JSONObject ioJson = null;
    /**
     * Only fillFromIoJson assigns this, so on the copy path it stays "" when passed to the handler
     * picker.
     */
    private String branchId = "";//单据所属机构
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.io_in_save);
        
        // The timeout check is skipped for login type 2.
        if(2 != PermissionUtil.getLoginType() && AppSession.getInstance().isTimeout())
          this.showTimeoutDialog();

        // The services are created before initViews because initViews and initDefaults already
        // send requests through ioBusiness and IOInService.
        IOInService = new BorrowInService(this);
        commonBusiness = new ActionConstants(this);
        ioBusiness = new IOBusiness(this);
        
        initViews();

    }

    private void exitPage(boolean autoReturn) {
        // Asks only when rows exist. Confirming goes through clearAndFinish, which empties the
        // static list; with no rows the screen just closes.
        if(itemList.size() > 0)
            confirm("您的数据未保存，确定离开?","确定","取消",new ConfirmExitListener(this,autoReturn),
                    new CancelDialogListener(this));
        else {
            this.finish();
            itemList.clear();
        }
    }
    
    private void initViews() {
        // Clears first so rows from an earlier visit do not mix into this bill. The state branch
        // in handleState that re-runs initViews therefore also drops the current rows.
        itemList.clear();
        titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
        ioId = this.getIntent().getStringExtra("IOId");
        if(StringUtils.isEmpty(ioId))
            titleBar.setTitle("新增入库");
        else
            titleBar.setTitle("复制新增入库");
        titleBar.setRightButton(R.drawable.title_finish_btn, new SaveClickListener(this),"保存");
        
        userView = (DropDownView) findViewById(R.id.ioUser);
        userView.setOnClickListener(this);
        // Called before the rows are loaded, as the inline note asks, because checkAndSubmit later
        // branches on the isOpenSn flag.
        queryIsOpenSn();//先判断是否开启了序列号
        titleBar.setBtnLeftOnClickListener(new BackClickListener(this));
        initDefaults();
        findViewById(R.id.show_base_data).setOnClickListener(this);
        
        // Copy path: the handler defaults to the session user, and bindDetail replaces it with the
        // bill's own handler once the detail reply arrives through handle.
        if(StringUtils.isNotEmpty(ioId)){
            //如果是复制，表示肯定走入这里
            AppSession session = AppSession.getInstance();
            String userNameCurrent = session.getUserName();
            userId = session.getUserId();
            userView.setSelectedValue(userId, userNameCurrent);
            try {
                ioBusiness.queryDetail("1", ioId);//获取单据详情
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            try {
                // Any JSONException here only prints a trace, leaving the form empty with ioJson
                // possibly null.
                ioJson = new JSONObject(this.getIntent().getStringExtra("IOObj"));
                fillFromIoJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void handlePrintSetting(ServerResponse so) throws JSONException {
        JSONObject json = so.getJson().getJSONObject(ServerResponse.DATA);
        boolean hasData = json.getBoolean("HasData");
        // Defaults to "0", so a reply with HasData false never offers printing. Example: HasData
        // true with NowPrint "1" and print permission on inMenuId opens the print question; any
        // other combination closes the screen.
        String NowPrint = "0";	//保存后是否直接提示打印
        if(hasData){
            JSONObject settingData = json.getJSONObject("SettingData");
            NowPrint = settingData.getString("NowPrint");
        }
        if("1".equals(NowPrint) && PermissionUtil.hasPermission(inMenuId, PermissionUtil.PERM_PRINT)){
            confirm("立即打印该单据吗？", "确定","取消", new PrintConfirmListener(this),new PrintCancelListener(this));
        }else
            finish();
    }

    /**
     * Loads the bill passed in "IOObj". Item values are copied as the raw JSON objects (numbers
     * stay numbers), unlike bindDetail, which stores strings. A JSONException stops the fill
     * part-way and leaves earlier fields set.
     */
    private void fillFromIoJson() {
        try {
            billId = ioJson.getString(IOKeys.IOId);
            isBuyReturn = ioJson.getBoolean(IOKeys.IsBuyReturn);
            branchId = ioJson.getString(IOKeys.BranchId);
            
            ((FormEditText) findViewById(R.id.RelateNo)).setText(ioJson.getString(IOKeys.RelateNo));
            ((FormEditCanRunText)findViewById(R.id.warehouse)).setText(PermissionUtil.formatWarehouse(ioJson.getString(IOKeys.WarehouseCode), ioJson.getString(IOKeys.WarehouseName)));
            // An empty SupplierId hides the field. SupplierType "1" labels it 客户 and "2" 供应商; any
            // other type keeps the layout's label.
            if(StringUtils.isNotEmpty(ioJson.getString(IOKeys.SupplierId))){
                ((FormEditText) findViewById(R.id.supplierId)).setText(ioJson.getString(IOKeys.SupplierId));
                if("1".equals(ioJson.getString(IOKeys.SupplierType)))
                    ((FormEditText) findViewById(R.id.supplierId)).setLabel("客户");
                else if("2".equals(ioJson.getString(IOKeys.SupplierType)))
                    ((FormEditText) findViewById(R.id.supplierId)).setLabel("供应商");
            }else{
                ((FormEditText) findViewById(R.id.supplierId)).setVisibility(View.GONE);
            }

            // The handler defaults to the session user only when the bill belongs to the session's
            // branch; otherwise userId stays "" and checkAndSubmit will ask for a handler.
            if(branchId.equals(AppSession.getInstance().getBranchId())){
                String userNameCurrent = AppSession.getInstance().getUserName();
                userId = AppSession.getInstance().getUserId();
                userView.setSelectedValue(userId, userNameCurrent);
            }
            JSONArray items = ioJson.getJSONArray(IOKeys.Items);
            // Cleared again so the rows are exactly the bill's items, whatever was added before.
            itemList.clear();
            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.getJSONObject(i);
                Map<String, Object> map = new HashMap<String, Object>();
                @SuppressWarnings("rawtypes")
                Iterator iterator = obj.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    map.put(key, obj.get(key));
                }
                itemList.add(map);
            }
            renderItems();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Package-visible so ConfirmExitListener can empty the shared rows before closing.
     */
    final void clearAndFinish(){
        itemList.clear();
        finish();
    }
    
    /**
     * Rebuilds every row view from itemList, so it must run after any change to the list. Each
     * row's listeners capture its current index, which stays correct only because every removal is
     * followed by a full rebuild.
     */
    final void renderItems(){
        LinearLayout listView = (LinearLayout) this.findViewById(R.id.listView);
        listView.removeAllViews();
        int goodsSize = itemList.size();
        for (int i = 0; i < goodsSize; i++) {
            View view = this.getLayoutInflater().inflate(R.layout.io_in_add_product_list_item, null);
            Map<String, Object> map = itemList.get(i);
            if(i == 0)
                view.findViewById(R.id.top_line).setVisibility(View.GONE);
            else
                view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.productName)).setText(map.get(IOKeys.GoodsName).toString());
            String productId = map.get(IOKeys.GoodsId).toString();
            String num = map.get(IOKeys.Amount).toString();
            // Only a String "1" matches, so rows loaded by bindDetail (all strings) are
            // reformatted, while raw JSON numbers from fillFromIoJson are not. The
            // parse-and-format round trip normalises how the amount is written.
            if("1".equals(map.get(IOKeys.IsSN)))
                num = StringUtils.formatNumber(StringUtils.parseNumber(num));
            ((TextView)view.findViewById(R.id.count))
            .setText(num+StringUtils.getUnit(map.get(IOKeys.Unit).toString()));
            
            String PTId = PermissionUtil.getMapValue(map, "PTId");
            
            // A non-empty PTId marks a package row: it shows the package badge, and
            // ItemClickListener opens the package editor for it.
            if(StringUtils.isNotEmpty(PTId))
                view.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.is_package_state).setVisibility(View.GONE);
            view.findViewById(R.id.item_main).setOnClickListener(new ItemClickListener(this,PTId,productId,map,i));
            view.findViewById(R.id.item_main).setOnLongClickListener(new ItemLongClickListener(this,i));
            listView.addView(view);
        }
    }

    public void initDefaults() {
        ((DropDownView) findViewById(R.id.ioDate)).setText(DateUtil.getCurrentDateTime());
        ((DropDownView) findViewById(R.id.ioDate)).setShowHMS(true);
        try {
            String strBeginDate = AppSession.getInstance().getBeginDate();// 开始日期
            String strEndDate = AppSession.getInstance().getEndDate();// 截止日期
            // Sends the session's begin and end dates under ACTION_SET_DATE_RANGE; JSON errors are
            // only printed.
            IOInService.queryByDateRange(ActionConstants.ACTION_SET_DATE_RANGE, strBeginDate,
                    strEndDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取服务器上分配的单据号码
     */
    public void handleBillNo(ServerResponse so)throws JSONException{
        // Writes the bill number to both the header text and the BillNo field; handleState later
        // reads the field when submitting.
        JSONObject json = so.getJson();
        JSONObject dataJson = json.getJSONObject(ServerResponse.DATA);
        String billNo = dataJson.getString(IOKeys.BillNo);
        ((TextView)findViewById(R.id.billNo_txt)).setText(billNo);
        ((FormEditText)findViewById(R.id.BillNo)).setText(billNo);
    }
    
    public void refreshAfterSave() {
        // Runs after a successful add. It empties the shared rows and sets static reload flags on
        // IONotInDetailActivity and BaseTabListActivity.
        itemList.clear();
        IONotInDetailActivity.needRefresh = true;
        BaseTabListActivity.needReload = true;
        try {
            IOInService.loadList("5");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from handle on a successful ACTION_CHECK_STATE reply. state 1 (or offlineMode)
     * submits; 0 re-runs initViews when canChangeStore() is false; 2 closes after an alert; 3
     * offers unlocking or closes; any other value re-runs initViews.
     */
    public void handleState(ServerResponse so)throws JSONException{
        JSONObject json = so.getJson();
        state = json.getInt(ServerResponse.DATA);
        if(offlineMode || state == 1){
            if(canChangeStore(this, true)){
                String ioDate = ((DropDownView)findViewById(R.id.ioDate)).getText();
                
                // This local shadows the ioId field, so the field still holds the copied bill's ID
                // until the add reply replaces it.
                String ioId = "";//新增的单据ID
                // Prefers BillId when it is present and non-empty, otherwise falls back to Id.
                // Example: BillId "" and Id "A1" submits "A1".
                if(ioJson.has(IOKeys.BillId) && StringUtils.isNotEmpty(ioJson.getString(IOKeys.BillId)))
                    ioId = ioJson.getString(IOKeys.BillId);
                else
                    ioId = ioJson.getString(IOKeys.Id);
                
                String remark = ((FormRemarkEditText) findViewById(R.id.ioRemark)).getText().toString();
                String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();//当前单据编号
                AppSession session = AppSession.getInstance();
                // Two different people are sent: userId is the handler chosen on screen, user is
                // the logged-in session user. brandId is the session's branch, not the bill's
                // branchId.
                String user = session.getUserId();
                String brandId = AppSession.getInstance().getBranchId();
                String warehouseId = ioJson.getString(IOKeys.WarehouseId);
                if (!submitting) {
                    submitting = true;
                    // The rows go as the shared itemList itself, so they must not change until the
                    // add reply clears them.
                    ioBusiness.submitIn(ioId,billNo,warehouseId,userId,ioDate,user,brandId,
                            remark, itemList);
                    // Clears the inherited serial-number holder once a submission has started.
                    snJSONArrayPerMerchandise = null;//全局序列号变量置空
                } else {
                    ToastUtil.show(this, getResources().getString(
                            R.string.same_submit_tip), Toast.LENGTH_LONG);
                }
            }
        }else{
            if(state == 0){
                if(!canChangeStore()){
                    initViews();
                }
            }else if(state == 2){
                this.alert("当前账套为封账状态，不能使用该功能", new AlertDismissListener(this));
            }else if(3 == state){
                // State 3 has two causes: a stock-count lock, which offers to unlock, or another
                // lock, which only alerts. Both cancel paths close the screen through
                // AlertDismissListener.
                if(PermissionUtil.isInventoryLocked()){
                    this.confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消",new UnlockConfirmListener(this),new UnlockCancelListener(this));
                }else{
                    this.alert("当前账套为锁定状态，不能进行该操作",new LockedAlertListener(this));
                }
            } else {
                initViews();
            }
        }
    }

    /**
     * Validates the rows, then the handler, and only then calls querySOBState. The first failing
     * row shows a toast and stops. A missing key makes toString throw, which the outer catch only
     * prints, so nothing is sent.
     */
    public void checkAndSubmit() {
        try {
            if(!isOpenSn){
                int size = itemList.size();
                for (int j = 0; j < size; j++) {
                    String goodsName = itemList.get(j).get(IOKeys.GoodsName).toString();
                    String goodsNum = itemList.get(j).get(IOKeys.Amount).toString();
                    // Without serial numbers, a row whose IsSN is "0" needs a whole-number Amount.
                    // Example: Amount "2.5" stops the save. Rows without an IsSN key, or with an
                    // empty Amount, are not checked.
                    if(itemList.get(j).containsKey(IOKeys.IsSN) && "0".equals(itemList.get(j).get(IOKeys.IsSN).toString()) && StringUtils.isNotEmpty(goodsNum) && !DateUtil.isInteger(goodsNum)){//非序列号商品，数量必须为整数
                        ToastUtil.show(baseContext, "商品["+goodsName+"]的入库数量必须输入整数。",Toast.LENGTH_LONG);
                        return;
                    }
                }
            }else{//开启序列号
                int size = itemList.size();
                for (int j = 0; j < size; j++) {
                    // With serial numbers on, only rows whose Num parses to non-zero are checked.
                    int serialNo = StringUtils.parseInt(itemList.get(j).get(IOKeys.Num).toString());
                    if(serialNo != 0){
                        String goodsName = itemList.get(j).get(IOKeys.GoodsName).toString();
                        String goodsNum = itemList.get(j).get(IOKeys.Amount).toString();
                        JSONArray arr = null;
                        if(itemList.get(j).containsKey("SNList"))
                            arr = new JSONArray(itemList.get(j).get("SNList").toString());
                        //1、没有序列号列表但是序列号数量不为0
                        //2、有序列号列表但是序列号列表的长度和序列号数量不等，都不能通过
                        if((arr == null && StringUtils.parseInt(goodsNum) != 0)
                                || (arr != null && StringUtils.parseInt(goodsNum) != arr.length() )){
                            ToastUtil.show(this, "商品["+goodsName+"]入库数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);//阻断此次保存
                            return;
                        }
                    }
                }
            }
            // The handler is required even when every row passes.
            if(StringUtils.isEmpty(userId)){
                Toast.makeText(baseAct, "请选择经手人", Toast.LENGTH_LONG).show();
            }else
                querySOBState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from a detail reply on the copy path. It appends to itemList without
     * clearing, relying on initViews having cleared it before the query. Each value goes through
     * StringUtils.toSafeString, and SNList is skipped so serial numbers are not copied into the
     * new bill.
     */
    public void bindDetail(ServerResponse so)throws JSONException{
        JSONObject json = so.getJson();
        this.ioJson = json.getJSONObject(ServerResponse.DATA);
        
        JSONArray items = ioJson.getJSONArray(IOKeys.Items);
        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = items.getJSONObject(i);
            Map<String, Object> map = new HashMap<String, Object>();
            @SuppressWarnings("rawtypes")
            Iterator iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if(key.equals("SNList"))//不复制序列号列表
                    continue;
                String value = StringUtils.toSafeString(obj.get(key));
                map.put(key, value);
            }
            itemList.add(map);
        }
        
        // Overrides the session user that initViews preselected with the copied bill's handler.
        userId = ioJson.getString(IOKeys.UserId);
        userView.setSelectedValue(userId, ioJson.getString(IOKeys.UserName));
        
        ((FormEditText) findViewById(R.id.RelateNo)).setText(ioJson.getString(IOKeys.RelateNo));
        String warehouseName = ioJson.getString(IOKeys.WarehouseName);
        ((FormEditCanRunText) findViewById(R.id.warehouse)).setText(PermissionUtil.formatWarehouse(ioJson.getString(IOKeys.WarehouseCode), warehouseName));
        // Unlike fillFromIoJson, this checks that SupplierId exists, and it leaves the field's
        // label as the layout sets it.
        if(ioJson.has(IOKeys.SupplierId) && StringUtils.isNotEmpty(ioJson.getString(IOKeys.SupplierId)))
            ((FormEditText) findViewById(R.id.supplierId)).setText(ioJson.getString(IOKeys.SupplierId));
        else
            findViewById(R.id.supplierId).setVisibility(View.GONE);//隐藏掉
        ((FormRemarkEditText) findViewById(R.id.ioRemark)).setText(ioJson.getString(IOKeys.Remark));

        renderItems();
    }
    
    @Override
    public void handle(Object obj, MessageType msgType) {
        try {
            if(obj instanceof ServerResponse){
                ServerResponse so = (ServerResponse)obj;
                JSONObject json = so.getJson();
                // Only successful replies are dispatched; any reply with SUCCESS false falls to
                // the else branch. A reply without a SUCCESS key throws JSONException, which the
                // catch below prints.
                if (json.getBoolean(ServerResponse.SUCCESS)) {
                    if (BorrowInService.ACTION_CHECK_STATE.equals(so
                            .getAction())) {//检查帐套状态
                        this.handleState(so);
                    }else if(BorrowInService.ACTION_GET_BILL_NO.equals(so.getAction())){//获取服务器保存的编号
                        this.handleBillNo(so);
                    }else if (ActionConstants.ACTION_SET_STATE.equals(so.getAction())) {
                        // ACTION_SET_STATE success sets the state to 1 both here and in the
                        // session.
                        ToastUtil.show(this,json.getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
                        state = 1;
                        AppSession.getInstance().setState(state);
                    } else if (IOBusiness.ACTION_ADD_IN.equals(so
                            .getAction())) {//添加
                        JSONObject retObject = json;
                        Toast.makeText(this,
                                retObject.getString(ServerResponse.MESSAGE),
                                Toast.LENGTH_LONG).show();
                        // Stores the new bill's ID in the field so that the print preview can open
                        // it.
                        ioId = retObject.getString(ServerResponse.DATA); //保存返回的单据ID
                        refreshAfterSave();
                    } else if (IOBusiness.ACTION_GET_DETAIL.equals(so
							.getAction())) {
						this.bindDetail(so);
					} else if ("ACT_getSettingByUserIdAndType".equals(so.getAction())) {
	                    this.handlePrintSetting(so);
	                } 
                } else {
                	// Failure of the add or the print-setting query re-enables saving; other
                	// failures leave submitting as it was. Every failure shows the server message
                	// as a dialog.
                	if(IOBusiness.ACTION_ADD_IN.equals(so.getAction()) || "ACT_getSettingByUserIdAndType".equals(so.getAction()))
                		submitting = false;
                    sendMessageToActivity(json.getString(ServerResponse.MESSAGE),
                            MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode,final int resultCode,final Intent data){
    	// Only acts when data comes back; resultCode is not checked. Request code 3 matches the
    	// handler picker opened in onClick, and any other code is ignored.
    	if(data != null){
	        switch(requestCode){
	            case 3:
	                userId = data.getStringExtra("Id");
	                userView.setSelectedValue(userId,data.getStringExtra("Name"));
	                break;
	        }
    	}
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            // Reveals the base-info section and hides the toggle, so it works once per visit.
            case R.id.show_base_data:
                findViewById(R.id.show_base_data).setVisibility(View.GONE);
                findViewById(R.id.base_info).setVisibility(View.VISIBLE);
                break;
            case R.id.ioUser:
                intent = new Intent();
                intent.putExtra("SelectedId",
                        StringUtils.isEmpty(userId) ? AppSession.getInstance().getUserId() : userId);
                intent.putExtra("ActionType", "3");
                intent.putExtra("SelectType", "1");
                intent.putExtra("BranchId", branchId);
                try {
                    // WarehouseId is sent only once a bill is loaded; a JSON error just leaves it
                    // out.
                    if (ioJson != null)
                        intent.putExtra("WarehouseId", ioJson.getString(IOKeys.WarehouseId));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                intent.putExtra("ClassType", IntentActions.CLASS_TYPE_USER);
                intent.setAction(IntentActions.ACTION_SELECT);
                intent.putExtra("VerifyWarehousePerm", userView.getVerifyWarehousePerm());
                startActivityForResult(intent, 3);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        // Rebuilds the rows whenever the screen returns, since the static itemList may have
        // changed while another screen was on top.
        renderItems();
        super.onRestart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and goes through the same unsaved-rows prompt as the title bar's back
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/** OK of "数据未保存，确定离开?": drops the rows and leaves. */
	static class ConfirmExitListener implements DialogInterface.OnClickListener {
		final IOInAddActivity a;
		/**
		 * Passed in from exitPage.
		 */
		final boolean autoReturn;

		ConfirmExitListener(IOInAddActivity a, boolean autoReturn) {
			this.a = a;
			this.autoReturn = autoReturn;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.clearAndFinish();
		}
	}

	/** Cancel of a question: stays on the screen. */
	static class CancelDialogListener implements DialogInterface.OnClickListener {
		final IOInAddActivity a;

		CancelDialogListener(IOInAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "保存": checks the rows and saves the in bill. */
	static class SaveClickListener implements View.OnClickListener {
		final IOInAddActivity a;

		SaveClickListener(IOInAddActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.checkAndSubmit();
		}
	}

	/** The back button: asks before leaving unsaved rows. */
	static class BackClickListener implements View.OnClickListener {
		final IOInAddActivity a;

		BackClickListener(IOInAddActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.exitPage(false);
		}
	}

	/** OK of "立即打印该单据吗？": opens the print preview of the saved bill. */
	static class PrintConfirmListener implements DialogInterface.OnClickListener {
		final IOInAddActivity a;

		PrintConfirmListener(IOInAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Opens the preview for a.ioId, which the add reply set, and then closes this screen.
			dialog.dismiss();
			Intent intent = new Intent(IntentActions.PRINT_PREVIEW);
			intent.putExtra("Status", "IOIn");
			intent.putExtra("BillKey", a.ioId);
			a.startActivity(intent);
			a.finish();
		}
	}

	/** Cancel of the print question: the bill is saved, the screen closes. */
	static class PrintCancelListener implements DialogInterface.OnClickListener {
		final IOInAddActivity a;

		PrintCancelListener(IOInAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.finish();
		}
	}

	/** A row of the bill: opens its count (a package row opens the package's counts). */
	static class ItemClickListener implements View.OnClickListener {
		final IOInAddActivity a;
		final String ptId;
		final String productId;
		final Map<String, Object> item;
		final int position;

		ItemClickListener(IOInAddActivity a, String ptId, String productId, Map<String, Object> item, int position) {
			this.a = a;
			this.ptId = ptId;
			this.productId = productId;
			this.item = item;
			this.position = position;
		}

		public void onClick(View v) {
			// A non-empty ptId chooses the package editor. Every item value is sent as a String
			// extra (null becomes ""), along with the row's index as "Position".
			Intent intent = new Intent(StringUtils.isNotEmpty(ptId) ? IntentActions.IN_PRODUCT_PACKAGE_EDIT : IntentActions.IO_IN_PRODUCT_EDIT);
			for (Map.Entry<String, Object> e : item.entrySet())
				intent.putExtra(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
			intent.putExtra("Position", position);
			// PRODUCT_TYPE is sent again as an int, replacing the String copy that the loop put
			// under the same key.
			intent.putExtra(IOKeys.PRODUCT_TYPE, StringUtils.toInt(PermissionUtil.getMapValue(item, IOKeys.PRODUCT_TYPE)));
			a.startActivity(intent);
		}
	}

	/** A long press on a row: asks whether to take the product off the bill. */
	static class ItemLongClickListener implements View.OnLongClickListener {
		final IOInAddActivity a;
		final int position;

		ItemLongClickListener(IOInAddActivity a, int position) {
			this.a = a;
			this.position = position;
		}

		public boolean onLongClick(View v) {
			a.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Removes by the index captured at render time, then re-renders so the
					// remaining rows get fresh indices.
					itemList.remove(position);
					a.renderItems();
				}
			});
			// Returning true consumes the long press, so no plain click follows it.
			return true;
		}
	}

	/** OK of the closed-account alert: the screen cannot be used. */
	static class AlertDismissListener implements DialogInterface.OnClickListener {
		final IOInAddActivity a;

		AlertDismissListener(IOInAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.finish();
		}
	}

	/** "去解锁": opens the stock count list, where the account set is unlocked. */
	static class UnlockConfirmListener implements DialogInterface.OnClickListener {
		final IOInAddActivity a;

		UnlockConfirmListener(IOInAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
			a.finish();
		}
	}

	/**
	 * Inherits the close behaviour: declining to unlock dismisses and closes the screen.
	 */
	static class UnlockCancelListener extends AlertDismissListener {

		UnlockCancelListener(IOInAddActivity a) {
			super(a);
		}
	}

	/**
	 * The plain locked alert also closes the screen when acknowledged.
	 */
	static class LockedAlertListener extends AlertDismissListener {

		LockedAlertListener(IOInAddActivity a) {
			super(a);
		}
	}
}
