/*
 * Shows the history of sales returns as a paged list that can be filtered, with a search box and a
 * filter menu that slides in. onCreate builds the views through initScreen, then requestData reads
 * every filter field in the menu and asks BorrowInService for one page. Each answer from the
 * server comes back through handle, which picks the work to do by action name: list pages, the
 * account-set state, voiding a return, and config. The fields totalAmt, awaitingState and
 * scanKeyword carry state from one request to the next. The nested listeners each hold this
 * activity and turn clicks and keys into reload, querySOBState or a void request.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ReturnFields;
import com.obbedor.wise.seller.service.BorrowInService;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售退货列表
 */
public class ReturnedSaleListActivity extends BaseListActivity {

    private String logTag = "ReturnedSaleListActivity";

    /**
     * Sends the list, state, config and void requests; every answer arrives in handle.
     */
    BorrowInService saleReturnService = null;

    private com.obbedor.app.core.common.CommonBusiness listHelper = null;
    /**
     * 条码关键词
     **/
    String scanKeyword = "";

    private View menuView = null;
    /**
     * Passed as the query type on every list request; the shown code never changes it.
     */
    String queryType = "1";
    private boolean totalLoaded = false;//总计金额是否下载过
    public EditText searchKeyEdit;
    /**
     * True only from a tap on the add button until the next state answer or failure, so handle can
     * tell that answer apart from the one asked for at startup.
     */
    boolean awaitingState = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initScreen builds the views, the services and the filter menu; it
        // must run before requestData reads the menu fields.
        initScreen();
        requestData();
    }

    private void initScreen() {

        // The activity checks permissions first, then sets up the menu fields for the version type
        // and the session, then wires the listeners, and last asks for the config.
        pageSize = AppConstants.PAGE_SIZE;
        slidingMenu = initSlidingMenu(R.layout.sale_return_list_menu);
        menuView = slidingMenu.getMenu();

        // finish() does not return early, so the setup below still runs in this call.
        if (!BusiUtil.hasPermission(saleReturnMenuId, BusiUtil.PERM_VIEW)) {
            AndroidUtil.showToast(ReturnedSaleListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            finish();
        }
        // awaitingState is still false here, so handle only stores the state from this answer and
        // starts nothing.
        querySOBState();
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("销售退货历史");

        // Version type 1 outside headquarters hides the branch filter and limits warehouse choices
        // to the session's own branch; headquarters sees the branch filter; other versions hide
        // it.
        if (BusiUtil.getVersionType() == 1) {
            if (!AppSession.getInstance().isHeadquarters()) {
                menuView.findViewById(R.id.branch).setVisibility(View.GONE);
                ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(AppSession.getInstance().getBranchId());
                ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setLineVisible(false);
            } else {
                menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
            }
        } else {
            menuView.findViewById(R.id.branch).setVisibility(View.GONE);
            ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setLineVisible(false);
        }

        listHelper = new com.obbedor.app.core.common.CommonBusiness(this);

        saleReturnService = new BorrowInService(this);
        // The add button is shown only with add permission; the filter button is always shown.
        if (BusiUtil.hasPermission(saleReturnMenuId, BusiUtil.PERM_ADD)) {
            titleBar.setRightFirstButton(R.drawable.title_add_btn, new AddSaleReturnListener(this), "新增销售退货");
        }
        titleBar.setRightSecondButton(R.drawable.title_filter_btn, new FilterClickListener(this), "销售退货搜索");

        LinearLayout linearLayout = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);

        // The row and the button inside it share one FinishClickListener; setAddStatesFromChildren
        // lets the row show its children's pressed state.
        linearLayout.setOnClickListener(clickListener);
        linearLayout.setAddStatesFromChildren(true);

        Button finishBtn = (Button) menuView.findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(clickListener);

        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.ll_search);
        linearLayout2.setAddStatesFromChildren(true);
        searchKeyEdit = (EditText) findViewById(R.id.search_key);
        searchKeyEdit.addTextChangedListener(new SearchTextWatcher(this));
        searchKeyEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
        findViewById(R.id.btn_clear).setOnClickListener(new ClearSearchListener(this));
        findViewById(R.id.btn_bar).setOnClickListener(new BarClickListener(this));

        findViewById(R.id.clear_btn).setOnClickListener(new ClearButtonListener(this));


        // Outside headquarters on version type 1, the creator and operator pickers are set to
        // select type "1", and the creator picker to query by creator.
        if (BusiUtil.getVersionType() == 1) {
            if (!AppSession.getInstance().isHeadquarters()) {
                ((SearchDropDownView) menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
                ((SearchDropDownView) menuView.findViewById(R.id.create_user)).setSelectType("1");
                ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setSelectType("1");
            }
        }
        // Version type 2 hides the warehouse filter and sets the operator picker to view type "4".
        if (BusiUtil.getVersionType() == 2) {
            ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
            menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
            ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setLineVisible(false);
        }
        loadInitialData();
    }

    /**
     * Asks for the config. Its answer in handle reads IsOpenIO and hides the io_state filter when
     * it is 0; a JSONException is printed and setup goes on.
     */
    private void loadInitialData() {
        try {

            saleReturnService.queryConfig();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every filter without reloading, so the list changes only after the next reload.
     * write_back_search goes back to "0", which requestData sends as an empty filter. The
     * warehouse branch is reset to the session branch for version type 1 outside headquarters, as
     * in initScreen, and to "" otherwise.
     */
    final void clearSearchFields(){
        ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.create_user)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.contacts_search)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(
                (BusiUtil.getVersionType() == 1 && !AppSession.getInstance().isHeadquarters()) ? AppSession.getInstance().getBranchId() : "");
        ((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).setText("0");
        ((SearchRemarkEditText) menuView.findViewById(R.id.remark)).setText("");
        ((com.obbedor.app.core.views.SearchDropDownView) menuView.findViewById(R.id.io_state)).setText("");
    }


    /**
     * Runs only for a state answer asked for by the add button. It stores PARAM_STATE in state,
     * then starts the ACTION_STATE_PROMPT activity when canChangeStore() holds.
     */
    public void onStateResponse(ServerResponse response) throws JSONException{
        state = response.getData().getInt(ServerResponse.PARAM_STATE);
        if (canChangeStore()) {
            Intent loginIntent = new Intent();
            loginIntent.setAction(IntentActions.ACTION_STATE_PROMPT);
            startActivity(loginIntent);
        }
    }

    @Override
    public void showEmptyState(boolean isEmptyData) {
        // Shows either the list or the no-data view, never both.
        if (isEmptyData) {
            pullDownView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            pullDownView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }


    @Override
    public void reload() {
        // Clearing totalLoaded lets the first page of the new search set the total amount again.
        totalLoaded = false;
        String createStartDate = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
        String createEndDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
        // Dates are checked only when both ends are filled. compareTo on the text returns a
        // positive number when the start sorts after the end, so ">= 1" rejects it; equal dates
        // pass as a one-day range. The test is lexicographic, so it orders dates right only when
        // both texts use the same zero-padded, year-first layout.
        if (StringUtils.isNotEmpty(createStartDate) && StringUtils.isNotEmpty(createEndDate)) {
            if (createStartDate.compareTo(createEndDate) >= 1) {
                alert("制单开始日期不能大于制单结束日期");
                return;
            }
        }
        String saleStartDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
        String saleEndDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();
        // Same rule for the business date range; a rejected range shows an alert and does not call
        // super.reload(), so the list stays as it was.
        if (StringUtils.isNotEmpty(saleStartDate) && StringUtils.isNotEmpty(saleEndDate)) {
            if (saleStartDate.compareTo(saleEndDate) >= 1) {
                alert("业务开始日期不能大于业务结束日期");
                return;
            }
        }
        super.reload();
    }


    @Override
    public int getLayoutId() {
        return R.layout.sale_return_list;
    }

    @Override
    public ArrayAdapter createAdapter() {
        // Each row of dataList is drawn by ReturnFields.
        return new ReturnFields(this, dataList);
    }

    @Override
    public void prepareViews() {
        // The row keys that other code here reads (RETURN_ID, EXTRA_KEY, RETURN_COUNT) are among
        // the keys added.
        fieldNames.add(ReturnFields.EXTRA_KEY);
        fieldNames.add(ReturnFields.CREATE_DATE);
        fieldNames.add(ReturnFields.RETURN_NO);
        fieldNames.add(ReturnFields.RETURN_AMOUNT);
        fieldNames.add(ReturnFields.CLIENT_NAME);

        fieldNames.add(ReturnFields.RETURN_ID);
        fieldNames.add(ReturnFields.WAREHOUSE_NAME);
        fieldNames.add(ReturnFields.REMARK);
        fieldNames.add(ReturnFields.LIST_KEY);

        fieldNames.add(ServerResponse.PARAM_ROW_KEY);

        fieldNames.add(ReturnFields.CREATE_USER);
        fieldNames.add(ReturnFields.RETURN_COUNT);
        fieldNames.add(ReturnFields.WRITE_BACK_STATE);
        fieldNames.add(ReturnFields.WRITE_BACK_STATE);

        fieldNames.add(ReturnFields.RETURN_DATE);

        fieldNames.add(ReturnFields.BASE_UNIT_COUNT);
        fieldNames.add(ReturnFields.IO_STATE);
    }

    @Override
    public void handle(Object response, MessageType messageType) {
        try {
            if (response instanceof ServerResponse) {
                ServerResponse r = (ServerResponse) response;
                // Each branch runs only when PARAM_SUCCESS is true; the else below handles any
                // failed action.
                if (r.getData().getBoolean(ServerResponse.PARAM_SUCCESS)) {
                    if (BorrowInService.ACT_QUERY_SALE_RETURN_LIST.equals(r.getActionName())) {
                        // Rows are taken from the answer under LIST_KEY.
                        onDataLoaded(r, ReturnFields.LIST_KEY);
                        // Only the first page after a reload sets the total: its "Data" array
                        // holds TotalAmt in element 0, or is empty and the total shows "0". Later
                        // pages find totalLoaded true and leave it alone.
                        if(!totalLoaded) {
                            JSONArray array = r.getData().getJSONArray("Data");
                            if (array.length() > 0) {
                                ((FormEditText) findViewById(R.id.totalAmt)).setText(BusiUtil.getJsonValue(array.getJSONObject(0),"TotalAmt"));
                            }else{
                                ((FormEditText) findViewById(R.id.totalAmt)).setText("0");
                            }
                            totalLoaded = true;
                        }
                        // The focus moves to request_focus and an open filter menu closes, so a
                        // search started from the menu returns to the list.
                        findViewById(R.id.request_focus).requestFocus();
                        if (slidingMenu.isMenuShowing())
                            slidingMenu.toggle();
                        isSearching = false;
                    } else if (BorrowInService.ACT_QUERY_STATE.equals(r.getActionName())) {
                        // The add button's request routes through onStateResponse and clears the
                        // flag; any other state answer, such as the startup one, only updates
                        // state.
                        if(awaitingState) {
                            onStateResponse(r);
                            awaitingState = false;
                        }
                        else
                        state = r.getData().getInt(ServerResponse.PARAM_STATE);
                    } else if ("ACT_SaleReturn_WriteBackSaleReturn".equals(r.getActionName())
                        ) {
                        // A voided return shows the server's message, then reload fetches the list
                        // again from page 1 with the total reset.
                        AndroidUtil.showToast(ReturnedSaleListActivity.this, r.getData().getString(ServerResponse.PARAM_MESSAGE), Toast.LENGTH_LONG);
                        reload();
                    } else if (com.obbedor.app.core.common.CommonBusiness.ACT_UPDATE_SOB_STATE.equals(r.getActionName())) {
                        AndroidUtil.showToast(ReturnedSaleListActivity.this, r.getData().getString(ServerResponse.PARAM_MESSAGE), Toast.LENGTH_LONG);
                        // The account-set state is set to 1 both here and in AppSession.
                        state = 1;
                        AppSession.getInstance().setSobState(state);
                    }else if (BorrowInService.ACT_QUERY_CONFIG.equals(r.getActionName())) {
                        JSONArray array = r.getData().getJSONArray("Data");
                        if (array.length() > 0) {
                            // Finds the "IsOpenIO" entry by ConfigCode. When no entry matches,
                            // IsOpenIO keeps the value it had.
                            for (int i =0,len = array.length();i<len;i++){
                                JSONObject obj = array.getJSONObject(i);
                                if (obj.getString("ConfigCode").equals("IsOpenIO")){
                                    IsOpenIO = obj.getInt("ConfigValue");
                                }
                            }
                        }
                       // A value of 0 hides the io_state filter; any other value leaves it as the
                       // layout set it.
                       if (IsOpenIO == 0){
                           menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
                       }
                    }
                } else {
                    // On failure both flags are reset, so another search or add tap can start, and
                    // the server message is shown in a dialog.
                    isSearching = false;
                    awaitingState = false;
                    sendMessageToActivity(r.getData().getString(ServerResponse.PARAM_MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            // A malformed answer is printed and dropped, and no flag is reset for it.
            e.printStackTrace();
        }
    }


    @Override
    public void requestData() {
        try {

            // "0" in write_back_search means no write-back filter and is sent as "". For example,
            // "0" becomes "", and any other text is sent as it is.
            String writeBackText = ((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).getText();
            String writeBackNo = writeBackText.equals("0") ? "" : writeBackText;

            String createStartDate = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
            String createEndDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
            String saleStartDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
            String saleEndDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();
            String createUserId = ((SearchDropDownView) menuView.findViewById(R.id.create_user)).getSelectValue();
            // The picker fields send their selected ids, not the text they show.
            String operatorUserId = ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).getSelectValue();

            String warehouseId = ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).getSelectValue();
            // Single quotes are removed from the remark and the edges trimmed, so " a'b " is sent
            // as "ab".
            String remark = ((SearchRemarkEditText) menuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
            String title = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
            String contactsId = ((SearchDropDownView) menuView.findViewById(R.id.contacts_search)).getSelectValue();
            String ioState =((com.obbedor.app.core.views.SearchDropDownView) menuView.findViewById(R.id.io_state)).getSelectValue();

            // The list always asks for AppConstants.PAGE_SIZE rows at pageNo, and queryType stays
            // "1". The scan keyword is trimmed before sending.
            saleReturnService.querySaleReturnList(ioState,contactsId, title, queryType, remark, writeBackNo, warehouseId, scanKeyword.trim(),
                    createStartDate, createEndDate, saleStartDate, saleEndDate, createUserId, operatorUserId, pageNo, AppConstants.PAGE_SIZE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // super.requestData() runs even when building the request threw.
        super.requestData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while a pull refresh runs. Positions at or beyond dataList.size() are
        // ignored too.
        if (isPullRefreshing())
            return;

        if (position < dataList.size()) {
            // String.valueOf turns a missing value into the text "null" rather than throwing.
            String ReturnId = String.valueOf(dataList.get(position).get(ReturnFields.RETURN_ID));
            Intent intent = new Intent();
            intent.setAction(IntentActions.ACTION_SALE_RETURN_DETAIL);
            intent.putExtra("ReturnId", ReturnId.toString());
            // EXTRA_KEY is passed on to the detail screen under its own name, next to "ReturnId".
            intent.putExtra(ReturnFields.EXTRA_KEY, String.valueOf(dataList.get(position).get(ReturnFields.EXTRA_KEY)));
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // While a pull refresh runs, the press is consumed (true) and nothing happens.
        if (!isPullRefreshing()) {

            // Returns false, leaving the press unconsumed, when there is no void permission, the
            // position is past the data, or RETURN_COUNT is not zero. For example, "0" goes on to
            // the confirm dialog and "2" returns false.
            if (!BusiUtil.hasPermission(saleReturnMenuId, BusiUtil.PERM_VOID)) {
                return false;
            }

            if (position >= dataList.size())
                return false;

            String ReturnCount = String.valueOf(dataList.get(position).get(ReturnFields.RETURN_COUNT));
            if (!isZeroValue(ReturnCount))
                return false;

            // Even on a row that may be voided, the dialog shows only when canChangeStore() holds;
            // the press is consumed either way.
            if (canChangeStore()) {
                confirm("确定要作废这条单据么？", new DeleteConfirmListener(this, position));
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requstCode, int resultCode, Intent data) {
        // A result with no data Intent is ignored for every request code.
        if (data != null) {
            // Request 0 is the scan started by BarClickListener. setText fires SearchTextWatcher
            // first, and with a non-empty result the box is not empty so the watcher does nothing.
            // The keyword is then read back from the box and the list reloaded.
            if (requstCode == 0) {
                if (resultCode == RESULT_OK) {
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    searchKeyEdit.setText(scanResult);
                    scanKeyword = searchKeyEdit.getText().toString();
                    reload();
                }
            } else if (10 == requstCode) {
                // Codes 10, 2, 3, 4, 5 and 106 fill the contacts, branch, warehouse, operator,
                // creator and io_state filters. Contacts reads RelateId and RelateName, and the
                // others read Id and Name. Nothing reloads until the menu's finish button is
                // tapped.
                if (data.hasExtra("RelateId")) {
                    ((SearchDropDownView) menuView.findViewById(R.id.contacts_search)).setValue(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));
                }
            } else if (2 == requstCode) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) menuView.findViewById(R.id.branch)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (3 == requstCode) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (4 == requstCode) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (5 == requstCode) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) menuView.findViewById(R.id.create_user)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }else if (requstCode == 106&&data!=null&&data.hasExtra("Id")){
                ((com.obbedor.app.core.views.SearchDropDownView) menuView.findViewById(R.id.io_state)).setValue(
                        data.getStringExtra("Id"), data.getStringExtra("Name"));
            }
        }
    }


    /**
     * Field initializers run when the object is constructed, before onCreate, so this listener is
     * already set when initScreen attaches it.
     */
    private View.OnClickListener clickListener = new FinishClickListener(this);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open filter menu and is consumed; otherwise the base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** "新增销售退货": asks the account set's state; its answer opens a new return (onStateResponse). */
    static class AddSaleReturnListener implements View.OnClickListener {
        private final ReturnedSaleListActivity activity;

        AddSaleReturnListener(ReturnedSaleListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The flag is set before the query so that handle sends the answer to onStateResponse.
            activity.awaitingState = true;
            activity.querySOBState();
        }
    }

    /** "销售退货搜索": opens or closes the filter menu. */
    static class FilterClickListener implements View.OnClickListener {
        private final ReturnedSaleListActivity activity;

        FilterClickListener(ReturnedSaleListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // toggle opens a closed menu and closes an open one.
            activity.slidingMenu.toggle();
        }
    }

    /** An emptied search box drops the keyword and lists every return again. */
    static class SearchTextWatcher implements android.text.TextWatcher {
        private final ReturnedSaleListActivity activity;

        SearchTextWatcher(ReturnedSaleListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            // A reload runs only when the box becomes empty while a keyword is in use. Typing, or
            // clearing a box that was never searched, sends no request.
            if (s.length() == 0 && activity.scanKeyword.length() > 0) {
                activity.scanKeyword = "";
                activity.reload();
            }
        }
    }

    /** The keyboard's search key: searches the returns by the keyword typed. */
    static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
        private final ReturnedSaleListActivity activity;

        SearchEditorActionListener(ReturnedSaleListActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
            // Any editor action, whatever actionId is, copies the box text to scanKeyword and
            // reloads; returning true consumes the action.
            activity.scanKeyword = activity.searchKeyEdit.getText().toString();
            activity.reload();
            return true;
        }
    }

    /** The search box's clear button. */
    static class ClearSearchListener implements View.OnClickListener {
        private final ReturnedSaleListActivity activity;

        ClearSearchListener(ReturnedSaleListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Emptying the box fires SearchTextWatcher, which reloads only if a keyword was in
            // use.
            activity.searchKeyEdit.setText("");
        }
    }

    /** The bar code button: scans a code (request 0), which becomes the keyword. */
    static class BarClickListener implements View.OnClickListener {
        private final ReturnedSaleListActivity activity;

        BarClickListener(ReturnedSaleListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The scan result comes back to onActivityResult as request 0.
            activity.startActivityForResult(new Intent(IntentActions.ACTION_SCAN), 0);
        }
    }

    /** The filter menu's "清空": clears every filter. */
    static class ClearButtonListener implements View.OnClickListener {
        private final ReturnedSaleListActivity activity;

        ClearButtonListener(ReturnedSaleListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.clearSearchFields();
        }
    }

    /** "确定要作废这条单据么？" OK: voids the return of that row (ACT_SaleReturn_WriteBackSaleReturn). */
    static class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {
        private final ReturnedSaleListActivity activity;
        /**
         * The row index from the long press, read again when OK is tapped.
         */
        private final int position;

        DeleteConfirmListener(ReturnedSaleListActivity activity, int position) {
            this.activity = activity;
            this.position = position;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            try {
                // Reads dataList at the stored position when OK is tapped. The answer,
                // ACT_SaleReturn_WriteBackSaleReturn, shows a toast and reloads in handle.
                activity.saleReturnService.writeBackSaleReturn(
                        String.valueOf(activity.dataList.get(position).get(ReturnFields.RETURN_ID)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The filter menu's "完成": searches with the filters set. */
    static class FinishClickListener implements View.OnClickListener {
        private final ReturnedSaleListActivity activity;

        FinishClickListener(ReturnedSaleListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // reload checks the date ranges first, so a bad range keeps the menu open with an
            // alert.
            activity.reload();
        }
    }
}
