package com.obbedor.wise.seller.activity.goods.buy;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.adapter.ReturnItemKeys;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sn.SNSelectListActivity;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进货退单保存界面
 */
@SuppressWarnings("all")
public class PurchasedReturnAddActivity extends BaseActivity implements View.OnClickListener {
    // tag of log
    String logTag = "PurchasedReturnAddActivity";

    // 进货退货请求service
    BorrowInService buyReturnRequest = null;

    /** 权限校验所用的菜单编号 */
    private String settingCode = "120102";

    /**
     * These fields are static, so their values outlive this screen instance. confirmExit and
     * resetForm clear the product list and the bill ids.
     */
    public static String selectedBillData = "";
    /**
     * Id of the linked purchase bill, sent with the save request. selectedBillData holds the id
     * whose detail was last loaded, and onRestart reloads the detail when the two differ. Every
     * reset sets it to an empty string rather than null.
     */
    public static String relatedBuyId = null;
    /**
     * The returned lines as raw maps. Lines from a linked bill keep the bill's own field names
     * plus the ReturnItemKeys values; scanned lines use the fixed names written in
     * addProductFromJson. The list is static and outlives the screen, so it is cleared when the
     * form is built and whenever the screen is left or the bill is saved.
     */
    public static List<Map> productList = new ArrayList();
    /**
     * Data object of the last product-scan answer. It is kept so that when the serial-number
     * picker returns (request 21), addProductFromJson can add that same product with the picked
     * serials.
     */
    private JSONObject snQueryData = null;

    /**
     * Rate applied to the next line added or merged. It also takes part in findProductIndex's
     * match, so a line only merges when its stored rate equals this value at lookup time. It stays
     * empty until the purchase tax-rate configuration answer arrives.
     */
    public static String currentTaxRate = "";

    /**
     * The link and bill-scan buttons set this to true; quick scan and the product picker set it to
     * false. onRestart, validateAndSave, the bill-scan answer in handle and ProductClickListener
     * all branch on it.
     */
    public static boolean isRelatingBill = true; // 用于判断是快速单据录入还是关联进货单进行的单据录入

    JSONObject relatedBillJson = null;

    private TitleBarView titleBar = null;
    /**
     * Set by the save button. It makes onStateLoaded send the bill instead of building the form.
     */
    boolean isSubmitting = false;

    /**
     * In linked mode this value comes from the bill detail, and validateAndSave keeps it instead
     * of re-reading the supplier box.
     */
    public String supplierName = ""; // 供应商名字
    FormEditText otherAmtEdit = null; // 其他费用输入框

    /**
     * Tax-inclusive total of all lines, rewritten by recalculateTotals.
     */
    String totalAmtText = ""; // 商品总金额(含税)

    /**
     * Last tax and after-tax amounts computed by addProductFromJson, kept in text form between
     * calls.
     */
    private String afterTaxAmtText = "";
    private String taxAmtText = "";

    /**
     * Overwritten by each scanned product and by each drawn row, so after refreshProductList it
     * holds the last row's value.
     */
    int snManageFlag = 0;

    /**
     * Rows inflated by the last refreshProductList, in the same order as productList.
     */
    List itemViews = null;

    /**
     * Tax-free total of the lines from recalculateTotals; onStateLoaded sends it with the bill.
     */
    private String totalNoTaxText = "";

    public boolean hasPendingSave = false;
    private String pendingText = "";
    String warehouseName = "";

    ActionConstants commonBusiness = null;

    /**
     * Set when the serial-number picker has been opened for a scanned product.
     */
    private boolean isSnPending = false;
    /**
     * Raw text of the last scan started with request code 10.
     */
    private String scannedBillNo = "";
    JSONObject snQueryResponse = null;

    private boolean isRestarted = false;

    /**
     * "1" shows the compact block (base_three) and "0" shows the expanded blocks (base_four,
     * base_five). The type_img tap toggles between them.
     */
    private String viewType = "1";
    private ImageView typeImage = null;

    DropDownView warehouseSpinner = null;

    private String accountId = "";
    private DropDownView accountView = null;

    /**
     * Empty until the buyer picker or a linked bill sets it. While it is empty the buyer picker
     * preselects the session user.
     */
    private String buyUserId = "";
    private DropDownView buyUserView = null;

    private FormEditText billNoEdit = null;

    private FormEditText buyNoEdit = null;

    FormCanEditSpinner supplierSpinner = null;
    String branchName = "";

    private String branchId = "";

    /**
     * Raw text of the last scan started with request code 30. openRelatedSale also passes it on as
     * the purchase barcode.
     */
    private String scanCode = "";

    /**
     * Purchase date of the linked bill. validateAndSave rejects a return date that sorts before
     * it.
     */
    private String buyDate = "";

    AutoCompleteTextView supplierInput = null;

    /**
     * The account and buyer pickers clear this just before they start. The next onRestart then
     * only sets it back to true and skips both the bill reload and the redraw.
     */
    private boolean isWaitingResult = true;

    /**
     * Id returned by a successful save. The print preview opens the bill with this id.
     */
    String savedBillId = "";

    /**
     * Blocks a second submit while one is pending. handle clears it only when a save or
     * print-setting answer reports failure.
     */
    private boolean isSubmitInFlight = false;

    /**
     * 出库仓库Id
     */
    String warehouseId = "";

    /**
     * Lets the default account be applied only on the first applyDefaultSettings call, so later
     * branch reloads do not replace a user's choice.
     */
    private boolean isFirstDefaults = true;

    /**
     * Asks the service for default data. A JSON error while building the request is only printed.
     */
    private void loadInitialData() {
        try {
            buyReturnRequest.loadDefaultData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the form once onStateLoaded finds the account set usable. It needs supplierInput,
     * which onCreate sets, and it assigns titleBar, which refreshViewVisibility uses afterwards.
     */
    private void initViews() {
        // The list is static, so lines left by an earlier instance of this screen are dropped
        // here.
        productList.clear();
        otherAmtEdit = (FormEditText) this.findViewById(R.id.otherAmt);

        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);

            titleBarView.setTitle("新增进货退货");
            titleBar = titleBarView;
            titleBar.setBtnLeftOnClickListener(new BackClickListener(PurchasedReturnAddActivity.this));
            titleBar.setRightFirstButton(R.drawable.title_finish_btn,new SaveClickListener(PurchasedReturnAddActivity.this),"保存");
            // The save button stays hidden until refreshViewVisibility finds at least one line.
            titleBar.setBtnRightFirst(false);

        otherAmtEdit.addTextWatcher(new OtherAmtChangeListener(this));

        supplierInput.setOnClickListener(new SupplierClickListener(PurchasedReturnAddActivity.this));

        // The answers to these two queries set isOpenSn and the tax-rate fields in handle.
        // validateAndSave and the scan path read those fields.
        this.queryIsOpenSn();
        this.queryBuyTaxRateIsOpenAndValue();

        ((LinearLayout) findViewById(R.id.relation_sale)).setOnClickListener(this);

        ((ImageButton) findViewById(R.id.code_btn)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.add_product)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_add_product_code_btn)).setOnClickListener(this);

        // 初始化日期并查询默认数据
        initDateAndQueries();

        // 收缩图标
        typeImage = (ImageView) this.findViewById(R.id.type_img);
        typeImage.setOnClickListener(this);
        // 仓库
        warehouseSpinner = (DropDownView) this.findViewById(R.id.warehouse_spinner);
        warehouseSpinner.setOnClickListener(this);
        // 账户
        accountView = (DropDownView) this.findViewById(R.id.account);
        accountView.setOnClickListener(this);

        billNoEdit = (FormEditText) findViewById(R.id.BillNo);
        buyNoEdit = (FormEditText) findViewById(R.id.buyNo);

        // 采购人
        buyUserView = (DropDownView) this.findViewById(R.id.buyUser);
        // The buyer defaults to the logged-in user, but buyUserId is left empty, which is why the
        // buyer picker falls back to the session id.
        String userName = AppSession.getInstance().getUserName();
        buyUserView.setSelectedValue(AppSession.getInstance().getUserId(), userName);
        buyUserView.setOnClickListener(this);

