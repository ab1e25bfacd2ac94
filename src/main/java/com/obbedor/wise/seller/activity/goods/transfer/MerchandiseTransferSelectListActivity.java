/*
 * Shows a paged, searchable product list for a stock transfer bill and collects the products the
 * user ticks, with a transfer count and, where serial numbers apply, a serial list. requestData
 * sends the search text, class, state, warehouse and stock filter to BorrowInService, and handle
 * routes each reply by its action name. The selection lives in the static selectedProducts list,
 * so the static helpers can change it without an instance. onActivityResult handles three request
 * codes: 0 for the scanner, 1 for serial selection and 2 for the class filter. saveSelection
 * validates the whole selection, copies it into TransferAddActivity's static collections and
 * finishes with result 1.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.navigation.PageNavigator;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.ProductFieldKeys;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调拨商品选择
 *
 */
public class MerchandiseTransferSelectListActivity extends BaseListActivity {
    /**
     * Timer that delays showing the keyboard after the "too many products" tip; onDestroy cancels
     * it if it was ever created.
     */
    private Timer time = null;

    public static String stateKey;
    /**
     * Index into dataList of the row whose serial selection is pending; onActivityResult uses it
     * for request code 1 to find the ProductId whose count is updated.
     */
    public static int selectedPosition = 0;
    //调用类名
    public static String callerClass = "";
    //商品条码
    public static String barCode = "";
    public EditText searchEdit;
    /**
     * Static selection shared by the static helpers: a list of Maps built by buildProductMap and
     * matched by their "ProductId". Null means nothing is selected. It is cleared after a
     * successful save and in onDestroy.
     */
    public static List selectedProducts = null;
    /**
     * Static so that onActivityResult can relabel it with the current selection size, as
     * "确认选择(n种)".
     */
    public static Button saveButton = null;
    public static List cachedList = null;
    /**
     * Product whose serial selection is in progress. setSerialList, getSerialList and
     * onActivityResult match against it, and it is reset to "" once the product is unselected.
     */
    public static String currentProductId = "";
    /**
     * List row view of the product in currentProductId. onActivityResult reads its check_icon,
     * more_info and amount views, then nulls it after writing the serial count.
     */
    public static View currentItemView = null;

    BorrowInService transferService = null;
    ActionConstants commonBusiness = null;

    public String billNo = "";//单据编号
    public String productState = "";//商品状态
    /**
     * Permission code that is checked with ACTION_ADD to decide whether the add-product button is
     * shown.
     */
    private String accountCode = "140101";//权限编码
    AppRecommendService serialService = null;

    public View rootView = null;
    //固定仓库ID，由Intent传入
    private String warehouseId = "";
    //按分类筛选 用到
    String classId = "";
    /**
     * Read from the "OweState" extra, default 0. The value 1 lets a count exceed stock with only a
     * warning, and any other value blocks it. It is static so the static validateTransferCount can
     * read it.
     */
    private static int oweState = 0;
    public TitleBarView titleBar = null;
    //库存筛选项
    public String filterState = "1";

    //右上角更多按钮弹出菜单的标题
    List menuTitles = new LinkedList<>();
    //右上角更多按钮弹出菜单项
    List menuItems = new LinkedList<>();


