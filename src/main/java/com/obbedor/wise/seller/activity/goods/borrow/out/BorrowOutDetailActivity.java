/*
 * Shows one lending-out order as three swipeable tabs: items not yet returned, return records, and
 * records turned into a purchase or sale. A tab button or a swipe sets currentTab, resets that
 * tab's page to its no-data view and asks BorrowInService for the whole detail by lendId. The
 * reply reaches handle(), and applyDetailData fills the header and then only the current tab's
 * list. Not-returned items are copied into productList, and the row buttons and the save button
 * pass that data on to other screens. handle() also deals with account-set state and lock replies,
 * the sale tax-rate setting, and replies to write-back and update requests. fillRequestFields and
 * initPager must run before the first detail reply arrives.
 */
package com.obbedor.wise.seller.activity.goods.borrow.out;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowItemKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外借单详情界面
 */
public class BorrowOutDetailActivity extends BaseActivity {
    private String tag = "BorrowInDetailActivity";
    /**
     * Sends every server request made by this screen, and its replies come back through handle().
     * It is created in initView before the first requestDetailForTab call, which needs it.
     */
    BorrowInService borrowService = null;
    ActionConstants commonBusiness = null;
    /**
     * Indicator images under the three tab buttons. The tab listeners and onPageSelected keep
     * exactly one of them visible, matching currentTab.
     */
    ImageView notReturnSelect,alreadyReturnSelect,turnBuyOrSaleSelect;
    /**
     * Tab number from 1 to 3 (not-returned, returned, turned), one more than the ViewPager page
     * index. applyDetailData uses it to choose which array of the reply to render.
     */
    int currentTab = 1;
    ViewPager viewPager;
    /**
     * Id of the lending order, read from the "LendId" intent extra. It is sent with every detail
     * query and passed to the return, turn and cancel actions.
     */
    String lendId;
    //不退货
    List productList = new ArrayList();
    /**
     * Stays false until the first detail reply is handled, so onResume does not query again right
     * after the query that initView starts.
     */
    private boolean needRefresh = false;
    /**
     * Return state of the order, taken from each detail reply. Only a value of 0 shows the bottom
     * buttons, makes rows expandable with return and turn buttons, and allows the delete prompt on
     * a long press.
     */
    private int returnState = 0;

    private TitleBarView titleBar = null;
    /**
     * Passed with titleBar to ToastUtil.bindHeaderScroll after the returned and turned lists are
     * built.
     */
    private LinearLayout header = null;

    private View menuView = null;

    /**
     * The three pages, inflated once in initPager and kept for the life of the activity. The other
     * methods reach into them by index (0, 1, 2) to fill or hide their views even when a page is
     * not attached to the pager.
     */
    public List pageViews = new ArrayList();
    /**
     * Zero-based page index. Among the members here, only initPager reads it, when it sets the
     * pager's first item.
     */
    public int currentPage = 0;

    /**
     * These start as empty strings, so an intent built before the first detail reply carries ""
     * for them. applyDetailData overwrites them on each reply.
     */
    String lendOrderNo = "",supplierName = "",warehouseName = "",
            operUserName = "",busiType = "";
    View contentView = null;