        findViewById(R.id.show_base_data).setOnClickListener(this);
    }

    /**
     * 刷新单据列表商品信息
     */
    private void refreshProductList() {
        // Rebuilds every row from productList. Each row's listeners capture the row's index at
        // build time, so the rows must be rebuilt after any add or remove, or taps would point at
        // the wrong line.
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.listView);

        layout.removeAllViews();
        itemViews = new ArrayList();
        int count = productList.size();
        for (int i = 0; i < count; i++) {
            View productListItem = getLayoutInflater().inflate(
                    R.layout.bill_product_list_item, null);
            itemViews.add(productListItem);
            final Map item = productList.get(i);

            // The first row hides its top separator so the list does not start with a double line.
            if (i == 0) {
                productListItem.findViewById(R.id.top_line).setVisibility(View.GONE);
            } else {
                productListItem.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }
            // Each line must carry values for SN_MANAGE, PRODUCT_ID, PRODUCT_UNIT_NAME, IS_DECIMAL
            // and AMOUNT, because toString or equals on a missing value throws.
            snManageFlag = StringUtils.parseInt(item.get(CommonFieldKeys.SN_MANAGE).toString());

            TextView name = (TextView) productListItem.findViewById(R.id.productName);
            name.setText(String.valueOf(item.get(ProductKeys.PRODUCT_NAME)));

            final String id = item.get(ProductKeys.PRODUCT_ID).toString();

            TextView totalAmt = ((TextView) productListItem.findViewById(R.id.totalAmt));
            TextView price = (TextView) productListItem.findViewById(R.id.price);

            price.setText(StringUtils.formatPrice(item.get(ReturnItemKeys.PRICE) + ""));

            String unitName = item.get(ProductKeys.PRODUCT_UNIT_NAME).toString();

            // The count is normalised through formatQuantity and formatCount. For products flagged
            // decimal it is parsed and formatted again through formatQuantity, and the unit name
            // is appended.
            String countText = StringUtils.formatCount(StringUtils.formatQuantity(item.get(ReturnItemKeys.COUNT)));
            if (item.get(ProductKeys.IS_DECIMAL).equals("1")) {
                countText = StringUtils.formatQuantity(StringUtils.parseDouble(countText));
            }
            ((TextView) productListItem.findViewById(R.id.count)).setText(countText
                    + unitName);

            if (isRelatingBill) {
                ((TextView) productListItem.findViewById(R.id.count)).setText(countText
                        + unitName);
            }

            LinearLayout item_main = (LinearLayout) productListItem.findViewById(R.id.item_main);
            totalAmt.setText(StringUtils.formatAmount(item.get(ReturnItemKeys.AMOUNT).toString()));
            // A tap opens the line editor for index i; a long press offers to delete that row.
            item_main.setOnClickListener(new ProductClickListener(PurchasedReturnAddActivity.this, id, item, i));
            item_main.setOnLongClickListener(new ProductLongClickListener(PurchasedReturnAddActivity.this, i, layout, productListItem));
            layout.addView(productListItem);
        }
    }

    /**
     * 返回时提示保存
     */
     final void confirmExit() {
        // With lines present, the user must confirm, and ExitConfirmListener then clears the same
        // static state. With no lines the screen closes at once; clearing after finish() still
        // takes effect, because finish only schedules the close.
        if (productList.size() > 0) {
            confirm("您的数据未保存，确定离开?", "确定", "取消", new ExitConfirmListener(PurchasedReturnAddActivity.this), new CloseDialogListener(PurchasedReturnAddActivity.this));
        } else {
            finish();
            productList.clear();
            relatedBuyId = "";
            selectedBillData = "";
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {

            case R.id.account:
                intent = new Intent();
                intent.putExtra("SelectedId", accountId);
                intent.putExtra("ActionType", "2");
                intent.putExtra("ClassType", IntentActions.CLASS_TYPE_SELECT);
                intent.putExtra("SelectType", "1");
                intent.putExtra("BranchId", AppSession.getInstance().getBranchId());
                intent.setAction(IntentActions.ACTION_SELECT);
                intent.putExtra("ShowPayAccount", false);
                // The account picker answers with request code 2, which onActivityResult stores in
                // accountId and accountView.
                startActivityForResult(intent, 2);
                isWaitingResult = false;
                break;

            case R.id.buyUser:
                intent = new Intent();
                // Preselects the chosen buyer, or the session user while none has been picked.
                intent.putExtra("SelectedId", StringUtils.isEmpty(buyUserId) ? AppSession.getInstance().getUserId():buyUserId);
                intent.putExtra("ActionType", "3");
                intent.putExtra("SelectType", "1");
                intent.putExtra("ClassType", IntentActions.CLASS_TYPE_SELECT);
                intent.putExtra("WarehouseId", warehouseId);
                intent.setAction(IntentActions.ACTION_SELECT);
                intent.putExtra("VerifyWarehousePerm", buyUserView.getVerifyWarehousePerm());
                // The buyer picker answers with request code 3.
                startActivityForResult(intent, 3);
                isWaitingResult = false;
                break;

            case R.id.more_btn:
                LinearLayout more_infor = (LinearLayout) this.findViewById(R.id.more_infor);
                Button more_btn = (Button) this.findViewById(R.id.more_btn);
                more_infor.setVisibility(View.VISIBLE);
                more_btn.setVisibility(View.GONE);
                break;

            case R.id.type_img:
                // The image toggles between the two layouts; any other viewType value leaves the
                // screen unchanged.
                if ("0".equals(viewType)) {
                    viewType = "1";
                    typeImage.setImageResource(R.drawable.able);
                    this.findViewById(R.id.base_three).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.base_four).setVisibility(View.GONE);
                    this.findViewById(R.id.base_five).setVisibility(View.GONE);

                } else if ("1".equals(viewType)) {
                    viewType = "0";
                    typeImage.setImageResource(R.drawable.unable);
                    this.findViewById(R.id.base_three).setVisibility(View.GONE);
                    this.findViewById(R.id.base_four).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.base_five).setVisibility(View.VISIBLE);
                }
                break;

            case R.id.show_base_data:
                findViewById(R.id.show_base_data).setVisibility(View.GONE);
                findViewById(R.id.base_four).setVisibility(View.VISIBLE);
                findViewById(R.id.base_data_title).setVisibility(View.GONE);

                // Once the base data is revealed, the warehouse can no longer be re-picked because
                // its click listener is removed, and the bill number becomes read-only.
                warehouseSpinner.setDisable(false);
                warehouseSpinner.setOnClickListener(null);
                billNoEdit.setEditMode(false, false);
                billNoEdit.setVisibility(View.VISIBLE);

                // The purchase number row appears only when a purchase bill is linked.
                if(StringUtils.isNotEmpty(relatedBuyId)){
                    buyNoEdit.setVisibility(View.VISIBLE);
                    buyNoEdit.setEditMode(false, false);
                }

                break;

            case R.id.warehouse_spinner:
                intent = new Intent();
                intent.putExtra("SelectedId", warehouseId);
                intent.putExtra("ActionType", "1");
                intent.putExtra("ClassType", IntentActions.CLASS_TYPE_BUY);
                intent.setAction(IntentActions.ACTION_SELECT);

                // The result (request 1) sets the warehouse and branch and reloads that branch's
                // data. This picker does not clear isWaitingResult, so onRestart also runs its
                // redraw path.
                startActivityForResult(intent, 1);
                break;

            // 关联进货单
            case R.id.relation_sale:
                // The bill list is started without asking for a result. A chosen bill is picked up
                // in onRestart by comparing relatedBuyId with selectedBillData.
                openRelatedSale();
                isRelatingBill = true;
                break;

            // 快速单据录入扫码
            case R.id.ll_add_product_code_btn:
                // Quick scanning needs both a warehouse and a supplier; otherwise
                // validateWarehouseAndSupplier shows the first missing one.
                if(validateWarehouseAndSupplier()) {
                    intent = new Intent(IntentActions.ACTION_SCAN);
                    intent.putExtra("WarehouseId", warehouseId);
                    startActivityForResult(intent, 10);
                    isRelatingBill = false;
                }
                break;

            case R.id.add_product:
                if (validateWarehouseAndSupplier()) {
                    // The rate is reset to the default only when purchase tax is on; otherwise
                    // currentTaxRate keeps its last value and is passed to the picker as is.
                    if (isOpenPurchaseTaxRate == 1) {
                        currentTaxRate = defaultPurchaseTaxRate;
                    }
                    intent = new Intent();
                    intent.setAction(IntentActions.SELECT_PRODUCT);
                    intent.putExtra("product_state", "1");
                    intent.putExtra("class", PurchasedReturnAddActivity.class.getName());
                    warehouseName = ((DropDownView) findViewById(R.id.warehouse_spinner)).getText();
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("WarehouseName", warehouseName);
                    intent.putExtra("taxRateStr", currentTaxRate);
                    intent.putExtra("ContactName", supplierSpinner.getText());
                    // No result is read here. When this screen comes back, onRestart takes the
                    // non-linked branch and redraws whatever productList now holds.
                    startActivity(intent);
                    isRelatingBill = false;
                }
                break;

            case R.id.code_btn: {
                // 进货单条形码扫码
                intent = new Intent(IntentActions.ACTION_SCAN);
                intent.putExtra("ScanHint", "将进货单号放入框内，即可自动扫描");
                // The scanned text returns with request code 30 and is used in onActivityResult.
                startActivityForResult(intent, 30);
                isRelatingBill = true;
                break;
            }

            default:
                break;
        }
    }

    /**
     * 校验仓库和供应商是否填写
     */
    private boolean validateWarehouseAndSupplier(){
        // Returns true only when both the warehouse id and the supplier text are non-empty. If
        // both are missing, only the warehouse message is shown.
        if (!StringUtils.isNotEmpty(warehouseId) || !StringUtils.isNotEmpty(supplierSpinner.getText())){
            if (StringUtils.isEmpty(warehouseId)) {
                Toast.makeText(baseAct,"请先选择出库仓库",Toast.LENGTH_LONG).show();
                return false;
            } else {
                Toast.makeText(baseAct,"请先输入/选择供应商信息",Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_return_save);

        // On platform type 2 the warehouse picker is hidden and the session timeout check is
        // skipped. On other platforms a timed-out session shows the dialog, but set-up still
        // continues.
        if (PermissionUtil.getPlatformType() != 2) {
            if (AppSession.getInstance().isSessionTimeout()) {
                showTimeoutDialog();
            }
        } else {
            findViewById(R.id.warehouse_spinner).setVisibility(View.GONE);
        }

        supplierSpinner = (FormCanEditSpinner) findViewById(R.id.supplierId);
        supplierSpinner.setShowTip(true);
        supplierSpinner.setTip("请先选择出库仓库");
        supplierSpinner.setBtnEnabled(true);
        supplierSpinner.setIsSelectContact(true);
        supplierInput = supplierSpinner.getValueView();

        // Without edit permission on menu settingCode, the supplier can only be picked, not typed.
        if(!PermissionUtil.hasPermission(settingCode,PermissionUtil.PERM_EDIT)) {
            supplierSpinner.setCanEdit(false);
        }
        
        // The service must exist before the settings query below, which uses it. Its response
        // arrives in handle; the default data is asked for once the form is built (initViews),
        // since its answer fills the form's views.
        buyReturnRequest = new BorrowInService(PurchasedReturnAddActivity.this);
        commonBusiness = new ActionConstants(this);

        // Starts the start-up chain. When the IO configuration answer arrives, handle asks for the
        // account-set state, and onStateLoaded then builds the form.
        requestSettings();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through the unsaved-data check instead of closing the screen
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void requestSettings(){
        try{
            // A JSON error while building the request is only printed, which leaves the screen
            // without its start-up chain.
            buyReturnRequest.queryBuyReturnSettings();
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * 查询关联进货单再入到该界面之后数据处理
     * @throws JSONException
     */
    public void onBillDetailLoaded(ServerResponse sr) throws JSONException {
        // Replaces all lines with the returnable lines of the linked bill and fills the header
        // fields from the bill. A JSONException partway through leaves productList partly filled;
        // handle only prints the error.
        JSONObject data = sr.getJson().getJSONObject(
                ServerResponse.DATA_KEY);

        JSONArray arr = data.getJSONArray(BorrowKeys.PRODUCT_LIST);

        productList.clear();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject product = arr.getJSONObject(i);

            double returnableCountIsZero = StringUtils.parseDouble(product.get(BorrowKeys.RETURNABLE_COUNT).toString());
            // Lines with nothing left to return are skipped entirely.
            if(returnableCountIsZero<=0){
                continue;
            }

            // Every field of the bill line is copied as a string, so later code finds the bill's
            // own field names as well as the ReturnItemKeys values added below.
            Map item = new HashMap();
            Iterator it = product.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = product.getString(key);
                item.put(key, value);
            }

            item.put(ReturnItemKeys.PRICE, StringUtils.formatQuantity(product.get(BorrowKeys.PRICE)));

            // "AlreadyReturnCount" and "BuyCount" must be present, because getString throws
            // otherwise. A non-empty BUY_COUNT value overrides "BuyCount".
            double alreadyReturnCount = StringUtils.parseDouble(product.getString("AlreadyReturnCount"));
            double buyCount = StringUtils.parseDouble(product.getString("BuyCount"));
            if(product.has(ReturnItemKeys.BUY_COUNT)){
                if(StringUtils.isNotEmpty(product.getString(ReturnItemKeys.BUY_COUNT))){
                    buyCount = StringUtils.parseDouble(product.getString(ReturnItemKeys.BUY_COUNT));
                }
            }

            double returnableCount = StringUtils.parseDouble(product.get(BorrowKeys.RETURNABLE_COUNT).toString());

            // A line is kept only if both the returnable count and the bought count are positive.
            // Otherwise it is dropped even though it passed the earlier check.
            if(returnableCount>0&&buyCount>0){
                // The available count is the smaller of the returnable count and what is left
                // after earlier returns. For example, with returnable 5, bought 8 and already
                // returned 4, 5 > 8 - 4, so the available count is 4.
                if (returnableCount > (buyCount-alreadyReturnCount)) {
                    item.put(ReturnItemKeys.AVAILABLE_COUNT, (buyCount-alreadyReturnCount));
                } else {
                    item.put(ReturnItemKeys.AVAILABLE_COUNT, returnableCount);
                }
                // SELECTED_COUNT keeps the full returnable count, even when the available count
                // above is capped lower.
                item.put(ReturnItemKeys.SELECTED_COUNT, returnableCount);
                item.put(ReturnItemKeys.BUY_COUNT, buyCount);

                // The amount uses the RETURN_COUNT copied from the bill line. For example, a price
                // of 10 and a return count of 3 give 30.
                double amt = StringUtils.parseDouble(product.get(BorrowKeys.PRICE).toString()) *
                        StringUtils.parseDouble(item.get(BorrowKeys.RETURN_COUNT).toString());

                item.put(ReturnItemKeys.AMOUNT,amt);

                // The rate is whatever StringUtils.normalizePercent yields from the bill's tax
                // rate, and TOTAL_AMT below is amount + rate × amount with that value.
                double rateNumber = StringUtils.parseDouble(StringUtils.normalizePercent(product.get(BorrowKeys.TAX_RATE).toString()));

                item.put(ReturnItemKeys.TAX_RATE,rateNumber);

                item.put(ReturnItemKeys.RATIO_TEXT,StringUtils.formatQuantity(product.get(BorrowKeys.RATIO)));
                item.put(ReturnItemKeys.TOTAL_AMT,amt+rateNumber*amt);
                productList.add(item);
            }
        }

        // When the amount paid is less than the bill total, a warning about the real return amount
        // is shown. Any error here is swallowed so that it does not stop the detail from loading.
        try{
            String amt = data.getString(BorrowKeys.TOTAL_AMT);
            double totalAmt = StringUtils.parseDouble(amt);
            String paidAmt = data.getString(BorrowKeys.PAID_AMT);
            double paid = StringUtils.parseDouble(paidAmt);

            if (paid < totalAmt) {
               ToastUtil.showToast(this, "当前关联进货单有欠款，请注意实退金额。", Toast.LENGTH_LONG);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        //如果有其他费用
        if (data.has(BorrowKeys.OTHER_AMT)) {
            FormEditText otherAmt = (FormEditText) this.findViewById(R.id.otherAmt);
            otherAmt.setText(StringUtils.formatMoney(data.getString(BorrowKeys.OTHER_AMT)));
        }

        ((FormEditText) findViewById(R.id.buyNo)).setText(data.getString(BorrowKeys.BUY_NO));
        supplierSpinner.setText(data.getString(BorrowKeys.SUPPLIER_NAME));
        // The supplier is locked to the bill's supplier.
        supplierSpinner.setEditMode(false, false);

        accountId = data.getString(BorrowKeys.ACCOUNT_ID);
        accountView.setSelectedValue(accountId,data.getString(BorrowKeys.ACCOUNT_NAME));
        // A buyer who has been deleted is not restored; the buyer field is cleared and must be
        // picked again.
        if("0".equals(data.getString("BuyUserIsDel"))){
            buyUserId = data.getString(BorrowKeys.BUY_USER_ID);
            buyUserView.setSelectedValue(buyUserId,data.getString(BorrowKeys.BUY_USER_NAME));
        }else{
            buyUserId = "";
            buyUserView.setSelectedValue("","");
        }

        // Kept for validateAndSave's check that the return date is not before the purchase date.
        buyDate = data.getString("BuyDate");

        warehouseId = data.getString(BorrowKeys.WAREHOUSE_ID);
        warehouseSpinner.setSelectedValue(warehouseId,
                PermissionUtil.formatWarehouseName(data.getString(BorrowKeys.BRANCH_ID), data.getString(BorrowKeys.WAREHOUSE_NAME)));
        warehouseSpinner.setFirstLineVisiable(true);

        supplierName = data.getString(BorrowKeys.SUPPLIER_NAME);

        // Redraws the rows and totals from the new list.
        this.refreshViewVisibility();
    }

    public void onScanProductResult(JSONObject sr) {
        try {
            // Kept for onActivityResult: when the serial picker returns, this product is added
            // with the picked serials.
            snQueryData = sr.getJSONObject(ServerResponse.DATA_KEY);

            if (sr.getJSONObject(ServerResponse.DATA_KEY).getBoolean("HasData")) {
                JSONObject productJson = sr.getJSONObject(ServerResponse.DATA_KEY);
                snManageFlag = productJson.getInt("SNManage");
                // 已开启序列号管理时先选择序列号
                if (isOpenSn && snManageFlag!=0 && IsOpenIO == 0) {
                    Intent intent = new Intent(this, SNSelectListActivity.class);
                    String productId = productJson.getString("ProductId");
                    intent.putExtra("ProductId", productId);
                    intent.putExtra("snManage", snManageFlag);
                    intent.putExtra("classType", "addSale");
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("Position", -1);

                    // 传递已选的SN列表，用于过滤已选的
                    JSONArray otherSelectedSn = getUnselectedSnArray(productId, null);
                    if (otherSelectedSn != null) {
                        intent.putExtra("OtherSelectedSn", otherSelectedSn.toString());
                    }

                    // The picker answers with request code 21 and result code 1, which
                    // onActivityResult turns into a quantity equal to the number of picked
                    // serials.
                    startActivityForResult(intent, 21);
                    isSnPending = true;
                } else {
                    addProductFromJson(productJson, 1, null);
                    this.refreshViewVisibility();
                }
            } else {
                ToastUtil.showToast(PurchasedReturnAddActivity.this, "未扫描到商品", Toast.LENGTH_LONG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds quantity of the scanned product, merging into an existing line with the same product,
     * unit, price and current rate. The caller redraws afterwards.
     */
    public void addProductFromJson(JSONObject productJson, double quantity, JSONArray sn) {
        if (productList == null) productList = new ArrayList<>();
        try {
            String productId = productJson.getString("ProductId");
            String price = productJson.getString("BuyPrice");
            // When "IsMain" is "0", the scanned unit is the current unit ("curUnitId"); otherwise
            // it is the base "UnitId". The chosen unit id is part of the merge key.
            int index = findProductIndex(productId, "0".equals(PermissionUtil.getStringSafe(productJson, "IsMain")) ? productJson.getString("curUnitId") : productJson.getString("UnitId"), price);

            if (index != -1) {
                Map item = productList.get(index);
                double itemCount = StringUtils.parseDouble((String)item.get("ReturnCount"));
                // Merge example: an existing count of 2 plus 1 scanned gives 3. At a price of 20
                // the amount is 60; at a rate of 13 the tax is 60 × 13 / 100 = 7.8, and the
                // after-tax amount is 67.8.
                double newCount = StringUtils.add(itemCount, quantity);
                item.put("ReturnCount", StringUtils.formatQuantity(Double.valueOf(newCount)));

                double amount = StringUtils.multiply(newCount, StringUtils.parseDouble(price));
                // The rate is reset to the default after the lookup, so the lookup itself used
                // whatever rate was set before this call.
                currentTaxRate = defaultPurchaseTaxRate;
                double taxAmount = StringUtils.multiply(amount, StringUtils.divide(StringUtils.parseDouble(currentTaxRate), 100.0D));

                taxAmtText = StringUtils.formatMoney(taxAmount + "");
                item.put("TaxAmt", taxAmtText);
                afterTaxAmtText = StringUtils.formatMoney(taxAmount + amount + "");
                item.put("AfterTaxAmt", afterTaxAmtText);
                item.put("ReturnAmt", StringUtils.formatMoney(amount + ""));
                // New serials are appended to the line's serial list and to the cache, so the
                // serial picker leaves them out next time.
                if (item.get("SNManage").equals("1") && item.containsKey("SNList")) {
                    JSONArray sns = (JSONArray) item.get("SNList");
                    for (int i = 0; i < sn.length(); i++) {
                        sns.put(sn.get(i));
                    }
                    cacheSnList(productId, sn);
                }
            } else {
                Map item = new HashMap();
                snManageFlag = productJson.getInt("SNManage");
                String productCode = productJson.getString("ProductCode");

                String isMain = PermissionUtil.getStringSafe(productJson, "IsMain");

                String unit = productJson.getString("UnitId");
                String unitName = "";
                String unitRatio = "";

                // Non-main units take their name, ratio and id from the "cur" fields; main units
                // take the plain fields.
                if ("0".equals(isMain)) {
                    unitName = productJson.getString("curUnitName");
                    unitRatio = productJson.getString("curUnitRatio");
                    unit = productJson.getString("curUnitId");
                } else {
                    unitName = productJson.getString("UnitName");
                    unitRatio = productJson.getString("UnitRatio");
                }

                String productName = productJson.getString("ProductName");
                String unitPrice = productJson.getString("BuyPrice");
                // A product with no purchase price is added at "0.00" instead of failing later in
                // the amount maths.
                if (StringUtils.isEmpty(unitPrice))
                    unitPrice = "0.00";
                String isDecimal = productJson.getString("IsDecimal");
                String createUserId = AppSession.getInstance().getContactId();
                String sobId = AppSession.getInstance().getSobId();

                String CurStoreCount = productJson.getString("CurStoreCount");
                double product_amt = StringUtils.parseDouble(unitPrice) * quantity;

                currentTaxRate = defaultPurchaseTaxRate;

                // Tax is rate × amount / 100. For example, a price of 12.5 for 2 units gives an
                // amount of 25; at a rate of 6 the tax is 1.5 and the after-tax amount is 26.5.
                double taxAmount = StringUtils.parseDouble(currentTaxRate) * product_amt / 100.0;

                taxAmtText = StringUtils.formatMoney(taxAmount + "");
                afterTaxAmtText = StringUtils.formatMoney(taxAmount + product_amt + "");

                item.put("UnitRatio", unitRatio);
                item.put("SNManage", snManageFlag + "");
                item.put("TaxRate", currentTaxRate);
                item.put("TaxAmt", taxAmtText);
                item.put("AfterTaxAmt", afterTaxAmtText);
                item.put("ProductCode", productCode);
                item.put("ProductUnitName", unitName);
                item.put("ProductUnit", unit);
                item.put("ProductName", productName);
                item.put("ProductId", productId);
                item.put("ReturnAmt", StringUtils.formatMoney(product_amt + ""));
                item.put("ReturnPrice", StringUtils.formatMoney(unitPrice));
                item.put("ReturnCount", StringUtils.formatMoney(quantity + ""));
                item.put("ContactId", createUserId);
                item.put("IsDecimal", isDecimal);
                item.put("SOBId", sobId);
                item.put("CreateUserId", AppSession.getInstance().getUserId());
                item.put("ReturnRemark", "");
                item.put("BuyId", "");
                // Serials are stored and cached only when the picker supplied them; a line added
                // without serials has no SNList.
                if (sn != null) {
                    item.put("SNList", sn);
                    cacheSnList(productId, sn);
                }
                item.put("CurStoreCount", CurStoreCount);
                if (productList == null) productList = new ArrayList<>();
                productList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the purchase-bill list for linking, with the last scanned barcode. Nothing is returned
     * as a result; onRestart loads the chosen bill by watching relatedBuyId.
     */
    public void openRelatedSale() {
        Intent intent = new Intent();
        intent.putExtra("classType", IntentActions.CLASS_TYPE_BUY);
        intent.putExtra("PurchasedBarCode", scanCode);
        intent.setAction(IntentActions.ACTION_BUY_RELATE);
        startActivity(intent);
    }

    // 显示新单据编号
    public void onBillNoLoaded(ServerResponse sr) throws JSONException {
            // The new bill number is shown both in the editable field and in the summary text.
            JSONObject data = sr.getJson().getJSONObject(ServerResponse.DATA_KEY);
            String billNo = data.getString(ServerResponse.BILL_NO_KEY);
            this.billNoEdit.setText(billNo);

            TextView bill_no_txt = (TextView) findViewById(R.id.billNo_txt);
            bill_no_txt.setText(billNo);
    }

    /* 初始化date信息及各种查询* */
    public void initDateAndQueries() {
        // Sets the return date to the current time with hours, minutes and seconds shown, then
        // asks for the screen's query data.
        try {
            ((DropDownView) findViewById(R.id.returnDate)).setText(DateUtil.getNowDateTime());
            ((DropDownView) findViewById(R.id.returnDate)).setShowHMS(true);
            // The contact id is sent as the user id for the settings query.
            String userId = AppSession.getInstance().getContactId();
            String sobId = AppSession.getInstance().getSobId();

            buyReturnRequest.initQueries();

            // 先查询功能设置功能
            buyReturnRequest.requestQuery(
                    ActionConstants.ACTION_QUERY_SETTINGS, userId, sobId);
            // Loads data for the session branch. Picking a warehouse in another branch calls this
            // again with that branch.
            buyReturnRequest.loadDataByBranch(AppSession.getInstance().getBranchId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onStateLoaded(ServerResponse sr) throws JSONException {
        // Stores the account-set state and splits on isSubmitting. While saving, this answer sends
        // the bill; otherwise it decides whether the form may be used at all.
        state = sr.getJson().getInt(ServerResponse.DATA_KEY);
        if (isSubmitting) {

            // While saving, canChangeStore must pass before anything is sent. If it fails, nothing
            // is sent and the form stays as it is.
            if (canChangeStore(this, true)) {
                String billNo = billNoEdit.getText();
                String returnDate = ((DropDownView) findViewById(R.id.returnDate)).getText();
                String shouldReturnAmt = ((FormEditText) findViewById(R.id.shouldReturnAmt))
                        .getText();
                String realReceAmt = ((FormEditText) findViewById(R.id.realReceAmt))
                        .getText();
                String remark = ((FormRemarkEditText) findViewById(R.id.returnRemark))
                        .getText().toString();

                //采购人
                String buyUserId = ((DropDownView) findViewById(R.id.buyUser)).getSelectValue();
                String accountId = ((DropDownView) findViewById(R.id.account)).getSelectValue();
                String otherAmt=((FormEditText) this.findViewById(R.id.otherAmt)).getText();
                supplierName = supplierSpinner.getText();
                String rateAmt = ((FormEditText) findViewById(R.id.rateAmt))
                        .getText();

                // Only one submit may be pending. handle clears the flag when the save or the
                // print-setting query fails, which allows a retry.
                if (!isSubmitInFlight) {
                    isSubmitInFlight = true;
                    buyReturnRequest.submitBuyReturn(IsOpenIO + "", otherAmt, warehouseId,accountId, billNo,
                            relatedBuyId, returnDate, supplierName, buyUserId, totalNoTaxText,
                            shouldReturnAmt, realReceAmt, remark,productList, isOpenPurchaseTaxRate,rateAmt);

                    // The serial selections are cleared as soon as the request is sent, without
                    // waiting for its answer.
                    perSelectedSerialIds = null;
                    selectedSerialIdList = null;
                } else {
                    ToastUtil.showToast(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
                }
            }
        } else {
            // State 0 builds the form only when canChangeStore() returns false. State 2 (sealed)
            // and state 3 (stock-take lock) close the screen through their dialogs. Any other
            // state builds the form.
            if (state == 0) {// 未锁定
                if (!canChangeStore())
                    initViews();
            }else if(state == 2){ // 封账
                alert("当前账套为封账状态，不能使用该功能",new SealedAlertListener(this));
            } else if (3 == state) {// 盘点锁定
                // When the stock-take lock can be released, the user is offered the unlock screen;
                // otherwise only the close alert is shown.
                if(PermissionUtil.isStockTakeLocked()) {
                    confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消", new UnlockListener(this), new CancelUnlockListener(this));
                }else{
                    alert("当前账套为锁定状态，不能进行该操作",new LockedAlertListener(this));
                }
            } else {
                initViews();
            }
        }
    }

    public void resetForm() {
        // Runs after a successful save. It drops the lines, the bill link and the serial cache,
        // and marks list screens for reload.
        productList.clear();
        relatedBuyId = "";
        selectedBillData = "";
        allSnMap = null;
        BaseListActivity.needReload = true;
        try {
            // Asks for setting type "4"; handle passes "ACT_getSettingByUserIdAndType" answers to
            // onPrintSettingLoaded.
            buyReturnRequest.querySettingByType("4");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onSupplierListLoaded(ServerResponse sr) throws JSONException {//加载供应商列表
        // Turns each supplier into an [id, name] pair, in server order, for the supplier box. An
        // empty array leaves the box with no choices.
        JSONArray data = sr.getJson().getJSONArray(ServerResponse.DATA_KEY);
        String[][] itemDatas = new String[data.length()][2];
        for (int i = 0; i < data.length(); i++) {
            String[] item = new String[2];
            JSONObject supplier = data.getJSONObject(i);
            item[0] = supplier.getString(BorrowKeys.SUPPLIER_ID);
            item[1] = supplier.getString(BorrowKeys.SUPPLIER_NAME);
            itemDatas[i] = item;
        }

        supplierSpinner.setDataArray(itemDatas);
    }

    /**
     * 保存前校验表单，通过后查询账套状态再提交
     */
    public void validateAndSave() {
        // Checks run in a fixed order and stop at the first failure: supplier, buyer, dates, the
        // required fields, non-zero counts, matching serial counts, and finally the over-payment
        // question. Only then is the account-set state queried; its answer sends the bill.
        try {
            String billNo = billNoEdit.getText();
            String returnDate = ((DropDownView) findViewById(R.id.returnDate)).getText();
            String buyUser = buyUserView.getSelectValue();
            String realReceAmt = ((FormEditText) findViewById(R.id.realReceAmt)).getText();
            String otherAmt = ((FormEditText) findViewById(R.id.otherAmt)).getText();
            // In linked mode the supplier name from the bill detail is kept, and the locked
            // supplier box is not re-read.
            if (!isRelatingBill) {
                supplierName = supplierSpinner.getText();
            }
            if (StringUtils.isEmpty(supplierName)) {
                alert("请输入/选择供应商");
            } else if (StringUtils.isEmpty(buyUser)) {
                alert("无可选择的进货员");
            } else {
                String account = accountView.getSelectValue();
                // Compares the purchase and return dates as strings, so both must use the same
                // sortable format. The check is skipped when either date is empty.
                if (StringUtils.isNotEmpty(buyDate) && StringUtils.isNotEmpty(returnDate)
                        && buyDate.compareTo(returnDate) >= 1) {
                    alert("退货日期不能小于进货日期");
                } else {
                    JSONArray fields = new JSONArray();
                    fields.put(new JSONObject().put(FieldValidator.LABEL, "进货退货编号")
                            .put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, billNo)
                            .put(FieldValidator.TYPE, 4));
                    fields.put(new JSONObject().put(FieldValidator.LABEL, "其他费用")
                            .put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, otherAmt)
                            .put(FieldValidator.LENGTH, 10));
                    fields.put(new JSONObject().put(FieldValidator.LABEL, "退货日期")
                            .put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, returnDate)
                            .put(FieldValidator.TYPE, 2));
                    fields.put(new JSONObject().put(FieldValidator.LABEL, "结算账户")
                            .put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, account)
                            .put(FieldValidator.TYPE, 2));
                    fields.put(new JSONObject().put(FieldValidator.LABEL, "实退金额")
                            .put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, realReceAmt)
                            .put(FieldValidator.LENGTH, 4));
                    // FieldValidator checks each field's required flag, TYPE and LENGTH and
                    // returns the first message for a field that fails.
                    JSONObject result = FieldValidator.validate(fields);
                    if (result.getBoolean(FieldValidator.IS_VALID)) {
                        int count = productList.size();
                        for (int i = 0; i < count; i++) {
                            String returnCount = productList.get(i).get(BorrowKeys.RETURN_COUNT).toString();
                            String productName = productList.get(i).get(BorrowKeys.PRODUCT_NAME).toString();
                            // Only a count of exactly zero is rejected; the first such line stops
                            // the save with its product name.
                            if (StringUtils.parseDouble(returnCount).doubleValue() == 0.0) {
                                ToastUtil.showToast(this, "商品[" + productName + "]退货数量必须大于0！", Toast.LENGTH_LONG);
                                return;
                            }
                        }
                        // 开启序列号时校验退货数量与序列号数量一致
                        if (isOpenSn && IsOpenIO == 0) {
                            int snCheckCount = productList.size();
                            for (int i = 0; i < snCheckCount; i++) {
                                Map item = productList.get(i);
                                if (StringUtils.parseInt(item.get(BorrowKeys.SN_MANAGE).toString()) != 0) {
                                    String productName = item.get(BorrowKeys.PRODUCT_NAME).toString();
                                    String returnCount = item.get(BorrowKeys.RETURN_COUNT).toString();
                                    JSONArray sns;
                                    if (item.containsKey("SNList")) {
                                        // The serial list is re-parsed from its string form, so
                                        // both a JSONArray and its text work here.
                                        sns = new JSONArray(item.get("SNList").toString());
                                    } else {
                                        sns = null;
                                    }
                                    if ((sns == null && StringUtils.parseInt(returnCount) != 0)
                                            || (sns != null && StringUtils.parseInt(returnCount) != sns.length())) {
                                        ToastUtil.showToast(baseContext,
                                                "商品[" + productName + "]退货数量与序列号数量不一致，请维护序列号！",
                                                Toast.LENGTH_LONG);
                                        return;
                                    }
                                }
                            }
                        }
                        double shouldReturnAmt = StringUtils.parseDouble(((FormEditText) findViewById(R.id.shouldReturnAmt))
                                .getText().toString());
                        // A real return amount above the amount due needs a confirmation;
                        // OverAmountConfirmListener then continues to the state query.
                        if (StringUtils.parseDouble(realReceAmt) > shouldReturnAmt) {
                            confirm("实退金额已大于总计金额,确认保存?", new OverAmountConfirmListener(this));
                            return;
                        }
                        querySOBState();
                        return;
                    }
                    // Reached only when the field check fails; shows the validator's message.
                    alert(result.getString(FieldValidator.MESSAGE));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存成功后根据打印设置决定是否立即打印
     */
    private void onPrintSettingLoaded(ServerResponse sr) throws JSONException {
        JSONObject data = sr.getJson().getJSONObject(ServerResponse.DATA_KEY);
        // Without stored setting data, "NowPrint" is treated as "0", so the screen simply closes.
        String nowPrint = data.getBoolean("HasData") ? data.getJSONObject("SettingData").getString("NowPrint") : "0";
        // The print question appears only when immediate printing is on and the user has print
        // permission on the return menu. Otherwise the saved screen closes.
        if ("1".equals(nowPrint) && PermissionUtil.hasPermission(buyReturnMenuId, PermissionUtil.PERM_PRINT)) {
            confirm("立即打印该单据吗？", "确定", "取消", new PrintConfirmListener(this), new PrintCancelListener(this));
        } else {
            finish();
        }
    }

    @Override
    public void handle(Object msg, MessageType msgType) {
        // Only JSONException is caught. A failed answer shows its message in a dialog, and a
        // successful one is routed by action.
        try {
            if (msg instanceof ServerResponse) {
                ServerResponse sr = (ServerResponse) msg;
                if (sr.getJson().getBoolean(ServerResponse.SUCCESS_KEY)) {
                    if (BorrowInService.ACTION_STATE.equals(sr.getAction())) {
                        onStateLoaded(sr);
                    } else if (BorrowInService.ACTION_SCAN_BILL.equals(sr.getAction())) {
                        // The scanned bill id is also stored as selectedBillData, so the next
                        // onRestart sees it as already loaded and does not query it twice.
                        selectedBillData = sr.getJson().getString("Data");
                        if (StringUtils.isEmpty(selectedBillData)) {
                            ToastUtil.showToast(this, "未扫描到进货单", Toast.LENGTH_LONG);
                        } else if (selectedBillData != null && isRelatingBill) {
                            relatedBuyId = selectedBillData;
                            buyReturnRequest.queryBillDetail(selectedBillData, "1");
                        }
                    }

                    // A separate chain starts here, so a state or bill-scan answer is also checked
                    // against the actions below.
                    if (BorrowInService.ACTION_SUPPLIER_LIST.equals(sr.getAction())) {
                        onSupplierListLoaded(sr);
                    } else if ("ACT_Config_TaxRate_Buy".equals(sr.getAction())) {
                        JSONObject json = sr.getJson();
                        // ConfigValue 1 turns purchase tax on and takes its default rate. Any
                        // other value clears the default rate but leaves currentTaxRate as it was.
                        isOpenPurchaseTaxRate = json.getJSONObject("Data").getInt("ConfigValue");
                        if (isOpenPurchaseTaxRate == 1) {
                            defaultPurchaseTaxRate = json.getJSONObject("Data").getString("TaxRate");
                            currentTaxRate = defaultPurchaseTaxRate;
                        } else {
                            defaultPurchaseTaxRate = "";
                        }
                    } else if (BorrowInService.ACTION_BILL_NO.equals(sr.getAction())) {
                        onBillNoLoaded(sr);
                    } else if (BorrowInService.ACTION_BILL_DETAIL.equals(sr.getAction())) {
                        onBillDetailLoaded(sr);
                    } else if (ActionConstants.ACTION_CHECK_STATE.equals(sr.getAction())) {// 账套检测结果Action
                        sendMessageToActivity(sr.getJson().getString(ServerResponse.MSG_KEY), MessageType.SHOW_DIALOG);
                        state = 1;
                        AppSession.getInstance().setLockState(state);
                    } else if ("ACT_BuyReturn_SaveBuyReturn"
                            .equals(sr.getAction())) {
                        JSONObject json = sr.getJson();
                        Toast.makeText(PurchasedReturnAddActivity.this,
                                json.getString(ServerResponse.MSG_KEY),
                                Toast.LENGTH_LONG).show();
                        // The saved bill id is kept for the print preview before the form is
                        // reset.
                        savedBillId = json.getString("Data");

                        resetForm();
                    } else if ("ACT_Config_Sn".equals(sr.getAction())) {
                        // Only 0 and 1 change the serial switch; any other value keeps the
                        // previous setting.
                        int isOpenSnInt = sr.getJson().getJSONObject("Data").getInt("ConfigValue");
                        if (isOpenSnInt == 0) {
                            isOpenSn = false;
                        } else if (isOpenSnInt == 1) {
                            isOpenSn = true;
                        }
                    } else if (BorrowInService.ACTION_SCAN_PRODUCT.equals(sr.getAction())) {
                        snQueryResponse = sr.getJson();
                        onScanProductResult(snQueryResponse);
                    } else if (BorrowInService.ACTION_DEFAULT_SETTINGS.equals(sr.getAction())) {
                        JSONObject data = sr.getJson().getJSONObject("Data");
                        this.applyDefaultSettings(data);
                    } else if (BorrowInService.ACTION_IO_CONFIG.equals(sr.getAction())) {
                        JSONArray ja = sr.getJson().getJSONArray("Data");
                        if (ja.length() > 0) {
                            for (int i = 0, cnt = ja.length(); i < cnt; ++i) {
                                JSONObject js = ja.getJSONObject(i);
                                // Only the "IsOpenIO" entry is read; the other configuration
                                // entries are ignored.
                                if (js.getString("ConfigCode").equals("IsOpenIO")) {
                                    IsOpenIO = js.getInt("ConfigValue");
                                }
                            }
                        }
                        // This answer always triggers the account-set state query, even with an
                        // empty array, and onStateLoaded then builds the form.
                        querySOBState();
                    } else if ("ACT_getSettingByUserIdAndType".equals(sr.getAction())) {//打印功能
                        onPrintSettingLoaded(sr);
                    }
                } else {
                    // Only save and print-setting failures release the submit guard; other
                    // failures just show their message.
                    if ("ACT_BuyReturn_SaveBuyReturn".equals(sr.getAction())
                            || "ACT_getSettingByUserIdAndType".equals(sr.getAction())) {
                        isSubmitInFlight = false;
                    }
                    sendMessageToActivity(sr.getJson()
                            .getString(ServerResponse.MSG_KEY), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first line with the same product id, unit, price and rate, or -1.
     * Prices and rates are compared after both sides pass through StringUtils.formatMoney.
     */
    private static int findProductIndex(String productId, String unitId, String price) {
        for (int i = 0; i < productList.size(); i++) {
            Map item = productList.get(i);
            if (productId.equals(item.get("ProductId")) &&
                    unitId.equals(item.get("ProductUnit")) &&
                    StringUtils.formatMoney(price).equals(StringUtils.formatMoney(item.get("ReturnPrice").toString())) &&
                    StringUtils.formatMoney(currentTaxRate).equals(StringUtils.formatMoney(item.get("TaxRate").toString()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the cached serials of productId, minus those whose "SerialId" appears in
     * selectedSns. The result is never null: with no cache it is an empty array, and with no
     * selection it is every cached serial.
     */
    private JSONArray getUnselectedSnArray(String productId, JSONArray selectedSns) {
        JSONArray unselectedSnsArray = new JSONArray();
        if (allSnMap == null || !allSnMap.containsKey(productId))
            return unselectedSnsArray;

        List sns = (List) allSnMap.get(productId);
        for (int i = 0; i < sns.size(); i++) {
            JSONObject sn = (JSONObject) sns.get(i);
            try {
                String snId = sn.getString("SerialId");
                boolean isSelected = false;
                if (selectedSns != null) {
                    for (int ii = 0; ii < selectedSns.length(); ii++) {
                        JSONObject switchItem = selectedSns.getJSONObject(ii);
                        if (switchItem.getString("SerialId").equals(snId)) {
                            isSelected = true;
                            break;
                        }
                    }
                }
                // A serial that cannot be read is skipped after printing the error, and the rest
                // are still checked.
                if (isSelected) continue;
                unselectedSnsArray.put(sn);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return unselectedSnsArray;
    }

    /**
     * For each serial on the line at position, also finds it in the cache for the same product and
     * asks SaleAddActivity to remove it from its pool. Serials not in the cache are left alone.
     */
    private void syncSnToSale(int position) {
        Map item = productList.get(position);
        String productId = item.get("ProductId").toString();
        if (item.containsKey("SNList")) {
            JSONArray sns = (JSONArray) item.get("SNList");
            // The line may hold the key with a null list; that case is treated as having no
            // serials.
            if (sns == null) return;
            for (int ii = 0; ii < sns.length(); ii++) {
                try {
                    String snId = sns.getJSONObject(ii).getString("SerialId");
                    boolean isFind = false;
                    // 在所有中，再看有没有
                    if (allSnMap != null && allSnMap.containsKey(productId)) {
                        List sns2 = (List) allSnMap.get(productId);
                        for (int iii = 0; iii < sns2.size(); iii++) {
                            JSONObject sn2 = (JSONObject) sns2.get(iii);
                            if (sn2.getString("SerialId").equals(snId)) {
                                isFind = true;
                            }
                        }
                    }

                    if (isFind) {
                        SaleAddActivity.removeSerialFromPool(productId, snId);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Adds a finished line or merges it into one with the same product, unit, price and current
     * rate. ReturnPrice, ReturnCount, ProductId and ProductUnit must be strings, and SNList must
     * be a JSONArray.
     */
    public static void addReturnItem(Map item) {
        if (productList == null)
            productList = new ArrayList();
        String price = (String)item.get("ReturnPrice");
        double returnCount = StringUtils.parseDouble((String)item.get("ReturnCount"));
        String productId = (String)item.get("ProductId");
        String unitId = (String)item.get("ProductUnit");

        int index = findProductIndex(productId, unitId, price);
        if (index != -1) {
            Map curItem = productList.get(index);
            // Counts are added. For example, an existing 2 plus an incoming 3 gives 5; at a price
            // of 8 the amount is 40, and at a rate of 10 the tax is 4 and the after-tax amount is
            // 44.
            double buyCount = StringUtils.parseDouble((String)curItem.get("ReturnCount"));
            double totalCount = StringUtils.add(buyCount, returnCount);
            curItem.put("ReturnCount", StringUtils.formatQuantity(Double.valueOf(totalCount)));

            double amount = StringUtils.multiply(totalCount, StringUtils.parseDouble(price));
            // The merged line is re-priced with the default rate, whatever rate the incoming item
            // carried.
            currentTaxRate = defaultPurchaseTaxRate;
            double taxAmount = StringUtils.multiply(amount, StringUtils.divide(StringUtils.parseDouble(currentTaxRate), 100.0D));

            curItem.put("TaxAmt", StringUtils.formatMoney(taxAmount + ""));
            curItem.put("AfterTaxAmt", StringUtils.formatMoney(taxAmount + amount + ""));
            curItem.put("ReturnAmt", StringUtils.formatMoney(amount + ""));
            // Serials are merged only when the existing line uses serials and already has a list;
            // the incoming serials are appended and cached.
            if (curItem.get("SNManage").equals("1") && curItem.containsKey("SNList")) {
                JSONArray snNumbers = (JSONArray)item.get("SNList");
                JSONArray snNumbers2 = (JSONArray)curItem.get("SNList");
                for (int i = 0; i < snNumbers.length(); i++) {
                    try {
                        snNumbers2.put(snNumbers.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cacheSnList(productId, snNumbers);
            }
        } else {
            // A new line is stored as the same map object, so changes made here later also show in
            // the caller's map.
            productList.add(item);
            if (item.containsKey("SNList")) {
                JSONArray sns = (JSONArray)item.get("SNList");
                cacheSnList(productId, sns);
            }
        }
    }

    /**
     * A product picked in the sale product picker for a return without a purchase: added or merged like
     * any finished line (addReturnItem).
     */
    public static void addProduct(Map item) {
        addReturnItem(item);
    }

    /**
     * Adds sns to the cache list of productId and creates the cache if needed. A null or empty
     * array changes nothing, and serials already present are not filtered out, so adding them
     * twice lists them twice.
     */
    private void appendSnList(JSONArray sns, String productId) {
        if (sns != null && sns.length() != 0) {
            if (allSnMap == null)
                allSnMap = new HashMap();

            if (allSnMap.containsKey(productId)) {
                List snlist = (List)allSnMap.get(productId);
                for (int ii = 0; ii < sns.length(); ii++) {
                    try {
                        snlist.add(sns.getJSONObject(ii));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                allSnMap.put(productId, snlist);
            } else {
                List snlist = new ArrayList();
                for (int ii = 0; ii < sns.length(); ii++) {
                    try {
                        snlist.add(sns.getJSONObject(ii));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                allSnMap.put(productId, snlist);
            }
        }
    }

    /**
     * Static form of appendSnList used by the static helpers. The cache map is created before the
     * empty check, and sns must not be null, because its length is read directly.
     */
    private static void cacheSnList(String productId, JSONArray sns) {
        if (allSnMap == null)
            allSnMap = new HashMap();

        if (sns.length() == 0)
            return;

        if (allSnMap.containsKey(productId)) {
            List snlist = (List)allSnMap.get(productId);
            for (int ii = 0; ii < sns.length(); ii++) {
                try {
                    snlist.add(sns.getJSONObject(ii));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId, snlist);
        } else {
            List snlist = new ArrayList();
            for (int ii = 0; ii < sns.length(); ii++) {
                try {
                    snlist.add(sns.getJSONObject(ii));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId, snlist);
        }
    }

    /**
     * 保留默认值
     * @param data
     */
    private void applyDefaultSettings(JSONObject data){
        // Applies server defaults only where the user has not chosen yet: the warehouse when none
        // is set, the supplier when its box is empty, and the account on the first call only. It
        // also enables or disables supplier input depending on whether a warehouse is set.
        try {
            //未选择门店时取当前登录门店
            if(StringUtils.isEmpty(branchId)) {
                branchId = AppSession.getInstance().getBranchId();
                branchName = AppSession.getInstance().getBranchName();
            }

            //设置默认仓库
            if(data.has("DefaulstWarehouseList")){
                JSONArray JA_DefaulstWarehouse = data.getJSONArray("DefaulstWarehouseList");
                // The first default warehouse is taken only while no warehouse is set. It also
                // sets the supplier box's warehouse and branch.
                if(JA_DefaulstWarehouse.length()>0 && StringUtils.isEmpty(warehouseId)){
                    warehouseId = JA_DefaulstWarehouse.getJSONObject(0).getString("WarehouseId");
                    warehouseName = JA_DefaulstWarehouse.getJSONObject(0).getString("WarehouseName");
                    warehouseSpinner.setSelectedValue(warehouseId,
                            PermissionUtil.formatWarehouseName(branchName, warehouseName));
                    supplierSpinner.setWarehouseId(warehouseId);
                    supplierSpinner.setBranchId(JA_DefaulstWarehouse.getJSONObject(0).getString("BranchId"));
                }
            }

            // 有仓库id 设置供应商可操作性
            if (StringUtils.isNotEmpty(warehouseId)) {
                supplierSpinner.setClickable(true);
                supplierInput.setFocusable(true);
                supplierInput.setFocusableInTouchMode(true);

                //设置默认供应商
                if(data.has("DefaulstSupplierList")) {
                    if (StringUtils.isEmpty(supplierSpinner.getText())) {
                        JSONArray JA_DefaulstSupplier = data.getJSONArray("DefaulstSupplierList");
                        if (JA_DefaulstSupplier.length() > 0) {
                            supplierSpinner.setSelectedItem(JA_DefaulstSupplier.getJSONObject(0).getString("SupplierId"), JA_DefaulstSupplier.getJSONObject(0).getString("SupplierName"));
                        }
                    }
                }

            }else{
                supplierSpinner.setSelectedItem("", "");
                supplierInput.setFocusable(false);
                supplierInput.setFocusableInTouchMode(false);
            }

            //设置默认账户
            if(data.has("DefaulstAccountList")) {
                if (isFirstDefaults) {//针对启动为第一次设置
                    JSONArray JA_DefaulstAccount = data.getJSONArray("DefaulstAccountList");
                    if (JA_DefaulstAccount.length() > 0) {
                        accountId = JA_DefaulstAccount.getJSONObject(0).getString("AccountId");
                        accountView.setSelectedValue(accountId, JA_DefaulstAccount.getJSONObject(0).getString("AccountName"));
                    }
                }
            }

            // Cleared after the first call whether or not an account list came, so later calls
            // never set the account.
            isFirstDefaults = false;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A null result intent is ignored for every request code, including a cancelled picker.
        if (result != null) {
            // Default quantity for the serial-picker result, used when the returned serial text is
            // empty or cannot be parsed.
            int snCount = 1;
            if (requestCode == 30) {
                if (resultCode == RESULT_OK) {
                    scanCode = result.getStringExtra("SCAN_RESULT");
                    if(StringUtils.isNotEmpty(scanCode)){
                        try {
                            // The text scanned for request 30 is sent to queryProductByCode; an
                            // empty scan sends nothing.
                            buyReturnRequest.queryProductByCode(scanCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (requestCode == 10) {
                if (resultCode == RESULT_OK) {
                    scannedBillNo = result.getStringExtra("SCAN_RESULT");
                    if (StringUtils.isNotEmpty(scannedBillNo)) {
                        try {
                            // 按扫描的条码查询商品
                            buyReturnRequest.queryScanBill(scannedBillNo, warehouseId, "1", "", "1", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (1 == requestCode) {
                // The warehouse result is applied without checking resultCode. The supplier box
                // gets the new warehouse and branch, and that branch's data is reloaded.
                this.warehouseId = result.getStringExtra("Id");
                branchName = result.getStringExtra("BranchName");
                branchId = result.getStringExtra("BranchId");
                supplierSpinner.setWarehouseId(warehouseId);
                warehouseSpinner.setTextValue(PermissionUtil.formatWarehouseName(branchName, result.getStringExtra("Name")), true);

                supplierInput.setFocusable(true);
                supplierInput.setFocusableInTouchMode(true);

                try {
                    buyReturnRequest.loadDataByBranch(branchId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                supplierSpinner.setBranchId(branchId);

            } else if (11 == requestCode) {
                if (result.hasExtra("RelateId")) {
                    // The supplier input is made unfocusable while the chosen contact is written
                    // into the box, then focusable again.
                    supplierInput.setFocusable(false);
                    supplierInput.setFocusableInTouchMode(false);
                    ((FormCanEditSpinner) findViewById(R.id.supplierId)).setSelectedItem(result.getStringExtra("RelateId"),result.getStringExtra("RelateName"));

                    supplierInput.setFocusableInTouchMode(true);
                    supplierInput.setFocusable(true);
                }
            } else if (2 == requestCode) {
                accountId = result.getStringExtra("Id");
                accountView.setSelectedValue(accountId,result.getStringExtra("Name"));
            }else if(3 == requestCode){
                buyUserId = result.getStringExtra("Id");
                buyUserView.setSelectedValue(buyUserId,result.getStringExtra("Name"));
            } else if (21 == requestCode && resultCode == 1) {
                if (result != null && result.hasExtra("SNList")) {
                    String sn = result.getStringExtra("SNList");
                    JSONArray ja = null;
                    if (StringUtils.isNotEmpty(sn)) {
                        try {
                            ja = new JSONArray(sn);
                            snCount = ja != null ? ja.length() : 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Adds the product without redrawing; the rows are refreshed by onRestart when
                    // this screen resumes.
                    addProductFromJson(snQueryData, snCount, ja);
                }
            }
        }

    }

    public void refreshViewVisibility() {
        // With lines, the current viewType layout is shown along with the rows, the totals and the
        // save button. Without lines, all of these are hidden and the save button is disabled.
        if (productList.size() > 0) {
            if ("1".equals(viewType)) {
                this.findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                this.findViewById(R.id.base_three).setVisibility(View.VISIBLE);
                this.findViewById(R.id.base_one).setVisibility(View.GONE);
                this.findViewById(R.id.base_five).setVisibility(View.GONE);
                this.findViewById(R.id.base_four).setVisibility(View.GONE);
            } else if ("0".equals(viewType)) {
                this.findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                this.findViewById(R.id.base_five).setVisibility(View.VISIBLE);
                this.findViewById(R.id.base_one).setVisibility(View.GONE);
                // In the expanded layout, the summary line counts the lines, not their quantities.
                this.findViewById(R.id.base_three).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.txt_product_tip)).setText("共选择了" + productList.size() + "商品");

                this.findViewById(R.id.base_four).setVisibility(View.GONE);
            }

            this.findViewById(R.id.listView).setVisibility(View.VISIBLE);
            this.findViewById(R.id.info).setVisibility(View.VISIBLE);
            this.findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
            // Rows and totals are rebuilt from the list, so any change to productList only appears
            // after this call.
            refreshProductList();
            recalculateTotals();
            findViewById(R.id.has_product_top_line).setVisibility(View.VISIBLE);
            findViewById(R.id.has_product_bottom_line).setVisibility(View.VISIBLE);
            titleBar.setBtnRightFirst(true);
        } else {
            this.findViewById(R.id.listView).setVisibility(View.GONE);
            this.findViewById(R.id.info).setVisibility(View.GONE);
            this.findViewById(R.id.llBtn).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txt_product_tip)).setText("请选择商品");
            findViewById(R.id.has_product_top_line).setVisibility(View.GONE);
            findViewById(R.id.has_product_bottom_line).setVisibility(View.GONE);
            titleBar.setBtnRightFirst(false);
        }
        // The soft keyboard is hidden after each redraw.
        this.getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void recalculateTotals() {
            // Adds up the tax-free line amounts and the with-tax amounts, taking TAX_RATE as a
            // percentage of the amount.
            double tmptotalAmt = 0,amt = 0,taxAmt = 0;
            double totalRateAmt = 0;
        for (Object aProductList : productList) {
            Map item = (Map) aProductList;
            amt = StringUtils.parseDouble(String.valueOf(item.get(ReturnItemKeys.AMOUNT)));
            taxAmt = StringUtils.parseDouble(String.valueOf(item.get(ReturnItemKeys.TAX_RATE)));
            tmptotalAmt += amt;
            // For example, lines of 100 at rate 13 and 50 at rate 0 give a tax-free total of 150
            // and a with-tax total of 163.
            totalRateAmt += amt + (taxAmt * amt) / 100;
        }

        String otherAmtStr=((FormEditText) this.findViewById(R.id.otherAmt)).getText().toString();

        totalAmtText = StringUtils.formatMoney(totalRateAmt+"");
        totalNoTaxText = StringUtils.formatMoney(tmptotalAmt+"");

        // With tax on and other charges of 5, the amount due is 163 + 5 = 168, and the tax shown
        // is 163 - 150 = 13. Without tax it is 150 + 5 = 155 and the tax field is hidden.
        if(isOpenPurchaseTaxRate==1){
            // The amount due is also written into the real return amount, so any recalculation,
            // including a change to other charges, replaces a hand-edited real amount.
            String shouldPayText = StringUtils.formatMoney(totalRateAmt + StringUtils.parseDouble(otherAmtStr)+"");
            ((FormEditText) findViewById(R.id.shouldReturnAmt)).setText(shouldPayText);
            ((FormEditText) findViewById(R.id.shouldReturnAmt_txt)).setText(shouldPayText);
            ((FormEditText) findViewById(R.id.realReceAmt)).setText(shouldPayText);
            ((FormEditText) findViewById(R.id.saleAmt)).setText(totalNoTaxText);
            findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtils.formatMoney((totalRateAmt-tmptotalAmt)+""));
        }else{
            ((FormEditText) findViewById(R.id.saleAmt)).setText(StringUtils.formatMoney(tmptotalAmt+""));
            String shouldPayText = StringUtils.formatMoney(tmptotalAmt + StringUtils.parseDouble(otherAmtStr)+"");
            ((FormEditText) findViewById(R.id.shouldReturnAmt)).setText(shouldPayText);
            ((FormEditText) findViewById(R.id.shouldReturnAmt_txt)).setText(shouldPayText);
            ((FormEditText) findViewById(R.id.realReceAmt)).setText(shouldPayText);
            findViewById(R.id.rateAmt).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        // After the account or buyer picker, isWaitingResult is false, so this restart only sets
        // it back to true and nothing is reloaded or redrawn.
        if (isWaitingResult) {
            // In linked mode, a relatedBuyId that differs from the last loaded bill means a new
            // bill was picked. Its detail is queried, and marking it loaded stops a second query
            // on the next restart.
            if (isRelatingBill && !selectedBillData.equals(relatedBuyId)) {
                try {
                    if(StringUtils.isNotEmpty(relatedBuyId)){
                        buyReturnRequest.queryBillDetail(relatedBuyId, "1");
                        ((TextView)this.findViewById(R.id.ll_relate_label)).setText("重新选择进货单");
                        selectedBillData = relatedBuyId;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // In every other case the rows are redrawn from productList, which picks up lines
                // added while this screen was paused.
                this.refreshViewVisibility();
            }
            isRestarted = false;
        } else
            isWaitingResult = true;

        super.onRestart();
    }

    /** The title bar's back button: leaves through the unsaved-data check. */
    static class BackClickListener implements View.OnClickListener {
        PurchasedReturnAddActivity activity;

        BackClickListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Goes through the same unsaved-data check as the hardware back key.
            activity.confirmExit();
        }
    }

    /** The title bar's 保存: checks the form; the account-set state answer saves the return. */
    static class SaveClickListener implements View.OnClickListener {
        PurchasedReturnAddActivity activity;

        SaveClickListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Set before validation, so the account-set answer that follows a passed check sends
            // the bill.
            activity.isSubmitting = true;
            activity.validateAndSave();
        }
    }

    /** A tap on the supplier input before a warehouse is chosen asks for the warehouse first. */
    static class SupplierClickListener implements View.OnClickListener {
        PurchasedReturnAddActivity activity;

        SupplierClickListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // A message is shown only when no warehouse is chosen; otherwise the tap is left to
            // the supplier box.
            if (StringUtils.isEmpty(activity.warehouseId))
                Toast.makeText(activity, "请先选择出库仓库", Toast.LENGTH_LONG).show();
        }
    }

    /** Other charges changed: the totals follow. */
    static class OtherAmtChangeListener implements android.text.TextWatcher {
        PurchasedReturnAddActivity activity;

        OtherAmtChangeListener(PurchasedReturnAddActivity activity) {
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
            // Recalculates after each edit of other charges, which also rewrites the amount due
            // and the real return amount.
            activity.recalculateTotals();
        }
    }

    /** A returned line: opens it for editing (count, unit, price, or removal). */
    static class ProductClickListener implements View.OnClickListener {
        PurchasedReturnAddActivity activity;
        String productId;
        Map item;
        int position;

        ProductClickListener(PurchasedReturnAddActivity activity, String productId, Map item, int position) {
            this.activity = activity;
            this.productId = productId;
            this.item = item;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Opens the line editor without asking for a result; changes come back through
            // productList and are drawn by onRestart.
            Intent intent = new Intent("com.obbedor.wise.seller.action.buyReturnProductEditActivity");
            intent.putExtra("ProductId", productId);
            intent.putExtra("ReturnCount", PermissionUtil.getMapValue(item, "ReturnCount"));
            intent.putExtra("ReturnPrice", PermissionUtil.getMapValue(item, "ReturnPrice"));
            intent.putExtra("TaxRate", PermissionUtil.getMapValue(item, "TaxRate"));
            intent.putExtra("TaxAmt", PermissionUtil.getMapValue(item, "TaxAmt"));
            intent.putExtra("Position", position);
            intent.putExtra("ActionType", IntentActions.ACTION_EDIT);
            // The remaining-to-return count is passed only in linked mode, and the static flag is
            // read at tap time, not when the row was built.
            if (isRelatingBill)
                intent.putExtra("NoReturnCount", PermissionUtil.getMapValue(item, "NeedReturnCount"));
            intent.putExtra("UnitId", PermissionUtil.getMapValue(item, "ProductUnit"));
            intent.putExtra("UnitName", PermissionUtil.getMapValue(item, "ProductUnitName"));
            intent.putExtra("IsDecimal", PermissionUtil.getMapValue(item, "IsDecimal"));
            intent.putExtra("PriceType", PermissionUtil.getMapValue(item, "PriceType"));
            intent.putExtra("BuyDetailId", PermissionUtil.getMapValue(item, "BuyDetailId"));
            // The line's serials go to the editor so it can show and change them.
            intent.putExtra("SNList", PermissionUtil.getMapValue(item, "SNList"));
            intent.putExtra("WarehouseId", activity.warehouseId);
            intent.putExtra("WarehouseName", activity.warehouseName);
            intent.putExtra("BranchName", activity.branchName);
            intent.putExtra("ContactName", activity.supplierName);
            activity.startActivity(intent);
        }
    }

    /** A long press on a returned line asks to remove it. */
    static class ProductLongClickListener implements View.OnLongClickListener {
        PurchasedReturnAddActivity activity;
        int position;
        LinearLayout layout;
        View row;

        ProductLongClickListener(PurchasedReturnAddActivity activity, int position, LinearLayout layout, View row) {
            this.activity = activity;
            this.position = position;
            this.layout = layout;
            this.row = row;
        }

        @Override
        public boolean onLongClick(View v) {
            activity.confirm("确定删除该商品吗？", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The index was captured when the rows were built, so it is checked against
                    // the current size before removing.
                    if (position < productList.size())
                        productList.remove(position);
                    layout.removeView(row);
                    // Rebuilding renumbers the remaining rows, so each row's captured index
                    // matches the list again.
                    activity.refreshProductList();
                    activity.refreshViewVisibility();
                    activity.recalculateTotals();
                }
            });
            return true;
        }
    }

    /** "确定" of the unsaved-data question: clears the lines and leaves. */
    static class ExitConfirmListener implements android.content.DialogInterface.OnClickListener {
        PurchasedReturnAddActivity activity;

        ExitConfirmListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            // Clears the same static state as confirmExit does when there are no lines, so the
            // next screen starts empty.
            productList.clear();
            relatedBuyId = "";
            selectedBillData = "";
            activity.finish();
        }
    }

    /** "取消" of the unsaved-data question: stays on the form. */
    static class CloseDialogListener implements android.content.DialogInterface.OnClickListener {
        PurchasedReturnAddActivity activity;

        CloseDialogListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();

        }
    }

    /** OK of the sealed-account-set alert: the screen cannot be used, so it closes. */
    static class SealedAlertListener implements android.content.DialogInterface.OnClickListener {
        PurchasedReturnAddActivity activity;

        SealedAlertListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.finish();
        }
    }

    /** "去解锁": opens the stock counts that lock the account set and closes this screen. */
    static class UnlockListener implements android.content.DialogInterface.OnClickListener {
        PurchasedReturnAddActivity activity;

        UnlockListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            // Opens the unlock screen and closes this one; the form is never built in this case.
            activity.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
            activity.finish();
        }
    }

    /** "取消" of the unlock question: the screen cannot be used, so it closes. */
    static class CancelUnlockListener implements android.content.DialogInterface.OnClickListener {
        PurchasedReturnAddActivity activity;

        CancelUnlockListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.finish();
        }
    }

    /** OK of the locked-account-set alert: closes the screen. */
    static class LockedAlertListener implements android.content.DialogInterface.OnClickListener {
        PurchasedReturnAddActivity activity;

        LockedAlertListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.finish();
        }
    }

    /** "实退金额已大于总计金额,确认保存?" OK: goes on to the account-set check that saves. */
    static class OverAmountConfirmListener implements android.content.DialogInterface.OnClickListener {
        PurchasedReturnAddActivity activity;

        OverAmountConfirmListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            // Skips the remaining checks, which have already passed, and goes straight to the
            // account-set query that sends the bill.
            activity.querySOBState();
        }
    }

    /** "确定" of "立即打印该单据吗？": opens the print preview of the saved return and leaves. */
    static class PrintConfirmListener implements android.content.DialogInterface.OnClickListener {
        PurchasedReturnAddActivity activity;

        PrintConfirmListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent(IntentActions.PRINT_PREVIEW);
            // Type "4" and savedBillId select the saved return for the preview; this screen closes
            // right after.
            intent.putExtra("Type", "4");
            intent.putExtra("BusiId", activity.savedBillId);
            intent.putExtra("classType", PurchasedReturnAddActivity.class.getName());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /** "取消" of the print question: leaves without printing. */
    static class PrintCancelListener implements android.content.DialogInterface.OnClickListener {
        PurchasedReturnAddActivity activity;

        PrintCancelListener(PurchasedReturnAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.finish();
        }
    }
}
