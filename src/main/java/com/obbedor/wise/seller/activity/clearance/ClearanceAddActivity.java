/*
 * Screen for entering a new clearance bill that offsets one group of selected bills against a
 * second group, for a client, a supplier or both, depending on billType. initViews wires the form
 * and then calls loadDefaultData, which sends the load requests. Server replies reach handle,
 * which dispatches on the action name to fill the bill number, the default parties, the client and
 * supplier lists, or the print decision. Each bill group is picked in a selector activity and
 * returned as JSON through onActivityResult, then drawn by renderBillsOne or renderBillsTwo, where
 * the user edits each bill's amount. save validates both groups and checks that their totals are
 * equal before posting them; after a successful save, handlePrintSetting either prompts to print
 * or finishes.
 */
package com.obbedor.wise.seller.activity.clearance;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ReceivePayBillFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.CustomerListAdapter;
import com.obbedor.wise.seller.service.BillListService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick switch serves the store, type, operator,
 * add-bill and show-more views. The two title-bar buttons use their own anonymous listeners
 * instead.
 */
public class ClearanceAddActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Public static, so it is shared by every instance and reachable from other classes. This
	 * class only clears it, once when the form opens and again after a successful save, and never
	 * adds to it.
	 */
	public static List clearanceCache = new ArrayList();

    /**
     * Sends every load request in this class: the period query, branch defaults, per-branch data,
     * lists and the setting read after saving. The save itself goes through billSaveApi.
     */
    private BorrowInService clearanceApi = null;
    private BillListService billSaveApi = null;

    private DropDownView userView = null;
    private DropDownView typeView = null;

    private TitleBarView titleBar = null;
    private FormEditText billNoEdit = null;

    /**
     * Written only by the operator picker result. save reads the operator from userView instead,
     * so this copy is not what gets sent.
     */
    private String selectedUserId = "";

    private FormCanEditSpinner clientSpinner = null; //客户
    private FormCanEditSpinner supplierSpinner = null; //供应商
    private FormCanEditSpinner supplierSpinnerTwo = null; //供应商

    /**
     * Re-entry guard for the Save button. It is set on tap and reset by every validation failure,
     * by an exception in save and by a failed save reply. After a successful save it stays true,
     * so further taps do nothing.
     */
    boolean saving = false;

    /**
     * Besides driving the layout and the selector types, it maps to the server type in save: 0
     * sends 1, 1 sends 2 and anything else sends 3. It changes only through the type picker result
     * or a branch change.
     */
    private String billType = "0"; //0预收/应收、1预付/应付、2应收/应付

    AutoCompleteTextView clientInput = null;
    AutoCompleteTextView supplierInput = null;
    AutoCompleteTextView supplierInputTwo = null;

    /**
     * Bill objects exactly as the selectors return them. Rendering adds CLEARANCE_AMOUNT to each,
     * and save adds BILL_SIDE and SORT_INDEX. A new selection, a removal or a type change replaces
     * the whole array rather than editing it.
     */
    JSONArray selectedBillsOne = new JSONArray();
    JSONArray selectedBillsTwo = new JSONArray();

    /**
     * Blocks the store and type pickers in onClick. Only updateLockState sets it, and nothing in
     * this class sets it back to false, so removing every bill does not unlock the pickers.
     */
    private boolean locked = false;
    /**
     * Id of the saved bill, taken from the save reply. The print preview uses it, so it must be
     * set before the print decision runs.
     */
    String woId = "";
    /**
     * Selected branch. It starts from the session and is replaced by the store picker. It is
     * passed to every selector and to the save request.
     */
    private String branchId = "";
    private String branchName = "";

    private DropDownView storesView = null;

    /**
     * Must run after setContentView because every view is looked up by id here. It clears
     * clearanceCache and ends by starting the loads through loadDefaultData, so each new form
     * fetches its defaults once.
     */
    private void initViews(){
        clearanceApi = new BorrowInService(this);
        billSaveApi = new BillListService(this);
        clearanceCache.clear();
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setRightButton(R.drawable.title_finish_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while saving is true returns at once. This stops duplicate save
                // requests until save or the reply resets the flag.
                if (saving)
                    return;
                saving = true;

                save();
            }
        }, "保存");

        titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();
            }
        });

        clientSpinner = (FormCanEditSpinner) findViewById(R.id.csId);
        clientInput = clientSpinner.getValueView();

        supplierSpinner = (FormCanEditSpinner) findViewById(R.id.supplierId);
        supplierSpinnerTwo  = (FormCanEditSpinner) findViewById(R.id.supplierId_two);
        supplierInput = supplierSpinner.getValueView();
        supplierInputTwo = supplierSpinnerTwo.getValueView();

        storesView = (DropDownView) findViewById(R.id.stores);
        storesView.setOnClickListener(this);
        // Starts on the session's branch. The same id goes into all three party spinners, so the
        // spinners and the save request begin on one branch.
        branchId = AppSession.getInstance().getBranchId();
        branchName = AppSession.getInstance().getBranchName();
        storesView.setValue(branchId,branchName);

        //初始化关键参数
        clientSpinner.setBranchId(branchId);
        supplierSpinner.setBranchId(branchId);
        supplierSpinnerTwo.setBranchId(branchId);

        userView = (DropDownView) findViewById(R.id.clearanceUser);
        userView.setOnClickListener(this);

        typeView = (DropDownView) findViewById(R.id.clearanceType);

        // The store picker is shown only to role type 1 in a multi-branch session. Everyone else
        // cannot open it and stays on the session branch.
        if(AppSession.getInstance().isMultiBranch() && 1 == PermissionUtil.getRoleType()){
            storesView.setVisibility(View.VISIBLE);
            typeView.setFirstLineVisiable(true);
        }
        else{
            storesView.setVisibility(View.GONE);
            typeView.setFirstLineVisiable(false);
        }

        // For role type 1 on a single branch, the type view gets no click listener, so billType
        // stays 0. In every other case, tapping it opens the type selector.
        if(1 == PermissionUtil.getRoleType() && !AppSession.getInstance().isMultiBranch()) {
            typeView.setArrawVisible(false);
        }
        else
            typeView.setOnClickListener(this);

        findViewById(R.id.add_bill_one).setOnClickListener(this);
        findViewById(R.id.add_bill_two).setOnClickListener(this);

        // This label must agree with billType, which starts at 0. If either starting value
        // changes, change the other with it.
        typeView.setText("预收冲应收");

        // Assigned before loadDefaultData, so onBillNoReceived already has a field to write into
        // when the bill-number reply arrives.
        billNoEdit = (FormEditText) findViewById(R.id.BillNo);
        loadDefaultData();

        // The operator defaults to the logged-in user. A branch change clears it, and the operator
        // picker replaces it.
        String selectedName = AppSession.getInstance().getUserName();
        userView.setValue(AppSession.getInstance().getUserId(),selectedName);

        findViewById(R.id.ll_show_more).setOnClickListener(this);

        titleBar.setTitle("新增核销");
        // Gives first focus to et_empty rather than to one of the form inputs.
        findViewById(R.id.et_empty).requestFocus();
    }

    /**
     * Called after either bill group is replaced from its selector. Once any bill is chosen, it
     * freezes the type and store pickers and the party field whose name and branch were sent to
     * that selector. It only ever locks; nothing here unlocks.
     */
    private void updateLockState(){
        if("0".equals(billType)){
            if(selectedBillsOne.length() > 0 || selectedBillsTwo.length() > 0){
                locked = true;
                typeView.setEditable(false, false);
                typeView.setArrawVisible(false);
                storesView.setEditable(false,false);
                storesView.setArrawVisible(false);
                clientSpinner.setEditable(false,false);
            }
        }
        else if("1".equals(billType)){
            if(selectedBillsOne.length() > 0 || selectedBillsTwo.length() > 0){
                locked = true;
                typeView.setEditable(false, false);
                typeView.setArrawVisible(false);
                storesView.setEditable(false,false);
                storesView.setArrawVisible(false);
                supplierSpinner.setEditable(false,false);
            }
        }
        else {
            // Type 2 uses two parties: the client goes with group one and the second supplier with
            // group two. Each party field is frozen only by its own group, while the type and
            // store pickers freeze when either group has bills.
            if (selectedBillsOne.length() > 0 || selectedBillsTwo.length() > 0) {
                locked = true;
                typeView.setEditable(false, false);
                typeView.setArrawVisible(false);
                storesView.setEditable(false,false);
                storesView.setArrawVisible(false);
            }

            //已选第一组单据则锁定客户
            if (selectedBillsOne.length() > 0)
                clientSpinner.setEditable(false, false);

            //已选第二组单据则锁定供应商
            if (selectedBillsTwo.length() > 0)
                supplierSpinnerTwo.setEditable(false, false);
        }
    }

    /**
     * Presets the parties from the branch-defaults reply. The first entry of each default list
     * wins, and a missing key or an empty list clears the field; the key names must match the
     * server exactly as written. One default supplier fills both supplier spinners. A
     * JSONException, for example from a missing ClientId, is only printed and skips everything
     * after it, including the supplier defaults.
     */
    private void applyDefaultParties(JSONObject respObj){
        try {
            clientSpinner.setBranchId(AppSession.getInstance().getBranchId());
            clientSpinner.setIsSelectContact(true);
            clientSpinner.setClickable(true);

            if(respObj.has("DefaulstClientList")){
                JSONArray defaultArr = respObj.getJSONArray("DefaulstClientList");
                if(defaultArr.length() > 0) {
                    JSONObject dataObj = defaultArr.getJSONObject(0);
                    clientSpinner.setValue(dataObj.getString("ClientId"),dataObj.getString("ClientName"));
                }
                else
                    clientSpinner.setValue("","");
            }else
                clientSpinner.setValue("","");

            supplierSpinner.setBranchId(AppSession.getInstance().getBranchId());
            supplierSpinner.setIsSelectContact(true);
            supplierSpinner.setClickable(true);

            supplierSpinnerTwo.setBranchId(AppSession.getInstance().getBranchId());
            supplierSpinnerTwo.setIsSelectContact(true);
            supplierSpinnerTwo.setClickable(true);

            if(respObj.has("DefaulstSupplierList")){
                JSONArray defaultArr = respObj.getJSONArray("DefaulstSupplierList");
                if(defaultArr.length() > 0) {
                    JSONObject dataObj = defaultArr.getJSONObject(0);
                    supplierSpinner.setValue(dataObj.getString("SupplierId"),dataObj.getString("SupplierName"));
                    supplierSpinnerTwo.setValue(dataObj.getString("SupplierId"),dataObj.getString("SupplierName"));
                }
                else {
                    supplierSpinner.setValue("","");
                    supplierSpinnerTwo.setValue("","");
                }
            }else {
                supplierSpinner.setValue("","");
                supplierSpinnerTwo.setValue("","");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a successful save. NowPrint stays 0 when HasData is false, and only a value of 1
     * together with print permission on clearanceMenuId brings up the prompt. Every branch, and
     * each dialog button, ends in finish.
     */
    private void handlePrintSetting(ServerResponse result) throws JSONException {

        JSONObject respObj = result.getData().getJSONObject(ServerResponse.DATA);
        String nowPrint = "0";
        if(respObj.getBoolean("HasData")) {
            JSONObject settObj = respObj.getJSONObject("SettingData");
            nowPrint = settObj.getString("NowPrint");
        }
        if("1".equals(nowPrint) && PermissionUtil.hasPermission(clearanceMenuId,
                PermissionUtil.PERM_PRINT)) {
            confirm("立即打印该单据吗？", "确定", "取消", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface arg0, int which) {
                	// Opens the print preview for woId with the detail screen's class name, then
                	// closes this form.
                	startActivity(new Intent(IntentActions.PRINT_PREVIEW).putExtra("BusiId", woId).putExtra("Type", "1").putExtra("classType", ClearanceDetailActivity.class.getName())); finish();
                }
            }, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface arg0, int which) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Keeps each group's count label, row list and total row in step with its array size. For
     * example, 3 bills show a count of 3 plus the list and total; 0 bills hide the list and total
     * and blank the label.
     */
    private void refreshBillTips() {
        if(selectedBillsOne.length() > 0){
            ((TextView)findViewById(R.id.tv_bill_one_tip)).setText("已选择 "+selectedBillsOne.length() + " 张单据");
            findViewById(R.id.listViewOne).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_total_one).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.listViewOne).setVisibility(View.GONE);
            findViewById(R.id.ll_total_one).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tv_bill_one_tip)).setText("");
        }
        if(selectedBillsTwo.length() > 0){
            ((TextView)findViewById(R.id.tv_bill_two_tip)).setText("已选择 "+selectedBillsTwo.length() + " 张单据");
            findViewById(R.id.listViewTwo).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_total_two).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.listViewTwo).setVisibility(View.GONE);
            findViewById(R.id.ll_total_two).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tv_bill_two_tip)).setText("");
        }
    }

    /**
     * Rebuilds all of group one's rows from selectedBillsOne and recomputes its total. A bill
     * without CLEARANCE_AMOUNT first gets its UNCLEARED_AMOUNT as the default, so after a render
     * every bill has one. Example: two bills with 100 and 50 uncleared and no amounts yet render
     * as 100 and 50, and the total field reads 150.0, because the total is a double turned into
     * text.
     */
    private void renderBillsOne() throws JSONException {
        refreshBillTips();
        LinearLayout itemView = (LinearLayout) findViewById(R.id.listViewOne);
        // Dropping the old rows also drops their watchers, so no stale row keeps writing into the
        // array by an old index after a removal or a new selection.
        itemView.removeAllViews();
        double totalAmt = 0;
        for(int i=0;i<selectedBillsOne.length();i++){
            View view = getLayoutInflater().inflate(R.layout.clearance_bill_list_item,null);
            final JSONObject billObj = selectedBillsOne.getJSONObject(i);
            final String SaleWOId = billObj.getString(ReceivePayBillFieldKeys.BILL_ID);
            // The divider line is hidden on the first row only.
            if(i == 0)
                view.findViewById(R.id.top_line).setVisibility(View.GONE);
            else
                view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            TextView billNoEdit = (TextView) view.findViewById(R.id.billNo);
            // Shows BILL_NO when it is non-empty and falls back to ALTERNATE_BILL_NO otherwise.
            if(StringUtils.isNotEmpty(billObj.getString(ReceivePayBillFieldKeys.BILL_NO)))
                billNoEdit.setText(billObj.getString(ReceivePayBillFieldKeys.BILL_NO));
            else
                billNoEdit.setText(billObj.getString(ReceivePayBillFieldKeys.ALTERNATE_BILL_NO));

            TextView woAmt = (TextView) view.findViewById(R.id.tv_nowoAmt);
            woAmt.setText(StringUtils.formatAmount(billObj.getString(ReceivePayBillFieldKeys.UNCLEARED_AMOUNT)));

            // Defaults the amount to clear to the full uncleared amount; an amount already stored
            // on the bill is kept.
            if(!selectedBillsOne.getJSONObject(i).has(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT))
                selectedBillsOne.getJSONObject(i).put(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT, billObj.getString(ReceivePayBillFieldKeys.UNCLEARED_AMOUNT));

            final EditText nowwoAmt = (EditText) view.findViewById(R.id.et_nowwoAmt);

            // The watcher reads the bill by this index from whichever array selectedBillsOne holds
            // when it fires. The index stays correct only because every change to the array
            // re-renders all rows.
            final int index = i;
            nowwoAmt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    // Any failure here, from JSON access or number parsing, is swallowed, and the
                    // previously shown total stays.
                    try {
                        String amt = nowwoAmt.getText().toString();

                        // Stores the raw text, which may be empty or not a number; save validates
                        // it later. The total is then summed over every bill in the group, not
                        // just this row.
                        selectedBillsOne.getJSONObject(index).put(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT, amt);
                        double totalAmt = 0d;
                        for (int i = 0; i < selectedBillsOne.length(); i++) {
                            if (selectedBillsOne.getJSONObject(i).has(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT))
                                totalAmt += StringUtils.toDouble(selectedBillsOne.getJSONObject(i).getString(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT));
                        }

                        ((FormEditText) findViewById(R.id.fet_total_amt_one)).setText(totalAmt + "");
                    }
                    catch (Exception e){

                    }
                }
            });

            // Runs after the watcher is attached, so this call already writes the amount back and
            // refreshes the total.
            nowwoAmt.setText(selectedBillsOne.getJSONObject(index).getString(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT));

            // Removes this bill by its BILL_ID, which redraws the whole group.
            view.findViewById(R.id.ll_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        removeBill(1, SaleWOId);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Always true at this point because of the default above. It adds the row to the
            // running total and sets the same text again, which fires the watcher a second time
            // with the same value.
            if(billObj.has(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT)){
                totalAmt += StringUtils.toDouble(billObj.getString(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT));
                nowwoAmt.setText(billObj.getString(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT));
            }

            itemView.addView(view);
        }

        ((FormEditText) findViewById(R.id.fet_total_amt_one)).setText(totalAmt+"");
    }

    /**
     * Drops every bill in the given group whose BILL_ID equals billId, so duplicates of one id all
     * go: ids A, B, A with A removed leave just B. Type 1 means group one and any other value
     * means group two. The group is replaced by a new array and redrawn, and the lock state is
     * left as it is.
     */
    final void removeBill(int type, String billId) throws JSONException {
        JSONArray newArr = new JSONArray();
        if (1 == type) {
            for (int i = 0; i < selectedBillsOne.length(); i++) {
                if(!billId.equals(selectedBillsOne.getJSONObject(i).getString(ReceivePayBillFieldKeys.BILL_ID))){
                    newArr.put(selectedBillsOne.getJSONObject(i));
                }
            }
            selectedBillsOne = newArr;
            renderBillsOne();
        } else {
            for (int i = 0; i < selectedBillsTwo.length(); i++) {
                if(!billId.equals(selectedBillsTwo.getJSONObject(i).getString(ReceivePayBillFieldKeys.BILL_ID))){
                    newArr.put(selectedBillsTwo.getJSONObject(i));
                }
            }

            selectedBillsTwo = newArr;
            renderBillsTwo();
        }
    }

    /**
     * The same rebuild as renderBillsOne, for selectedBillsTwo. It writes its total to
     * fet_total_amt_two, which save also sends as the bill total.
     */
    private void renderBillsTwo() throws JSONException {
        refreshBillTips();
        LinearLayout itemView = (LinearLayout) findViewById(R.id.listViewTwo);
        itemView.removeAllViews();

        double totalAmt = 0;

        for(int i=0;i<selectedBillsTwo.length();i++){
            View view = getLayoutInflater().inflate(R.layout.clearance_bill_list_item,null);
            final JSONObject billObj = selectedBillsTwo.getJSONObject(i);
            final String SaleWOId = billObj.getString(ReceivePayBillFieldKeys.BILL_ID);
            if(i == 0)
                view.findViewById(R.id.top_line).setVisibility(View.GONE);
            else
                view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            TextView billNoEdit = (TextView) view.findViewById(R.id.billNo);
            if(StringUtils.isNotEmpty(billObj.getString(ReceivePayBillFieldKeys.BILL_NO)))
                billNoEdit.setText(billObj.getString(ReceivePayBillFieldKeys.BILL_NO));
            else
                billNoEdit.setText(billObj.getString(ReceivePayBillFieldKeys.ALTERNATE_BILL_NO));

            TextView woAmt = (TextView) view.findViewById(R.id.tv_nowoAmt);
            woAmt.setText(StringUtils.formatAmount(billObj.getString(ReceivePayBillFieldKeys.UNCLEARED_AMOUNT)));

            final EditText nowwoAmt = (EditText) view.findViewById(R.id.et_nowwoAmt);

            // Same default as in group one: a bill without an amount to clear starts with its full
            // uncleared amount.
            if(!selectedBillsTwo.getJSONObject(i).has(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT))
                selectedBillsTwo.getJSONObject(i).put(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT, billObj.getString(ReceivePayBillFieldKeys.UNCLEARED_AMOUNT));

            final int index = i;
            nowwoAmt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    try {
                        String amt = nowwoAmt.getText().toString();

                        // Writes the raw text back into the bill and re-sums group two; save
                        // validates the value later.
                        selectedBillsTwo.getJSONObject(index).put(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT,amt);
                        double totalAmt = 0d;
                        for(int i=0;i<selectedBillsTwo.length();i++){
                            if(selectedBillsTwo.getJSONObject(i).has(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT))
                                totalAmt += StringUtils.toDouble(selectedBillsTwo.getJSONObject(i).getString(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT));
                        }

                        ((FormEditText) findViewById(R.id.fet_total_amt_two)).setText(totalAmt+"");
                    }
                    catch (Exception e){

                    }
                }
            });

            // The watcher is already attached, so this sets the amount and refreshes group two's
            // total in one step.
            nowwoAmt.setText(selectedBillsTwo.getJSONObject(index).getString(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT));

            view.findViewById(R.id.ll_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        removeBill(2,SaleWOId);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Always true by now; it adds the row to the running total and re-sets the same text.
            if(billObj.has(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT)){
                totalAmt += StringUtils.toDouble(billObj.getString(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT));
                nowwoAmt.setText(billObj.getString(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT));
            }

            itemView.addView(view);
        }

        ((FormEditText) findViewById(R.id.fet_total_amt_two)).setText(totalAmt+"");
    }

    /**
     * Marks list screens for reload, clears the cache, then requests setting type 11. The activity
     * does not finish here; finishing is left to handlePrintSetting. saving stays true, so the
     * Save button remains inert until then.
     */
    private void onSaveSuccess(){
        clearanceCache.clear(); //清空缓存
        BaseListActivity.needReload = true;
        try {
            clearanceApi.loadSettingByType("11");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves at once when both groups are empty. Otherwise it asks before discarding, and the
     * cancel button does nothing, keeping the form open. Other entered fields, such as the parties
     * or the remark, do not trigger the prompt.
     */
    final void confirmExit(){
        if(selectedBillsOne.length() <= 0 && selectedBillsTwo.length() <= 0)
            finish();
        else
            confirm("您的数据未保存，确定离开?", "确定", "取消", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface arg0, int which) {
                    finish();
                }
            }, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface arg0, int which) {
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clearance_save);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through the same unsaved-bills check as the title
        // bar's left button.
        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the date field to today without a time part, then sends the requests in order: the
     * clearance-bill period query with the session's start and end dates, the branch defaults, the
     * per-branch load and the lists. A JSONException while building any one request is printed and
     * stops the requests after it.
     */
    public void loadDefaultData() {
        try {
            ((DropDownView) findViewById(R.id.clearanceDate)).setText(DateUtil
                    .getToday());
            ((DropDownView) findViewById(R.id.clearanceDate)).setShowHMS(false);

            String sDate = AppSession.getInstance().getStartDate();
            String eDate = AppSession.getInstance().getEndDate();
            clearanceApi.loadByPeriod(ActionConstants.CLEARANCE_BILL, sDate, eDate);
            clearanceApi.loadBranchDefaults(AppSession.getInstance().getBranchId());

            // This local variable shadows the field. Role type 1 sends the session branch, and
            // every other role sends an empty string.
            String branchId = "";
            if (1 == PermissionUtil.getRoleType())
                branchId = AppSession.getInstance().getBranchId();
            clearanceApi.loadForBranch(branchId);
            clearanceApi.loadLists();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onBillNoReceived(ServerResponse result) throws JSONException {
        JSONObject respObj = result.getData().getJSONObject(ServerResponse.DATA);
        String billNo = respObj.getString(BorrowKeys.BILL_NO);
        billNoEdit.setText(billNo);
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast or alert, resetting
     * saving each time. The order is: the party for the type, group one not empty, the second
     * supplier for type 2, group two not empty, each bill's amount, equal totals, then the
     * operator. Only after all of these pass are both groups packed into one list and sent.
     */
    public void save(){
        try {
            if("0".equals(billType)){
                if(StringUtils.isEmpty(clientSpinner.getText())){
                    ToastUtil.show(baseContext, "请输入/选择客户", Toast.LENGTH_LONG);
                    saving = false;
                    return;
                }
            }
            else if("1".equals(billType)){
                if(StringUtils.isEmpty(supplierSpinner.getText())){
                    ToastUtil.show(baseContext, "请输入/选择供应商", Toast.LENGTH_LONG);
                    saving = false;
                    return;
                }
            }
            else{
                if (StringUtils.isEmpty(clientSpinner.getText())) {
                    ToastUtil.show(baseContext, "请输入/选择客户", Toast.LENGTH_LONG);
                    saving = false;
                    return;
                }
            }

            // The bill number is sent exactly as shown, whether it was filled from the server
            // reply or edited by hand.
            String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();

            if(selectedBillsOne.length() == 0){
                saving = false;
                String alertMsg = "";
                if("0".equals(billType))
                    alertMsg = "选择预收单据";
                else if("1".equals(billType))
                    alertMsg = "选择预付单据";
                else
                    alertMsg = "选择应收单据";
                alert(alertMsg);
                return;
            }

            // Only type 2 needs the second supplier. It is checked after group one, so an empty
            // group one is reported first.
            if("2".equals(billType) && StringUtils.isEmpty(supplierSpinnerTwo.getText())){
                ToastUtil.show(baseContext, "请输入/选择供应商", Toast.LENGTH_LONG);
                saving = false;
                return;
            }

            if(selectedBillsTwo.length() == 0){
                saving = false;
                String alertMsg = "";
                if("0".equals(billType))
                    alertMsg = "选择应收单据";
                else if("1".equals(billType))
                    alertMsg = "选择应付单据";
                else
                    alertMsg = "选择应付单据";
                alert(alertMsg);
                return;
            }

            //核销金额不能大于未核销金额
            for(int i=0;i<selectedBillsOne.length();i++){
                String woAmt = "";
                String ahxAmt = "";
                if(selectedBillsOne.getJSONObject(i).has(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT)){
                    woAmt = selectedBillsOne.getJSONObject(i).getString(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT);
                    ahxAmt = selectedBillsOne.getJSONObject(i).getString(ReceivePayBillFieldKeys.UNCLEARED_AMOUNT);
                }
                if(StringUtils.isEmpty(woAmt)){
                    saving = false;
                    alert("本次核销不能为空");
                    return;
                }
                if(!StringUtils.isValidAmount(woAmt)){
                    saving = false;
                    alert("请输入正确的本次核销金额，如2.00或2，必须小于10亿（不含）");
                    return;
                }
                if(StringUtils.toDouble(woAmt.trim()) > StringUtils.toDouble(ahxAmt.trim())){
                    saving = false;
                    alert("本次核销金额不能大于未核销金额");
                    return;
                }
            }
            // Same three checks for group two, in the same order and with the same messages.
            for(int i=0;i<selectedBillsTwo.length();i++){
                String woAmt = "";
                String ahxAmt = "";
                if(selectedBillsTwo.getJSONObject(i).has(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT)){
                    woAmt = selectedBillsTwo.getJSONObject(i).getString(ReceivePayBillFieldKeys.CLEARANCE_AMOUNT);
                    ahxAmt = selectedBillsTwo.getJSONObject(i).getString(ReceivePayBillFieldKeys.UNCLEARED_AMOUNT);
                }
                if(StringUtils.isEmpty(woAmt)){
                    saving = false;
                    alert("本次核销不能为空");
                    return;
                }
                if(!StringUtils.isValidAmount(woAmt)){
                    saving = false;
                    alert("请输入正确的本次核销金额，如2.00或2，必须小于10亿（不含）");
                    return;
                }
                if(StringUtils.toDouble(woAmt.trim()) > StringUtils.toDouble(ahxAmt.trim())){
                    saving = false;
                    alert("本次核销金额不能大于未核销金额");
                    return;
                }
            }

            // Compares the two totals shown on screen as doubles, so 150.0 and 150 count as equal.
            // These are the values the row watchers last wrote.
            String totalAmtOne = ((FormEditText) findViewById(R.id.fet_total_amt_one)).getText();
            String totalAmtTwo = ((FormEditText) findViewById(R.id.fet_total_amt_two)).getText();
            //核销金额合计应相等
            if(StringUtils.toDouble(totalAmtOne.trim()).doubleValue() != StringUtils.toDouble(totalAmtTwo.trim()).doubleValue()){
                saving = false;
                alert("核销金额合计必须相等");
                return;
            }

            // The operator comes from userView's selected value and is validated as a required
            // field named 经手人; the validator's message is shown as the alert.
            String opMan = userView.getSelectValue();
            JSONArray array = new JSONArray();
            array.put(new JSONObject().put(FieldValidator.NAME, "经手人").put(
                    FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, opMan)
                    .put(FieldValidator.TYPE, 2));

            JSONObject result = FieldValidator.validate(array);
            if (!result.getBoolean(FieldValidator.IS_VALID)) {
                saving = false;
                alert(result.getString(FieldValidator.MESSAGE));
                return;
            }

            // Only the party names that match the type are filled, and the others are sent as
            // empty strings. Type 3 sends both the client and the second supplier.
            String type = "";
            String clientName = "";
            String supplierName = "";
            if("0".equals(billType)){
                type = "1";
                clientName = clientSpinner.getText();
            }
            else if("1".equals(billType)){
                type = "2";
                supplierName = supplierSpinner.getText();
            }
            else{
                type = "3";
                clientName = clientSpinner.getText();
                supplierName = supplierSpinnerTwo.getText();
            }

            String opDate = ((DropDownView) findViewById(R.id.clearanceDate)).getText();
            // Group two's total is sent as the bill total; the equality check above makes it match
            // group one.
            String totalAmt = ((FormEditText) findViewById(R.id.fet_total_amt_two)).getText();
            String remark = ((FormRemarkEditText) findViewById(R.id.woRemark)).getText();

            JSONArray subList = new JSONArray();
            // BILL_SIDE tags each entry with its group, 1 or 2, and SORT_INDEX restarts at 0 for
            // each group, so the groups stay apart and ordered within the one array. These keys
            // are written into the selected bill objects themselves.
            for(int i=0;i<selectedBillsOne.length();i++){
                JSONObject obj = selectedBillsOne.getJSONObject(i);
                obj.put(ReceivePayBillFieldKeys.BILL_SIDE, "1");
                obj.put(ReceivePayBillFieldKeys.SORT_INDEX, i);
                subList.put(obj);
            }

            for(int i=0;i<selectedBillsTwo.length();i++){
                JSONObject obj = selectedBillsTwo.getJSONObject(i);
                obj.put(ReceivePayBillFieldKeys.BILL_SIDE, "2");
                obj.put(ReceivePayBillFieldKeys.SORT_INDEX, i);
                subList.put(obj);
            }

            billSaveApi.saveClearance(billNo,branchId,type,clientName,supplierName,opMan,opDate,totalAmt,remark,subList.toString());
        }
        catch (Exception e){
            saving = false;
            e.printStackTrace();
        }
    }

    /**
     * Dispatches successful server replies by action name. A failed reply shows its message as a
     * dialog and, if it is the save action, re-enables saving. Results that are not a
     * ServerResponse are ignored, and a JSONException is only printed.
     */
    @Override
    public void handle(Object result, MessageType type) {
        try {
            if (result instanceof ServerResponse) {
                ServerResponse message = (ServerResponse) result;
                if (message.getData().getBoolean(ServerResponse.SUCCESS)) {
                    if (BorrowInService.ACTION_GET_BILL_NO.equals(message.getAction())) {
                        onBillNoReceived(message);
                    }
                    else if ("ACT_getSettingByUserIdAndType".equals(message
                            .getAction())) {
                        // This is the setting reply that decides between the print prompt and
                        // finishing.
                        handlePrintSetting(message);
                    }else if(BorrowInService.ACTION_GET_DEFAULTS.equals(message
                            .getAction())){
                        applyDefaultParties(message.getData().getJSONObject("Data"));
                    }
                    else if (BorrowInService.ACTION_CLIENT_LIST.equals(message
                            .getAction())) {
                        onClientListLoaded(message);
                    }
                    else if (BorrowInService.ACTION_SUPPLIER_LIST.equals(message
                            .getAction())) {
                        onSupplierListLoaded(message);
                    }
                    else if(BillListService.ACTION_SAVE_CLEARANCE.equals(message
                            .getAction())){
                        JSONObject respObj = message.getData();
                        Toast.makeText(this,
                                respObj.getString(ServerResponse.MESSAGE),
                                Toast.LENGTH_LONG).show();
                        // woId is stored before onSaveSuccess so that it is already set if the
                        // print preview opens.
                        woId = respObj.getJSONObject(ServerResponse.DATA).getString("WOId");
                        onSaveSuccess();
                    }
                } else {
                    // Only a failed save resets the guard; failed load replies just show their
                    // message.
                    if(BillListService.ACTION_SAVE_CLEARANCE.equals(message.getAction()))
                        saving = false;
                    sendMessageToActivity(message.getData().getString(
                            ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the supplier list into id and name pairs; two suppliers, for example, give a 2 by 2
     * array. Both supplier spinners get the same array, so they offer identical choices.
     */
    public void onSupplierListLoaded(ServerResponse result)throws JSONException {
        JSONObject respObj = result.getData();
        JSONArray data = respObj.getJSONArray(ServerResponse.DATA);
        String[][] dataArray = new String[data.length()][2];
        for (int i = 0; i < data.length(); i++) {
            String[] d = new String[2];
            JSONObject dataObj = data.getJSONObject(i);

            d[0] = dataObj.getString(BorrowKeys.SUPPLIER_ID);
            d[1] = dataObj.getString(BorrowKeys.SUPPLIER_NAME);
            dataArray[i] = d;
        }
        supplierSpinner.setDataArray(dataArray);
        supplierSpinnerTwo.setDataArray(dataArray);
    }

    /**
     * Builds the same id and name pairs for the client spinner from the CLIENT_ID and CLIENT_NAME
     * fields.
     */
    public void onClientListLoaded(ServerResponse result)
            throws JSONException {
        JSONObject respObj = result.getData();
        JSONArray data = respObj.getJSONArray(ServerResponse.DATA);
        String[][] dataArray = new String[data.length()][2];
        for (int i = 0; i < data.length(); i++) {
            String[] d = new String[2];
            JSONObject dataObj = data.getJSONObject(i);

            d[0] = dataObj.getString(CustomerListAdapter.CLIENT_ID);
            d[1] = dataObj.getString(CustomerListAdapter.CLIENT_NAME);
            dataArray[i] = d;
        }
        clientSpinner.setDataArray(dataArray);
    }

    /**
     * Routes picker results by request code: 0 for branch, 3 for operator, 18 for type, 15 and 20
     * for the two bill groups, and 10 and 11 for a client or supplier chosen elsewhere. A null
     * data intent is ignored, so a picker closed without a result changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != data) {
            if (requestCode == 0 && resultCode == 1) {
                branchId = data.getStringExtra("SelectedId");
                branchName = data.getStringExtra("Name");

                try {
                    // Loads the data for the newly chosen branch.
                    clearanceApi.loadForBranch(branchId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Choosing a branch other than the session's in a multi-branch session forces
                // billType 0 and its layout. No bills need clearing here: the store picker only
                // opens while locked is false, which means no group has held bills.
                if(AppSession.getInstance().isMultiBranch() && !branchId.equals(AppSession.getInstance().getBranchId())){
                    billType = "0";
                    typeView.setValue("0","预收冲应收");

                    ((TextView) findViewById(R.id.tv_select_title_one)).setText("选择预收单据");
                    ((TextView) findViewById(R.id.tv_select_title_two)).setText("选择应收单据");
                    clientSpinner.setVisibility(View.VISIBLE);
                    supplierSpinner.setVisibility(View.GONE);
                    findViewById(R.id.ll_supplier_two).setVisibility(View.GONE);
                }

                storesView.setDisplayText(branchName, true);
                // The operator and all three parties are cleared, so they are chosen again for the
                // new branch.
                userView.setValue("","");

                clientSpinner.setBranchId(branchId);
                clientSpinner.setValue("","");

                supplierSpinner.setBranchId(branchId);
                supplierSpinner.setValue("","");

                supplierSpinnerTwo.setBranchId(branchId);
                supplierSpinnerTwo.setValue("","");
            }
            else if(3 == requestCode){
                selectedUserId = data.getStringExtra("Id");
                String selectedName = data.getStringExtra("Name");
                userView.setValue(selectedUserId, selectedName);
            }
            else if(18 == requestCode && 30 == resultCode){
                String tempId = data.getStringExtra("Id");
                // Picking the current type again does nothing. A new type swaps the section titles
                // and party fields and empties both groups, because the selectors are opened with
                // a Type derived from billType.
                if(!tempId.equals(billType)){
                    billType = tempId;
                    typeView.setText(data.getStringExtra("Name"));

                    if("0".equals(billType)){
                        ((TextView) findViewById(R.id.tv_select_title_one)).setText("选择预收单据");
                        ((TextView) findViewById(R.id.tv_select_title_two)).setText("选择应收单据");
                        clientSpinner.setVisibility(View.VISIBLE);
                        supplierSpinner.setVisibility(View.GONE);
                        findViewById(R.id.ll_supplier_two).setVisibility(View.GONE);
                    }
                    else if ("1".equals(billType)){
                        ((TextView) findViewById(R.id.tv_select_title_one)).setText("选择预付单据");
                        ((TextView) findViewById(R.id.tv_select_title_two)).setText("选择应付单据");
                        clientSpinner.setVisibility(View.GONE);
                        supplierSpinner.setVisibility(View.VISIBLE);
                        findViewById(R.id.ll_supplier_two).setVisibility(View.GONE);
                    }
                    else{
                        ((TextView) findViewById(R.id.tv_select_title_one)).setText("选择应收单据");
                        ((TextView) findViewById(R.id.tv_select_title_two)).setText("选择应付单据");
                        clientSpinner.setVisibility(View.VISIBLE);
                        supplierSpinner.setVisibility(View.GONE);
                        findViewById(R.id.ll_supplier_two).setVisibility(View.VISIBLE);
                    }

                    //清空已选单据
                    selectedBillsOne = new JSONArray();
                    selectedBillsTwo = new JSONArray();
                    LinearLayout itemView = (LinearLayout) findViewById(R.id.listViewOne);
                    itemView.removeAllViews();
                    itemView = (LinearLayout) findViewById(R.id.listViewTwo);
                    itemView.removeAllViews();

                    refreshBillTips();
                }
            }
            else if(15 == requestCode && 1 == resultCode){
                try {
                    // The selector returns the whole group, not just additions, so the array is
                    // replaced. Rendering fills in default amounts, and updateLockState then
                    // freezes the pickers if anything was chosen.
                    selectedBillsOne = new JSONArray(data.getStringExtra("BillList"));
                    renderBillsOne();
                    updateLockState();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if(20 == requestCode && 1 == resultCode){
                try {
                    // Same replacement for group two, followed by a render and a lock update.
                    selectedBillsTwo = new JSONArray(data.getStringExtra("BillList"));
                    renderBillsTwo();
                    updateLockState();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if(11 == requestCode){
                // Both supplier inputs are made non-focusable while the chosen supplier is written
                // into both spinners, then made focusable again.
                if(data.hasExtra("RelateId")){
                    supplierInput.setFocusable(false);
                    supplierInput.setFocusableInTouchMode(false);
                    supplierInputTwo.setFocusable(false);
                    supplierInputTwo.setFocusableInTouchMode(false);
                    ((FormCanEditSpinner) findViewById(R.id.supplierId))
                            .setValue(data.getStringExtra("RelateId"),
                                    data.getStringExtra("RelateName"));
                    ((FormCanEditSpinner) findViewById(R.id.supplierId_two))
                            .setValue(data.getStringExtra("RelateId"),
                                    data.getStringExtra("RelateName"));
                    supplierInput.setFocusableInTouchMode(true);
                    supplierInput.setFocusable(true);
                    supplierInputTwo.setFocusableInTouchMode(true);
                    supplierInputTwo.setFocusable(true);
                }
            }
            else if(10 == requestCode){
                if(data.hasExtra("RelateId")){
                    // Same pattern for the client input: it is non-focusable while the value is
                    // set, then focusable again.
                    clientInput.setFocusable(false);
                    clientInput.setFocusableInTouchMode(false);
                    clientSpinner.setValue(data.getStringExtra("RelateId"),
                            data.getStringExtra("RelateName"));
                    clientInput.setFocusable(true);
                    clientInput.setFocusableInTouchMode(true);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.stores:
                // Ignored once locked is true, so the branch cannot change under chosen bills. The
                // current branch is sent so the picker can show it as selected.
                if (!locked) {
                    Intent intent = new Intent();

                    intent.putExtra("SelectedId", branchId);
                    intent.putExtra("Name", branchName);
                    intent.putExtra("ClassType",
                            "com.obbedor.wise.seller.action.ClearanceAddActivity");
                    intent.setAction(IntentActions.SELECT_BRANCH);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.clearanceType:
                // Also blocked by locked. The current type and branch go to the selector, which
                // answers with result code 30.
                if (!locked) {
                    Intent busiTypeIntent = new Intent();
                    busiTypeIntent.setAction("com.obbedor.wise.seller.action.ClearanceBusiTypeSelectActivity");
                    busiTypeIntent.putExtra("Id", billType);
                    busiTypeIntent.putExtra("BranchId", branchId);
                    busiTypeIntent.putExtra("AddBill", 1);
                    startActivityForResult(busiTypeIntent, 18);
                }
                break;
            case R.id.add_bill_one:
                Intent intent1 = new Intent();
                intent1.setAction("com.obbedor.wise.seller.action.SelectReceivePayListActivity");

                // Group one asks the selector for Type 3 under billType 0, Type 4 under 1 and Type
                // 1 under 2, filtered by the party name. The extra is put before the empty-name
                // check, which returns without launching anything.
                if("0".equals(billType)){
                    intent1.putExtra("Type","3"); //预收
                    intent1.putExtra("ClientName",clientSpinner.getText());
                    if(StringUtils.isEmpty(clientSpinner.getText())){
                        ToastUtil.show(baseContext, "请输入/选择客户", Toast.LENGTH_LONG);
                        return;
                    }
                }
                else if("1".equals(billType)){
                    intent1.putExtra("Type","4"); //预付
                    intent1.putExtra("SupplierName",supplierSpinner.getText());
                    if(StringUtils.isEmpty(supplierSpinner.getText())){
                        ToastUtil.show(baseContext, "请输入/选择供应商", Toast.LENGTH_LONG);
                        return;
                    }
                }
                else{
                    intent1.putExtra("Type","1"); //应收
                    intent1.putExtra("ClientName",clientSpinner.getText());
                    if(StringUtils.isEmpty(clientSpinner.getText())){
                        ToastUtil.show(baseContext, "请输入/选择客户", Toast.LENGTH_LONG);
                        return;
                    }
                }
                intent1.putExtra("BranchId",branchId);
                // The current selection is sent along, and the returned list replaces group one
                // entirely.
                intent1.putExtra("BillList",selectedBillsOne.toString());
                startActivityForResult(intent1,15);
                break;
            case R.id.add_bill_two:
                Intent intent2 = new Intent();
                intent2.setAction("com.obbedor.wise.seller.action.SelectReceivePayListActivity");
                // Group two asks for Type 1 under billType 0 and Type 2 under both 1 and 2.
                if("0".equals(billType)){
                    intent2.putExtra("Type","1"); //应收
                    intent2.putExtra("ClientName",clientSpinner.getText());
                    if(StringUtils.isEmpty(clientSpinner.getText())){
                        ToastUtil.show(baseContext, "请输入/选择客户", Toast.LENGTH_LONG);
                        return;
                    }
                }
                else if("1".equals(billType)){
                    intent2.putExtra("Type","2"); //应付
                    intent2.putExtra("SupplierName",supplierSpinner.getText());
                    if(StringUtils.isEmpty(supplierSpinner.getText())){
                        ToastUtil.show(baseContext, "请输入/选择供应商", Toast.LENGTH_LONG);
                        return;
                    }
                }
                else{
                    // Type 2 sends both names but checks only the second supplier; the client was
                    // already needed to add group one.
                    intent2.putExtra("Type","2"); //应付单据
                    intent2.putExtra("ClientName",clientSpinner.getText());
                    intent2.putExtra("SupplierName",supplierSpinnerTwo.getText());

                    if(StringUtils.isEmpty(supplierSpinnerTwo.getText())){
                        ToastUtil.show(baseContext, "请输入/选择供应商", Toast.LENGTH_LONG);
                        return;
                    }
                }
                intent2.putExtra("BranchId",branchId);
                intent2.putExtra("BillList",selectedBillsTwo.toString());
                startActivityForResult(intent2,20);
                break;
            // Reveals the extra info section and hides the link, which does not come back.
            case R.id.ll_show_more:
                findViewById(R.id.ll_show_more).setVisibility(View.GONE);
                findViewById(R.id.info).setVisibility(View.VISIBLE);
                break;
            case R.id.clearanceUser:
                Intent intent3 = new Intent();
                // Opens the operator picker with the current operator and branch; the result comes
                // back under request code 3.
                intent3.putExtra("SelectedId", userView.getSelectValue());
                intent3.putExtra("ActionType", "3");
                intent3.putExtra("SelectType","1");
                intent3.putExtra("BranchId", branchId);
                intent3.putExtra("VerifyWarehousePerm",userView.getVerifyWarehousePerm());
                intent3.putExtra("ClassType", IntentActions.USER_SELECT_CLASS_TYPE);
                intent3.setAction(IntentActions.SELECT_USER);
                startActivityForResult(intent3, 3);
                break;
        }
    }

    /**
     * Both lifecycle hooks only call the base class, so nothing is reloaded when the form comes
     * back into view.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
