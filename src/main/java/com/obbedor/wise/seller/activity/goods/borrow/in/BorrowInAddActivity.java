/*
 * Runs the screen that builds a new borrow-in bill: products are added from a selection screen or
 * by scanning a barcode, each row's count and price are edited in place, serial numbers are
 * attached to serial-managed products, and the bill is then sent through BorrowInService. Rows
 * live in the static productList as Maps, and the row views in itemViews share the same indexes.
 * Serial numbers sit in the shared snJSONArray, each tagged with the Position of its row, while a
 * selection still being made sits in snJSONArrayPerMerchandise. Server replies come back through
 * handle, which dispatches on the action name. The account-set state reply reaches onStateLoaded,
 * which either builds the screen through initViews or, once Save has set saveRequested, sends the
 * bill. onResume uses the snPendingResult and snFlowActive flags to apply what the serial-number
 * screen returned.
 */
package com.obbedor.wise.seller.activity.goods.borrow.in;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FromDataPicker;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.activity.basedata.SNAddActivity;
import com.obbedor.wise.seller.activity.goods.borrow.MerchandiseBorrowSelectListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the editing state in instance fields that several methods read and overwrite in turn,
 * chiefly selectedPosition, snManageMode, amountInput and priceInput, so the order of calls
 * decides which row they describe.
 */