    /**
     * Inflates the three pages in tab order and gives them to the adapter. The page-change
     * listener is attached after setCurrentItem, so the first selection does not start a second
     * detail query.
     */
    public void initPager(){
        viewPager = (ViewPager) findViewById(R.id.vPager);
        LayoutInflater inflater = getLayoutInflater();
        pageViews.add(inflater.inflate(R.layout.borrow_in_detail_inner_one, null));
        pageViews.add(inflater.inflate(R.layout.borrow_in_detail_inner_two, null));
        pageViews.add(inflater.inflate(R.layout.borrow_in_detail_inner_three, null));
        DetailPagerAdapter pagerAdapter = new DetailPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Pager adapter over a fixed list of views. Each view is its own key object, so pages are
     * added and removed as they are, never recreated.
     */
    public class DetailPagerAdapter extends PagerAdapter {
        public List views;

        public DetailPagerAdapter(List views) {
            this.views = views;
        }

        /**
         * Removes the page's view from the pager, but the view stays in pageViews with its
         * contents, ready to be added again later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) views.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * Adds the stored view at child index 0 and returns that same view as the key, which
         * isViewFromObject then matches by identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView((View) views.get(position), 0);

            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Reference equality is enough because instantiateItem returns the view itself.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved. The pages live in pageViews and are refilled from the
            // server.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }
    }

    /**
     * Keeps the tab state in step with swipes. The scroll callbacks do nothing.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {

            // Page index n maps to tab n+1. Each case sets the tab and indicator, highlights the
            // button and queries the detail again for the new tab. Any other index changes
            // nothing.
            switch (arg0) {
                case 0:
                    currentTab = 1;
                    setCurrentPage(0);
                    notReturnSelect.setVisibility(View.VISIBLE);
                    alreadyReturnSelect.setVisibility(View.GONE);
                    turnBuyOrSaleSelect.setVisibility(View.GONE);
                    requestDetailForTab();
                    updateTabButtons();
                    break;
                case 1:
                    currentTab = 2;
                    setCurrentPage(1);
                    notReturnSelect.setVisibility(View.GONE);
                    alreadyReturnSelect.setVisibility(View.VISIBLE);
                    turnBuyOrSaleSelect.setVisibility(View.GONE);
                    updateTabButtons();
                    requestDetailForTab();
                    break;
                case 2:
                    currentTab = 3;
                    setCurrentPage(2);
                    notReturnSelect.setVisibility(View.GONE);
                    alreadyReturnSelect.setVisibility(View.GONE);
                    turnBuyOrSaleSelect.setVisibility(View.VISIBLE);
                    updateTabButtons();
                    requestDetailForTab();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only stores the index. It does not move the pager; the tab click listeners do that with
     * setCurrentItem.
     */
    public void setCurrentPage(int page) {
        currentPage = page;
    }

    /**
     * Sets the inherited state field from a lock reply: 1 when isLock() reports locked, 3
     * otherwise. A reply without success leaves state unchanged.
     */
    public void handleLockStatus(ServerResponse sResponse)throws JSONException{
        JSONObject jsonData = sResponse.getJson();
        Boolean isSuccess = jsonData
                .getBoolean(ServerResponse.SUCCESS_KEY);
        if(isSuccess){
            if(isLock()){
                state = 1;
            }else{
                state = 3;
            }
        }
    }

    /**
     * Builds the whitelist of item keys that applyDetailData copies from each not-returned
     * product. Keys not listed here never reach productList. Calling it again appends duplicates,
     * which only repeats the same map puts.
     */
    public void fillRequestFields(){
        requestFields.add(BorrowItemKeys.PURCHASE_PRICE);
        requestFields.add(BorrowItemKeys.PRODUCT_CODE);
        requestFields.add(BorrowItemKeys.PRODUCT_UNIT_ID);
        requestFields.add(BorrowItemKeys.PRODUCT_SPEC);
        requestFields.add(BorrowItemKeys.PRODUCT_UNIT_NAME);
        requestFields.add(BorrowItemKeys.UNIT);
        requestFields.add(BorrowItemKeys.PRODUCT_BRAND);
        requestFields.add(BorrowItemKeys.ID);
        requestFields.add(BorrowItemKeys.PRODUCT_NAME);
        requestFields.add(BorrowItemKeys.PRODUCT_ID);
        requestFields.add(BorrowItemKeys.CUR_STORE_COUNT);
        requestFields.add(BorrowItemKeys.SN_MANAGE);
        requestFields.add(BorrowItemKeys.COUNT);
        requestFields.add(BorrowItemKeys.LOW_SALE_PRICE);
        requestFields.add(BorrowItemKeys.PRODUCT_TYPE);
    }

    /**
     * Field initializers run when the object is built, whatever their place in the source, so this
     * list exists before initView calls fillRequestFields.
     */
    public List requestFields = new ArrayList();

    /**
     * Fills the header strings and TextViews from the reply's Data object, then renders only the
     * array that belongs to currentTab. Any key read with getString or getInt that is missing
     * throws JSONException, which ends the method early and is caught in handle().
     */
    public void applyDetailData(ServerResponse sResponse)throws JSONException{
        JSONObject jsonData = sResponse.getJson();
        jsonData = jsonData.getJSONObject(ServerResponse.DATA_KEY);
        lendOrderNo = jsonData.getString(BorrowItemKeys.LEND_ORDER_NO);
        supplierName = jsonData.getString(BorrowItemKeys.SUPPLIER_NAME);
        // optString is used here, so a missing warehouse name becomes an empty string instead of
        // aborting the update.
        warehouseName = jsonData.optString(BorrowKeys.WAREHOUSE_NAME);
        busiType = jsonData.getString(BorrowItemKeys.BUSI_TYPE);
        // Read on every reply, before the tab branch, so the row buttons and long-press rules
        // follow the latest state.
        returnState = jsonData.getInt(BorrowFieldKeys.RETURN_STATE);
        operUserName = jsonData.getString(BorrowItemKeys.OPER_USER_NAME);
        ((TextView) findViewById(R.id.borrowNo)).setText(jsonData.getString(BorrowItemKeys.BORROW_NO));
        ((TextView) findViewById(R.id.operUser)).setText(jsonData.getString(BorrowItemKeys.OPER_USER));
        ((TextView) findViewById(R.id.busiDate)).setText(jsonData.getString(BorrowItemKeys.BUSI_DATE));
        ((TextView) findViewById(R.id.createUser)).setText(jsonData.getString(BorrowItemKeys.CREATE_USER));
        ((TextView) findViewById(R.id.createTime)).setText(jsonData.getString(BorrowItemKeys.CREATE_TIME));
        ((TextView) findViewById(R.id.supplierName)).setText(jsonData.getString(BorrowItemKeys.SUPPLIER_NAME));
        ((TextView) findViewById(R.id.adjRemark)).setText(jsonData.getString(BorrowItemKeys.REMARK));

        // The not-returned branch. An empty array shows the no-data view, hides the buttons and
        // leaves productList as it was.
        if(1 == currentTab){
            JSONArray jsonArray = jsonData.getJSONArray(BorrowItemKeys.PRODUCT_LIST);
            if(jsonArray.length() > 0){
                // The save and cancel bar appears only while items remain unreturned and
                // returnState is 0.
                if(returnState == 0){
                    findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.llBtn).setVisibility(View.GONE);
                }
                // Cleared before refilling so that repeated replies do not stack rows.
                productList.clear();


                // Copies each element key by key, keeping only keys the element actually has. An
                // element without a given key leaves it out of its map, and a later get on that
                // key returns null.
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map m = new HashMap();
                    for (String key : ((List<String>) requestFields)) {
                        if (jsonArray.getJSONObject(i).has(key)) {
                            Object obj = jsonArray.getJSONObject(i).get(key);
                            // A JSON null (JSONObject.NULL prints as "null") and the literal text
                            // "null" are both stored as "". For example, an element whose
                            // purchase-price value is null ends up with that key mapped to "".
                            if (obj == null || "null".equals(obj.toString())) {
                                m.put(key, "");
                            } else {
                                m.put(key, obj);
                            }
                        }
                    }
                    productList.add(m);
                }

                // Rendering happens after productList is rebuilt, so the row listeners capture the
                // new maps.
                renderNotReturnItems();


                ((View)pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.VISIBLE);
                ((View)pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
            }else{
                ((View)pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.GONE);
                ((View)pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
                // The buttons are hidden as well, because nothing is left to return or cancel.
                findViewById(R.id.llBtn).setVisibility(View.GONE);
            }
        }else if(2 == currentTab){
            // The returned-records branch. It reads a top-level array, and each record inside it
            // holds its own nested detail array under the same key.
            JSONArray jsonArray = jsonData.getJSONArray(BorrowItemKeys.RETURNED_ITEMS);
            if(jsonArray.length() > 0){
                ((View)pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
                ((View)pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.VISIBLE);
                LinearLayout two = (LinearLayout) ((View)pageViews.get(1)).findViewById(R.id.two);
                // Cleared here because renderReturnedItems only appends rows to this container.
                two.removeAllViews();
                renderReturnedItems(jsonArray);
            }else{
                ((View)pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
                ((View)pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.GONE);
            }
        }else if(3 == currentTab){
            // The turned-records branch. It mirrors the returned branch, using the third page and
            // its container.
            JSONArray jsonArray = jsonData.getJSONArray(BorrowItemKeys.TURN_ITEMS);
            if(jsonArray.length() > 0){
                ((View)pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
                ((View)pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.VISIBLE);
                LinearLayout two = (LinearLayout) ((View)pageViews.get(2)).findViewById(R.id.three);
                two.removeAllViews();
                renderTurnBuySaleItems(jsonArray);
            }else{
                ((View)pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
                ((View)pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the account-set state as an int from Data. 0 prompts to open the account set, 2 warns
     * that it is closed and finishes on OK, and 1 offers to lock it or finish. Any other value,
     * such as 3, shows nothing.
     */
    public void handleAccountState(ServerResponse sResponse)throws JSONException{
        JSONObject jsonData = sResponse.getJson();
        state = jsonData.getInt(ServerResponse.DATA_KEY);
        if(state == 0)
            showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
        else if(state == 2){
            alert("当前账套为封账状态，不能使用该功能",
                    new AlertOkListener());
        }else if(1 == state){
            confirm("当前账套未锁定，请先锁定账套。现在锁定？",
                    "锁定","取消",
                    new ConfirmLockListener(),
                    new ConfirmCancelListener());
        }
    }

    /**
     * OK on the closed-account alert closes this screen.
     */
    public class AlertOkListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int arg1) {
            finish();
        }
    }

    /**
     * Single callback for every server reply. Replies without the success flag only show their
     * message. Successful replies are sent on by their action name, and actions not listed are
     * ignored.
     */
    @Override
    public void handle(Object message, MessageType messageType) {
        try {
            if (message instanceof ServerResponse) {

                ServerResponse sResponse = (ServerResponse) message;
                JSONObject jsonData = sResponse.getJson();

                if (jsonData.getBoolean(ServerResponse.SUCCESS_KEY)) {
                    //处理数据
                    if (BorrowInService.ACCOUNT_STATE_ACTION
                            .equals(sResponse.getAction())) {
                        //获取账套状态
                        handleAccountState(sResponse);
                    }else if(BorrowInService.LOCK_STATUS_ACTION.equals(sResponse
                            .getAction())){
                        handleLockStatus(sResponse);
                    }else if("ACT_BorrowOut_QueryDetail".equals(sResponse
                            .getAction())){
                        // Set before applying the data, so onResume reloads from now on even if
                        // applyDetailData throws partway through.
                        needRefresh=true;
                        applyDetailData(sResponse);
                    } else if("ACT_BorrowOut_WriteBackReturn".equals(sResponse.getAction())){
                        // After a return write-back succeeds, the server message is shown and the
                        // detail is fetched again so the tabs reflect the new quantities.
                        sendMessageToActivity(sResponse.getJson().getString(ServerResponse.MESSAGE_KEY), MessageType.SHOW_DIALOG);
                        reloadDetail();
                    }else if("ACT_Config_TaxRate_Sale".equals(sResponse.getAction())){
                        // Stores the sale tax-rate setting that buildBorrowListData reads.
                        // ConfigValue 1 keeps the TaxRate text, any other value clears it to "".
                        JSONObject data = sResponse.getJson();
                        isOpenSaleTaxRate = data.getJSONObject("Data").getInt("ConfigValue");
                        if(isOpenSaleTaxRate == 1){
                            defaultSaleTaxRate = data.getJSONObject("Data").getString("TaxRate");
                        }else{
                            defaultSaleTaxRate = "";
                        }
                    }else if("ACT_BorrowOut_WriteBackTurn".equals(sResponse.getAction())
                            || BorrowInService.ACTION_BORROW_OUT_UPDATE.equals(sResponse.getAction())){
                        sendMessageToActivity(sResponse.getJson().getString(ServerResponse.MESSAGE_KEY), MessageType.SHOW_DIALOG);
                        reloadDetail();
                    }
                } else {
                    // Failed replies of every action end here, and the state and views stay as
                    // they were.
                    sendMessageToActivity(sResponse.getJson().getString(ServerResponse.MESSAGE_KEY), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            // A malformed reply is only logged, and any views already updated keep their new
            // values.
            e.printStackTrace();

        }

    }

    /**
     * 锁定账套
     */
    public class ConfirmLockListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int arg1) {
            requestLockStatus();
        }
    }

    /**
     * Declining to lock the account set closes this screen.
     */
    public class ConfirmCancelListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int arg1) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initView, since base-class helpers such as the dialogs and the sliding menu
        // may use these fields.
        baseContext = this;
        baseAct = this;
        setContentView(R.layout.borrow_out_detail);

        initView();
    }

    /**
     * Order matters here: the pages must exist and the request fields be filled before
     * requestDetailForTab, and borrowService must be created before that first query.
     */
    private void initView() {
        initPager();
        slidingMenu = this.initSlidingMenu(R.layout.borrow_out_detail_menu);
        menuView = slidingMenu.getMenu();
        fillRequestFields();
        // Asks for the sale tax-rate setting, whose reply handle() stores for the tax fields built
        // by buildBorrowListData.
        querySaleTaxRateIsOpenAndValue();

        // A missing extra gives null, which is then sent with every detail query.
        lendId = getIntent().getStringExtra("LendId");

        borrowService = new BorrowInService(this);
        commonBusiness = new ActionConstants(this);

        header = (LinearLayout)findViewById(R.id.header);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("借出单详情");
        titleBar
                .setRightFirstButton(R.drawable.title_info_btn,
                        new TitleBarRightClickListener(),
                        "借出单详情");

        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new SaveClickListener());
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new CancelClickListener());

        notReturnSelect = (ImageView)findViewById(R.id.not_return_select);
        alreadyReturnSelect = (ImageView)findViewById(R.id.already_return_select);
        turnBuyOrSaleSelect = (ImageView)findViewById(R.id.turn_buy_or_sale_select);


        ((Button) findViewById(R.id.not_return_btn)).setOnClickListener(new NotReturnTabClickListener());
        ((Button) findViewById(R.id.already_return_btn)).setOnClickListener(new AlreadyReturnTabClickListener());
        ((Button) findViewById(R.id.turn_buy_or_sale_btn)).setOnClickListener(new TurnTabClickListener());
        // The first detail query, for tab 1, since currentTab starts at 1.
        requestDetailForTab();
        updateTabButtons();
    }

    /**
     * Toggles a row's extra-info area and swaps the arrow icon. isShown also needs every ancestor
     * visible, so a hidden area is always treated as closed.
     */
    public class ExpandItemClickListener implements View.OnClickListener {
        View itemView = null;
        LinearLayout moreInfo = null;
        ImageView arrowIcon = null;

        public ExpandItemClickListener(View itemView, LinearLayout moreInfo, ImageView arrowIcon) {
            this.itemView = itemView;
            this.moreInfo = moreInfo;
            this.arrowIcon = arrowIcon;
        }

        @Override
        public void onClick(View v) {
            if (moreInfo.isShown()) {
                moreInfo.setVisibility(View.GONE);
                arrowIcon.setImageResource(R.drawable.arrow_right);
            } else {
                moreInfo.setVisibility(View.VISIBLE);
                arrowIcon.setImageResource(R.drawable.arrow_down);
            }
        }

    }

    /**
     * Same query as requestDetailForTab, but it does not reset the page first, so the current list
     * stays on screen until the reply replaces it.
     */
    private void reloadDetail() {
        try {
            borrowService.queryDetail(lendId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return button on a not-returned row. It opens the return screen with this lend and the
     * converted data for only the clicked product.
     */
    public class ReturnButtonClickListener implements View.OnClickListener {
        Map item = null;
        public ReturnButtonClickListener(Map item){
            this.item = item;
        }
        @Override
        public void onClick(View v){
            // The id check ties the action to the return button, even though the same listener
            // class could be attached elsewhere.
            if (v.getId() == R.id.return_btn) {
                Intent intent = new Intent(IntentActions.BORROW_OUT_RETURN_SAVE);
                intent.putExtra(BorrowItemKeys.ID, lendId);
                intent.putExtra("LendOrderNo", lendOrderNo);
                intent.putExtra("ProductName",item.get(BorrowFieldKeys.PRODUCT_NAME).toString());
                // Fills BorrowListData with the clicked item before the bundle is built, so the
                // extra holds only that one product.
                buildBorrowListData(item.get(BorrowFieldKeys.PRODUCT_KEY).toString());
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("mData", (Serializable)BorrowListData);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Rebuilds BorrowListData, the inherited list, as sale-style maps made from productList. A
     * non-empty key keeps only the first item whose product key matches; an empty key converts
     * every item.
     */
    private void buildBorrowListData(String key){
        BorrowListData.clear();
        if(StringUtils.isNotEmpty(key)){
            for (int i = 0, j = productList.size(); i < j; i++) {
                Map item = (Map) productList.get(i);
                // The comparison uses toString, so a stored number and its text form match. A
                // missing product key on an item makes toString throw.
                if(key.equals(item.get(BorrowFieldKeys.PRODUCT_KEY).toString())){
                    Map m = new HashMap();
    //单据属性
                    m.put("ProductCode", item.get(BorrowFieldKeys.PRODUCT_CODE));
                    m.put("ProductUnitName", item
                            .get(BorrowFieldKeys.PRODUCT_UNIT_NAME));
                    m.put("ProductUnit", item
                            .get(BorrowFieldKeys.PRODUCT_UNIT));
                    m.put("ProductName", item.get(BorrowFieldKeys.PRODUCT_NAME));
                    m.put("ProductId", item.get(BorrowFieldKeys.PRODUCT_ID));
    //明细属性
                    m.put("Id", item.get(BorrowItemKeys.ID));
                    // SaleAmt is price times count, for example 12.5 × 4 = 50.0. A price or count
                    // of "", which applyDetailData stores for JSON null, makes parseDouble throw
                    // NumberFormatException.
                    m.put("SaleAmt",Double.parseDouble(item.get(BorrowFieldKeys.SALE_PRICE).toString()) * Double.parseDouble(item.get(BorrowFieldKeys.SALE_COUNT).toString()));
                    m.put("SalePrice", item.get(BorrowFieldKeys.SALE_PRICE));
                    m.put("SaleCount", item.get(BorrowFieldKeys.SALE_COUNT));
                    String taxRate = "";
                    // The tax rate is applied only when the sale tax setting is on. Otherwise ""
                    // is passed on as the rate.
                    if(isOpenSaleTaxRate == 1){
                        taxRate = defaultSaleTaxRate;
                    }
                    // TaxAmt = SaleAmt × rate / 100 and AfterTaxAmt = TaxAmt + SaleAmt. For
                    // SaleAmt 50.0 and rate "13" that gives 6.5 and 56.5 before toAmountString
                    // formats them.
                    String taxAmt = StringUtils.toAmountString(StringUtils.toDouble(m.get("SaleAmt").toString())*StringUtils.toDouble(taxRate)/100);
                    String afterTaxAmt = StringUtils.toAmountString(StringUtils.toDouble(taxAmt)+StringUtils.toDouble(m.get("SaleAmt").toString()));
                    m.put("TaxRate", taxRate);
                    m.put("TaxAmt", taxAmt);
                    m.put("AfterTaxAmt", afterTaxAmt);
                    // The contact and account-set ids come from the current AppSession, not from
                    // the reply.
                    m.put("ContactId", AppSession.getInstance().getContactId());
                    m.put("IsDecimal", item.get(BorrowFieldKeys.IS_DECIMAL));
                    m.put("SOBId", AppSession.getInstance().getSobId());
                    m.put("CurStoreCount", item.get(BorrowItemKeys.CUR_STORE_COUNT));
                    m.put("SNManage", item.get(BorrowItemKeys.SN_MANAGE));
                    m.put("LowSalePrice", item.get(BorrowItemKeys.LOW_SALE_PRICE));

                    BorrowListData.add(m);
                    break;
                }
            }
        }else{
            // The no-key branch builds the same map for every item, without break, in productList
            // order.
            for (int i = 0, j = productList.size(); i < j; i++) {
                Map item = (Map) productList.get(i);
                Map m = new HashMap();
    //单据属性
                m.put("ProductCode", item.get(BorrowFieldKeys.PRODUCT_CODE));
                m.put("ProductUnitName", item
                        .get(BorrowFieldKeys.PRODUCT_UNIT_NAME));
                m.put("ProductUnit", item
                        .get(BorrowFieldKeys.PRODUCT_UNIT));
                m.put("ProductName", item.get(BorrowFieldKeys.PRODUCT_NAME));
                m.put("ProductId", item.get(BorrowFieldKeys.PRODUCT_ID));
    //明细属性
                m.put("SaleAmt",Double.parseDouble(item.get(BorrowFieldKeys.SALE_PRICE).toString()) * Double.parseDouble(item.get(BorrowFieldKeys.SALE_COUNT).toString()));
                m.put("SalePrice", item.get(BorrowFieldKeys.SALE_PRICE));
                m.put("SaleCount", item.get(BorrowFieldKeys.SALE_COUNT));
                String taxRate = "";
                if(isOpenSaleTaxRate == 1){
                    taxRate = defaultSaleTaxRate;
                }
                String taxAmt = StringUtils.toAmountString(StringUtils.toDouble(m.get("SaleAmt").toString())*StringUtils.toDouble(taxRate)/100);
                String afterTaxAmt = StringUtils.toAmountString(StringUtils.toDouble(taxAmt)+StringUtils.toDouble(m.get("SaleAmt").toString()));
                m.put("TaxRate", taxRate);
                m.put("TaxAmt", taxAmt);
                m.put("AfterTaxAmt", afterTaxAmt);
                m.put("ContactId", AppSession.getInstance().getContactId());
                m.put("Id", item.get(BorrowItemKeys.ID));
                m.put("IsDecimal", item.get(BorrowFieldKeys.IS_DECIMAL));
                m.put("SOBId", AppSession.getInstance().getSobId());
                m.put("CurStoreCount", item.get(BorrowItemKeys.CUR_STORE_COUNT));
                m.put("LowSalePrice", item.get(BorrowItemKeys.LOW_SALE_PRICE));
                m.put("SNManage", item.get(BorrowItemKeys.SN_MANAGE));

                BorrowListData.add(m);
            }
        }
    }

    /**
     * Turn button on a not-returned row. It opens the add-sale screen with the lend's header
     * values and the converted data for the clicked product.
     */
    public class TurnButtonClickListener implements View.OnClickListener {
        Map item = null;
        public TurnButtonClickListener(Map item){
            this.item = item;
        }
        @Override
        public void onClick(View v){
            if (v.getId() == R.id.turn_buy_or_sale_btn) {
                Intent intent = new Intent(IntentActions.BORROW_SALE_ADD);
                intent.putExtra("BorrowId",lendId);
                intent.putExtra("LendOrderNo",lendOrderNo);
                intent.putExtra("SupplierName",supplierName);
                // the sale screen's client and warehouse, and the lending its serial numbers come from
                intent.putExtra(BorrowKeys.CLIENT_ID, supplierName);
                intent.putExtra(BorrowKeys.WAREHOUSE_NAME, warehouseName);
                intent.putExtra(BorrowKeys.SOURCE_ID, lendId);
                intent.putExtra("BusiType",busiType);
                intent.putExtra("ProductName",item.get(BorrowFieldKeys.PRODUCT_NAME).toString());
                buildBorrowListData(item.get(BorrowFieldKeys.PRODUCT_KEY).toString());
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("mData", (Serializable)BorrowListData);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        }
    }
    /**
     * Colours the current tab's button with the highlight colour and the other two black. A
     * currentTab outside 1 to 3 leaves the colours unchanged.
     */
    final void updateTabButtons() {
        if (1 == currentTab) {
            ((Button) findViewById(R.id.not_return_btn))
                    .setTextColor(getResources().getColor(R.color.tab_select_line));
            ((Button) findViewById(R.id.already_return_btn))
                    .setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.turn_buy_or_sale_btn))
                    .setTextColor(getResources().getColor(R.color.black));

        } else if (2 == currentTab) {
            ((Button) findViewById(R.id.not_return_btn))
                    .setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.already_return_btn))
                    .setTextColor(getResources().getColor(R.color.tab_select_line));
            ((Button) findViewById(R.id.turn_buy_or_sale_btn))
                    .setTextColor(getResources().getColor(R.color.black));

        }else if (3 == currentTab) {
            ((Button) findViewById(R.id.not_return_btn))
                    .setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.already_return_btn))
                    .setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.turn_buy_or_sale_btn))
                    .setTextColor(getResources().getColor(R.color.tab_select_line));
        }
    }

    /**
     * Tab 1 button. It updates the indicators, moves the pager to page 0 and queries the detail
     * again.
     */
    class NotReturnTabClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            currentTab = 1;
            setCurrentPage(0);
            notReturnSelect.setVisibility(View.VISIBLE);
            alreadyReturnSelect.setVisibility(View.GONE);
            turnBuyOrSaleSelect.setVisibility(View.GONE);

            // setCurrentItem fires onPageSelected when the page actually changes, and that handler
            // also sets the tab and queries.
            viewPager.setCurrentItem(0);
            updateTabButtons();
            requestDetailForTab();
        }
    }
    /**
     * Tab 2 button. It does the same as the tab 1 button for page 1.
     */
    class AlreadyReturnTabClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            currentTab = 2;
            setCurrentPage(1);
            notReturnSelect.setVisibility(View.GONE);
            alreadyReturnSelect.setVisibility(View.VISIBLE);
            turnBuyOrSaleSelect.setVisibility(View.GONE);

            viewPager.setCurrentItem(1);
            updateTabButtons();
            requestDetailForTab();

        }
    }

