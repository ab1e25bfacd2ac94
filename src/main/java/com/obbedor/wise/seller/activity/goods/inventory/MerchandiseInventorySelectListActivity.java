/*
 * Lists branch products so the user can pick one for inventory work, with keyword or barcode
 * search and a sliding filter menu. onCreate runs initScreen, which wires the title bar, search
 * field, scan and select-all buttons and queries the session branch's products, and then calls
 * requestData to fill the paged list. Server replies go to handle, which passes list results to
 * onDataLoaded and also handles the remove, role and state actions. Picking a row returns result
 * code 20 with the product's id, name, unit and form; the select-all button returns code 31 with
 * no extras.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.adapter.MerchandiseInventoryAdapter;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.MerchandiseService;


import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseInventorySelectListActivity extends BaseListActivity
{
    private String classTag = MerchandiseInventorySelectListActivity.class.getSimpleName();
    BorrowInService inventoryService = null;
    ActionConstants commonBusiness = null;
    public EditText searchEdit;
    public String searchText = "";
    public String searchType = "1";
    MerchandiseService merchandiseService = null;
    /**
     * Current search text. The text watcher keeps it trimmed, and a scan result overwrites it.
     */
    String barCode = "";
    public View footerView = null;
    private Button selectAllButton ;
    private String warehouseId ="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initScreen creates the services and wires the views, so it has to run before
        // requestData uses them.
        initScreen();

        requestData();

        needReload = false;
    }

    private void initScreen()
    {
        inventoryService = new BorrowInService(this);
        commonBusiness = new ActionConstants(this);
        merchandiseService = new MerchandiseService(this);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);

        titleBar.setTitle("选择商品");
        titleBar.setRightFirstButton(R.drawable.title_filter_btn, new OnClickListener() {
            @Override
            public void onClick(View v) {
                filter();
            }
        },"商品搜索");

        titleBar.backLayout.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                MerchandiseInventorySelectListActivity.this.finish();
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_key);

        // A barcode passed by the caller is put into the search field and barCode, and the search
        // button is shown so the user can run that search.
        String scanResult = getIntent().getStringExtra("barCode");
        warehouseId=getIntent().getStringExtra("WarehouseId");
        if(StringUtils.isNotEmpty(scanResult)) {
            searchEdit.setText(scanResult);
            barCode = scanResult;
            this.findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
        }

        // The finish button and remark field are looked up in menuroot rather than in the activity
        // layout.
        LinearLayout finishText = (LinearLayout)menuroot.findViewById(R.id.finish_btn);

        finishText.setOnClickListener(finishClickListener);
        finishText.setAddStatesFromChildren(true);
        ImageButton finishImgBtn = (ImageButton) menuroot.findViewById(R.id.finish_img);
        finishImgBtn.setOnClickListener(finishClickListener);

        View ll_search = findViewById(R.id.ll_search);

        ((LinearLayout) ll_search).setAddStatesFromChildren(true);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // length - count + after is the text length after the edit. Deleting both
                // characters of "ab" gives 2 - 2 + 0 = 0, which brings back the scan button; any
                // non-empty result shows the search button instead.
                if(s.toString().length() - count + after > 0) {
                    findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_bar).setVisibility(View.GONE);
                }
                else{
                    findViewById(R.id.btn_search).setVisibility(View.GONE);
                    findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps barCode in step with the field on every edit, so a search uses the latest
                // trimmed text.
                barCode = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.btn_search).setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                reload();
                // Moving focus to the request_focus view takes it off the search field once the
                // search starts.
                findViewById(R.id.request_focus).requestFocus();
            }
        });

        findViewById(R.id.btn_bar).setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // Starts the ZXing scanner through its SCAN action with request code 0, the code
                // that onActivityResult checks.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                MerchandiseInventorySelectListActivity.this.startActivityForResult(intent, 0);
            }
        });

        searchEdit.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // Tapping the field sets the buttons from its current text, using the same rule as
                // the text watcher.
                if(StringUtils.isNotEmpty(searchEdit.getText().toString())) {
                    findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_bar).setVisibility(View.GONE);
                }
                else{
                    findViewById(R.id.btn_search).setVisibility(View.GONE);
                    findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
                }
            }
        });

        // Queries the products of the session's branch and employee; any JSONException from
        // building the query is only printed.
        loadProducts();
        selectAllButton = (Button)findViewById(R.id.select_all_product);
        selectAllButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {

                    Intent selectProduct=new Intent();
                    // Result code 31 with no extras means select-all; code 20 from onItemClick
                    // means a single product.
                    setResult(31, selectProduct);
                    finish();
            }
        });

        findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener()
        {
            public void onClick(View arg0)
            {
                clearRemark();
            }
        });

        searchEdit.clearFocus();
    }

    private OnClickListener finishClickListener = new OnClickListener()
    {

        public void onClick(View v)
        {
        }
    };

    /**
     * Empties the remark field in the filter menu; it is wired to clear_btn.
     */
    final void clearRemark()
    {
        EditText et = (EditText)menuroot.findViewById(R.id.remark);
        et.setText("");
    }

    private void loadProducts()
    {
        String branchId = AppSession.getInstance().getBranchId();
        String employeeId= AppSession.getInstance().getEmployeeId();
        try {
            inventoryService.queryBranchProducts(branchId,employeeId,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the integer DATA field of a state reply in the inherited state field.
     */
    public void updateState(ServerResponse sr) throws JSONException {
        JSONObject jObj = sr.getData();
        state = jObj.getInt(ServerResponse.DATA);
    }
    @Override
    public void showEmptyState(boolean showSettingView){
        // true hides the list and the select-all button and shows the no-data view; false reverses
        // all three.
        if(showSettingView) {
            pullDownView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
        }else {
            selectAllButton.setVisibility(View.VISIBLE);
            pullDownView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }

    @Override
    public void reload() {
        pageNo = 1;
        dataList.clear();
        if(adapter!=null)
        {
            adapter.notifyDataSetChanged();
        }
        ToastUtil.showLoading(this);
        requestData();
    }

    @Override
    public int getLayoutId() {
        return R.layout.merchandise_inventory_list;
    }


    @Override
    public void requestData() {
        super.requestData();
    }

    @Override
    public ArrayAdapter createAdapter() {
        return new MerchandiseInventoryAdapter(this, dataList);
    }

    @Override
    public void prepareViews() {
        // Registers the field keys each list row carries for the adapter; onItemClick later reads
        // id, name, unit and form from these rows.
        fieldNames.add(MerchandiseInventoryAdapter.PRODUCT_ID);
        fieldNames.add(MerchandiseInventoryAdapter.PRODUCT_CODE);
        fieldNames.add(MerchandiseInventoryAdapter.BAR_CODE);
        fieldNames.add(MerchandiseInventoryAdapter.PRODUCT_NAME);
        fieldNames.add(MerchandiseInventoryAdapter.PRODUCT_CLASS);
        fieldNames.add(MerchandiseInventoryAdapter.PRODUCT_UNIT);
        fieldNames.add(MerchandiseInventoryAdapter.PRODUCT_BRAND);
        fieldNames.add(MerchandiseInventoryAdapter.STOCK_COUNT);
        fieldNames.add(MerchandiseInventoryAdapter.AVAILABLE_COUNT);
        fieldNames.add(MerchandiseInventoryAdapter.SALE_PRICE);
        fieldNames.add(MerchandiseInventoryAdapter.PRODUCT_FORM);
        fieldNames.add(MerchandiseInventoryAdapter.IS_DECIMAL);
        fieldNames.add(MerchandiseInventoryAdapter.UNIT_RATIO);
        fieldNames.add(MerchandiseInventoryAdapter.IMAGE_URL);
        fieldNames.add(MerchandiseInventoryAdapter.MAIN_UNIT_NAME);
        fieldNames.add(MerchandiseInventoryAdapter.IS_SN);
        fieldNames.add(MerchandiseInventoryAdapter.REMARK);
    }

    @Override
    public void handle(Object sender, MessageType act) {
        try
        {
            if(sender instanceof ServerResponse)
            {
                ServerResponse sr = (ServerResponse) sender;
                if(sr.getData().getBoolean(ServerResponse.SUCCESS))
                {
                    if(BorrowInService.ACT_QUERY_MERCHANDISE_LIST.equals(sr.getAction()))
                    {
                        // After a list result, focus leaves the search field, and an open filter
                        // menu is closed so the new rows can be seen.
                        onDataLoaded(sr,"");
                        this.findViewById(R.id.request_focus).requestFocus();
                        if(slidingMenu.isMenuShowing())
                            slidingMenu.toggle();
                    }
                    else if("ACT_RemoveMerchandise".equals(sr.getAction()))
                    {
                        // A remove reply shows its message and reloads, so the list is fetched
                        // again without the removed item.
                        sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                        reload();
                    }
                    else if(ActionConstants.ACT_GETCURRENTUSERROLE.equals(sr.getAction()))
                    {
                        sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);

                        // A role reply sets state to 1 and also stores it in AppSession.
                        state = 1;
                        AppSession.getInstance().setState(state);
                    }
                    else if(BorrowInService.ACT_GET_STATE.equals(sr.getAction()))
                    {
                        updateState(sr);
                    }
                }
                else
                {
                    sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the scanner's request code 0 is handled; a scan that ends with any result other
        // than RESULT_OK leaves the search unchanged.
        if(requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                searchEdit.setText(contents);
                barCode = searchEdit.getText().toString();
                reload();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Clicks are ignored while a pull refresh runs, and for positions at or past the end of
        // dataList, such as a footer row.
        if(isPullRefreshing())
            return;
        if(position >= dataList.size())return;

        LogUtil.debug("TAG",""+dataList.get(position));

        String ProductId = dataList.get(position).get(BillFieldKeys.PRODUCT_ID).toString();
        String ProductName = dataList.get(position).get(BillFieldKeys.PRODUCT_NAME).toString();
        String ProductUnit = dataList.get(position).get(BillFieldKeys.PRODUCT_UNIT).toString();
        String ProductForm = dataList.get(position).get(BillFieldKeys.PRODUCT_FORM).toString();
        Intent intent = new Intent();
        intent.putExtra("ProductId", ProductId);
        intent.putExtra("ProductName", ProductName);
        intent.putExtra("ProductUnit", ProductUnit);
        intent.putExtra("ProductForm", ProductForm);
        this.setResult(20, intent);
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the menu closed clears the per-merchandise serial selections and then goes on
        // to the default handling. Back with the menu open only closes the menu, and the key is
        // consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK && !slidingMenu.isMenuShowing()){
            perSelectedSerialIds = null;
            snJSONArrayPerMerchandise = null;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()){
            slidingMenu.toggle();
            return true;
        }
        boolean h = super.onKeyDown(keyCode, event);
        return h;
    }

	/** The filter button: opens or closes the filter menu. */
	void filter() {
		slidingMenu.toggle();
	}
}
