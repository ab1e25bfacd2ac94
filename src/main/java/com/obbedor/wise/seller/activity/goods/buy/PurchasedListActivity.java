/*
 * Shows a paged list of purchase bills with a search box and a sliding filter menu, or, when
 * started with the select class type, lets the user pick a bill to base a goods return on.
 * onCreate reads the class type and an optional bar code, then initScreen builds the title bar,
 * filters and search box. requestData builds the page query from the filter fields and sends it
 * through the borrow-in service. Server answers come back to handle, which dispatches on the
 * response action: list pages fill the list and total, state and config answers update inherited
 * fields, and one action hands a bill to the return screen. reload checks the date ranges before
 * paging restarts.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.PayKeys;
import com.obbedor.wise.seller.adapter.SaleBillKeys;
import com.obbedor.wise.seller.service.BorrowInService;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进货列表
 */
public class PurchasedListActivity extends BaseListActivity {
    private String TAG = "PurchasedListActivity";

    /**
     * The text here only becomes the query keyword when it is copied into searchKey: on the
     * keyboard search action, after a scan, or from the opening bar code.
     */
    public EditText searchEdit;

    BorrowInService buyOrderService = null;
    ActionConstants commonBusiness = null;
    /**
     * Keyword sent with every page request, trimmed at send time; it keeps its value until the
     * next search, even if the box is cleared.
     */
    String searchKey = "";

    /**
     * Read from the launching intent; only a value equal to CLASS_TYPE_SELECT turns on pick mode,
     * so a missing extra gives the history screen.
     */
    String classType = "";

    String barCode = "";

    /**
     * Holds every filter field, and is assigned inside initScreen, so clearFilterFields, reload
     * and requestData only work after initScreen has run.
     */
    private View slidingMenuView = null;

    /**
     * While true, the next successful state reply goes to onQueryResult instead of just updating
     * state; a failed reply also clears it.
     */
    boolean waitingForState = false;