    /**
     * Tab 3 button. It does the same as the tab 1 button for page 2.
     */
    class TurnTabClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            currentTab = 3;
            setCurrentPage(2);
            notReturnSelect.setVisibility(View.GONE);
            alreadyReturnSelect.setVisibility(View.GONE);
            turnBuyOrSaleSelect.setVisibility(View.VISIBLE);

            viewPager.setCurrentItem(2);
            updateTabButtons();
            requestDetailForTab();
        }
    }

    /**
     * 刷新list数据
     */
    final void requestDetailForTab(){
        // The current tab's page falls back to its no-data view and the bottom bar is hidden while
        // the query runs. applyDetailData shows the list again if the reply has items.
        if(1 == currentTab){
            ((View)pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.GONE);
            ((View)pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
        }else if(2 == currentTab){
            ((View)pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.GONE);
            ((View)pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
        }else if(3 == currentTab){
            ((View)pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.GONE);
            ((View)pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
        }
        try {
            // The whole detail is fetched for every tab, and only applyDetailData's branch on
            // currentTab decides which array is used.
            borrowService.queryDetail(lendId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one row per productList entry into page 0's list, clearing it first so that
     * rebuilding does not duplicate rows.
     */
    private void renderNotReturnItems() {
        LinearLayout listView = (LinearLayout) ((View)pageViews.get(0)).findViewById(R.id.listView);
        listView.removeAllViews();
        for (int i = 0, j = productList.size(); i < j; i++) {
            View centerContainer = getLayoutInflater().
                    inflate(R.layout.borrow_out_not_return_merchandise_list_item, null);
            Map item = (Map) productList.get(i);

            TextView productNameTv = (TextView)centerContainer.findViewById(R.id.productName);
            productNameTv.setText(String.valueOf(item.get(BorrowItemKeys.PRODUCT_NAME)));
            TextView product_id = (TextView)centerContainer.findViewById(R.id.product_id);
            product_id.setText(item.get(BorrowItemKeys.PRODUCT_ID).toString());

            TextView curStoreCountTv = (TextView)centerContainer.findViewById(R.id.curStoreCount);
            curStoreCountTv.setText(item.get(BorrowItemKeys.CUR_STORE_COUNT).toString());

            TextView buyAmtItemTv = (TextView)centerContainer.findViewById(R.id.buyAmtItem);
            // The amount is purchase price times count, both passed through toAmountString before
            // parsing. For example, 12.5 and 2 give 25.0, which is formatted by formatMoney with
            // "元" added.
            buyAmtItemTv
                    .setText(StringUtils.formatMoney(""
                            + Double
                            .parseDouble(StringUtils
                                    .toAmountString(item.get(BorrowItemKeys.PURCHASE_PRICE)))
                            * Double.parseDouble(StringUtils
                            .toAmountString(item.get(BorrowItemKeys.COUNT)))) + "元");
            TextView buyPriceItemTv = (TextView)centerContainer.findViewById(R.id.buyPriceItem);
            buyPriceItemTv.setText(StringUtils.formatText(StringUtils
                    .toAmountString(item.get(BorrowItemKeys.PURCHASE_PRICE))
                    + "元"));
            TextView buyCountItemTv = (TextView)centerContainer.findViewById(R.id.buyCountItem);
            // Count and unit are shown side by side, and the unit is cast to String.
            buyCountItemTv.setText(StringUtils.formatText(StringUtils.formatCount(item.get(BorrowItemKeys.COUNT).toString())) + StringUtils.formatText((String)item.get(BorrowItemKeys.UNIT)));



            LinearLayout list_main = (LinearLayout) centerContainer.findViewById(R.id.list_main);
            ImageView arrowIcon = (ImageView) centerContainer.findViewById(R.id.arrow_icon);
            LinearLayout moreInfoContainer = (LinearLayout) centerContainer.findViewById(R.id.more_info);
            // The buttons are wired only when returnState is 0. Otherwise the arrow is hidden and
            // the row has no click listeners.
            if(returnState == 0){
                arrowIcon.setVisibility(View.VISIBLE);
                list_main.setOnClickListener(new ExpandItemClickListener(centerContainer,moreInfoContainer,arrowIcon));

                Button returnBtn = (Button) centerContainer.findViewById(R.id.return_btn);
                Button turnBtn = (Button) centerContainer.findViewById(R.id.turn_buy_or_sale_btn);
                returnBtn.setOnClickListener(new ReturnButtonClickListener(item));
                turnBtn.setOnClickListener(new TurnButtonClickListener(item));
            }else{
                arrowIcon.setVisibility(View.GONE);
            }
            listView.addView(centerContainer);
        }
    }

    /**
     * 已退货列表
     */
    private void renderReturnedItems(JSONArray jsonArray) {
        // The date of the last row that showed its date, used to group consecutive records of the
        // same day.
        String busiDateTemp = "";

        LinearLayout listView = (LinearLayout) ((View)pageViews.get(1)).findViewById(R.id.two);
        try {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {

                JSONObject item = jsonArray.getJSONObject(i);
                // The record id that both the click and long-press listeners receive.
                String id = item.getString(BorrowItemKeys.BILL_ID);

                LayoutInflater inflater = getLayoutInflater();
                View centerContainer = inflater.inflate(R.layout.borrow_detail_item, null);

                LinearLayout item_title = (LinearLayout) centerContainer.findViewById(R.id.item_title);

                String returnFlag = item.getString(BorrowItemKeys.RETURN_FLAG);
                // Read as a boolean. A missing key or a value that cannot be read as a boolean
                // throws and stops the loop.
                boolean isY = item.getBoolean(BorrowFieldKeys.IS_EXPANDABLE);

                // The long press may prompt a delete, and the plain click opens the return detail
                // for this record.
                centerContainer.setOnLongClickListener
                        (new ItemLongClickListener(returnFlag,isY,id));

                centerContainer.setOnClickListener(new ItemClickListener(id));

                TextView busiDateTv = (TextView) centerContainer.findViewById(R.id.busiDate);
                String busiDate = item.getString(BorrowItemKeys.RETURN_BUSI_DATE);
                busiDateTv.setText(busiDate);
                // Only adjacent records are grouped. For dates A, A, B, A, the second row hides
                // its icon and date, and the third and fourth show theirs.
                if (busiDateTemp.equals(busiDate)) {
                    centerContainer.findViewById(R.id.icon).setVisibility(View.GONE);
                    centerContainer.findViewById(R.id.busiDate).setVisibility(View.GONE);
                } else {
                    centerContainer.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                    centerContainer.findViewById(R.id.busiDate).setVisibility(View.VISIBLE);
                    busiDateTemp = busiDate;
                }

                TextView noTv = (TextView) centerContainer.findViewById(R.id.no);
                noTv.setText(item.getString(BorrowItemKeys.BILL_NO));


                LinearLayout listDetailContainer = (LinearLayout) centerContainer.findViewById(R.id.listView);
                ImageView listIcon = (ImageView) centerContainer.findViewById(R.id.list_icon);

                // A flag other than "0" uses the alternate text colour and shows the list icon.
                // "0" uses the normal colour and hides it.
                if (!"0".equals(returnFlag)) {
                    noTv.setTextColor(getResources().getColor(R.color.text_color_eight));
                    listIcon.setVisibility(View.VISIBLE);
                } else {
                    noTv.setTextColor(getResources().getColor(R.color.text_color_two));
                    listIcon.setVisibility(View.GONE);
                }

                // Each record's own detail array, with one small row per product showing its name
                // and returned quantity plus unit.
                JSONArray detailItems = item.getJSONArray(BorrowItemKeys.RETURNED_ITEMS);
                int detailLen = detailItems.length();
                for (int k = 0; k < detailLen; k++) {
                    //单个商品样式
                    View detailContainer = getLayoutInflater().inflate(R.layout.borrow_detail_returned_item, null);
                    JSONObject detailItem = detailItems.getJSONObject(k);
                    TextView productName = (TextView)detailContainer.findViewById(R.id.name);
                    TextView count = (TextView)detailContainer.findViewById(R.id.count);

                    productName.setText(detailItem.getString(BorrowItemKeys.PRODUCT_NAME));

                    count.setText(detailItem.getString(BorrowItemKeys.RETURNED_QUANTITY) +
                            detailItem.getString(BorrowItemKeys.UNIT));

                    // This repeats the record-level colouring for each detail row and sets the
                    // same list icon again.
                    if (!"0".equals(returnFlag)) {
                        productName.setTextColor(getResources().getColor(R.color.text_color_eight));
                        count.setTextColor(getResources().getColor(R.color.text_color_eight));
                        listIcon.setVisibility(View.VISIBLE);
                    } else {
                        productName.setTextColor(getResources().getColor(R.color.text_color_one));
                        count.setTextColor(getResources().getColor(R.color.text_color_six));
                        listIcon.setVisibility(View.GONE);
                    }
                    listDetailContainer.addView(detailContainer);
                }
                listView.addView(centerContainer);
            }
        } catch (JSONException e) {
            // A JSONException stops the loop. Rows already added stay, and the header binding
            // below still runs.
            e.printStackTrace();
        }

        // Binds the header to the list's scrolling once all rows are added.
        ToastUtil.bindHeaderScroll(this, listView, titleBar, header);
    }

    /**
     * Opens the return detail screen, passing the record id as "ReturnId".
     */
    public class ItemClickListener implements View.OnClickListener {

        private String id;
        public ItemClickListener(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(IntentActions.BORROW_OUT_RETURN_DETAIL);
            intent.putExtra("ReturnId", id);
            startActivity(intent);
        }

    }


    private void showDelDialog(String msg, final Activity context, final String id) {

        new AlertDialog.Builder(context).setTitle("提示")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(msg)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Long press on a returned record. It prompts only when the record is marked expandable and
     * the order's returnState is 0.
     */
    public class ItemLongClickListener implements View.OnLongClickListener {
        private String returnFlag;
        private boolean isY;
        private String id;

        public ItemLongClickListener(String returnFlag, boolean isY, String id) {
            this.returnFlag = returnFlag;
            this.isY = isY;
            this.id = id;
        }

        @Override
        public boolean onLongClick(View v) {
            if (isY&&returnState == 0) {
                String msg = "";
                // The prompt text depends on the flag: "0" says nothing has been returned yet, any
                // other value says return records already exist.
                if ("0".equals(returnFlag)) {
                    msg = "还未有产品退货,确定要删除该记录？";
                } else {
                    msg = "已有退货记录,确定要删除该记录？";
                }
                showDelDialog(msg,BorrowOutDetailActivity.this,id);
            }
            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            return true;
        }
    }
    /**
     * 结转买入/卖出列表
     */
    private void renderTurnBuySaleItems(JSONArray jsonArray) {
        // Same layout rules as renderReturnedItems, applied to page 2's container for records
        // turned into another bill.
        String busiDateTemp = "";

        LinearLayout listView = (LinearLayout) ((View)pageViews.get(2)).findViewById(R.id.three);
        try {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {

                JSONObject item = jsonArray.getJSONObject(i);
                // The turn record id, used by the long-press listener. The click uses the bill
                // type and bill id read below.
                String id = item.getString(BorrowItemKeys.TURN_BILL_ID);

                LayoutInflater inflater = getLayoutInflater();
                View centerContainer = inflater.inflate(R.layout.borrow_detail_turn_buy_sale_item, null);;

                String returnFlag = item.getString(BorrowItemKeys.RETURN_FLAG);
                boolean isY = item.getBoolean(BorrowFieldKeys.IS_EXPANDABLE);

                centerContainer.setOnLongClickListener
                        (new TurnItemLongClickListener(returnFlag,isY,id));

                LinearLayout item_title = (LinearLayout) centerContainer.findViewById(R.id.item_title);

                // These decide which detail screen a click opens, through TurnItemClickListener.
                final String billType = item.getString(ServerResponse.BILL_TYPE_KEY);
                final String billId = item.getString(ServerResponse.BILL_ID_KEY);

                centerContainer.setOnClickListener(new TurnItemClickListener(billType, billId, id));

                TextView busiDateTv = (TextView) centerContainer.findViewById(R.id.busiDate);
                String busiDate = item.getString(BorrowItemKeys.TURN_BUSI_DATE);
                busiDateTv.setText(busiDate);

                // The record total, shown with "元" added.
                TextView totalAmtTv = (TextView) centerContainer.findViewById(R.id.totalAmt);
                totalAmtTv.setText(item.getString(BorrowItemKeys.AMOUNT) +
                        "元");
                // Uses the same adjacent-date grouping as the returned list.
                if (busiDateTemp.equals(busiDate)) {
                    centerContainer.findViewById(R.id.icon).setVisibility(View.GONE);
                    centerContainer.findViewById(R.id.busiDate).setVisibility(View.GONE);
                } else {
                    centerContainer.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                    centerContainer.findViewById(R.id.busiDate).setVisibility(View.VISIBLE);
                    busiDateTemp = busiDate;
                }

                TextView noTv = (TextView) centerContainer.findViewById(R.id.no);
                noTv.setText(item.getString(BorrowItemKeys.TURN_BILL_NO));

                LinearLayout listDetailContainer = (LinearLayout) centerContainer.findViewById(R.id.listView);
                ImageView listIcon = (ImageView) centerContainer.findViewById(R.id.list_icon);

                // The record-level colours and list icon follow the flag, as in the returned list.
                if (!"0".equals(returnFlag)) {
                    totalAmtTv.setTextColor(getResources().getColor(R.color.text_color_eight));
                    noTv.setTextColor(getResources().getColor(R.color.text_color_eight));
                    listIcon.setVisibility(View.VISIBLE);
                } else {
                    totalAmtTv.setTextColor(getResources().getColor(R.color.text_color_six));
                    noTv.setTextColor(getResources().getColor(R.color.text_color_two));
                    listIcon.setVisibility(View.GONE);
                }

                // Detail rows show name, quantity, price, unit and amount, each read with
                // getString, so a missing key stops the whole list.
                JSONArray detailItems = item.getJSONArray(BorrowItemKeys.TURN_ITEMS);
                int detailLen = detailItems.length();
                for (int k = 0; k < detailLen; k++) {
                    //单个商品样式
                    View detailContainer = getLayoutInflater().inflate(R.layout.borrow_detail_turn_buy_sale_detail_item, null);
                    JSONObject detailItem = detailItems.getJSONObject(k);
                    TextView productName = (TextView)detailContainer.findViewById(R.id.name);
                    TextView count = (TextView)detailContainer.findViewById(R.id.count);
                    TextView price = (TextView)detailContainer.findViewById(R.id.price);
                    TextView unit = (TextView)detailContainer.findViewById(R.id.unit);
                    TextView amt = (TextView)detailContainer.findViewById(R.id.amt);

                    productName.setText(detailItem.getString(BorrowItemKeys.PRODUCT_NAME));
                    count.setText(detailItem.getString(BorrowItemKeys.QUANTITY));
                    price.setText(detailItem.getString(BorrowItemKeys.PRICE));
                    unit.setText(detailItem.getString(BorrowItemKeys.UNIT));
                    amt.setText(detailItem.getString(BorrowItemKeys.AMOUNT)+"元");


                    // In the detail rows, a flag other than "0" uses the alternate colour
                    // throughout. "0" uses colours one and six.
                    if (!"0".equals(returnFlag)) {
                        productName.setTextColor(getResources().getColor(R.color.text_color_eight));
                        count.setTextColor(getResources().getColor(R.color.text_color_eight));
                        unit.setTextColor(getResources().getColor(R.color.text_color_eight));
                        amt.setTextColor(getResources().getColor(R.color.text_color_eight));
                        price.setTextColor(getResources().getColor(R.color.text_color_eight));
                    } else {
                        productName.setTextColor(getResources().getColor(R.color.text_color_one));
                        count.setTextColor(getResources().getColor(R.color.text_color_one));
                        unit.setTextColor(getResources().getColor(R.color.text_color_one));
                        amt.setTextColor(getResources().getColor(R.color.text_color_six));
                        price.setTextColor(getResources().getColor(R.color.text_color_six));
                    }
                    listDetailContainer.addView(detailContainer);
                }
                listView.addView(centerContainer);
            }
        } catch (JSONException e) {
            // The loop stops at the first bad record, and earlier records stay on screen.
            e.printStackTrace();
        }

        // Binds the header to scrolling for this list in the same way.
        ToastUtil.bindHeaderScroll(this, listView, titleBar, header);
    }

    /**
     * Opens the detail screen that matches the record's bill type.
     */
    public class TurnItemClickListener implements View.OnClickListener {

        private String id;
        private String turnBillId;
        private String billType;

        /**
         * The arguments are (billType, billId, turnBillId). The bill id is kept in id, which is
         * what onClick sends.
         */
        public TurnItemClickListener(String billType, String billId, String turnBillId) {
            this.turnBillId = turnBillId;
            this.id = billId;
            this.billType = billType;
        }

        @Override
        public void onClick(View v) {
            // Only these two bill type codes open a screen. Any other type ignores the click.
            if ("2601".equals(billType)) {
                //采购退货
                UIHelper.showReturnBuyOrderDetail(BorrowOutDetailActivity.this, id);
            } else if ("2602".equals(billType)) {
                //销售退货
                UIHelper.showReturnOrderDetail(BorrowOutDetailActivity.this, id);
            }
        }

    }

    /**
     * Same rules and prompt as ItemLongClickListener, used for turned records.
     */
    public class TurnItemLongClickListener implements View.OnLongClickListener {
        private String returnFlag;
        private boolean isY;
        private String id;

        public TurnItemLongClickListener(String returnFlag, boolean isY, String id) {
            this.returnFlag = returnFlag;
            this.isY = isY;
            this.id = id;
        }

        @Override
        public boolean onLongClick(View v) {
            if (isY&&returnState == 0) {
                String msg = "";
                if ("0".equals(returnFlag)) {
                    msg = "还未有产品退货,确定要删除该记录？";
                } else {
                    msg = "已有退货记录,确定要删除该记录？";
                }
                showDelDialog(msg,BorrowOutDetailActivity.this,id);
            }
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back closes the sliding menu when it is open and consumes the event; otherwise it is
        // passed to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reload once the detail has been loaded at least once
        if (needRefresh) {
            // reloadDetail does not reset the page, so the list shown when coming back stays until
            // the new reply replaces it.
            reloadDetail();
        }
    }

    /**
     * Bottom save button. It opens the return screen for all unreturned items, passing
     * productList's raw maps as "mData" and the lend id as "LendId". The per-row return button
     * instead sends converted maps and the id under BorrowItemKeys.ID.
     */
    class SaveClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(IntentActions.BORROW_OUT_RETURN_SAVE);
            intent.putExtra("LendId",lendId);
            intent.putExtra("LendOrderNo",lendOrderNo);
            intent.putExtra("SupplierName",supplierName);
            intent.putExtra("BusiType",busiType);
            Bundle mBundle = new Bundle();
            // The whole list is sent as it stands, without being run through buildBorrowListData.
            mBundle.putSerializable("mData", (Serializable)productList);
            intent.putExtras(mBundle);
            startActivity(intent);
        }
    }

    /**
     * Bottom cancel button. It asks for confirmation, and OK sends a cancel request for this lend.
     */
    class CancelClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            confirm(getString(R.string.dialog_config_cancel_order),
                    getString(R.string.confirm), getString(R.string.cancel),
                    new OkListener(),
                    new CancelListener());
        }
        class OkListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loading indicator starts before the request is built.
                ToastUtil.showLoading(BorrowOutDetailActivity.this);
                try {
                    JSONObject json = new JSONObject();
                    // The cancel request carries the lend id and order number as they stood after
                    // the last detail reply.
                    json.put("LendId", lendId);
                    json.put("LendOrderNo", lendOrderNo);
                    borrowService.cancelBorrowOut(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }

        class CancelListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The title bar's right button opens the sliding menu, or closes it if it is showing.
     */
    class TitleBarRightClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (slidingMenu.isMenuShowing())
                slidingMenu.toggle();
            else
                slidingMenu.showMenu();
        }
    }

	/** Locks the account set (the answer comes back as the lock state). */
	void requestLockStatus() {
		try {
			// Uses the account-set id of the current session. The confirm-lock dialog is what
			// triggers this call.
			borrowService.changeSobState(AppSession.getInstance().getSobId(), true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Opens the detail screens of the bills a lend was turned into. */
	static class UIHelper {
		/**
		 * Both helpers send the id as the "ReturnId" extra and differ only in the intent action.
		 */
		static void showReturnBuyOrderDetail(android.app.Activity activity, String id) {
			activity.startActivity(new Intent(IntentActions.BUY_RETURN_DETAIL).putExtra("ReturnId", id));
		}

		static void showReturnOrderDetail(android.app.Activity activity, String id) {
			activity.startActivity(new Intent(IntentActions.SALE_RETURN_DETAIL).putExtra("ReturnId", id));
		}
	}
}
