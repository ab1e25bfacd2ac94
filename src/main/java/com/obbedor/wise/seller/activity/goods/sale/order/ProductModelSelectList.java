/*
 * Screen that lists product templates fetched page by page through BorrowInService, filtered by an
 * optional search key, and lets the user pick one to copy its products into a sale order. onCreate
 * builds the title bar and search box, reads the IsSaleType extra, then requests the first page,
 * and handle passes the server reply on to the inherited list loading. Tapping a row checks that
 * the template has no stopped product, turns each product in it into a map of order fields,
 * appends those maps to SaleOrderAdd.selectedProducts and finishes with result code 1. The static
 * isSaleType picks between the SALE_PRICE and PFPrice fields and sets the matching price type.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.PackageKeys;
import com.obbedor.wise.seller.adapter.PackageListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导入商品
 */
public class ProductModelSelectList extends BaseListActivity implements View.OnClickListener{

    /**
     * Static, so it is shared across instances and outlives this screen; readSaleType overwrites
     * it on each create, defaulting to true when the extra is absent.
     */
    public static boolean isSaleType = true;
    /**
     * Holds the text last read from the search box by requestData; the clear button resets it to
     * empty.
     */
    String searchKey = "";
    /**
     * Lets showEmptyState tell an account with no templates at all (the very first result) apart
     * from a later search that matched nothing.
     */
    private boolean isFirstLoad = true;	//是否第一次加载

    private void initScreen(){
        final TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
        final EditText searchKeyView = (EditText) findViewById(R.id.search_key);

        titleBar.setTitle("选择模板");
        titleBar.leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_clear_search).setOnClickListener(this);