    /**
     * 初始化控件
     */
    private void initViews() {
        // Services are created here, and onCreate calls this before queryState and the first
        // reload, which depend on them.
        pageSize = AppConstants.PAGE_SIZE;
        transferService = new BorrowInService(this);
        commonBusiness = new ActionConstants(this);

        serialService = new AppRecommendService(this);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("选择商品");

        // May be null when the caller passes no "class" extra.
        callerClass = getIntent().getStringExtra("class");

        oweState = getIntent().getIntExtra("OweState", 0);

        //有新增权限时才显示新增商品按钮
        if (PermissionUtil.hasPermission(accountCode, PermissionUtil.ACTION_ADD)) {
            titleBar.setRightFirstButton(R.drawable.title_add_btn, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens TransferAddActivity in add-product mode. WarehouseId is forwarded only
                    // when it is non-empty, so an unset warehouse leaves that extra out.
                    Intent intent = new Intent(MerchandiseTransferSelectListActivity.this, TransferAddActivity.class);
                    intent.putExtra("class", "MerchandiseTransferSelectListActivity");
                    intent.putExtra("SystemPrice", false);
                    intent.putExtra("IsAddProduct", true);
                    if (StringUtils.isNotEmpty(warehouseId)) {
                        intent.putExtra("WarehouseId", warehouseId);
                    }
                    startActivity(intent);
                }
            }, "新增商品");
        }

        // menuItems and menuTitles are parallel lists, so each add to one must be followed by the
        // matching add to the other, or titles and actions go out of step.
        menuItems.add(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //按分类过滤
                Bundle param = new Bundle();
                param.putString("WarehouseId", warehouseId);
                param.putBoolean("selectByInventory", true);//按分类查看库存
                Map p = new HashMap();
                p.put("menuId", AppConstants.MENU_ID_SETTING);
                // Request code 2: onActivityResult reads "ClassId" from the result and reloads the
                // list with that class.
                PageNavigator.startForResult(MerchandiseTransferSelectListActivity.this, param, 2, p);
            }
        });
        menuTitles.add("按分类筛选");
        menuItems.add(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //过滤无库存商品
                filterState = "1";
                reload();
            }
        });
        menuTitles.add("过滤无库存商品");

        // Builds the "more" popup from the two parallel lists filled above.
        titleBar.setRightThirdMenu(R.drawable.title_more_btn, menuItems, menuTitles, "更多");

        titleBar.backLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backing out reports RESULT_CANCELED, while a successful save reports 1, so the
                // caller can tell the two apart.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // A missing extra becomes "", so requestData never passes a null product state.
        String state = getIntent().getStringExtra("product_state");
        if(state == null)
            state = "";

        productState = state;

        searchEdit = (EditText) findViewById(R.id.search_key);

        if(PermissionUtil.getEditionType() == 2){
            //检索输入框提示信息
            searchEdit.setHint("商品名称、编号、条形码、规格、备注");
        }
        // This local shadows the static field, hence the explicit class-qualified write below.
        // onCreate has already reset the static to "", so a barcode passed in the intent becomes
        // the first search term.
        String barCode = getIntent().getStringExtra("barCode");
        if(StringUtils.isNotEmpty(barCode))
        {
            searchEdit.setText(barCode);
            MerchandiseTransferSelectListActivity.barCode = barCode;
            findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
        }

        searchEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the box holds text.
                if(searchEdit.getText().length()>0)
                    findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
                else{
                    findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Only the IME search action copies the text into barCode and queries. Typing
                // alone never triggers a request.
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    MerchandiseTransferSelectListActivity.barCode = searchEdit.getText().toString();
                    findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
                    reload();
                }

                // Returning false leaves the IME action to the default handling as well.
                return false;
            }
        });

        // Lets the search row show the focus and press states of its children.
        LinearLayout searchLy = (LinearLayout)findViewById(R.id.ll_search);
        //为状态改变的View自动添加状态的内置参数
        searchLy.setAddStatesFromChildren(true);

        // The button is static and is relabelled from onActivityResult. Its click runs the full
        // validation in saveSelection.
        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });

        findViewById(R.id.btn_clear_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the box and the static barCode are cleared before reloading, because
                // requestData reads only barCode.
                searchEdit.setText("");
                MerchandiseTransferSelectListActivity.barCode = "";
                reload();
            }
        });

        findViewById(R.id.btn_bar).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanner();
            }
        });

    }//end initViews()

    final void openScanner()
    {
        // Request code 0: on RESULT_OK, onActivityResult puts "SCAN_RESULT" into the search box
        // and searches for it.
        Intent intent = new Intent();
        intent.setAction(IntentActions.ACTION_SCAN);
        startActivityForResult(intent, 0);
    }

    /**
     * 当保存选择商品的时候
     */
    final void saveSelection(){
        // With no selection the user is only told to pick products, and the screen stays open.
        if(selectedProducts == null || selectedProducts.size() == 0)
        {
            ToastUtil.show(baseContext, "请选择商品", Toast.LENGTH_LONG);
        }
        else
        {
            // This only validates every selected item. It returns "true" or the
            // first error, and the selection reaches TransferAddActivity only on "true".
            String checkRet = checkSelectedProducts();
            if(checkRet.equals("true"))
            {
                //添加到单据中
                if(TransferAddActivity.transferItems == null){
                    TransferAddActivity.transferItems = new ArrayList();
                }

                for(int i =0;i<selectedProducts.size();i++)
                {
                    Map item = (Map)selectedProducts.get(i);
                    // Serial numbers picked for a product are merged into
                    // TransferAddActivity.allSnMap under its ProductId before the item itself is
                    // added.
                    if(item.containsKey("SNList"))
                    {
                        String productId = item.get("ProductId").toString();
                        JSONArray a = (JSONArray)item.get("SNList");
                        cacheSerialList(productId,a);
                    }
                    TransferAddActivity.addProductItem(item);
                }
                // The static selection is dropped so the next opening of this screen starts empty.
                // Result 1 tells the caller that items were added.
                selectedProducts = null;
                setResult(1);
                finish();
            }
            else
            {
                alert(checkRet);
            }
        }
    }

    public void onBillNoLoaded(ServerResponse sr) throws JSONException
    {
        // Expects a "Data" object with "BillNo". A missing key throws JSONException, which handle
        // catches and logs.
        JSONObject jo = sr.getJson().getJSONObject("Data");
        billNo = jo.getString("BillNo");
    }

    @Override
    public void showEmptyState(boolean isEmpty)
    {
        // Switches between the pull-to-refresh list and the no-data view.
        if(isEmpty)
        {
            pullDownView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
        else
        {
            pullDownView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }

        // The large-count tip is hidden on every call, whether or not the result was empty, and
        // only if the layout contains it.
        if(findViewById(R.id.large_tip) != null)
            findViewById(R.id.large_tip).setVisibility(View.GONE);
    }

    public void onStateLoaded(ServerResponse sr) throws JSONException
    {
        JSONObject jo = sr.getJson();
        // Stores the server STATE value in the inherited state field. This is the reply to
        // queryState from onCreate.
        state = jo.getInt(ServerResponse.STATE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.merchandise_list;
    }

    @Override
    public void requestData() {
        // Sends the trimmed search text, class, state, session contact and SOB ids, page number,
        // page size, warehouse and stock filter. The reply returns through handle as
        // ACT_QUERY_PRODUCT_SELECT.
        try {


            String ContactId = AppSession.getInstance().getContactId();
            String SOBId = AppSession.getInstance().getSobId();

            transferService.queryProductSelectList(barCode.trim(), classId, productState, ContactId, SOBId, pageNo, AppConstants.PAGE_SIZE, warehouseId,filterState);
        } catch (JSONException e) {
            // A JSONException is only logged, and the base requestData below still runs.
            e.printStackTrace();
        }

        super.requestData();
    }

    @Override
    public ArrayAdapter createAdapter() {
        // Reads the warehouse from the intent here; it may be null when the extra is absent.
        warehouseId = getIntent().getStringExtra("WarehouseId");
        return new ProductFieldKeys(this,dataList,isOpenSn,warehouseId);
    }

    @Override
    public void prepareViews() {
        // Row keys kept for each product. addSelectedProduct later calls toString on several of
        // them, so a row without one of those keys throws NullPointerException.
        fieldNames.add(ProductFieldKeys.PRODUCT_ID);
        fieldNames.add(ProductFieldKeys.PRODUCT_CODE);
        fieldNames.add(ProductFieldKeys.PRODUCT_NAME);
        fieldNames.add(ProductFieldKeys.PRODUCT_UNIT);
        fieldNames.add(ProductFieldKeys.PRODUCT_UNIT_NAME);
        fieldNames.add(ProductFieldKeys.CUR_STORE_COUNT);
        fieldNames.add(ProductFieldKeys.PRODUCT_FORM);
        fieldNames.add(ProductFieldKeys.PRODUCT_CLASS);
        fieldNames.add(ProductFieldKeys.PRODUCT_IMAGE);
        fieldNames.add(ProductFieldKeys.SN_MANAGE);
        fieldNames.add(ProductFieldKeys.SALE_PRICE);
        fieldNames.add(ProductFieldKeys.BUY_PRICE);
        fieldNames.add(ProductFieldKeys.PRODUCT_BRAND);
        fieldNames.add(ProductFieldKeys.PRODUCT_REMARK);
        fieldNames.add(ProductFieldKeys.PRODUCT_PINYIN);
        fieldNames.add(ProductFieldKeys.BAR_CODE);
        fieldNames.add(ProductFieldKeys.IS_DECIMAL);//是否允许小数
        fieldNames.add(ProductFieldKeys.LOW_SALE_PRICE);
        fieldNames.add(ProductFieldKeys.PRODUCT_STATE);
        fieldNames.add(ProductFieldKeys.PRODUCT_PROPERTY);
        fieldNames.add(ProductFieldKeys.WAREHOUSE_ID);
        fieldNames.add(ProductFieldKeys.WAREHOUSE_NAME);
        fieldNames.add(ProductFieldKeys.BATCH_MANAGE);
        fieldNames.add(ProductFieldKeys.REMAIN_VALIDITY);
        fieldNames.add(ProductFieldKeys.PRODUCE_DATE);
        fieldNames.add(ProductFieldKeys.SHELF_LIFE);
    }

    @Override
    public void handle(Object msg, MessageType mt) {
        try {
            // Failed replies of any action show the server MESSAGE in a dialog; successful ones
            // are routed by action name below.
            if (msg instanceof ServerResponse) {
                ServerResponse sr = (ServerResponse) msg;
                if (sr.getJson().getBoolean(ServerResponse.IS_SUCCESS)) {
                    if (BorrowInService.ACT_QUERY_PRODUCT_SELECT.equals(sr.getAction())) {
                        // After a page loads, the search flag is cleared and focus moves to the
                        // request_focus view, taking it off the search box.
                        onDataLoaded(sr, "");
                        //搜索结束
                        isSearching = false;
                        findViewById(R.id.request_focus).requestFocus();
                    }
                    else if (ActionConstants.ACT_QUERY_BILL_NO.equals(sr.getAction())) {
                        onBillNoLoaded(sr);
                    }else if("ACT_RemoveMerchandise".equals(sr.getAction()))
                    {
                        // After a removal, the message is shown and the list queried again so the
                        // removed product disappears.
                        sendMessageToActivity(sr.getJson().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                        reload();
                    }else if(ActionConstants.ACT_SAVE_BILL.equals(sr.getAction()))
                    {
                        sendMessageToActivity(sr.getJson().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                        // A saved bill sets state to 1 both here and in the session.
                        state = 1;
                        AppSession.getInstance().setState(state);
                    }else if(BorrowInService.ACT_QUERY_STATE.equals(sr.getAction())){
                        onStateLoaded(sr);
                    }else if("ACT_Bill_QueryProductCount".equals(sr.getAction()))
                    {
                        // "Data" holds the number of matching products. Above LARGE_COUNT_LIMIT
                        // the tip is shown and the keyboard is opened 600 ms later through
                        // LargeTipTask; otherwise the list is loaded directly.
                        int count = sr.getJson().getInt("Data");
                        if(count > AppConstants.LARGE_COUNT_LIMIT)
                        {
                            findViewById(R.id.large_tip).setVisibility(View.VISIBLE);
                            searchEdit.requestFocus();

                            time = new Timer();
                            LargeTipTask task = new LargeTipTask(this);
                            time.schedule(task, 600);
                        }
                        else
                        {
                            reload();
                        }
                    }
                } else {
                    sendMessageToActivity(sr.getJson().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            // JSON errors in any reply are only logged, so a malformed reply changes nothing on
            // screen.
            e.printStackTrace();
        }
    }

    public static String validateTransferCount(String productId,int position,String count,View v,int snManage,
                                               Map product,final int remainCount)
    {
        // Returns "true" when the count passes, otherwise the first error message. Any exception
        // is logged and the current checkRet is returned.
        String checkRet = "true";

        try {
            JSONArray vali = new JSONArray();
            vali.put(new JSONObject().
                    put(FieldValidator.NAME, "数量").
                    put(FieldValidator.REQUIRED, true).
                    put(FieldValidator.VALUE,count).
                    put(FieldValidator.TYPE, 16));

            // When IS_DECIMAL is "0", a second rule with its own integer-only message is added to
            // the same validation pass.
            if("0".equals(product.get(CommonFieldKeys.IS_DECIMAL).toString())){
                //该商品数量必须为整数
                vali.put(new JSONObject().
                        put(FieldValidator.NAME, "数量").
                        put(FieldValidator.REQUIRED, true).
                        put(FieldValidator.VALUE,count).
                        put(FieldValidator.TYPE, 6).
                        put(FieldValidator.MESSAGE, "该商品数量必须输入整数"));
            }

            //调用校验
            JSONObject rv = FieldValidator.validate(vali);

            if(!rv.getBoolean(FieldValidator.IS_VALID)){
                checkRet = rv.getString(FieldValidator.ERROR_MESSAGE);
            }else{
                // The stock comparison runs only after the rule checks pass, and is skipped when
                // the current store count is null.
                String curStoreCount = StringUtils.objToString(product.get(CommonFieldKeys.CUR_STORE_COUNT));

                Double curCount = StringUtils.toDouble(count);

                if(curStoreCount!=null&&curCount>StringUtils.toDouble(curStoreCount))
                {
                    // For example, count "5" against stock "3": with oweState 0 this returns the
                    // blocking message at once, and with oweState 1 it shows a warning toast
                    // (except in edition type 2) and continues.
                    if(1 != oweState)
                    {
                        return "库存不足，无法继续调拨";
                    }
                    else{
                        if(PermissionUtil.getEditionType() != 2) {
                            ToastUtil.show(baseAct, "库存不足，继续调拨将会导致负库存", Toast.LENGTH_LONG);
                        }
                    }
                }

                // With serials enabled for the product and IsOpenIO 0, the count must equal
                // remainCount, as checkSerialCount decides.
                if(isOpenSn && snManage != 0 && IsOpenIO == 0)
                {
                    checkRet = checkSerialCount(count,remainCount);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return checkRet;
    }

    public static Map buildProductMap(String snManage,String productCode,String productUnit,String productName,
                                      String productId,String tranCount,String contactId,String SOBId,
                                      String productUnitName,String isDecimal,String curStoreCount,String lowSalePrice){
        // The keys written here are the ones the selection helpers and checkSelectedProducts read
        // back, such as "ProductId", "ProductName", "SNManage" and "TranCount".
        Map product = new HashMap();
        product.put("SNManage",snManage);
        product.put("ProductCode",productCode);
        product.put("ProductUnitName",productUnitName);
        product.put("ProductUnit",productUnit);
        product.put("ProductName",productName);
        product.put("ProductId",productId);
        // The count is passed through formatNumber before it is stored.
        product.put("TranCount", StringUtils.formatNumber(tranCount));

        product.put("IsDecimal",isDecimal);//是否允许小数
        product.put("ContactId",contactId);
        product.put("SOBId",SOBId);
        // UnitRatio is always "1" for items picked here.
        product.put("UnitRatio", "1");

        product.put("CurStoreCount",curStoreCount);
        product.put("LowSalePrice",lowSalePrice);

        return product;
    }

    public static void addSelectedProduct(int pos,String tranCount,Map info)
    {
        // Created lazily. Nothing checks for duplicates, so adding the same product twice gives
        // two entries, and the lookup helpers act on the first one.
        if(selectedProducts == null)
        {
            selectedProducts = new ArrayList();
        }

        String contactId = AppSession.getInstance().getContactId();
        String SOBId = AppSession.getInstance().getSobId();

        // Each of these lookups calls toString, so a row missing one of the keys throws
        // NullPointerException and nothing is added.
        String snManage = info.get(CommonFieldKeys.SN_MANAGE).toString();
        String productCode = info.get(ProductFieldKeys.PRODUCT_CODE).toString();

        String productUnit = info.get(ProductFieldKeys.PRODUCT_UNIT).toString();
        String productUnitName = info.get(ProductFieldKeys.PRODUCT_UNIT_NAME).toString();

        String productName = info.get(ProductFieldKeys.PRODUCT_NAME).toString();
        String productId = info.get(ProductFieldKeys.PRODUCT_ID).toString();
        String curStoreCount = info.get(ProductFieldKeys.CUR_STORE_COUNT).toString();
        String lowSalePrice = info.get(ProductFieldKeys.LOW_SALE_PRICE).toString();

        Map product = MerchandiseTransferSelectListActivity.buildProductMap(snManage,productCode,productUnit,
                productName,productId,tranCount,contactId,SOBId,productUnitName,info.get(ProductFieldKeys.IS_DECIMAL).toString(),
                curStoreCount,lowSalePrice);

        selectedProducts.add(product);
    }

    public static void updateTranCount(String productId,String tranCount)
    {
        if(selectedProducts != null)
        {
            // Only the first entry with the id is changed, and the count is stored as given
            // without formatNumber. An unknown id changes nothing.
            for(int i =0;i<selectedProducts.size();i++)
            {
                String pId = ((Map)selectedProducts.get(i)).get("ProductId").toString();
                if(pId.equals(productId))
                {
                    ((Map)selectedProducts.get(i)).put("TranCount", tranCount);

                    return ;
                }
            }
        }
    }

    /**
     * 缓存商品的序列号列表
     * @param productId
     * @param snList
     */
    private void cacheSerialList(String productId,JSONArray snList)
    {
        // The map is created even when snList is empty, so allSnMap is non-null after any call.
        if(TransferAddActivity.allSnMap == null){
            TransferAddActivity.allSnMap = new HashMap();
        }

        if(snList.length()==0)
        {
            return ;
        }

        // Serials are appended to any list already cached for the product. For example, 2 cached
        // plus 3 new gives 5 entries. An element that is not a JSON object is logged and skipped.
        if(TransferAddActivity.allSnMap.containsKey(productId))
        {
            List list = (List)TransferAddActivity.allSnMap.get(productId);
            for(int i =0 ;i<snList.length();i++)
            {
                try {
                    list.add(snList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            TransferAddActivity.allSnMap.put(productId, list);
        }else
        {
            List list = new ArrayList();
            for(int i =0 ;i<snList.length();i++)
            {
                try {
                    list.add(snList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            TransferAddActivity.allSnMap.put(productId, list);
        }
    }

    private void setSerialList(JSONArray snList)
    {
        if(selectedProducts != null)
        {
            // Unlike the other lookups, this one does not stop at the first match: every entry
            // with currentProductId gets the array.
            for(int i =0;i<selectedProducts.size();i++)
            {
                Map pro = (Map)selectedProducts.get(i);
                String productId = pro.get(CommonFieldKeys.PRODUCT_ID).toString();
                if(currentProductId.equals(productId))
                {
                    ((Map)selectedProducts.get(i)).put("SNList", snList);
                }
            }
        }
    }

    public static JSONArray getSerialList()
    {
        JSONArray array = null;
        if(selectedProducts != null)
        {
            // Scans the whole list, so if several entries match, the SNList of the last one is
            // returned. The result is null when nothing matches or no SNList was set.
            for(int i =0;i<selectedProducts.size();i++)
            {
                Map pro = (Map)selectedProducts.get(i);
                String productId = pro.get(CommonFieldKeys.PRODUCT_ID).toString();
                if(currentProductId.equals(productId))
                {
                    if(pro.containsKey("SNList"))
                    {
                        array = (JSONArray)pro.get("SNList");
                    }
                }

            }
        }
        return array;
    }

    public static boolean hasNoSerialList(String productId)
    {
        // True when there is no selection, the product is not selected, or its first matching
        // entry has no "SNList" key.
        boolean ret = true;
        if(selectedProducts != null)
        {
            for(int i =0;i<selectedProducts.size();i++)
            {
                Map pro = (Map)selectedProducts.get(i);

                String id = pro.get("ProductId").toString();
                if(id.equals(productId))
                {
                    //判断是否有序列号
                    if(pro.containsKey("SNList"))
                    {
                        ret = false;
                    }
                    break;
                }

            }
        }

        return ret;
    }
    public static void removeSelectedProduct(String productId)
    {
        if(selectedProducts != null)
        {
            for(int i =0;i<selectedProducts.size();i++)
            {
                Map pro = (Map)selectedProducts.get(i);

                String id = pro.get("ProductId").toString();
                if(id.equals(productId))
                {
                    // Removes only the first entry with the id.
                    selectedProducts.remove(pro);
                    break;
                }

            }
        }
    }

    public static Map findSelectedProduct(String productId)
    {
        if(selectedProducts != null)
        {
            for(int i =0;i<selectedProducts.size();i++)
            {
                // Returns the first entry with the id, or null.
                Map pro = (Map)selectedProducts.get(i);
                String id = pro.get("ProductId").toString();
                if(id.equals(productId))
                    return pro;
            }
        }

        return null;
    }

    /*
     * 检查选择的商品,返回true才能继续下一步
     */
    public String checkSelectedProducts() {
        // Stops at the first failing product and prefixes its name to the message. "true" is
        // returned for an empty or null selection and when all products pass.
        String checkRet = "true";
        if(selectedProducts != null && selectedProducts.size() != 0)
        {
            for(int i =0;i<selectedProducts.size();i++)
            {
                Map m = (Map)selectedProducts.get(i);
                String proName = m.get("ProductName").toString();
                String snManage = m.get("SNManage").toString();
                String tranCount = m.get("TranCount").toString();

                // For example, a TranCount of "0" fails here before the stock and serial checks
                // run.
                if(StringUtils.toDouble(tranCount) <= 0){
                    checkRet = proName+"商品数量必须大于0";
                    break;
                }

                String curStoreCount = StringUtils.objToString(m.get(CommonFieldKeys.CUR_STORE_COUNT));


                Double curCount = StringUtils.toDouble(tranCount);

                if(curStoreCount!=null&&curCount>StringUtils.toDouble(curStoreCount))
                {
                    if(1 != oweState)
                    {
                        checkRet = proName+"库存不足，无法继续调拨";
                        break;
                    }
                }

                if(isOpenSn  && !snManage.equals("0") && IsOpenIO==0)
                {
                    // Products with serials but no "SNList" entry skip the serial comparison here.
                    if(m.containsKey("SNList"))
                    {
                        JSONArray snList = (JSONArray) m.get("SNList");
                        int len = 0;
                        if(snList!=null)
                        {
                            len = snList.length();
                        }
                        checkRet = checkSerialCount(tranCount,len);
                        if(!checkRet.equals("true"))
                        {
                            // Only the part before the first ":" of a serial message is kept. The
                            // message from checkSerialCount contains no ASCII colon, so it is used
                            // whole after the product name.
                            checkRet = proName + (checkRet.contains(":")?checkRet.split(":")[0]:checkRet);
                            break;
                        }
                    }
                }

            }

            return checkRet;
        }

        return checkRet;
    }

    /**
     * 检查序列号
     * @param count 主表数量
     * @param len 序列号列表长度
     * @return 数量一致时返回"true"，否则返回提示信息
     */
    public static String checkSerialCount(String count,int len)
    {
        String ret = "true";
        // For example, count "3" with 3 serials gives "true", and count "3" with 2 serials gives
        // the message.
        if(StringUtils.toInt(count)==len)
        {
            ret = "true";
        }else
        {
            ret = "商品序列号必填，序列号数量与商品数量保持一致";
        }

        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //初始化进入序列号选择  表示没有选择序列号  重置为未选择
        if((data == null && requestCode == 1) || (data != null && !data.hasExtra("SNList") && requestCode == 1 ))
        {
            // Request code 1 ended without an "SNList" extra. If the current product has no
            // serials yet, its row is unticked, its extra info is hidden and it is removed from
            // the selection. With 3 products selected, the label becomes "确认选择(2种)".
            if(dataList.size() != 0 && StringUtils.isNotEmpty(currentProductId))
            {
                if(hasNoSerialList(currentProductId))
                {
                    ImageView i = (ImageView)currentItemView.findViewById(R.id.check_icon);
                    LinearLayout child = (LinearLayout)currentItemView.findViewById(R.id.more_info);
                    child.setVisibility(View.GONE);
                    i.setImageResource(R.drawable.class_uncheck);
                    removeSelectedProduct(currentProductId);
                    int count = 0;
                    if(selectedProducts != null){
                        count = selectedProducts.size();
                    }

                    saveButton.setText("确认选择("+count+"种)");

                    currentProductId = "";
                }
            }
        }
        else
        {
            if(data != null)
            {
                // Only the scanner result checks resultCode; for codes 1 and 2 the data is used
                // whenever it is present.
                if(requestCode == 0)
                {
                    if(resultCode == RESULT_OK)
                    {
                        String result = data.getStringExtra("SCAN_RESULT");
                        searchEdit.setText(result);
                        // barCode is read back from the box after setText, so a null scan result
                        // becomes "".
                        barCode = searchEdit.getText().toString();
                        reload();
                    }
                }
                else if(requestCode == 1){
                    LogUtil.debug("intent",data+"intent");
                    //选择了序列号信息
                    if(data!= null && data.hasExtra("SNList"))
                    {
                        JSONArray array = null;
                        String list = data.getStringExtra("SNList");

                        try {
                            // An unparsable SNList leaves array null, so nothing on the row
                            // changes.
                            array = new JSONArray(list);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(array != null)
                        {
                            if(dataList.size() != 0 && currentItemView != null){

                                EditText et = (EditText)currentItemView.findViewById(R.id.amount);
                                // The amount field is set to the number of serials, so 4 serials
                                // give "4". That text then becomes the TranCount of the product at
                                // selectedPosition.
                                et.setText(""+array.length());

                                setSerialList(array);
                                //更新调拨数量
                                updateTranCount(dataList.get(selectedPosition).get("ProductId").toString(), et.getText().toString());

                                // Cleared so that a later result cannot write into a row that has
                                // since been reused.
                                currentItemView = null;
                            }
                        }

                    }
                }else if(requestCode == 2){
                    // The chosen class becomes a query parameter from now on, until another class
                    // is chosen.
                    classId = data.getStringExtra("ClassId");
                    reload();
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // barCode is static, so a search from an earlier instance would otherwise carry into this
        // one. initViews may then set it from the intent.
        barCode = "";

        initViews();

        try {
            // The reply arrives in handle as ACT_QUERY_STATE and is stored by onStateLoaded.
            transferService.queryState();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Set before reload so the base class sees it when the first page is requested.
        needReload = false;
        // the first page of products
        reload();
    }

    @Override
    public void onDestroy() {

        //清空数据
        selectedProducts = null;
        // The static selection and cache outlive this activity, so they are dropped here.
        cachedList = null;
        if (time != null)
            time.cancel();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The hardware back key clears the inherited serial ids before default handling. The
            // title bar back button takes its own path through backLayout.
            perSelectedSerialIds = null;
        }
        return super.onKeyDown(keyCode,event);

    }

    @Override
    public void onRestart() {
        super.onRestart();

    }

	/** Shown with the "too many products" tip: brings up the keyboard on the search box. */
	static class LargeTipTask extends java.util.TimerTask {
		/**
		 * Holds the activity so that run can reach its search box and input service.
		 */
		final MerchandiseTransferSelectListActivity a;

		LargeTipTask(MerchandiseTransferSelectListActivity a) {
			this.a = a;
		}

		public void run() {
			// TimerTask runs on the timer's own thread, so the keyboard request is posted to the
			// UI thread.
			a.runOnUiThread(new Runnable() {
				public void run() {
					android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) a
							.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
					// Flags 0 asks for the keyboard with no extra options.
					imm.showSoftInput(a.searchEdit, 0);
				}
			});
		}
	}
}
