/*
 * Shows a purchase report for one date range as two swipeable pages: products on page 0 and
 * suppliers on page 1. Each page has its own list, page number, field list and class filter, kept
 * in fields inherited from BaseTabListActivity. The shared reportType string decides which set
 * every method uses, "1" for products and "0" for suppliers, so a page switch or tab button must
 * update it before the next request. requestData sends the launching intent's filters with the
 * class filter and keyword, and handle unwraps the returned array for onDataLoaded. Tapping a row
 * opens a supplier or product detail screen carrying the same filters.
 */
package com.obbedor.wise.seller.activity.report.buy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ReportListAdapter;
import com.obbedor.wise.seller.service.BusiStateDataRequester;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表 进货报表-商品进货
 */
public class BuyReportListActivity extends BaseTabListActivity implements View.OnClickListener {
    /**
     * Package-visible so the static listener classes below can open and close its search box and
     * read the search text.
     */
    TitleBarView titleBar;
    /**
     * Search text shared by both pages; only SearchClickListener sets it, and every report request
     * sends it whichever page is active.
     */
    String keyword = "";
    String reportType = "1";//报表类型  0：供应商   1：商品
    /**
     * Null until the last step of initScreen, so requestData cannot run before that.
     */
    private BusiStateDataRequester reportQuery = null;
    /**
     * Product class filter for page 0; onActivityResult replaces it with the picker reply for
     * request code 1, and it stays empty until a class is chosen.
     */
    String productClassId = "";
    /**
     * Supplier class filter for page 1; onActivityResult replaces it with the picker reply for
     * request code 222.
     */
    String supplierClassId = "";
    /**
     * Markers under the two tab buttons; onClick and onPageSelected keep exactly one visible,
     * matching reportType.
     */
    private ImageView productSelectIcon,supplierSelectIcon;
    private ViewPager viewPager; // viewpager
    private String placeholder = "";
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before requestData, because reportQuery is only created at the end of
        // initScreen.
        initScreen();
        requestData();
    }

    /*
     *加载Layout完成后的变量赋值操作
     */
    private void initScreen(){
        productSelectIcon = (ImageView)findViewById(R.id.product_select);
        supplierSelectIcon = (ImageView)findViewById(R.id.supplier_select);
        // Starts on the product page to match the initial reportType of "1".
        productSelectIcon.setVisibility(View.VISIBLE);
        supplierSelectIcon.setVisibility(View.INVISIBLE);
        setCurrentTab(0);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        // Duration is a label from the launching intent, placed in front of the title text.
        String duration = PermissionUtil.getIntentString(getIntent(),"Duration");
        titleBar.setTitle(duration+"进货");
        titleBar.setRightFirstButton(R.drawable.title_search_btn, new SearchClickListener(this),"搜索");
        // onPageSelected later swaps this listener for a page-specific one; on the product page
        // PageProductClassSearchListener opens the same picker.
        titleBar.setRightSecondButton(R.drawable.classes, new ProductClassSearchListener(this),"商品分类搜索");

        Button product = (Button) findViewById(R.id.product_btn);
        product.setOnClickListener(this);
        Button supplier = (Button) findViewById(R.id.supplier_btn);
        supplier.setOnClickListener(this);

        reportQuery = new BusiStateDataRequester(this);
    }

    /**
     * Called only from onPageSelected, after reportType has been switched, so the base setupViews
     * and reload see the new page's type.
     */
    private void reloadData(){
        setupViews();
        reload();
    }

    /**
     * Only records the index in the inherited field and does not move the pager; callers that need
     * the visible page to change also call viewPager.setCurrentItem.
     */
    public void setCurrentTab(int tab){
        currentTab = tab;
    }

    @Override
    public void showEmptyState(boolean showEmpty) {
        if(showEmpty){
            if("1".equals(reportType)){
                firstPullDownView.setVisibility(View.GONE);
                noDataView0.setVisibility(View.VISIBLE);
            }else{
                secondPullDownView.setVisibility(View.GONE);
                noDataView1.setVisibility(View.VISIBLE);
            }
        }else{
            if("1".equals(reportType)){
                firstPullDownView.setVisibility(View.VISIBLE);
                noDataView0.setVisibility(View.GONE);
            }else{
                secondPullDownView.setVisibility(View.VISIBLE);
                noDataView1.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initData() {
        setCurrentTab(0);

        viewPager = (ViewPager) findViewById(R.id.vPager);
        // 初始化页面
        LayoutInflater inflater = getLayoutInflater();
        // Both pages inflate the same inner layout, so they differ only by their position in
        // viewList.
        viewList.add(inflater.inflate(R.layout.buy_report_inner_list, null));
        viewList.add(inflater.inflate(R.layout.buy_report_inner_list, null));
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(viewList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentTab);
        // Registered after setCurrentItem, so choosing the start page fires no onPageSelected; the
        // first load comes from requestData in onCreate instead.
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    @Override
    public int getLayoutId() {
        return R.layout.buy_report_list;
    }

    @Override
    public void requestData() {
        String sDate = PermissionUtil.getIntentString(getIntent(),"StartDate");
        String eDate = PermissionUtil.getIntentString(getIntent(), "EndDate");
        String branchId = PermissionUtil.getIntentString(getIntent(),"BranchId");
        String warehouseId = PermissionUtil.getIntentString(getIntent(),"WarehouseId");
        String sobId = PermissionUtil.getIntentString(getIntent(),"SOBId");
        try {
            if("0".equals(reportType)){
                reportQuery.queryBuyReportList(supplierClassId, branchId, warehouseId, sDate, eDate, keyword, pageNo1, AppConstants.PAGE_SIZE, sobId,reportType);
            }else{
                reportQuery.queryBuyReportList(productClassId, branchId, warehouseId, sDate, eDate, keyword, pageNo0, AppConstants.PAGE_SIZE, sobId, reportType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.requestData();
    }

    @Override
    public ArrayAdapter createAdapter() {
        if("0".equals(reportType)){
            return new ReportListAdapter(BuyReportListActivity.this, dataList1,reportType);
        }else{
            return new ReportListAdapter(BuyReportListActivity.this, dataList0,reportType);
        }
    }

    @Override
    public void prepareViews() {
        if("0".equals(reportType)){
            fieldNames1.clear();
            fieldNames1.add(ReportListAdapter.TAX_AMT);
            fieldNames1.add(ReportListAdapter.BUY_COUNT);
            fieldNames1.add(ReportListAdapter.RETURN_AMT);
            fieldNames1.add(ReportListAdapter.RETURN_COUNT);
            fieldNames1.add(ReportListAdapter.BUY_AMT);
            fieldNames1.add(ReportListAdapter.BUY_AVERAGE);
            fieldNames1.add(ReportListAdapter.TAX_AMT);
            fieldNames1.add(ReportListAdapter.UNIT_NAME);
            fieldNames1.add(ReportListAdapter.SUPPLIER_NAME);
            fieldNames1.add(ReportListAdapter.SUPPLIER_ID);
            fieldNames1.add(ReportListAdapter.TOTAL_BUY_COUNT);
        }else{
            fieldNames0.clear();
            fieldNames0.add(ReportListAdapter.PRODUCT_CODE);
            fieldNames0.add(ReportListAdapter.PRODUCT_SPEC);
            fieldNames0.add(ReportListAdapter.PRODUCT_ID);
            fieldNames0.add(ReportListAdapter.PRODUCT_IMG);
            fieldNames0.add(ReportListAdapter.PRODUCT_NAME);
            fieldNames0.add(ReportListAdapter.PRODUCT_PROPERTY);
            fieldNames0.add(ReportListAdapter.IS_DECIMAL);
            fieldNames0.add(ReportListAdapter.RETURN_AMT);
            fieldNames0.add(ReportListAdapter.RETURN_COUNT);
            fieldNames0.add(ReportListAdapter.BUY_AMT);
            fieldNames0.add(ReportListAdapter.BUY_AVERAGE);
            fieldNames0.add(ReportListAdapter.BUY_COUNT);
            fieldNames0.add(ReportListAdapter.TAX_AMT);
            fieldNames0.add(ReportListAdapter.TOTAL_AMT);
            fieldNames0.add(ReportListAdapter.UNIT_NAME);
            fieldNames0.add(ReportListAdapter.UNIT_ID);
        }
    }

    @Override
    public void handle(Object obj, MessageType msgType) {
        try{
            if (obj instanceof ServerResponse) {
                ServerResponse resp = (ServerResponse) obj;
                String action = resp.getActionName();
                if (resp.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
                    if("ACT_queryBuyReportListData".equals(action)){
                        JSONObject data = resp.getData().getJSONObject("Data");
                        if(data.has("SupplierList")){
                            JSONArray productList = data.getJSONArray("SupplierList");
                            resp.getData().put(ServerResponse.KEY_DATA, productList);
                        }else{
                            JSONArray productList = data.getJSONArray("ProductList");
                            resp.getData().put(ServerResponse.KEY_DATA, productList);
                        }
                        onDataLoaded(resp,"");
                    }
                }else{
                    sendMessageToActivity(resp.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        super.handle(obj,msgType);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (data != null) {
            if (requestCode == 1) {
                productClassId = data.getStringExtra("ClassId");
                reload();
            }else if (222 == requestCode) {
                supplierClassId = data.getStringExtra("ClassId");
                reload();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.product_btn:
                currentTab=0;
                reportType = "1";
                productSelectIcon.setVisibility(View.VISIBLE);
                supplierSelectIcon.setVisibility(View.INVISIBLE);
                setCurrentTab(0);
                viewPager.setCurrentItem(currentTab);
                break;
            case R.id.supplier_btn:
                currentTab=1;
                reportType = "0";
                productSelectIcon.setVisibility(View.INVISIBLE);
                supplierSelectIcon.setVisibility(View.VISIBLE);
                setCurrentTab(1);
                viewPager.setCurrentItem(currentTab);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long position) {
        try{
            if(!checkRefreshing()){
                Intent intent = new Intent();
                if("0".equals(reportType)){
                    String supplierNameStr = PermissionUtil.getMapString((Map) dataList1.get(postion), ReportListAdapter.SUPPLIER_NAME);
                    String supplierIdStr = PermissionUtil.getMapString((Map) dataList1.get(postion), ReportListAdapter.SUPPLIER_ID);
                    // For suppliers the BuyCount extra carries the TOTAL_BUY_COUNT field, not
                    // BUY_COUNT.
                    String buyCountStr = StringUtils.formatCount(PermissionUtil.getMapString((Map) dataList1.get(postion),ReportListAdapter.TOTAL_BUY_COUNT));//总数
                    String buyAmtStr = PermissionUtil.getMapString((Map) dataList1.get(postion),ReportListAdapter.BUY_AMT);//采购金额
                    String returnAmtAmtStr = PermissionUtil.getMapString((Map) dataList1.get(postion),ReportListAdapter.RETURN_AMT);//退货金额
                    String unitName = PermissionUtil.getMapString((Map) dataList1.get(postion),ReportListAdapter.UNIT_NAME);
                    String taxAmt = PermissionUtil.getMapString((Map) dataList1.get(postion),ReportListAdapter.TAX_AMT);
                    intent.putExtra("UnitName",unitName);
                    intent.putExtra("BuyCount",buyCountStr);
                    intent.putExtra("BuyAmt",buyAmtStr);
                    intent.putExtra("ReturnAmt",returnAmtAmtStr);
                    intent.putExtra("SupplierId",supplierIdStr);
                    intent.putExtra("SupplierName",supplierNameStr);
                    intent.putExtra("TaxAmt",taxAmt);
                    intent.setAction(IntentActions.BUY_SUPPLIER_DETAIL);
                }else{
                    String productNameStr = PermissionUtil.getMapString((Map) dataList0.get(postion), ReportListAdapter.PRODUCT_NAME);
                    String productIdStr = PermissionUtil.getMapString((Map) dataList0.get(postion), ReportListAdapter.PRODUCT_ID);
                    String imgUrl = PermissionUtil.getMapString((Map) dataList0.get(postion), ReportListAdapter.PRODUCT_IMG);//商品图片
                    String buyCountStr = StringUtils.formatCount(PermissionUtil.getMapString((Map) dataList0.get(postion),ReportListAdapter.BUY_COUNT));//采购数量
                    String buyAmtStr = PermissionUtil.getMapString((Map) dataList0.get(postion),ReportListAdapter.BUY_AMT);//采购金额
                    String buyAverageStr = PermissionUtil.getMapString((Map) dataList0.get(postion),ReportListAdapter.BUY_AVERAGE);//采购均价
                    String returnCountStr = StringUtils.formatCount(PermissionUtil.getMapString((Map) dataList0.get(postion),ReportListAdapter.RETURN_COUNT));//退货数量
                    String returnAmtAmtStr = PermissionUtil.getMapString((Map) dataList0.get(postion),ReportListAdapter.RETURN_AMT);//退货金额
                    String unitName = PermissionUtil.getMapString((Map) dataList0.get(postion),ReportListAdapter.UNIT_NAME);
                    String taxAmt = PermissionUtil.getMapString((Map) dataList0.get(postion), ReportListAdapter.TAX_AMT);
                    String isDecimal = PermissionUtil.getMapString((Map) dataList0.get(postion), ReportListAdapter.IS_DECIMAL);//是否允许小数点
                    intent.putExtra("ProductName",productNameStr);
                    intent.putExtra("ProductId",productIdStr);
                    intent.putExtra("ProductImg",imgUrl);
                    intent.putExtra("BuyCount",buyCountStr);
                    intent.putExtra("BuyAmt",buyAmtStr);
                    intent.putExtra("BuyAverage",buyAverageStr);
                    intent.putExtra("ReturnCount",returnCountStr);
                    intent.putExtra("ReturnAmt",returnAmtAmtStr);
                    intent.putExtra("UnitName",unitName);
                    intent.putExtra("TaxAmt",taxAmt);
                    intent.putExtra("IsDecimal",isDecimal);
                    // SOBId is forwarded from this activity's own launching intent, not from the
                    // row.
                    intent.putExtra("SOBId", PermissionUtil.getIntentString(getIntent(),"SOBId"));
                    intent.setAction(IntentActions.BUY_PRODUCT_DETAIL);
                }
                String sDate = PermissionUtil.getIntentString(getIntent(),"StartDate");
                String eDate = PermissionUtil.getIntentString(getIntent(), "EndDate");
                String reportName = PermissionUtil.getIntentString(getIntent(), "Duration");//报表日期说明
                String branchId = PermissionUtil.getIntentString(getIntent(),"BranchId");
                String warehouseId = PermissionUtil.getIntentString(getIntent(),"WarehouseId");
                String branchName = PermissionUtil.getIntentString(getIntent(),"BranchName");
                String warehouseName = PermissionUtil.getIntentString(getIntent(),"WarehouseName");
                intent.putExtra("BranchName", branchName);
                intent.putExtra("WarehouseName",warehouseName);
                intent.putExtra("WarehouseId",warehouseId);
                intent.putExtra("StartDate",sDate);
                intent.putExtra("EndDate",eDate);
                intent.putExtra("BranchId",branchId);
                intent.putExtra("Duration", reportName);//报表日期说明（本月、上月）
                startActivity(intent);
            }
        }catch(Exception e){

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (titleBar.getSearchIsShow()) {
                titleBar.hideSearch();
                return true;
            }else{
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Keeps reportType, the tab index, the markers, the search hint and the class button in step
     * with the page the user moves to. It reloads that page unless the page's loading flag is set.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Lets the static listener classes below reach the activity from a page listener.
         */
        BuyReportListActivity owner() {
            return BuyReportListActivity.this;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Case 0 is the product page and case 1 the supplier page, following the order of
            // viewList in initData.
            switch (arg0) {
                case 0:
                    reportType = "1";
                    setCurrentTab(0);
                    productSelectIcon.setVisibility(View.VISIBLE);
                    supplierSelectIcon.setVisibility(View.INVISIBLE);
                    if(!loading0){
                        reloadData();
                    }
                    // App type 2 gets the same hint without the 属性 field.
                    if(2 != PermissionUtil.getAppType()){
                        titleBar.setSearchHint("搜索编号、名称、规格、属性");
                    }else{
                        titleBar.setSearchHint("搜索编号、名称、规格");
                    }
                    // The second title button is swapped on each page so that its picker and
                    // request code match the page: 1 for product classes, 222 for supplier
                    // classes.
                    titleBar.setRightSecondButton(R.drawable.classes, new PageProductClassSearchListener(this),"商品分类搜索");
                    break;
                case 1:
                    reportType= "0";
                    setCurrentTab(1);
                    productSelectIcon.setVisibility(View.INVISIBLE);
                    supplierSelectIcon.setVisibility(View.VISIBLE);
                    if(!loading1){
                        reloadData();
                    }
                    titleBar.setSearchHint("搜索供应商编号、供应商名称");
                    titleBar.setRightSecondButton(R.drawable.classes, new SupplierClassSearchListener(this),"商品分类搜索");
                    break;
            }
        }
    }

	/** The search button: opens the search box; pressed again, lists the rows matching its text. */
	static class SearchClickListener implements View.OnClickListener {
		final BuyReportListActivity activity;

		SearchClickListener(BuyReportListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.titleBar.getSearchIsShow()) {
				// The hint follows reportType, so the box opens with the product or the supplier
				// wording.
				activity.titleBar.setSearchMode(true, "1".equals(activity.reportType) ? "搜索编号、名称、规格" : "搜索供应商编号、供应商名称");
				return;
			}
			// The trimmed text becomes the keyword for whichever page is active, and the search
			// box stays open.
			activity.keyword = activity.titleBar.getSearchValue().trim();
			activity.reload();
		}
	}

	/** 商品分类搜索: picks the product class the product tab lists (answered with request code 1). */
	static class ProductClassSearchListener implements View.OnClickListener {
		final BuyReportListActivity activity;

		ProductClassSearchListener(BuyReportListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Sends the current productClassId with the request; the reply reaches
			// onActivityResult with request code 1.
			Intent intent = new Intent(IntentActions.PRODUCT_CLASS_SELECT);
			intent.putExtra("ClassType", IntentActions.CLASS_TYPE_SELECT);
			intent.putExtra("ClassId", activity.productClassId);
			activity.startActivityForResult(intent, 1);
		}
	}

	/** The class button on the product page: the same product class picker. */
	static class PageProductClassSearchListener extends ProductClassSearchListener {
		/**
		 * Takes the page listener only to reach the activity through owner(); the click behaviour
		 * is inherited unchanged.
		 */
		PageProductClassSearchListener(PageChangeListener page) {
			super(page.owner());
		}
	}

	/** The class button on the supplier page: picks the supplier class (answered with request code 222). */
	static class SupplierClassSearchListener implements View.OnClickListener {
		final BuyReportListActivity activity;

		/**
		 * Reaches the activity through the page listener, like PageProductClassSearchListener.
		 */
		SupplierClassSearchListener(PageChangeListener page) {
			this.activity = page.owner();
		}

		@Override
		public void onClick(View v) {
			// ActionType and the request code are both 222, and onActivityResult uses that code to
			// store the reply in supplierClassId.
			Intent intent = new Intent(IntentActions.SELECT_CLASS);
			intent.putExtra("ActionType", 222);
			intent.putExtra("ClassId", activity.supplierClassId);
			activity.startActivityForResult(intent, 222);
		}
	}
}