    /**
     * Shared by the menu's finish row and its inner button, so tapping either one reloads the list
     * with the current filters.
     */
    private OnClickListener clickListener = new OnClickListener(){
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_finish_btn:
                case R.id.finish_btn:
                    reload();
                    break;
            }
        }
    };

    private void initScreen() {
        pageSize = AppConstants.PAGE_SIZE;
        if (!PermissionUtil.hasPermission(buyMenuId, PermissionUtil.PERM_VIEW)) {
            ToastUtil.show(this, this.getResources().getString(R.string.no_perm),
                    Toast.LENGTH_LONG);
            PurchasedListActivity.this.finish();
        }

        querySOBState();

        slidingMenu = initSlidingMenu(R.layout.purchased_list_menu);

        slidingMenuView = slidingMenu.getMenu();

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        // Branch mode 1 shows the branch filter; mode 0 hides it and turns off the warehouse
        // filter's line; any other mode hides both branch and warehouse and turns off the operator
        // filter's line instead.
        if (1 == PermissionUtil.getBranchMode()) {
            slidingMenuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
        } else if(PermissionUtil.getBranchMode() == 0) {
            slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
            SearchDropDownView wareSearch = (SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse_search);

            wareSearch.setLineVisible(false);
        } else {
            slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
            slidingMenuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
            SearchDropDownView operateSearch = (SearchDropDownView)slidingMenuView.findViewById(R.id.operator_user);

            operateSearch.setLineVisible(false);
        }
        // Both helpers must exist before loadPurchasedData below and before onCreate calls
        // requestData, since both send through buyOrderService.
        commonBusiness = new ActionConstants(this);
        buyOrderService = new BorrowInService(this);
        
        // Filters are reset each time the menu is opened from here, so it always opens on the
        // defaults, with write-back set to "0".
        titleBar.setRightSecondButton(R.drawable.title_filter_btn, new OnClickListener() {
            @Override
            public void onClick(View view) {
                clearFilterFields();
                slidingMenu.toggle();
            }
        }, "进货搜索");

        // History mode gets the add button, shown only with add permission and used only when
        // canChangeStore allows it; pick mode hides the bottom button bar.
        if (!IntentActions.CLASS_TYPE_SELECT.equals(classType)) {
            if (PermissionUtil.hasPermission(buyMenuId, PermissionUtil.PERM_ADD)) {
                titleBar.setRightFirstButton(R.drawable.title_add_btn, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(canChangeStore()) {
                            Intent intent = new Intent();
                            intent.setAction(IntentActions.ACTION_BUY_ADD);
                            startActivity(intent);
                        }
                    }
                }, "新增进货");
            }

            titleBar.setTitle("进货历史");
        } else {
            findViewById(R.id.llBtn).setVisibility(View.GONE);

            titleBar.setTitle("选择进货单");
        }

        // Adding states from children lets the row show the pressed look of its button.
        LinearLayout finiahBtnLayout = ((LinearLayout) slidingMenuView.findViewById(R.id.ll_finish_btn));
        finiahBtnLayout.setOnClickListener(clickListener);
        finiahBtnLayout.setAddStatesFromChildren(true);
        Button finishBtn = (Button)slidingMenuView.findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(clickListener);

        ((LinearLayout)findViewById(R.id.ll_search)).setAddStatesFromChildren(true);

        searchEdit = ((EditText)this.findViewById(R.id.search_key));
        // Swaps the clear and scan buttons as the box goes between empty and non-empty; it never
        // changes searchKey.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_bar).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.btn_clear).setVisibility(View.GONE);
                    findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Only the search action copies the text into searchKey and reloads; returning true
        // consumes it, and any other action returns false and is passed on.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    searchKey = searchEdit.getText().toString();
                    reload();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.btn_clear).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the box swaps the buttons back through the watcher but leaves searchKey
                // and the list as they are.
                searchEdit.setText("");
            }
        });

        findViewById(R.id.btn_bar).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(IntentActions.ACTION_SCAN_BARCODE);
                // Request code 10 is the one onActivityResult treats as a scan result.
                startActivityForResult(intent, 10);
            }
        });

        // When a bar code came in, it becomes searchKey at once, so the first requestData in
        // onCreate is already filtered by it.
        searchEdit.setText(barCode);
        if (StringUtils.isNotEmpty(barCode)) {
            searchKey = searchEdit.getText().toString();
            findViewById(R.id.btn_bar).setVisibility(View.GONE);
            findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
        }

        // Resets every filter, reloads, and closes the menu.
        findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clearFilterFields();
                reload();
                slidingMenu.toggle();
            }
        });

        SearchDropDownView writeBackSearch = (SearchDropDownView) findViewById(R.id.write_back_search);

        // Pick mode hides the in/out state and write-back filters and skips loadPurchasedData;
        // history mode shows them and asks for buy orders. A later config reply can still change
        // the in/out state filter's visibility.
        if (IntentActions.CLASS_TYPE_SELECT.equals(classType)) {
            slidingMenuView.findViewById(R.id.io_state).setVisibility(View.GONE);
            writeBackSearch.setVisibility(View.GONE);
        } else {
            slidingMenuView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
            writeBackSearch.setVisibility(View.VISIBLE);
            loadPurchasedData();
        }
    }

    private void loadPurchasedData() {
        buyOrderService.queryBuyOrders();
    }

    /**
     * Empties every filter except write-back, which goes back to "0". It also clears the warehouse
     * filter's branch id, so the warehouse choice is no longer tied to an earlier branch.
     */
    final void clearFilterFields() {
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.createStartDate)).setText("");
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.createEndDate)).setText("");
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.saleStartDate)).setText("");
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.saleEndDate)).setText("");
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.create_user)).setText("");
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.branch)).setText("");
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.operator_user)).setText("");
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse_search)).setText("");
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse_search)).setBranchId("");
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.write_back_search)).setText("0");
        ((SearchDropDownView)slidingMenuView.findViewById(R.id.io_state)).setText("");
    }

    /**
     * Cleared by reload so that only the first successful page after a reload writes the total
     * amount box; later pages leave it alone.
     */
    private boolean totalLoaded = false;

    /**
     * Stores the state from the reply, then opens the add-purchase screen marked as coming from
     * this list if canChangeStore allows it. A missing state key throws here and is caught in
     * handle.
     */
    public void onQueryResult(ServerResponse sr) throws JSONException {
        state = sr.getJson().getInt(ServerResponse.KEY_STATE);
        if(canChangeStore()) {
            Intent intent = new Intent();
            intent.setAction(IntentActions.ACTION_BUY_ADD);
            intent.putExtra("isFromList", true);
            startActivity(intent);
        }
    }

    /**
     * True hides the pull-down list and shows the no-data view; false does the reverse.
     */
    @Override
    public void showEmptyState(boolean flag) {
        if (flag) {
            pullDownView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            pullDownView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * totalLoaded is cleared before the date checks, so even an aborted reload leaves the next
     * page answer free to rewrite the total.
     */
    @Override
    public void reload() {
        searchEdit.clearFocus();
        totalLoaded = false;
        String creatStart = ((SearchDropDownView)slidingMenuView.findViewById(R.id.createStartDate)).getText();
        String createEnd = ((SearchDropDownView)slidingMenuView.findViewById(R.id.createEndDate)).getText();

        // Dates are compared as strings, and only when both ends are filled; a positive compareTo
        // means the start sorts after the end, so an alert is shown and nothing is requested.
        if (StringUtils.isNotEmpty(creatStart) && StringUtils.isNotEmpty(createEnd)) {
            if (creatStart.compareTo(createEnd) >= 1) {
                alert("制单开始日期不能大于制单结束日期");
                return;
            }
        }

        String start = ((SearchDropDownView)slidingMenuView.findViewById(R.id.saleStartDate)).getText();
        String end = ((SearchDropDownView)slidingMenuView.findViewById(R.id.saleEndDate)).getText();
        if (StringUtils.isNotEmpty(start) && StringUtils.isNotEmpty(end)) {
            if (start.compareTo(end) >= 1) {
                alert("业务开始日期不能大于业务结束日期");
                return;
            }
        }
        // Reached only when both date ranges pass.
        super.reload();

    }

    @Override
    public int getLayoutId() {
        return R.layout.purchased_list;
    }

    /**
     * Date filters are read as shown text, while the user, warehouse, branch and in/out state
     * filters send their selected values. History mode sends isReturn "0" and an empty bill type;
     * pick mode sends "1" for both. A JSON error is only printed, and super.requestData still
     * runs.
     */
    @Override
    public void requestData() {
        try {
            String write_back_search = ((SearchDropDownView)slidingMenuView.findViewById(R.id.write_back_search)).getText();
            String startDate = ((SearchDropDownView)slidingMenuView.findViewById(R.id.createStartDate)).getText();
            String endDate = ((SearchDropDownView)slidingMenuView.findViewById(R.id.createEndDate)).getText();
            String saleStartDate = ((SearchDropDownView)slidingMenuView.findViewById(R.id.saleStartDate)).getText();
            String saleEndDate = ((SearchDropDownView)slidingMenuView.findViewById(R.id.saleEndDate)).getText();
            String create_user = ((SearchDropDownView)slidingMenuView.findViewById(R.id.create_user)).getSelectValue();
            String operator_user = ((SearchDropDownView)slidingMenuView.findViewById(R.id.operator_user)).getSelectValue();
            String ware = ((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse_search)).getSelectValue();
            String branch = ((SearchDropDownView)slidingMenuView.findViewById(R.id.branch)).getSelectValue();
            String inState=((SearchDropDownView)slidingMenuView.findViewById(R.id.io_state)).getSelectValue();
            String isReturn = "0";
            String billType = "";
            if(IntentActions.CLASS_TYPE_SELECT.equals(classType)) {
                isReturn = "1";
                billType="1";
            }
            // Arguments are positional: keep this order in step with queryPurchasedList. The page
            // number comes from the inherited pageNo and the size is always
            // AppConstants.PAGE_SIZE.
            buyOrderService.queryPurchasedList(billType,inState,isReturn,branch,false,write_back_search,ware,searchKey.trim(),startDate,endDate,saleStartDate,
                    saleEndDate,create_user, operator_user, "",pageNo, AppConstants.PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.requestData();
    }

    @Override
    public ArrayAdapter createAdapter() {
        // PayKeys is used here as the row adapter over the shared dataList.
        PayKeys cashAdapter = new PayKeys(this,dataList);
        return cashAdapter;
    }

    @Override
    public void prepareViews() {
        // The row handlers read bill number, buy id, return state, in-stock state, write-back and
        // IsRealTimeIO from each row by these keys, so keys they use should stay in this list.
        fieldNames.add(PayKeys.KEY_BILL_NO);//进货编号
        fieldNames.add(PayKeys.KEY_SUPPLIER);//供应商
        fieldNames.add(PayKeys.KEY_BUY_ID);//进货Id
        fieldNames.add(PayKeys.KEY_TOTAL_AMT);//合计金额
        fieldNames.add(PayKeys.KEY_WRITE_BACK_AMT);//已核销金额
        fieldNames.add(PayKeys.KEY_GOODS_LIST);//采购商品列表
        fieldNames.add(PayKeys.KEY_GOODS_NAME);//商品名称
        fieldNames.add(PayKeys.KEY_SORT_FIELD);
        fieldNames.add(PayKeys.KEY_CREATE_USER);//录单人
        fieldNames.add(PayKeys.KEY_OPERATOR);//经手人
        fieldNames.add(PayKeys.KEY_COUNT);//数量
        fieldNames.add(PayKeys.KEY_COUNT);
        fieldNames.add(PayKeys.KEY_BUY_DATE);//采购入库日期
        fieldNames.add(PayKeys.KEY_WRITE_BACK_STATE);//是否已核销状态
        fieldNames.add(PayKeys.KEY_WAREHOUSE_NAME);//仓库名称
        fieldNames.add(PayKeys.KEY_RETURN_STATE);//是否退货
        fieldNames.add(PayKeys.KEY_IS_TEMP);//是否暂存
        fieldNames.add(PayKeys.KEY_IN_STOCK);//库存状态
        fieldNames.add(PayKeys.KEY_EXTRA_FIELD);
        fieldNames.add(ServerResponse.KEY_LIST_FIELD);
        fieldNames.add(ServerResponse.KEY_LIST_EXTRA_FIELD);
        // onItemClick reads this key to decide whether a return must first ask the server about
        // the bill.
        fieldNames.add("IsRealTimeIO");



    }

    /**
     * Anything that is not a ServerResponse is ignored; a failed response resets the search and
     * state-wait flags and shows the server message. JSON errors are printed and dropped.
     */
    @Override
    public void handle(Object data, MessageType messageType) {

        try {
            if (data instanceof ServerResponse) {
                ServerResponse sr = (ServerResponse) data;
                if (sr.getJson().getBoolean(ServerResponse.KEY_SUCCESS)) {
                    if (BorrowInService.ACTION_QUERY_LIST.equals(sr.getAction())) {

                        // Rows are handed to the base class along with the sort field key.
                        onDataLoaded(sr,PayKeys.KEY_SORT_FIELD);

                        if(!totalLoaded) {
                            // The total is taken from TotalAmt of the first Data entry; an empty
                            // Data array shows "0".
                            JSONArray dataArray = sr.getJson().getJSONArray("Data");

                            if(dataArray.length() > 0) {
                                ((FormEditText) findViewById(R.id.totalAmt)).setText(PermissionUtil.getJsonString(dataArray.getJSONObject(0),"TotalAmt"));
                            } else
                                ((FormEditText) findViewById(R.id.totalAmt)).setText("0");

                            totalLoaded = true;
                        }
                        // Moving focus off the search box and closing an open menu shows the fresh
                        // results; isSearching is cleared only on this path and on failure.
                        findViewById(R.id.request_focus).requestFocus();
                        if (slidingMenu.isMenuShowing())
                            slidingMenu.toggle();

                        isSearching = false;
                    } else if(BorrowInService.ACTION_STATE.equals(sr.getAction())) {
                        // A state reply only opens the add screen when one was being waited for;
                        // otherwise it just updates state.
                        if(waitingForState) {
                            onQueryResult(sr);
                            waitingForState = false;
                        }
                        else
                            state = sr.getJson().getInt(ServerResponse.KEY_STATE);
                    } else if ("ACT_Buy_WriteBackBuy".equals(sr.getAction())) {
                        // After a write-back the server message is shown and the list is reloaded
                        // so the write-back amounts refresh.
                        ToastUtil.show(this, sr.getJson().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
                        reload();
                    } else if (ActionConstants.ACTION_SHOW_MESSAGE.equals(sr.getAction())) {
                        // The message is shown as a dialog, and state is forced to 1 and copied
                        // into the app session.
                        sendMessageToActivity(sr.getJson().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
                        state = 1;
                        AppSession.getInstance().setState(state);
                    } else if (BorrowInService.ACTION_CONFIG.equals(sr.getAction())) {
                        // Every config entry is scanned and the last IsOpenIO match wins; with no
                        // match, IsOpenIO keeps its earlier value. Any non-zero value shows the
                        // in/out state filter.
                        JSONArray jsonArray = sr.getJson().getJSONArray("Data");
                        if (jsonArray.length() > 0) {
                            for (int i = 0,length = jsonArray.length(); i < length; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if (jsonObject.getString("ConfigCode").equals("IsOpenIO")) {
                                    IsOpenIO =  jsonObject.getInt("ConfigValue");
                                }
                            }
                        }

                        if (IsOpenIO != 0) {
                            slidingMenuView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
                        } else {
                            slidingMenuView.findViewById(R.id.io_state).setVisibility(View.GONE);
                        }

                    } else if ("ACT_isBuyReturnAll".equals(sr.getAction())) {
                        // If every stocked item was already returned, only a toast is shown;
                        // otherwise the bill is passed to the return screen through its static
                        // fields and this screen closes.
                        JSONObject jsonObject = sr.getJson().getJSONObject("Data");
                        boolean IsRuturnAll = jsonObject.getBoolean("IsReturnAll");
                        if (IsRuturnAll) {
                            ToastUtil.show(this,"入库的商品已全部退货。" , Toast.LENGTH_LONG);
                        } else {
                            finish();
                            PurchasedReturnAddActivity.selectedBillData = "";
                            PurchasedReturnAddActivity.relatedBuyId = String.valueOf(jsonObject.getString("BuyId"));
                            finish();
                        }
                    }
                } else {
                    isSearching = false;
                    waitingForState = false;
                    sendMessageToActivity(sr.getJson().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result is ignored for every request code. Code 10 needs RESULT_OK; the picker
        // codes only need an Id extra. Picking a branch (code 2) also ties the warehouse filter to
        // that branch and clears its current choice; codes 3, 4, 5 and 106 fill the warehouse,
        // operator, creator and in/out state filters.
        if (data != null) {
            if(requestCode == 10){
                if (resultCode == Activity.RESULT_OK) {
                    String bar = data.getStringExtra("SCAN_RESULT");
                    searchEdit.setText(bar);
                    searchKey = searchEdit.getText().toString();
                    reload();
                }
            }
            else if(2 == requestCode){
                if(data.hasExtra("Id")){
                    ((SearchDropDownView)slidingMenuView.findViewById(R.id.branch)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                    ((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse_search)).setBranchId(data.getStringExtra("Id"));
                    ((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse_search)).setValue("", "");
                }
            }
            else if(3 == requestCode){
                if(data.hasExtra("Id")){
                    ((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse_search)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }
            else if(4 == requestCode){
                if(data.hasExtra("Id")){
                    ((SearchDropDownView)slidingMenuView.findViewById(R.id.operator_user)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }
            else if(5 == requestCode){
                if(data.hasExtra("Id")){
                    ((SearchDropDownView)slidingMenuView.findViewById(R.id.create_user)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }
            else if(requestCode==106){
                if (data != null && data.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.io_state)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceStance) {
        super.onCreate(savedInstanceStance);
        // classType must be set before initScreen(), which chooses buttons, title and filters
        // from it.
        classType = this.getIntent().getStringExtra("classType");
        // the bar code has to be known before the views are set up, which put it into the search box
        String barcode = this.getIntent().getStringExtra("PurchasedBarCode");
        barCode = barcode;
        initScreen();
        // initScreen() does not query the list, so its first page is asked for here, with the
        // searchKey initScreen() copied from a scanned bar code.
        requestData();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // Taps during a pull refresh and taps past the last data row are ignored.
        if(isPullRefreshing())
            return;
        if(position < dataList.size()) {
            Object BuyId = this.dataList.get(position).get(PayKeys.KEY_BUY_ID);
            String IsRealTimeIO = this.dataList.get(position).get("IsRealTimeIO").toString();

            // In pick mode a return-state of "2" (fully returned) or an in-stock value of "1" (not
            // stocked) is refused with a toast.
            if (IntentActions.CLASS_TYPE_SELECT.equals(classType)) {
                String isReturn = String.valueOf(this.dataList.get(position).get(PayKeys.KEY_RETURN_STATE));
                if ("2".equals(isReturn)) {
                    ToastUtil.show(this, "该单据已全部退货，不能再进行退货！", Toast.LENGTH_LONG);
                    return;
                }
                if (this.dataList.get(position).containsKey(PayKeys.KEY_IN_STOCK)) {
                    if ("1".equals(this.dataList.get(position).get(PayKeys.KEY_IN_STOCK).toString())) {//未入库的单据无法进行退货
                        ToastUtil.show(this, "未入库单据无法进行退货！", Toast.LENGTH_LONG);
                        return;
                    }
                }
                // With real-time stock "1" and return state "1", or in-stock "2", the server is
                // asked for the bill state first. For example, real-time "1", return "0", in-stock
                // "0" fails both tests, so the bill goes straight back to the return screen.
                if (("1".equals(IsRealTimeIO) && "1".equals(isReturn)) || "2".equals(this.dataList.get(position).get(PayKeys.KEY_IN_STOCK).toString())) {
                    buyOrderService.requestBillState(BuyId.toString());
                } else {
                    // The chosen bill goes to the return screen through its static fields before
                    // this screen closes.
                    PurchasedReturnAddActivity.selectedBillData = "";
                    PurchasedReturnAddActivity.relatedBuyId = String.valueOf(BuyId);
                    finish();

                }
                return;
            }

            // History mode opens the bill detail with its id, write-back value and in-stock value.
            Intent intent = new Intent();
            intent.setAction(IntentActions.ACTION_BUY_DETAIL);
            intent.putExtra("BuyId", BuyId.toString());
            intent.putExtra("WriteBack",String.valueOf(this.dataList.get(position).get(SaleBillKeys.KEY_WRITE_BACK)));
            String inStock = String.valueOf(this.dataList.get(position).get(PayKeys.KEY_IN_STOCK));
            intent.putExtra(PayKeys.KEY_IN_STOCK,inStock);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                   int position, long id) {
        // Returning true during a refresh consumes the long press; false is returned without void
        // permission, in pick mode, past the data rows, or when the row's write-back value is not
        // zero.
        if(isPullRefreshing())
            return true;
        if (!PermissionUtil.hasPermission(buyMenuId, PermissionUtil.PERM_VOID))
            return false;

        if (IntentActions.CLASS_TYPE_SELECT.equals(classType))//如果是选择对比退货进货单的话，不能进行作废
            return false;

        if (position >= dataList.size())
            return false;

        String writeBack = String.valueOf(this.dataList.get(position).get(SaleBillKeys.KEY_WRITE_BACK));
        if (!isZeroValue(writeBack))
            return false;
        String inStock = String.valueOf(this.dataList.get(position).get(PayKeys.KEY_IN_STOCK));
        final String BillNo = this.dataList.get(position).get(PayKeys.KEY_BILL_NO).toString();

        // When canChangeStore refuses, no dialog is shown but the press is still consumed.
        if (canChangeStore()) {
            confirm("确认要作废进货单 {" + BillNo + "}?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StringBuilder sb = new StringBuilder();
                    // The loop runs only for this one position, so the id string holds a single
                    // buy id with no comma.
                    for(int i = position, k = 0;i<position+1;i++,k++) {
                        String BuyId = dataList.get(i).get(PayKeys.KEY_BUY_ID).toString();
                        if(k > 0)
                            sb.append(",");
                        sb.append(BuyId);
                    }

                    try {
                        // A new service is made for the void call; on a JSON error the progress
                        // bar is closed and the error text is toasted.
                        commonBusiness.showWaitDialog();
                        BorrowInService service = new BorrowInService(PurchasedListActivity.this);
                        service.voidBuy(sb.toString());
                    } catch (JSONException e) {
                        sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
                        ToastUtil.show(PurchasedListActivity.this, e.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            });
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back first closes an open filter menu; only when the menu is closed does it go to the
        // normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }
}