public class BorrowInAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds one Map per product row, and a row's index here is the Position that its serial-number
     * entries carry. Because the list is static it outlives a single activity instance, which is
     * why initViews, cancelAndFinish, resetPage, openBorrowInList and confirmExit all clear it.
     */
    public static List productList = new ArrayList();
    // 是否正处于序列号页面的流程中
    public static boolean snFlowActive = false;
    /**
     * Receives the ConfigValue of the SystemConfig.SysConfig reply through applySnConfig.
     */
    private int snConfigValue;
    private String tag = "BorrowInAddActivity";
    /**
     * Created in onCreate before the first state query, so it is null until then, while
     * loadDefaults, saving and barcode lookups all go through it.
     */
    BorrowInService queryHelper = null;
    String barcode = "";
    /**
     * Set by the Save button, so that the next state reply in onStateLoaded sends the bill instead
     * of initialising the screen.
     */
    boolean saveRequested = false;
    /**
     * Serial mode of the product being worked on. Going by updateSnButtons and the validation
     * messages, 1 means serial numbers are required, 2 means they are optional, and 0 means the
     * product has none. addProduct, addProductItem, renderItemList and saveSnForItem overwrite it,
     * and updateSnButtons and onResume read it, so it must be set for the right row before those
     * run.
     */
    int snManageMode = 0;
    /**
     * Row views in productList order, rebuilt from scratch by every renderItemList call, so an
     * index here is valid only until the next render.
     */
    List itemViews = null;
    /**
     * Set after a scanned serial-required product opens SNAddActivity. The next onResume clears it
     * and calls applyPendingSn exactly once.
     */
    private boolean snPendingResult = false;
    /**
     * Keeps the scan reply until serial numbers have been chosen. applyPendingSn adds the product
     * from its Data object and then clears it.
     */
    JSONObject pendingProductJson = null;
    /** 点击商品还是扫描商品在新增商品后是否直接展开商品信息 */
    private boolean expandNewItem = false;
    /**
     * The single row whose more_info section is open, or null when every row is collapsed.
     * toggleItemExpand uses it to keep at most one row open.
     */
    View expandedItemView = null;
    /**
     * Count text of the current row, taken from the amount field by saveSnForItem and checked by
     * validateItemInput and onResume.
     */
    String amountInput = "";
    private String priceInput = "";
    private String selectedProductId = "";
    private String maxAmount = "";
    /**
     * Row index used by validateItemInput, updateCurrentItem, toggleItemExpand and the
     * serial-number code. Listeners set it before acting, and renderItemList leaves it at the last
     * row index.
     */
    int selectedPosition = 0;

    /**
     * 返回页面
     */
    private void confirmExit(boolean flag) {
        // When rows exist the user is asked first, and the flag decides whether OK opens the
        // borrowing list or just finishes. With no rows the screen closes straight away.
        if (productList.size() > 0) {
            confirm("您的数据未保存，确定离开?", "确定", "取消",
                    new ConfirmExitListener(this, flag),
                    new CancelExitListener(this));
        } else {
            finish();
            productList.clear();
        }
    }

    /**
     * Stores the configuration value and then validates and stores the current row's price and
     * count. This is the path by which the values gathered in saveSnForItem reach
     * updateCurrentItem.
     */
    private void applySnConfig(int i) {
        snConfigValue = i;
        validateItemInput();
    }

    /**
     * 初始化页面的View集合
     */
    final void initViews() {
        // Rows are dropped every time the screen is initialised, so a later state reply that calls
        // initViews again also discards rows added so far.
        productList.clear();

        // 使用TitleBarView通用控件
        TitleBarView v = (TitleBarView) findViewById(R.id.titleBar);
        v.setTitle("新增借入");
        // Starts the serial-number switch query; handle sets isOpenSn when the ACT_Config_Sn reply
        // arrives, and the buttons built by updateSnButtons depend on that value.
        queryIsOpenSn();
        // 设置titlebar的左边按钮监听
        v.setBtnLeftOnClickListener(new BackClickListener(this));

        LinearLayout l1 = (LinearLayout) findViewById(R.id.no_product_image);
        // The empty-list placeholder stays visible until refreshListVisibility finds at least one
        // row.
        l1.setVisibility(View.VISIBLE);

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        Button add_product = (Button)findViewById(R.id.add_product);
        add_product.setOnClickListener(this);

        ImageButton code_btn = (ImageButton)findViewById(R.id.code_btn);
        code_btn.setOnClickListener(this);
        // 加载默认值
        loadDefaults();
    }

    /**
     * Clears the rows before opening the borrowing list. This activity is not finished here.
     */
    final void openBorrowInList() {
        productList.clear();
        Intent intent = new Intent();
        intent.setClass(this, BorrowInListActivity.class);
        startActivity(intent);
    }

    /**
     * 校验当前商品的单价与数量，通过后更新该商品
     */
    private void validateItemInput() {
        // Both price and count must be present and pass their validator types. On the first
        // failure the validator's message is shown and nothing is stored. A JSONException while
        // building the request is only logged, and the checks below still run.
        try {
            JSONArray dataArr = new JSONArray();
            dataArr.put(new JSONObject().put(FieldValidator.LABEL, "单价")
                    .put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, priceInput).put(FieldValidator.DATA_TYPE, 4));
            dataArr.put(new JSONObject().put(FieldValidator.LABEL, "数量")
                    .put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, amountInput).put(FieldValidator.DATA_TYPE, 14));

            JSONObject resultObj = FieldValidator.validate(dataArr);
            if (!resultObj.getBoolean(FieldValidator.SUCCESS)) {
                alert(resultObj.getString(FieldValidator.MESSAGE));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Defaults to allowing decimals when no row carries selectedProductId.
        String IsDecimal = "1";

        // Compares against every row, so when the same product sits in several rows the last
        // matching row's IsDecimal flag is the one used.
        for (int i = 0; i < productList.size(); i++) {
            if (selectedProductId.equals(((Map) productList.get(i)).get(CommonFieldKeys.PRODUCT_ID).toString())) {
                IsDecimal = ((Map) productList.get(i)).get(CommonFieldKeys.IS_DECIMAL).toString();

            }
        }
        // A product whose IsDecimal is "0" rejects a count such as "2.5" that DateUtil.isInteger
        // does not accept. The row is left unchanged.
        if ("0".equals(IsDecimal) && !DateUtil.isInteger(amountInput)) {
            alert("该商品数量必须输入整数");
        } else if (isPriceValid()) {
            // 如果输入数量大于当前库存
            if (maxAmount != null && StringUtils.toDouble(amountInput) > StringUtils.toDouble(maxAmount)) {
                updateCurrentItem();
            } else {
                updateCurrentItem();
            }
        }
    }

    /**
     * 校验单价输入
     */
    private boolean isPriceValid() {
        boolean flag = true;
        if (StringUtils.toDouble(priceInput) < 0.00) {
            alert("单价不能小于0！");
            flag = false;
        }
        return flag;
    }
    /**
     * 更新当前项目
     */
    private void updateCurrentItem() {
        ((Map) productList.get(selectedPosition)).put(BorrowKeys.BUY_COUNT, amountInput);
        ((Map) productList.get(selectedPosition)).put(BorrowKeys.BUY_PRICE, priceInput);
        ((Map) productList.get(selectedPosition)).put(BorrowKeys.BUY_AMT,
                StringUtils.toDouble("" + ((Map) productList.get(selectedPosition)).get(BorrowKeys.BUY_COUNT)) *
                        StringUtils.toDouble("" + ((Map) productList.get(selectedPosition)).get(BorrowKeys.BUY_PRICE)
                        ));
        // BUY_AMT has just been recomputed from the stored strings as count times price, so a
        // count of 3 at a price of 12.50 gives 37.5. Refreshing then re-sums the bill total and
        // rebuilds every row so that the new figures are shown.
        refreshListVisibility();
    }
    /**
     * 将项目列表显示
     */
    private void renderItemList() {
        // Removes every existing row view and starts a new itemViews list, so views and listeners
        // from the previous render are discarded each time.
        LinearLayout ll_item = (LinearLayout) findViewById(R.id.listView);
        ll_item.removeAllViews();
        itemViews = new ArrayList();

        for (int i = 0; i < productList.size(); i++) {
            LayoutInflater factory = getLayoutInflater();
            // Each row is inflated without a parent and is attached to ll_item only at the end of
            // the iteration.
            final View mainView = factory.inflate(R.layout.sale_save_merchandise_list_item, null);
            // Must be added before createQuantityClickListener and updateSnButtons run below,
            // because both look the view up by index in itemViews.
            itemViews.add(mainView);

            final Map data = (Map) productList.get(i);

            // Side effect: after the loop, selectedPosition points at the last row. applyPendingSn
            // relies on this to tag a newly added row's serial numbers.
            selectedPosition = i;
            // Sets the shared mode for this row so that updateSnButtons(i), later in the same
            // iteration, builds this row's buttons.
            snManageMode = StringUtils.toInt(data.get(BorrowKeys.SN_MANAGE).toString());

            TextView productName = ((TextView) (mainView
                    .findViewById(R.id.productName)));
            productName.setText(data.get(ProductKeys.PRODUCT_NAME) + "");
            TextView productID = ((TextView) (mainView.findViewById(R.id.product_id)));
            productID.setText(data.get(ProductKeys.PRODUCT_ID).toString());

            TextView buyAmtItem = (TextView) mainView
                    .findViewById(R.id.buyAmtItem);
            buyAmtItem.setText(StringUtils.formatDisplay(StringUtils
                    .formatNumber(data.get(BorrowKeys.BUY_AMT)) + "元"));

            TextView buyPriceItem = (TextView) mainView
                    .findViewById(R.id.buyPriceItem);
            buyPriceItem.setText(StringUtils.formatDisplay(StringUtils
                    .formatNumber(data.get(BorrowKeys.BUY_PRICE)) + "元"));

            TextView buyCountItem = ((TextView) (mainView.findViewById(R.id.buyCountItem)));
            buyCountItem.setText(StringUtils.formatDisplay(StringUtils
                    .formatNumber(data.get(BorrowKeys.BUY_COUNT)))
                    + StringUtils.formatDisplay((String) data
                    .get(ProductKeys.PRODUCT_UNIT_NAME)));
            // 价格
            EditText ItemPrice = ((EditText) mainView.findViewById(R.id.price));
            ItemPrice.setText(StringUtils.formatNumber(data.get(BorrowKeys.BUY_PRICE)));

            // 数量
            EditText ItemAmount = ((EditText) mainView.findViewById(R.id.amount));
            ItemAmount.setText(StringUtils.formatNumber(data.get(BorrowKeys.BUY_COUNT)));

            //listview内部listitem的编辑
            LinearLayout list_main = (LinearLayout) mainView.findViewById(R.id.list_main);
            final ImageView arrow_icon = (ImageView) mainView.findViewById(R.id.arrow_icon);
            final LinearLayout more_info = (LinearLayout) mainView.findViewById(R.id.more_info);

            // Only the last row is opened, and only once, because the flag is cleared here. It is
            // the row just appended by addProduct or applyPendingSn.
            if (productList.size() - 1 == i && expandNewItem) {
                //如果是新增商品，则默认展开new_item
                expandNewItem = false;
                more_info.setVisibility(View.VISIBLE);
                arrow_icon.setImageResource(R.drawable.list_item_arrow_black_up);
                expandedItemView = mainView;
                // For a serial-required row the count field is made non-focusable by
                // updateSnButtons, so focus is not requested.
                if (snManageMode != 1) {
                    ItemAmount.requestFocus();
                }
            }
            //更多信息的显示与隐藏
            list_main.setOnClickListener(new ItemExpandListener(this, i));

            //下方向上两个按钮
            Button short_btn = (Button) mainView.findViewById(R.id.short_btn);
            Button plus_btn = (Button) mainView.findViewById(R.id.plus_btn);

            // The minus and plus buttons share one listener class; the string tells it which way
            // to step.
            short_btn.setOnClickListener(createQuantityClickListener("short_btn", i));
            plus_btn.setOnClickListener(createQuantityClickListener("plus_btn", i));

            //确认按钮
            Button submit = (Button) mainView.findViewById(R.id.submit);
            // Confirming a row goes through saveSnForItem with this row's index.
            submit.setOnClickListener(new SubmitClickListener(this, i));
            //长按事件监听(删除)
            list_main.setOnLongClickListener(new ItemLongClickListener(this, i, ll_item, mainView));

            // 更新按钮状态显示
            updateSnButtons(i);

            // The view is attached only after its buttons and fields are fully set up.
            ll_item.addView(mainView);
        }
    }


    /**
     * 此方法用于创建上下按钮的事件监听
     */
    public View.OnClickListener createQuantityClickListener(final String type, final int position) {
        // 从对应的列表项视图中查找数量输入框
        EditText amountEditText = (EditText) ((View) itemViews.get(position))
                .findViewById(R.id.amount);

        // The amount field is taken from itemViews at this position, so the row's view must
        // already have been added there.
        return new QuantityClickListener(this, type, amountEditText);
    }
    /**
     * 载入默认值
     */
    public void loadDefaults() {
        // Both dates start at today, and then defaults and the lookup lists are requested for the
        // session's contact and account set. The replies arrive in handle.
        try {
            FromDataPicker businessDate = (FromDataPicker) findViewById(R.id.businessDate);
            businessDate.setText(DateUtil.today());

            FromDataPicker returnDate = (FromDataPicker) findViewById(R.id.returnDate);
            returnDate.setText(DateUtil.today());

            String contactId = AppSession.getInstance()
                    .getContactId();
            String sobId = AppSession.getInstance().getSobId();

            queryHelper.queryDefaults(ActionConstants.ACT_QUERY_DEFAULTS,
                    contactId, sobId);
            queryHelper.queryAll();
            // Loading indicators are turned off only after the first two queries have been issued.
            queryHelper.setShowLoading(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the serial entries of one row and shifts the rows after it. For example, entries at
     * Positions 0, 1 and 2 with position 1 removed leave Positions 0 and 1, where the old 2 has
     * become 1. Only Position is compared, whatever the ProductId.
     */
    public void removeSnAtPosition(int position)
    {
        // A null or empty array leaves snJSONArray as it is.
        if (snJSONArray == null || snJSONArray.length() == 0) {
            // 列表为空，直接返回
            return;
        }

        JSONArray keptSnArray = new JSONArray();
        for(int i = 0; i < snJSONArray.length(); i++)
        {
            try {
                JSONObject snEntry = snJSONArray.getJSONObject(i);
                // An entry without an int Position throws here. Because the catch is inside the
                // loop, that entry is left out of the new array and the loop continues.
                int snPosition = snEntry.getInt("Position");
                // 如果是当前位置，丢弃
                if(snPosition == position)
                {
                    continue;
                }
                // 如果是后面位置，调整Position
                if(snPosition > position)
                {
                    snEntry.put("Position", snPosition - 1);
                }
                // 添加到新数组
                keptSnArray.put(snEntry);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The old array is replaced, not edited, so any other reference to it keeps the old
        // entries.
        snJSONArray = keptSnArray;
    }

    /**
     * 载入配对列表数据
     *
     * @param json
     * @throws JSONException
     */
    public void loadPairList(ServerResponse json) throws JSONException {
        // Reads the Data array of the reply into id and name pairs, one per element. A missing key
        // throws to handle, which logs it.
        JSONObject serobj = json.getData();
        JSONArray jsonArr = serobj.getJSONArray(ServerResponse.DATA);

        int in = jsonArr.length();
        String[][] PairList = new String[in][2];

        for (int i = 0; i < jsonArr.length(); i++) {
            String[] item = new String[2];
            JSONObject obj1 = jsonArr.getJSONObject(i);
            item[0] = obj1.getString(ProductKeys.ID);
            item[1] = obj1.getString(ProductKeys.NAME);
            PairList[i] = item;
        }
    }

    /**
     * 载入扫码后查询到的商品信息
     *
     * @param json
     */
    public void addProduct(JSONObject json) {
        try {
            // HasData tells whether the scanned barcode matched a product. When it is false only a
            // toast is shown.
            boolean hasData = json.getJSONObject(ServerResponse.DATA).getBoolean("HasData");// 扫描的条码是否查到了商品
            if (hasData) {
                JSONObject data = json
                        .getJSONObject(ServerResponse.DATA);

                // Overwrites the shared mode and product id, which the serial-number screen and
                // later row code read.
                snManageMode = data.getInt("SNManage");
                selectedProductId = data.getString("ProductId");

                // 商品为序列号管理并且开启序列号
                if (isOpenSn && snManageMode == 1) {
                    // A serial-required product is not added yet. The serial-number screen opens
                    // first, and applyPendingSn adds the product when this activity resumes.
                    Intent intent = new Intent(BorrowInAddActivity.this, SNAddActivity.class);
                    intent.putExtra("ClassType", "addPurchaseMerchandise");
                    //传过去商品的ProductId
                    intent.putExtra("ProductId", selectedProductId);
                    // A Position of -1 follows, marking a product that is not yet in the list.
                    intent.putExtra("snManageSelect", snManageMode);
                    //-1表示新增的商品
                    intent.putExtra("Position", -1);

                    // The activity is started without a request code, so the result is picked up
                    // through the flags below in onResume, not through onActivityResult.
                    startActivity(intent);

                    // snPendingResult sends the next onResume to applyPendingSn. snFlowActive
                    // stops it from simply refreshing.
                    snPendingResult = true;
                    snFlowActive = true;
                } else {
                    // Every other scanned product is appended with a quantity of 1 and opened for
                    // editing.
                    addProductItem(data, 1);
                    // 点击商品还是扫描商品在新增商品后是否直接展开商品信息
                    expandNewItem = true;
                    refreshListVisibility();
                }
            } else {
                // Shown when the barcode matched nothing. The list is left unchanged.
                ToastUtil.show(this, "未扫描到商品",
                        Toast.LENGTH_LONG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加商品项
     *
     * @param product
     *            商品对象
     * @param Quantity
     *            商品数量
     */
    public void addProductItem(JSONObject product, double Quantity) {
        // The Map uses the reply's own key names. If a field is missing, the keys already put are
        // kept and the map is still appended after the catch.
        Map productMap = new HashMap();
        try {
            snManageMode = product.getInt("SNManage");
            String ProductCode = product.getString("ProductCode");
            String ProductUnitName = product
                    .getString("ProductUnitName");
            String ProductUnit = product
                    .getString("ProductUnit");
            String ProductName = product
                    .getString("ProductName");
            String ProductId = product.getString("ProductId");
            // Writes the shared priceInput, so after an add it holds the new product's buy price,
            // with "0.00" when that price is empty.
            priceInput = product.getString("BuyPrice");
            if(StringUtils.isEmpty(priceInput))
                priceInput = "0.00";
            String IsDecimal = product.getString("IsDecimal");


            String ContactId = AppSession.getInstance().getContactId();
            String SOBId = AppSession.getInstance().getSobId();
            String CurStoreCount = product.getString("CurStoreCount");
            // The amount is price times quantity. A price of "12.5" and a quantity of 2 give 25,
            // which is stored formatted.
            double buyAmtItem = StringUtils.toDouble(priceInput) * Quantity;
            // 序列号管理
            productMap.put("SNManage", snManageMode);
            // 商品代码
            productMap.put("ProductCode", ProductCode);
            // 商品单位
            productMap.put("ProductUnitName",
                    ProductUnitName);
            // 商品单位编码
            productMap.put("ProductUnit", ProductUnit);
            // 商品名
            productMap.put("ProductName", ProductName);
            // 商品Id
            productMap.put("ProductId", ProductId);
            // 借入金额
            productMap.put("BuyAmt",
                    StringUtils.formatNumber(buyAmtItem));
            // 借入价格
            productMap.put("BuyPrice",
                    StringUtils.formatPrice(priceInput));
            // 借入数量
            productMap
                    .put("BuyCount",
                            StringUtils.formatNumber(Quantity));

            // Session contact and account-set ids are copied into every row, as read when the row
            // is created.
            productMap.put("ContactId", ContactId);
            // 是否小数
            productMap.put("IsDecimal", IsDecimal);
            // 当前库存
            productMap.put("CurStoreCount", CurStoreCount);

            productMap.put("SOBId", SOBId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reassigns the static list when it is null, so the append below always has a list to go
        // into.
        if (productList == null)
            productList = new ArrayList();
        productList.add(productMap);
    }

    /**
     * 返回上页，在返回之前清空商品列表的缓存Map
     */
    public void cancelAndFinish() {
        // Rows are cleared before finishing, so the next time the screen opens it starts empty.
        productList.clear();
        finish();
    }

    /**
     * 载入仓库列表
     *
     * @param json
     * @throws JSONException
     */
    public void loadWarehouseList(ServerResponse json) throws JSONException {
        // Builds id and name pairs from the reply and takes the first entry whose DefaultOption is
        // "1" as the default id. Later "1" entries are ignored.
        JSONObject serobj = json.getData();
        JSONArray jsonArr = serobj.getJSONArray(ServerResponse.DATA);

        int in = jsonArr.length();
        String[][] WarehouseList = new String[in][2];
        String DefaultId = "";

        for (int i = 0; i < jsonArr.length(); i++) {
            String[] item = new String[2];
            JSONObject obj1 = jsonArr.getJSONObject(i);
            item[0] = obj1.getString("WarehouseId");
            item[1] = obj1.getString("WarehouseName");
            WarehouseList[i] = item;
            String DefaultOption = obj1.getString("DefaultOption");
            if (StringUtils.isEmpty(DefaultId) && "1".equals(DefaultOption)) {
                DefaultId = item[0];
            }
        }


    }

    /**
     * Counts serial entries whose ProductId and Position both match this row. A serial-required
     * row passes only when that count equals the row's BUY_COUNT: a count of "3" with 2 matching
     * entries alerts and returns false. Rows of other modes return true.
     */
    public boolean validateSnCount(int position) throws JSONException
    {
        Map productMap = (Map) productList.get(position);
        int snManageMode = StringUtils.toInt(productMap.get(ProductKeys.SN_MANAGE).toString());
        String pId = productMap.get(ProductKeys.PRODUCT_ID).toString();
        String pName = productMap.get(ProductKeys.PRODUCT_NAME).toString();
        String count = productMap.get(BorrowKeys.BUY_COUNT).toString();
        int snCount = 0;
        // A serial-required row with no serial array at all fails straight away with a prompt to
        // add serial numbers.
        if(snManageMode == 1 && snJSONArray == null)
        {
            alert("请为" + pName + "新增序列号");
            return false;
        }
        // Entries of the same product in other rows are skipped by the Position check, so each row
        // is checked on its own.
        for (int i = 0; i < snJSONArray.length(); i++) {
            JSONObject snObj = snJSONArray.getJSONObject(i);
            if (snObj.getString(ProductKeys.PRODUCT_ID).equals(pId)) {
                int pos = snObj.getInt("Position");
                if(pos == position)
                {
                    snCount++;
                }
            }
        }
        if (snManageMode == 1 && snCount != StringUtils.toInt(count)) {
            alert(pName + "启用必填,序列号数量需和商品数量一致");
            return false;
        }

        return true;
    }

    /**
     * 返回后清空缓存Map集合，再次跳转至当前页面
     */
    public void resetPage() {
        // Runs after a successful save. The rows are cleared and a new instance of this screen is
        // started before this one finishes, so the user gets an empty bill.
        productList.clear();
        Intent intent = new Intent(BorrowInAddActivity.this,
                BorrowInAddActivity.class);
        startActivity(intent);
        finish();
    }

	/**
	 * 保存当前商品的修改及其序列号
	 */
	public void saveSnForItem(int position) {

		 // The count and price are read from the views of the row at selectedPosition, as typed
		 // and before any validation.
		 View mainView = (View) itemViews.get(selectedPosition);

		// 数量
		EditText ItemAmount = ((EditText) mainView
				.findViewById(R.id.amount));

		// 价格
		EditText ItemPrice = ((EditText) mainView
				.findViewById(R.id.price));

		// These shared fields and selectedPosition are what validateItemInput and
		// updateCurrentItem later use. This method itself does not write the row Map; that happens
		// through validateItemInput, which applySnConfig calls when a SystemConfig.SysConfig reply
		// arrives.
		amountInput = ItemAmount.getText().toString();
		priceInput = ItemPrice.getText().toString();
		selectedProductId = ((Map) productList.get(position)).get(ProductKeys.PRODUCT_ID).toString();
		selectedPosition = position;

        // The mode is re-read from this row's Map, because the shared value may describe another
        // row.
        snManageMode = StringUtils.toInt(((Map) productList.get(position)).get(BorrowKeys.SN_MANAGE).toString());

		final AppRecommendService hp = new AppRecommendService(
				this);
		// There are three cases: a new serial selection exists, no new selection on a
		// serial-required row, and everything else.
		try {
			// 启用序列号且本次选择了序列号
            if (isOpenSn && snJSONArrayPerMerchandise != null) {
				// 序列号管理：非必填
                if (snManageMode == 2 && StringUtils.toInt(ItemAmount.getText().toString()) < snJSONArrayPerMerchandise.length()) {
					// Optional serials: more serials than the count, such as a count of 2 with 3
					// serials, only shows an alert. The branch that stores the serials is skipped,
					// and recommend is not called.
					alert("序列号数量不能超过商品数量");
                } else if (snManageMode == 1 && StringUtils.toInt(ItemAmount.getText().toString()) != snJSONArrayPerMerchandise.length()) {
					// Required serials: the count must equal the number of selected serials, so a
					// count of 3 with 2 serials stops here.
					alert("商品序列号选择必填,序列号数量需与商品数量一致");
					return;
				} else {

					// 保留除当前商品该位置以外的序列号
                    JSONArray tmpSnArray = new JSONArray();

                    // Keeps every entry of other products and this product's entries for other
                    // rows, and drops this row's old entries so they can be replaced.
                    if (snJSONArray != null && snJSONArray.length() != 0) {
                        for (int i = 0; i < snJSONArray.length(); i++) {
                            try {
                                JSONObject snObj = snJSONArray.getJSONObject(i);
                                int pos = snObj.getInt("Position");
                                if (!snObj.getString("ProductId").equals(selectedProductId)){
                                    tmpSnArray.put(snObj);
                                } else if (snObj.getString("ProductId").equals(selectedProductId) && selectedPosition != pos) {
                                    tmpSnArray.put(snObj);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
					}

                    // 加入本次为该商品选择的序列号
                    if (snJSONArrayPerMerchandise.length() != 0 && snJSONArrayPerMerchandise.getJSONObject(0).getString("ProductId").equals(selectedProductId)) {
                        // New serials are appended only when the pending list is non-empty and was
                        // made for this product. Otherwise this row ends up with no serial
                        // entries, because its old ones were dropped above.
                        for (int i = 0; i < snJSONArrayPerMerchandise.length(); i++) {
                            try {
                                JSONObject snObj = snJSONArrayPerMerchandise.getJSONObject(i);
                                // 为SN对象标注它所属的商品在当前列表中的Position
                                snObj.put("Position", selectedPosition);
                                tmpSnArray.put(snObj);
					    	} catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The rebuilt array replaces the shared one. It is what onStateLoaded sends
                    // with the bill.
                    snJSONArray = tmpSnArray;

					hp.recommend(AppSession
							.getInstance().getContactId());
					// Clearing the selection stops it from being applied to another row later.
					snJSONArrayPerMerchandise = null;
				}
			}
            // 启用序列号且序列号必填
			else if (isOpenSn && snManageMode == 1) {
				// With no new selection, the row's existing entries must already match its count
				// before recommend is called.
				if (validateSnCount(selectedPosition)) {
					hp.recommend(AppSession
							.getInstance().getContactId());
					snJSONArrayPerMerchandise = null;

				}
			} else {
				// Rows with serials switched off or not required go straight to recommend.
				hp.recommend(AppSession.getInstance()
						.getContactId());
				snJSONArrayPerMerchandise = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

    /**
     * 载入往来单位
     *
     * @param json
     * @throws JSONException
     */
    public void loadSupplierSpinner(ServerResponse json) throws JSONException {
        // Fills the supplier spinner with id and name pairs. A reply with an empty Data array
        // leaves it with no choices.
        JSONObject serobj = json.getData();
        JSONArray jsonArr = serobj.getJSONArray(ServerResponse.DATA);

        int in = jsonArr.length();
        String[][] pairList = new String[in][2];
        for (int i = 0; i < jsonArr.length(); i++) {
            String[] item = new String[2];
            JSONObject obj1 = jsonArr.getJSONObject(i);
            item[0] = obj1.getString(BorrowKeys.SUPPLIER_ID);
            item[1] = obj1.getString(BorrowKeys.SUPPLIER_NAME);
            pairList[i] = item;
        }

        FormCanEditSpinner pairSpinner = (FormCanEditSpinner) findViewById(R.id.CSId);
        pairSpinner.setDataArray(pairList);
    }

    /**
     * 保存借入单
     */
    public void saveBorrowIn() {
        // Checks the bill number, business date and supplier with the field validator and then
        // again for empty values, stopping at the first message shown. Only when all pass is the
        // account-set state queried; the bill itself is sent by onStateLoaded, because
        // saveRequested is already set.
        try {
            FormEditText borrowNo = (FormEditText) findViewById(R.id.borrowNo);// 单据编号
            String borrowNoStr = borrowNo.getText();

            FromDataPicker businessDate = (FromDataPicker) findViewById(R.id.businessDate);// 业务日期
            String businessDateStr = businessDate.getText();

            FormCanEditSpinner sid = (FormCanEditSpinner) findViewById(R.id.CSId);// 供应商
            String sidStr = sid.getText();

            JSONArray dataArr = new JSONArray();
            dataArr.put(new JSONObject().put(FieldValidator.LABEL, "编号").put(FieldValidator.REQUIRED, true)
                    .put(FieldValidator.VALUE, borrowNoStr).put(FieldValidator.VALIDATE_TYPE, 4));
            dataArr.put(new JSONObject().put(FieldValidator.LABEL, "业务日期").put(FieldValidator.REQUIRED, true)
                    .put(FieldValidator.VALUE, businessDateStr).put(FieldValidator.VALIDATE_TYPE, 2));
            dataArr.put(new JSONObject().put(FieldValidator.LABEL, "供应商").put(FieldValidator.REQUIRED, true)
                    .put(FieldValidator.VALUE, sidStr).put(FieldValidator.VALIDATE_TYPE, 3));

            JSONObject resultObj = FieldValidator.validate(dataArr);

            boolean flag = true;
            if (!resultObj.getBoolean(FieldValidator.SUCCESS)) {
                alert(resultObj.getString(FieldValidator.MESSAGE));
                flag = false;
            } else if (StringUtils.isEmpty(borrowNoStr)) {
                // Shown when the number field is empty even though the validator passed.
                alert("获取编号失败，请联系我们");
                flag = false;
            } else if (StringUtils.isEmpty(businessDateStr)) {
                alert("请选择业务日期");
                flag = false;
            } else if (StringUtils.isEmpty(sidStr)) {
                alert("请输入/选择供应商");
                flag = false;
            }
            if (flag) {
                // The state reply comes back through handle to onStateLoaded, which sees
                // saveRequested and sends the bill.
                querySOBState(); // 检测账套状态是否可更改
            }
        } catch (Exception e) {
            // Any exception in this method is only logged, so the user sees no message.
            e.printStackTrace();
        }

    }

    /**
     * 根据列表商品是否启用序列号来判断序列号按钮的显示
     *
     * @param position
     */
    public void updateSnButtons(final int position) {
        // Reads the shared snManageMode, not this row's Map, so callers set it for the row first,
        // as renderItemList does.
        View mainView = (View) itemViews.get(position);
        // 下方向上两个按钮
        Button short_btn = (Button) mainView.findViewById(R.id.short_btn);
        Button plus_btn = (Button) mainView.findViewById(R.id.plus_btn);
        EditText editText = (EditText) mainView.findViewById(R.id.amount);
        Button add_sn = (Button) mainView.findViewById(R.id.add_sn_btn);
        Button must_add_sn = (Button) mainView.findViewById(R.id.must_add_sn_btn);
        // With serial numbers switched off both serial buttons are hidden, and the minus and plus
        // buttons and the count field keep their layout defaults.
        if (!isOpenSn) {
            add_sn.setVisibility(View.GONE);
            must_add_sn.setVisibility(View.GONE);
        } else {
            add_sn.setVisibility(View.VISIBLE);
            must_add_sn.setVisibility(View.VISIBLE);
            // Mode 0 hides both serial buttons, mode 1 shows only the required-serial button, and
            // mode 2 shows only the optional one. The count steppers are hidden only in mode 1.
            switch (snManageMode) {
                case 0:
                    add_sn.setVisibility(View.GONE);
                    must_add_sn.setVisibility(View.GONE);
                    short_btn.setVisibility(View.VISIBLE);
                    editText.setFocusable(true);
                    plus_btn.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    add_sn.setVisibility(View.GONE);
                    must_add_sn.setVisibility(View.VISIBLE);
                    // In mode 1 the count cannot be typed in; onResume sets it from the number of
                    // serials chosen.
                    editText.setFocusable(false);
                    short_btn.setVisibility(View.GONE);
                    plus_btn.setVisibility(View.GONE);
                    break;
                case 2:
                    add_sn.setVisibility(View.VISIBLE);
                    must_add_sn.setVisibility(View.GONE);
                    short_btn.setVisibility(View.VISIBLE);
                    editText.setFocusable(true);
                    plus_btn.setVisibility(View.VISIBLE);
                    break;
                // Any other mode value leaves both serial buttons visible, as set just above, and
                // leaves the steppers unchanged.
                default:
                    break;
            }
            // 点击非必输序列号按钮
            add_sn.setOnClickListener(new AddSnClickListener(this, position, editText));
            // 点击必输序列号按钮
            must_add_sn.setOnClickListener(new MustAddSnClickListener(this, position, editText));
        }

    }

    /**
     * 载入系统生成的借入单编号
     *
     * @param json
     * @throws JSONException
     */
    public void showBorrowNo(ServerResponse json) throws JSONException {

        // Puts the number generated for the bill into the number field, which saveBorrowIn then
        // requires.
        JSONObject data = json.getData().getJSONObject(
                ServerResponse.DATA);

        String borrowNo = data.getString(BorrowKeys.BORROW_NO);
        FormEditText borrowNoEditText = (FormEditText) findViewById(R.id.borrowNo);
        borrowNoEditText.setText(borrowNo);
    }

    /**
     * The same reply drives two paths: after Save it sends the bill, and otherwise it decides
     * whether the screen can be used, from the state code.
     */
    public void onStateLoaded(ServerResponse json) throws JSONException {
        JSONObject data = json.getData();
        // Stores the account-set state in the inherited state field before either path reads it.
        state = data.getInt(ServerResponse.DATA);
        if (saveRequested) {
            // Nothing is sent when canChangeStore(this, true) returns false.
            if (canChangeStore(this, true)) {
                FormEditText borrowNo = (FormEditText) findViewById(R.id.borrowNo);// 单据编号
                String borrowNoStr = borrowNo.getText();

                FromDataPicker businessDate = (FromDataPicker) findViewById(R.id.businessDate);// 业务日期
                String businessDateStr = businessDate.getText();

                FromDataPicker returnDate = (FromDataPicker) findViewById(R.id.returnDate);// 归还日期
                String returnDateStr = returnDate.getText();

                FormCanEditSpinner sid = (FormCanEditSpinner) findViewById(R.id.CSId);// 供应商
                String sidStr = sid.getText();


                // The session is refreshed before its contact and account-set ids are read for the
                // save request.
                AppSession.getInstance().refresh();

                String contactId = AppSession.getInstance().getContactId();

                String sobId = AppSession.getInstance().getSobId();

                FormEditText totalAmtE = (FormEditText) findViewById(R.id.totalAmt);// 借入总金额
                String amt = totalAmtE.getText();


                FormEditText remarkE = (FormEditText) findViewById(R.id.remark);// 备注
                String remark = remarkE.getText();
                // 开启序列号时检查序列号是否已全部添加
                boolean flag = true;
                // Serial completeness is checked only when serial numbers are switched on;
                // otherwise the flag stays true.
                flag = isOpenSn?checkAllSnEntered():flag;

                if (flag) {
                    // The request carries the header fields, every row Map and the whole serial
                    // array.
                    queryHelper.saveBorrowIn(borrowNoStr, businessDateStr, returnDateStr, sidStr, amt, remark, productList, snJSONArray);
                    // The serial arrays are cleared as soon as the request is sent. The rows are
                    // cleared later by resetPage, when the ACT_BorrowIn_Save reply arrives.
                    snJSONArray = null;
                    snJSONArrayPerMerchandise = null;
                }
            }
            // The save path returns here, so a state reply after Save never re-initialises the
            // screen.
            return;
        }
        // State 0 builds the screen only when canChangeStore() returns false.
        if (state == 0) {
            if (!canChangeStore()) {
                initViews();
            }
        } else if (state == 2) {
            // State 2 shows the closed-account message, and its OK finishes the screen.
            alert("当前账套为封账状态，不能使用该功能", new AlertDismissListener(this));
        }
        // 账套加锁之后，是否可以使用“解锁”功能进行解锁，并使用其他功能
        else if (3 == state) {

            // State 3 offers unlocking only to users for whom PermissionUtil.canUnlock() is true.
            // Either answer leaves this screen.
            if (PermissionUtil.canUnlock()) {
                confirm("当前账套为锁定状态，请先进行解锁操作！现在去解锁？",
                        "解锁", "取消", new UnlockConfirmListener(this),
                        new UnlockCancelListener(this));
            } else {
                alert("当前账套为锁定状态，不能进行该操作", new LockedAlertListener(this));

            }
        } else {
            // Every other state code builds the screen.
            initViews();
        }
    }

    /**
     * 检查序列号是否全部添加，保存前
     *
     * @return
     */
    public boolean checkAllSnEntered() {

        // Only serial-required rows are checked. Entries are counted by ProductId across all rows,
        // without regard to Position, so two rows of one product with counts 2 and 1 and three
        // entries in total both pass, since each sees 3.
        for (int i = 0; i < productList.size(); i++) {
            Map productMap = (Map) productList.get(i);
            int snManageMode = StringUtils.toInt(productMap.get(ProductKeys.SN_MANAGE).toString());
            String pId = productMap.get(ProductKeys.PRODUCT_ID).toString();
            String pName = productMap.get(ProductKeys.PRODUCT_NAME).toString();
            String count = productMap.get(BorrowKeys.BUY_COUNT).toString();

            if (snManageMode == 1) {
                if (snJSONArray == null) {
                    alert("请为" + pName + "添加序列号");
                    return false;
                } else {
                    int snCount = 0;
                    for (int j = 0; j < snJSONArray.length(); j++) {
                        try {
                            JSONObject snObj = snJSONArray.getJSONObject(j);
                            if (snObj.getString(ProductKeys.PRODUCT_ID).equals(pId)) {
                                snCount++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Fewer entries than the row count fails, while more entries still pass.
                    if (snCount < StringUtils.toInt(count)) {
                        alert("请为" + pName + "添加序列号");
                        return false;
                    }
                }

            }
        }
        // Also true when there are no rows.
        return true;
    }

    /**
     * 序列号添加完成后，添加扫描到的商品并记录其序列号
     */
    public void applyPendingSn() throws JSONException {
        // A non-empty selection adds the scanned product with the number of serials as its
        // quantity, so 4 serials give a BuyCount of 4.
        if (snJSONArrayPerMerchandise != null && snJSONArrayPerMerchandise.length() != 0) {
            int amount = snJSONArrayPerMerchandise.length();
            // Needs the scan reply kept in pendingProductJson. It is cleared once the row is
            // added.
            addProductItem(pendingProductJson.getJSONObject(ServerResponse.DATA), amount);
            pendingProductJson = null;
            /** 在新增商品时进行展开 */
            expandNewItem = true;
            // Refreshing renders the list, which leaves selectedPosition at the last index, that
            // is, the row just added. The serial tags below use that index.
            refreshListVisibility();
            // Creates the shared array on the first serial-managed add.
            if (snJSONArray == null) {
                snJSONArray = new JSONArray();
            }
            /** 启用序列号 */
            if (isOpenSn) {
                // Reaches the shared serial fields through BaseTabListActivity and BaseActivity,
                // so they are the same static arrays this class also uses unqualified.
                for (int i = 0; i < BaseTabListActivity.snJSONArrayPerMerchandise.length(); i++) {
                    JSONObject snObj = BaseActivity.snJSONArrayPerMerchandise.getJSONObject(i);
                    // 为SN对象标注它所属的商品在当前列表中的Position
                    snObj.put("Position", selectedPosition);
                    BaseActivity.snJSONArray.put(snObj);
                }
                snJSONArrayPerMerchandise = null;

            }
        } else if(snJSONArrayPerMerchandise !=null &&  snJSONArrayPerMerchandise.length() == 0){
            alert("您未添加序列号，添加商品不成功");
        }
    }

    /**
     * 根据商品列表刷新界面显示
     */
    public void refreshListVisibility() {
        // With rows, the list, the totals block and the save buttons are shown and the placeholder
        // is hidden. The total is computed before the rows are rebuilt.
        if (productList.size() > 0) {
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            findViewById(R.id.no_product_image).setVisibility(View.GONE);
            findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
            // The soft keyboard is kept hidden after every refresh, with or without rows.
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            updateTotalAmount();
            renderItemList();
        } else {
            findViewById(R.id.listView).setVisibility(View.GONE);
            findViewById(R.id.info).setVisibility(View.GONE);
            findViewById(R.id.no_product_image).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
            // With no rows the total still runs, so the total field shows the formatted zero.
            updateTotalAmount();
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * 计算并显示借入总金额
     */
    public void updateTotalAmount() {
        // BUY_AMT may be a formatted String from addProductItem or a Double from
        // updateCurrentItem, so String.valueOf reads both before parsing. For example "25" and
        // 37.5 sum to 62.5. An empty list gives 0.
        Double da = 0.00;
        for (Object item : productList) {
            Map tmp = (Map) item;
            da += StringUtils
                    .toDouble(String.valueOf(tmp.get(BorrowKeys.BUY_AMT)));
        }
        ((FormEditText) findViewById(R.id.totalAmt)).setText(StringUtils
                .formatNumber(da));
    }

    /**
     * Dispatches each successful ServerResponse on its action name. An unsuccessful one shows its
     * message in a dialog, and any other event object is ignored.
     */
    @Override
    public void handle(final Object eventResult, final MessageType messageType) {

        try {
            if (eventResult instanceof ServerResponse) {
                ServerResponse json = (ServerResponse) eventResult;

                JSONObject data = json.getData();
                // Every reply must carry the success flag. A missing flag throws and is only
                // logged.
                boolean success = data.getBoolean(ServerResponse.SUCCESS);

                if (success) {
                    // Pair lists, state, bill number and suppliers each go to their own loader.
                    if (BorrowInService.ACT_PAIR_LIST.equals(json.getAction())) {
                        loadPairList(json);
                    } else if (BorrowInService.ACT_STATE.equals(json
                            .getAction())) {
                        onStateLoaded(json);

                    } else if (BorrowInService.ACT_BORROW_NO.equals(json.getAction())) {
                        showBorrowNo(json);

                    } else if (BorrowInService.ACT_SUPPLIER_LIST
                            .equals(json.getAction())) {
                        loadSupplierSpinner(json);

                    } else if ("ACT_BorrowIn_Save".equals(json.getAction())) {
                        // A successful save shows the server message and reopens an empty screen.
                        Toast.makeText(this, data.getString(ServerResponse.MESSAGE),
                                Toast.LENGTH_LONG).show();
                        resetPage();
                    } else if (ActionConstants.ACT_STATE_CHANGE.equals(json
                            .getAction())) {
                        String msg = data.getString(ServerResponse.MESSAGE);
                        sendMessageToActivity(msg,
                                MessageType.SHOW_DIALOG);
                        // After a state change the state is taken as 1 and also stored in the
                        // session.
                        state = 1;
                        AppSession.getInstance().setState(state);
                    } else if ("SystemConfig.SysConfig"
                            .equals(json.getAction())) {
                        // This local shadows the field. applySnConfig assigns the field and then
                        // validates the current row.
                        int snConfigValue = json.getData()
                                .getJSONObject("Data").getInt("ConfigValue");
                        applySnConfig(snConfigValue);
                    }
                    // 查询仓库列表
                    else if ("ACT_WareHouse_QueryWareHouseList".equals(json
                            .getAction())) {
                        loadWarehouseList(json);
                    } else if (BorrowInService.ACT_INIT_VIEW.equals(json.getAction())) {
                        // Another path into initViews, which also clears any rows.
                        initViews();
                        /**
                         * 判断是否启用序列号
                         */
                    } else if ("ACT_Config_Sn".equals(json.getAction())) {

                        int snOpen = json.getData()
                                .getJSONObject("Data").getInt("ConfigValue");
                        // Only 0 and 1 change isOpenSn. Any other value leaves it as it was.
                        if (snOpen == 0) {
                            isOpenSn = false;
                        } else if (snOpen == 1) {
                            isOpenSn = true;
                        }
                        /**
                         * 扫码进入并且添加SN管理商品
                         */
                    } else if (BorrowInService.ACT_QUERY_PRODUCT_BY_SCAN.equals(json.getAction())) {
						/**
						 * 保存查询结果，序列号添加完成后再用来添加商品
						 */
                        pendingProductJson = json.getData();
                        // The reply is kept before addProduct runs, because serial-required
                        // products are added later from it by applyPendingSn.
                        addProduct(pendingProductJson);
                    }
                } else {
                    // An unsuccessful reply of any action shows its message in a dialog.
                    sendMessageToActivity(data.getString(ServerResponse.MESSAGE),
                            MessageType.SHOW_DIALOG);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 展开/收起当前选中的 item
     */
    public void toggleItemExpand()
    {
        // Acts on the row at selectedPosition, so the caller sets it first, as ItemExpandListener
        // does.
        View selectedView = (View) itemViews.get(selectedPosition);
        ImageView arrowIcon = (ImageView) selectedView.findViewById(R.id.arrow_icon);
        LinearLayout moreInfo = (LinearLayout) selectedView.findViewById(R.id.more_info);
        EditText amountEditText = (EditText) selectedView.findViewById(R.id.amount);

        // When another row is open, it is collapsed and any pending serial selection is dropped,
        // and then the code below opens the tapped row.
        if (expandedItemView != null && !expandedItemView.equals(selectedView)) {
            // 点击其它商品时，若已经有展开的，则关闭展开的项，展开点击的项。避免多个展开，界面很长，需要上下滑动
            snJSONArrayPerMerchandise = null;
            // 关闭已展开项的更多信息
            ImageView icon = (ImageView) expandedItemView
                    .findViewById(R.id.arrow_icon);
            LinearLayout edit_sale = (LinearLayout) expandedItemView
                    .findViewById(R.id.more_info);
            edit_sale.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.list_item_arrow_black_down);
        } else if (expandedItemView != null && expandedItemView.equals(selectedView)) {
            // 点击已展开的商品，收起。因为已经点击一次展开，此次为点击收起。
            snJSONArrayPerMerchandise = null;
            // Tapping the open row collapses it and clears expandedItemView, so no row is open.
            moreInfo.setVisibility(View.GONE);
            arrowIcon.setImageResource(R.drawable.list_item_arrow_black_down);
            expandedItemView = null;
            return;
        }
        // The row opens only when its section is hidden, and the count field gets focus.
        if (moreInfo.getVisibility() == View.GONE) {
            moreInfo.setVisibility(View.VISIBLE);
            arrowIcon.setImageResource(R.drawable.list_item_arrow_black_up);
            // 点击商品展开后，商品数量获取焦点
            expandedItemView = selectedView;
            amountEditText.requestFocus();

        }

    }
    /**
     * 处理 Activity 返回结果
     *
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 扫码返回时按扫到的条码查询商品，应答（ACT_QUERY_PRODUCT_BY_SCAN）由 addProduct 添加
        if (requestCode == 0 && resultCode == RESULT_OK && StringUtils.isNotEmpty(data.getStringExtra("SCAN_RESULT"))) {
            // Request 0 is the scan started from the code button. The product lookup's reply comes
            // back as ACT_QUERY_PRODUCT_BY_SCAN.
            try {
                queryHelper.queryProductByCode(data.getStringExtra("SCAN_RESULT"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 11 && data != null && data.hasExtra("RelateId")) {
            ((FormCanEditSpinner) findViewById(R.id.CSId)).setSelectedItem(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));
        }
    }

    /**
     * 点击事件处理（实现 View.OnClickListener 接口）
     *
     * @param view 被点击的视图组件
     */
    @Override
    public void onClick(View view) {
        // Handles the four buttons wired in initViews; any other view is ignored.
        switch (view.getId()) {
            // 添加商品按钮
            case R.id.add_product:
                // Opens the product selection screen, passing the class name and isBorrowIn flag.
                // Returning to this screen runs onResume, which refreshes the list.
                Intent add = new Intent();
                add.setClass(this, MerchandiseBorrowSelectListActivity.class);
                add.putExtra("product_state", "1");
                add.putExtra("class", BorrowInAddActivity.class.getName());
                add.putExtra("isBorrowIn", true);
                startActivity(add);
                break;

            // 扫码按钮
            case R.id.code_btn:
                // Request code 0 must match the check in onActivityResult.
                Intent scanIntent = new Intent(IntentActions.SCAN_CODE);
                startActivityForResult(scanIntent, 0);
                // Any earlier serial selection is dropped before the scan result arrives.
                snJSONArrayPerMerchandise = null;
                break;

            // 保存按钮
            case R.id.btnSave:
                // Set before validation, because the state reply that follows reads it to decide
                // between saving and initialising.
                saveRequested = true;
                saveBorrowIn();
                break;

            // 取消按钮
            case R.id.btnCancel:
                // Cancel leaves without asking, unlike Back.
                cancelAndFinish();
                break;

            // 其它按钮（当前无处理逻辑）
            default:
                break;
        }
    }

    /**
     * Activity 创建时的初始化设置
     *
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and service are set up before the first state query, because its reply,
        // handled in onStateLoaded, may call initViews and use queryHelper.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.borrow_in_save);
        queryHelper = new BorrowInService(this);
        querySOBState();
    }

    /**
     * Activity 销毁时的清理操作
     */
    @Override
    public void onDestroy() {
        // Clears the shared serial arrays before the activity goes away.
        snJSONArray = null;
        snJSONArrayPerMerchandise = null;
        super.onDestroy();
    }

    /**
     * 处理键盘按下事件（重写父类方法）
     *
     * @param keyCode 按键码
     * @param event 按键事件
     * @return 是否已处理该事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is taken over here; every other key goes to the base class.
        boolean isHandled;

        // 处理返回键：显示退出确认对话框
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always asks before leaving rows and uses the finish path, not the borrowing
            // list.
            confirmExit(false);
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    /**
     * Three cases: a scanned product waiting for its serials, a normal return that just refreshes,
     * and a return from a row's serial screen that adjusts that row's count.
     */
    @Override
    protected void onResume(){
        // Both flags are cleared before applyPendingSn, so it runs only once per scan.
        if(snPendingResult) {
            snPendingResult = false;
            snFlowActive = false;
            try {
                applyPendingSn();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(!snFlowActive){
            // A normal return, for example from product selection, re-renders the list and the
            // total.
            refreshListVisibility();
        }else{
            // The count is adjusted only when a selection came back and rows exist. Either way the
            // flag is cleared below.
            if(snJSONArrayPerMerchandise != null && productList.size() != 0) {
                View mainView = (View) itemViews.get(selectedPosition);
                EditText ItemAmount = (EditText) mainView.findViewById(R.id.amount);

                // Uses the shared mode, which at this point still describes the row whose serial
                // button was pressed.
                switch (snManageMode){
                    // Required serials: the count becomes the number of serials, so 3 serials give
                    // "3". An empty selection sets "1".
                    case 1: //序列号必填
                        if (snJSONArrayPerMerchandise.length() == 0)
                            ItemAmount.setText("1");
                        else
                            ItemAmount.setText("" + snJSONArrayPerMerchandise.length());

                        break;
                    case 2:
                        // Optional serials raise the count only when there are more serials than
                        // the count typed: a count of 2 with 3 serials becomes 3, while a count of
                        // 5 stays 5.
                        if (StringUtils.toInt(amountInput) < snJSONArrayPerMerchandise.length()) {
                            ItemAmount.setText("" + snJSONArrayPerMerchandise.length());
                        }
                        break;
                }
            }
            snFlowActive = false;
        }
        // The base class's onResume runs after this screen's own work.
        super.onResume();
    }

	/** OK of "数据未保存，确定离开?": drops the rows and leaves (to the borrowing list when asked). */
	static class ConfirmExitListener implements DialogInterface.OnClickListener {
		final BorrowInAddActivity a;
		final boolean toList;

		ConfirmExitListener(BorrowInAddActivity a, boolean toList) {
			this.a = a;
			this.toList = toList;
		}

		/**
		 * The dialog is dismissed before either exit path clears the rows.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (toList)
				a.openBorrowInList();
			else
				a.cancelAndFinish();
		}
	}

	/** Cancel of a question: stays on the screen. */
	static class CancelExitListener implements DialogInterface.OnClickListener {
		final BorrowInAddActivity a;

		CancelExitListener(BorrowInAddActivity a) {
			this.a = a;
		}

		/**
		 * Only dismisses; the rows and the screen stay as they are.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** The back button: asks before leaving unsaved rows. */
	static class BackClickListener implements View.OnClickListener {
		final BorrowInAddActivity a;

		BackClickListener(BorrowInAddActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Always passes false, so confirming leaves through cancelAndFinish.
			a.confirmExit(false);
		}
	}

	/** A product row: shows or hides its amount and price. */
	static class ItemExpandListener implements View.OnClickListener {
		final BorrowInAddActivity a;
		final int position;

		ItemExpandListener(BorrowInAddActivity a, int position) {
			this.a = a;
			this.position = position;
		}

		public void onClick(View v) {
			// Sets the row before toggling, because toggleItemExpand reads selectedPosition.
			a.selectedPosition = position;
			a.toggleItemExpand();
		}
	}

	/** "确定" of a row: keeps its amount, price and serial numbers. */
	static class SubmitClickListener implements View.OnClickListener {
		final BorrowInAddActivity a;
		final int position;

		SubmitClickListener(BorrowInAddActivity a, int position) {
			this.a = a;
			this.position = position;
		}

		public void onClick(View v) {
			// The row index captured at render time is handed over as is.
			a.saveSnForItem(position);
		}
	}

	/** A long press on a row: asks whether to take the product off the bill. */
	static class ItemLongClickListener implements View.OnLongClickListener {
		final BorrowInAddActivity a;
		final int position;
		final LinearLayout list;
		final View row;

		ItemLongClickListener(BorrowInAddActivity a, int position, LinearLayout list, View row) {
			this.a = a;
			this.position = position;
			this.list = list;
			this.row = row;
		}

		public boolean onLongClick(View v) {
			// Uses the confirm form with a single listener; the row is removed only when it is
			// answered.
			a.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Removes by the index captured at render time. The refresh below rebuilds
					// every row, so the remaining rows get fresh indexes.
					productList.remove(position);
					list.removeView(row);
					a.refreshListVisibility();
				}
			});
			// Returning true consumes the long press, so the row's click listener does not also
			// fire.
			return true;
		}
	}

	/** The minus and plus buttons of a row: one less (not below one) or one more. */
	static class QuantityClickListener implements View.OnClickListener {
		final BorrowInAddActivity a;
		final String type;
		final EditText amount;

		QuantityClickListener(BorrowInAddActivity a, String type, EditText amount) {
			this.a = a;
			this.type = type;
			this.amount = amount;
		}

		public void onClick(View v) {
			// Steps the typed count by one and keeps it at least 1, so minus on 1 gives 1 and plus
			// on 2.5 gives 3.5. Only the field changes; the row Map is updated through the confirm
			// button.
			double count = StringUtils.toDouble(amount.getText().toString()) + ("plus_btn".equals(type) ? 1 : -1);
			amount.setText(StringUtils.formatNumber(count < 1 ? 1 : count));
		}
	}

	/** "添加序列号": enters the serial numbers of the borrowed goods of this row. */
	static class AddSnClickListener implements View.OnClickListener {
		final BorrowInAddActivity a;
		final int position;
		final EditText amount;

		AddSnClickListener(BorrowInAddActivity a, int position, EditText amount) {
			this.a = a;
			this.position = position;
			this.amount = amount;
		}

		public void onClick(View v) {
			// Marks this row as current, so that onResume and saveSnForItem later work on it.
			a.selectedPosition = position;
			Intent intent = new Intent(IntentActions.SN_ADD);
			intent.putExtra("ClassType", "addPurchaseMerchandise");
			intent.putExtra("ProductId", PermissionUtil.getMapValue(productList.get(position), "ProductId"));
			// Passes the shared mode, which renderItemList last set for the last row.
			intent.putExtra("snManageSelect", a.snManageMode);
			// A real row index, unlike the -1 that addProduct sends for a product not yet in the
			// list.
			intent.putExtra("Position", position);
			intent.putExtra("ProductCount", StringUtils.toInt(amount.getText().toString()));
			// Makes the next onResume adjust this row's count from the selection instead of only
			// refreshing.
			BorrowInAddActivity.snFlowActive = true;
			a.startActivity(intent);
		}
	}

	/**
	 * Behaves exactly like AddSnClickListener and is attached to the required-serial button.
	 */
	static class MustAddSnClickListener extends AddSnClickListener {

		MustAddSnClickListener(BorrowInAddActivity a, int position, EditText amount) {
			super(a, position, amount);
		}
	}

	/** OK of the closed-account alert: the screen cannot be used. */
	static class AlertDismissListener implements DialogInterface.OnClickListener {
		final BorrowInAddActivity a;

		AlertDismissListener(BorrowInAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The screen cannot be used in this state, so it finishes.
			a.finish();
		}
	}

	/** "解锁": opens the stock count list, where the account set is unlocked. */
	static class UnlockConfirmListener implements DialogInterface.OnClickListener {
		final BorrowInAddActivity a;

		UnlockConfirmListener(BorrowInAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Opens the unlock screen and finishes this one, so the bill screen has to be reopened
			// after unlocking.
			a.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
			a.finish();
		}
	}

	/**
	 * Declining to unlock finishes the screen, just as the closed-account alert does.
	 */
	static class UnlockCancelListener extends AlertDismissListener {

		UnlockCancelListener(BorrowInAddActivity a) {
			super(a);
		}
	}

	/**
	 * Dismissing the locked-account alert also finishes the screen.
	 */
	static class LockedAlertListener extends AlertDismissListener {

		LockedAlertListener(BorrowInAddActivity a) {
			super(a);
		}
	}
}