        // Shows the clear button only while the search box holds text.
        searchKeyView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {

            }
        });

        // Only the keyboard's search action is handled here; returning false for other actions
        // leaves them to the default handling.
        searchKeyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    isSearching = true;//隐藏键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // A view with no window token is no longer attached, so there is no keyboard
                    // to hide for it.
                    if (imm.isActive() && searchKeyView != null && searchKeyView.getWindowToken() != null){
                        imm.hideSoftInputFromWindow(
                                searchKeyView.getWindowToken(), 0);
                    }
                    // The key is not passed along here; requestData reads it from the box on each
                    // call.
                    reload();
                    return true;
                }
                return false;
            }
        });
    }

    private void readSaleType(){
        isSaleType = getIntent().getBooleanExtra("IsSaleType", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initScreen();

        // Runs after initScreen and before requestData, and must run before any row is tapped,
        // since addProductToOrder reads isSaleType.
        readSaleType();

        requestData();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void showEmptyState(boolean isEmpty) {
        if(isEmpty){//如果商品模板数据为空
            // An empty first result means the account has no templates, so the search bar is
            // hidden and the help tips are shown instead.
            if(isFirstLoad){
                noDataView.setImageResource(R.drawable.no_package_data_img);
                findViewById(R.id.ll_search).setVisibility(View.GONE);
                findViewById(R.id.no_data_tips).setVisibility(View.VISIBLE);
                ((TextView)(ProductModelSelectList.this.findViewById(R.id.tips_text_1))).setText("您还没有任何商品模板");
                ((TextView)(ProductModelSelectList.this.findViewById(R.id.tips_text_2))).setText("1、通过商品模板可以快速选择一组商品。");
                ((TextView)(ProductModelSelectList.this.findViewById(R.id.tips_text_3))).setText("2、您可以在网页版软件管理商品模板。");
            }else{
                // A later empty result comes from a search, so the search bar stays visible to let
                // the user change the key.
                noDataView.setImageResource(R.drawable.no_data_img);
                findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
                findViewById(R.id.no_data_tips).setVisibility(View.GONE);
            }
            pullDownView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }else{
            pullDownView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }

        // Cleared after the first call whatever the outcome, so only the very first result can
        // show the no-template tips.
        if(isFirstLoad){
            isFirstLoad = false;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.merchandise_package_list;
    }

    @Override
    public void requestData() {
        try {
            // The key is reread from the box on every call and trimmed only when sent, so leading
            // or trailing spaces never change the query.
            searchKey = ((EditText) findViewById(R.id.search_key)).getText().toString();
            new BorrowInService(this).queryPackageList(searchKey.trim(), "", "2", pageNo, AppConstants.PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called even when building the query throws a JSONException.
        super.requestData();
    }

    @Override
    public ArrayAdapter createAdapter() {
        return new PackageListAdapter(this,dataList);
    }

    private void addProducts(Map productMap){
        // The row map is expected to hold the products as a JSONArray under PRODUCT_LIST; when it
        // is missing nothing is added and the screen stays open.
        JSONArray productList = (JSONArray) productMap.get(PackageKeys.PRODUCT_LIST);
        if(productList != null){
            for(int i=0;i<productList.length();i++){
                try {
                    // A product that fails to parse is skipped and the remaining ones are still
                    // added.
                    addProductToOrder(productList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Finishes once after the loop, even when the array was empty and nothing was
            // appended.
            finishWithResult();
        }
    }

    @Override
    public void prepareViews(){
        // Field keys registered with the base list; PRODUCT_LIST is among them and addProducts
        // reads it back from the row map.
        fieldNames.add(PackageKeys.PACKAGE_ID);
        fieldNames.add(PackageKeys.PACKAGE_NAME);
        fieldNames.add(PackageKeys.PACKAGE_REMARK);
        fieldNames.add(PackageKeys.PRODUCT_UNIT);
        fieldNames.add(PackageKeys.PRODUCT_LIST);
        fieldNames.add(PackageKeys.SALE_PRICE);
        fieldNames.add(PackageKeys.SALE_COUNT);
        fieldNames.add(PackageKeys.PRODUCT_ID);
        fieldNames.add(PackageKeys.PRODUCT_NAME);
        fieldNames.add(PackageKeys.PRODUCT_CODE);
        fieldNames.add(PackageKeys.PRODUCT_IMG);
        fieldNames.add(PackageKeys.PRODUCT_COUNT);
        fieldNames.add(PackageKeys.IS_STOPPED);
    }

    private void finishWithResult(){
        // Result code 1 is set only on this path; backing out through the title bar finishes
        // without setting it.
        this.setResult(1);
        finish();
    }

    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if (data instanceof ServerResponse) {
                final ServerResponse resp = (ServerResponse) data;
                // A successful reply is acted on only for the package list query; other successful
                // actions are ignored.
                if (resp.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
                    if (BorrowInService.ACT_QUERY_PACKAGE_LIST.equals(resp.getAction())) {
                        onDataLoaded(resp, "");

                        isSearching = false;
                        // Moving focus to the request_focus view takes it off the search box once
                        // results arrive.
                        findViewById(R.id.request_focus).requestFocus();
                    }
                }else{
                    // On failure the searching flag is cleared as well, and the server message is
                    // shown as a dialog.
                    isSearching = false;
                    sendMessageToActivity(resp.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_clear_search:
                ((EditText)this.findViewById(R.id.search_key)).setText("");
                // searchKey is reset too, though requestData rereads the now empty box anyway.
                searchKey = "";
                this.reload();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id){

        // The row's HAS_STOPPED_PRODUCT value is parsed as an integer; a value of 1 blocks the
        // template with a long toast and adds nothing.
        int status = Integer.parseInt(dataList.get(position).get(PackageListAdapter.HAS_STOPPED_PRODUCT).toString());
        if(1 == status){
            ToastUtil.showToast(this,"对不起，该模板中部分商品已停用。暂不能使用。",Toast.LENGTH_LONG);
            return;
        }

        // Products are appended and the screen is finished before the base class's item handling
        // runs.
        addProducts(dataList.get(position));

        super.onItemClick(parent, view, position, id);
    }

    private boolean addProductToOrder(JSONObject resultJson){
        //获取联系人等信息
        final String contactId = AppSession.getInstance().getContactId();
        // Contact id and SOB id come from the shared session rather than the product JSON, and are
        // stamped on every product map.
        final String sobId = AppSession.getInstance().getSobId();

        String productCode = PermissionUtil.getJsonValue(resultJson, "ProductCode");
        String snManage = PermissionUtil.getJsonValue(resultJson, "SNManage");
        String productImg = PermissionUtil.getJsonValue(resultJson, "ProductImg");
        String productUnit = PermissionUtil.getJsonValue(resultJson, PackageKeys.PRODUCT_UNIT);
        String productName = PermissionUtil.getJsonValue(resultJson, BillFieldKeys.PRODUCT_NAME);

        String price = "";
        // Sale orders take the SALE_PRICE field, others the PFPrice field; the same flag sets
        // PriceType to 1 or 2 further down.
        if(isSaleType){
            price = PermissionUtil.getJsonValue(resultJson, PackageKeys.SALE_PRICE);
        }else{
            price = PermissionUtil.getJsonValue(resultJson, "PFPrice");
        }

        String productId = PermissionUtil.getJsonValue(resultJson,BillFieldKeys.PRODUCT_ID);
        String saleCount = PermissionUtil.getJsonValue(resultJson,PackageKeys.SALE_COUNT);
        String productUnitName = PermissionUtil.getJsonValue(resultJson,"ProductUnitName");

        String lowSalePrice = PermissionUtil.getJsonValue(resultJson,CommonFieldKeys.LOW_SALE_PRICE);

        // IsDecimal falls back to "0" and, below, the unit name to "个" when the JSON gives an
        // empty value.
        String IsDecimal =StringUtils.ifEmpty(PermissionUtil.getJsonValue(resultJson, CommonFieldKeys.IS_DECIMAL), "0");

        productUnitName = StringUtils.ifEmpty(productUnitName, "个");

        String taxAmtStr = "";
        String afterTaxAmtStr = "";

        // The sale amount is count times price, for example count 3 at price 10 gives SaleAmt 30.
        double priceDouble = StringUtils.toDouble(price);
        double saleCountDouble = StringUtils.toDouble(saleCount);
        double saleAmtDouble = StringUtils.mul(saleCountDouble,priceDouble);
        String saleAmt = StringUtils.doubleToString(saleAmtDouble);

        // defaultSaleTaxRate and isOpenSaleTaxRate come from the base class; tax is computed only
        // when isOpenSaleTaxRate is 1, otherwise TaxAmt and AfterTaxAmt stay empty strings.
        String taxRate = defaultSaleTaxRate;

        if(isOpenSaleTaxRate==1){
            // The rate is a percentage: with SaleAmt 30 and rate 13, TaxAmt is 30 × 0.13 = 3.9 and
            // AfterTaxAmt is 30 + 3.9 = 33.9, both then passed through formatAmount.
            double taxAmt = StringUtils.mul(saleAmtDouble,
                    StringUtils.div(StringUtils.toDouble(taxRate),100));
            double afterTaxAmt = StringUtils.add(saleAmtDouble,
                    StringUtils.mul(saleAmtDouble,
                            StringUtils.div(StringUtils.toDouble(taxRate),100)));

            taxAmtStr = StringUtils.formatAmount(taxAmt+"");
            afterTaxAmtStr = StringUtils.formatAmount(afterTaxAmt+"");
        }

        Map<String,String> productMap = new HashMap<String,String>();

        productMap.put("ProductImg", productImg);
        productMap.put("SNManage", snManage);
        // RefPrice and SalePrice both get the chosen price, so each order line starts at the
        // template's price.
        productMap.put("RefPrice", price);
        productMap.put("TaxRate",taxRate);
        productMap.put("TaxAmt", taxAmtStr);
        productMap.put("AfterTaxAmt", afterTaxAmtStr);
        productMap.put("ProductCode", productCode);
        productMap.put("ProductUnitName", productUnitName);
        productMap.put("ProductUnit", productUnit);
        productMap.put("ProductName", productName);
        productMap.put("ProductId",productId);
        productMap.put("PTId","");
        productMap.put("SaleAmt",saleAmt);
        productMap.put("SalePrice",price);
        productMap.put("SaleCount",saleCount);
        productMap.put("IsDecimal",IsDecimal);
        productMap.put("ContactId",contactId);
        productMap.put("SOBId",sobId);
        if(isSaleType){
            productMap.put("PriceType","1");
        }else{
            productMap.put("PriceType","2");
        }
        productMap.put("LowSalePrice",lowSalePrice);

        // Each template tap appends its products to whatever the shared list already holds;
        // products that are already there are not merged.
        SaleOrderAdd.selectedProducts.add(productMap);

        // Always returns true, and addProducts ignores the value.
        return true;
    }

}
