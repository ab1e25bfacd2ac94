/*
 * Lists one product's stock movement records for the period, branch, warehouse and account set
 * given by the launching Intent, paging through BaseListActivity. initSearchAndData creates the
 * BusiStateDataRequester and issues the first request; requestData sends the current page and
 * search keyword. handle unwraps the server's BillList array before passing it to onDataLoaded.
 * fillHeader shows the product, period and branch/warehouse header from the same extras. Tapping a
 * row checks that the viewer may see the bill, then opens the matching detail screen read-only or
 * shows an alert for bill types viewed only on the web version.
 */
package com.obbedor.wise.seller.activity.report.stockstate;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillExtraKeys;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.adapter.IntentKeys;
import com.obbedor.wise.seller.service.BusiStateDataRequester;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 库存流水列表
 */
public class StockRunningActivity extends BaseListActivity implements View.OnClickListener,ImageLoader.ImageLoadListener{

	/**
	 * Static and public, so it holds the IsDecimal extra of the most recently created instance,
	 * set in initSearchAndData.
	 */
	public static String isDecimal ="";
	@Override
	public void onImageLoaded(ImageView imageView, Drawable drawable, String imageUrl) {
		// Same fallback as the statistics screen: a null drawable shows the no_photo image.
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		} else {// 设置一张默认图片
			imageView.setImageResource(R.drawable.no_photo);
		}
	}

	@Override
	public void showEmptyState(boolean show) {
		// true hides the pull-down list and shows the no-data view; false does the reverse.
		if(show){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void reload() {
		super.reload();
	}

	@Override
	public int getLayoutId() {
		return R.layout.stock_running;
	}

	/**
	 * Stays null until initSearchAndData creates it, so requestData must not run before that.
	 */
	BusiStateDataRequester busiStateDataRequester = null;
	@Override
	public void requestData() {
		// StartDate and EndDate match the keys StockInOutStatisticsActivity puts when opening this
		// screen.
		String startTime = PermissionUtil.getIntentValue(getIntent(), "StartDate");
		String endTime = PermissionUtil.getIntentValue(getIntent(), "EndDate");
		String productId = PermissionUtil.getIntentValue(getIntent(), "ProductId");
		String branchId = getIntent().getStringExtra("BranchId");
		String warehouseId = getIntent().getStringExtra("WarehouseId");
		String SOBId = getIntent().getStringExtra("SOBId");
		
		try {
			// Requests page pageNo of PAGE_SIZE records, filtered by the trimmed search keyword; a
			// JSONException is only logged and super.requestData still runs.
			busiStateDataRequester.queryInventoryDetail(pageNo,AppConstants.PAGE_SIZE, startTime, endTime,productId,searchKeyword.trim(), branchId, SOBId,warehouseId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		
		// true when the BranchId extra is empty; the adapter receives it as hasBranch.
		boolean hasBranch = StringUtils.isEmpty(PermissionUtil.getIntentValue(getIntent(), "BranchId"));
		
		BillExtraKeys adapter = new BillExtraKeys(this, dataList,hasBranch);
		return adapter;
		
	}

	@Override
	public void prepareViews() {
		
		// Every key that onItemClick reads from a row appears in this list.
		fieldNames.add(BillExtraKeys.WRITE_BACK);
		fieldNames.add(BillExtraKeys.RELATED_ID);
		fieldNames.add(BillExtraKeys.RELATED_NO);
		fieldNames.add(BillExtraKeys.ID);
		fieldNames.add(BillExtraKeys.REF_BILL_TYPE);
		fieldNames.add(BillExtraKeys.BILL_DATE);
		fieldNames.add(BillExtraKeys.IN_COUNT);
		fieldNames.add(BillExtraKeys.OUT_COUNT);
		fieldNames.add(BillExtraKeys.STOCK_COUNT);
		fieldNames.add(BillExtraKeys.BRANCH_NAME);
		fieldNames.add(BillExtraKeys.WAREHOUSE_NAME);
		fieldNames.add(BillExtraKeys.OPERATE_FLAG);
		fieldNames.add(BillExtraKeys.OPERATE_TYPE);
		fieldNames.add(BillExtraKeys.OWNER_ID);
		fieldNames.add(BillExtraKeys.OPERATOR_ID);
		fieldNames.add(BillExtraKeys.RELATED_BILL_INFO_ID);
		fieldNames.add(BillExtraKeys.REMARK);
		fieldNames.add(BillExtraKeys.SOB_ID);
	}

	@Override
	public void handle(Object handlingObj, MessageType messageType) {
		try {
			
			// Responses of any other type are ignored.
			if(handlingObj instanceof ServerResponse){
	 			ServerResponse response = (ServerResponse)handlingObj;
	 			
	 			JSONObject bizData = response.getData();
	 			// A false success flag shows the server's message as a dialog; a true flag is
	 			// acted on only for the ACT_InventoryDetail action.
	 			boolean success = bizData.getBoolean(ServerResponse.KEY_SUCCESS);

	 			if(success){
	 				String actName = response.getActionName();
	 				if("ACT_InventoryDetail".equals(actName)){ //库存流水
	 					JSONObject data = bizData.getJSONObject(ServerResponse.KEY_DATA);
	 					
	 					JSONArray BillList = data.getJSONArray("BillList");
	 					// The records sit under Data.BillList; the wrapping object is replaced by
	 					// the array itself before onDataLoaded is called, with BillExtraKeys.ID as
	 					// the row key.
	 					bizData.put(ServerResponse.KEY_DATA,BillList);
	 					
	 					onDataLoaded(response,BillExtraKeys.ID);
		 			} 
	 			}else{
	 				sendMessageToActivity(bizData.getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
	 			}
	 			
	 		}
 		} catch (JSONException e) {
			// A missing success flag, Data object or BillList array ends here with nothing loaded.
			e.printStackTrace();
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initSearchAndData already issues the first request. fillHeader only fills the header
		// views.
		initSearchAndData();
		fillHeader();
	}
	
	/** 显示商品信息 */
	private void fillHeader() {
		String productName = PermissionUtil.getIntentValue(getIntent(), "ProductName");
		String duration = PermissionUtil.getIntentValue(getIntent(), "Duration");
		String productImg = PermissionUtil.getIntentValue(getIntent(), "ProductImg");
		TextView tv_product_name = (TextView)findViewById(R.id.product_name);
		TextView tv_duration = (TextView)findViewById(R.id.duration);
		ImageView iv_product_image = (ImageView)findViewById(R.id.product_image);
		tv_product_name.setText(productName);
		tv_duration.setText(duration);
		Drawable drawable = null;
		ImageLoader imageLoader = new ImageLoader(StockRunningActivity.this);
		// Unlike the statistics screen, the click listener is attached only when there is a
		// picture URL, and that URL is fixed inside the listener.
		if(StringUtils.isNotEmpty(productImg)){
			iv_product_image.setOnClickListener(new StockRunningImageClickListener(this,productImg));
			drawable = imageLoader.loadDrawable(iv_product_image, productImg,
					StockRunningActivity.this, false);
		}
		if (drawable != null) {
			iv_product_image.setImageDrawable(drawable);
		}

		String branchName = PermissionUtil.getIntentValue(getIntent(), "BranchName");
		String warehouseName = PermissionUtil.getIntentValue(getIntent(), "WarehouseName");
		LinearLayout LLBranch = (LinearLayout) findViewById(R.id.branchLL); // 显示门店和仓库
        TextView branch = (TextView) findViewById(R.id.branch);
        TextView branchWarhouseName = (TextView) findViewById(R.id.warehousename);
        
		// Same edition and permission rules as the statistics header, without the opening-stock
		// field.
		if (PermissionUtil.getEditionType() == 1
				&& (AppSession.getInstance().isMainAccount()
                        || (!AppSession.getInstance().isMainAccount() && PermissionUtil
                                .hasPermission(PermissionUtil.MULTI_BRANCH_PERMISSION)))) {
            LLBranch.setVisibility(View.VISIBLE);
	        if(StringUtils.isNotEmpty(branchName))
	        	branch.setText(branchName);
	    	else
	    		branch.setText("全部门店");
	    	if(StringUtils.isNotEmpty(warehouseName))
	        	branchWarhouseName.setText(warehouseName);
	    	else
	    		branchWarhouseName.setText("全部仓库");
        } else if (PermissionUtil.getEditionType() == 0) {
            LLBranch.setVisibility(View.GONE);
	    	if(StringUtils.isNotEmpty(warehouseName))
	        	branchWarhouseName.setText(warehouseName);
	    	else
	    		branchWarhouseName.setText("全部仓库");
        } else {
            LLBranch.setVisibility(View.GONE);
            findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
        }
		
	}
	
	/**
	 * Starts empty, so the first page is unfiltered; SearchClickListener replaces it and
	 * requestData trims it.
	 */
	String searchKeyword = "";
	/** 初始化查询和数据 */
	private void initSearchAndData(){
		// Read before the first request is issued.
		isDecimal = PermissionUtil.getIntentValue(getIntent(), "IsDecimal");
		
		TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
		titleBarView.setTitle("库存流水");
		// The search button's listener holds the title bar so it can toggle search mode and read
		// the entered text.
		titleBarView.setRightFirstButton(R.drawable.title_search_btn,new SearchClickListener(this,titleBarView),"搜索");
		
		// Created before requestData, which calls through it.
		busiStateDataRequester = new BusiStateDataRequester(this);
		requestData();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored during a pull refresh and for positions at or past the end of dataList.
		if(!isPullRefreshing()){//如果是正在刷新，则不处理
			if(position < dataList.size()){ 
				String RefBillType = "";
				String operateFlag = "";
				String RelatedId = "";
				String RelatedNo = "";
				String writeBack = "";
				String ownerId = "";
				String operatorId = "";
				String sobId = "";
				
				if(!"0".equals("")){
					// Routing fields come from the tapped row's map, keyed by the BillExtraKeys
					// names registered in prepareViews.
					RelatedId = PermissionUtil.getMapValue(dataList.get(position),BillExtraKeys.RELATED_ID);
					RefBillType = PermissionUtil.getMapValue(dataList.get(position),BillExtraKeys.REF_BILL_TYPE);
					writeBack = PermissionUtil.getMapValue(dataList.get(position),BillExtraKeys.WRITE_BACK);
					RelatedNo = PermissionUtil.getMapValue(dataList.get(position),BillExtraKeys.RELATED_NO);
					ownerId = PermissionUtil.getMapValue(dataList.get(position),BillExtraKeys.OWNER_ID);
					operateFlag = PermissionUtil.getMapValue(dataList.get(position),BillExtraKeys.OPERATE_FLAG);
					operatorId = PermissionUtil.getMapValue(dataList.get(position),BillExtraKeys.OPERATOR_ID);
					sobId = PermissionUtil.getMapValue(dataList.get(position),BillExtraKeys.SOB_ID);
				}
				
				// Rows with RefBillType "0" skip the owner check; any other type needs canViewBill
				// to pass for the row's operator, owner and account set, otherwise a toast shows
				// and nothing opens.
				if(!"0".equals(RefBillType) && !PermissionUtil.canViewBill(operatorId, ownerId, sobId)){
					ToastUtil.show(this, "对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
					return;
				}
				
				 Intent intent = new Intent();
				//如果该库存日志是出入库产生的，则走出入库的详情
				 if("1".equals(operateFlag) && BaseActivity.IsOpenIO == 1){
					 String RelatedBillInfoId = PermissionUtil.getMapValue(dataList.get(position),BillExtraKeys.RELATED_BILL_INFO_ID);
					 intent.putExtra(IOKeys.BILL_ID, RelatedBillInfoId);
					 intent.putExtra(IOKeys.REF_BILL_TYPE, RefBillType);
					 intent.setAction(IntentActions.IN_STOCK_DETAIL);
					 intent.putExtra("CanOperate", false);
					 startActivity(intent);
				 }else if("2".equals(operateFlag) && BaseActivity.IsOpenIO == 1){
					String RelatedBillInfoId = PermissionUtil.getMapValue(dataList.get(position),BillExtraKeys.RELATED_BILL_INFO_ID);
					 intent.putExtra(IOKeys.BILL_ID, RelatedBillInfoId);
					 intent.putExtra(IOKeys.REF_BILL_TYPE, RefBillType);
					 intent.setAction(IntentActions.OUT_STOCK_DETAIL);
					 intent.putExtra("CanOperate", false);
					 startActivity(intent);
				 }else if("1".equals(RefBillType)){
					intent.putExtra("BuyId", RelatedId);
					intent.putExtra("WriteBack", writeBack);
					intent.putExtra("BuyNo", RelatedNo);
					intent.putExtra("CanOperate", false);
					intent.setAction(IntentActions.BUY_DETAIL);
					startActivity(intent);
				}else if("3".equals(RefBillType)){
					intent.putExtra("SaleId", RelatedId);
					intent.putExtra("WriteBack", writeBack);
					intent.putExtra("SaleNo", RelatedNo);
					intent.putExtra("CanOperate", false);
					intent.setAction(IntentActions.SALE_DETAIL);
					startActivity(intent);
				}else if("2".equals(RefBillType)){
					intent.setAction(IntentActions.BUY_RETURN_DETAIL);
					intent.putExtra("CanOperate", false);
					intent.putExtra("ReturnId", RelatedId);
					startActivity(intent);
				}else if("4".equals(RefBillType)){
					intent.putExtra("ReturnId", RelatedId);
					intent.putExtra("CanOperate", false);
					intent.setAction(IntentActions.SALE_RETURN_DETAIL);
					startActivity(intent);
				}else if("5".equals(RefBillType)){
					// Stock taking passes the write-back flag as IsWriteBack and the id under
					// IntentKeys.BILL_ID, and sets no CanOperate extra.
					intent.setAction(IntentActions.STOCK_TAKING_DETAIL);
					intent.putExtra("IsWriteBack", writeBack);
					intent.putExtra(IntentKeys.BILL_ID, RelatedId);
					startActivity(intent);
				}else if("6".equals(RefBillType)){
					// Types "6" and "8" to "11" open no screen; each shows an alert naming the
					// feature and directing the user to the web version.
					String featureName = "组装拆卸";
					boolean showTip = true;
					if(showTip){
						alert(featureName+"功能请在软件网页版中查看。\n（网页版登录地址：http://portal.example/）");
					}
				}else if("7".equals(RefBillType)){
					// Transfers open by id, read-only.
					intent.setAction(IntentActions.TRANSFER_DETAIL);
					intent.putExtra("TranId", RelatedId);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("8".equals(RefBillType)){
					String featureName = "借入";
					boolean showTip = true;
					if(showTip){
						alert(featureName+"功能请在软件网页版中查看。\n（网页版登录地址：http://portal.example/）");
					}
				}else if("9".equals(RefBillType)){
					String featureName = "借出";
					boolean showTip = true;
					if(showTip){
						alert(featureName+"功能请在软件网页版中查看。\n（网页版登录地址：http://portal.example/）");
					}
				}else if("10".equals(RefBillType)){
					String featureName = "借入归还";
					boolean showTip = true;
					if(showTip){
						alert(featureName+"功能请在软件网页版中查看。\n（网页版登录地址：http://portal.example/）");
					}
				}else if("11".equals(RefBillType)){
					String featureName = "借出归还";
					boolean showTip = true;
					if(showTip){
						alert(featureName+"功能请在软件网页版中查看。\n（网页版登录地址：http://portal.example/）");
					}
				}else if("12".equals(RefBillType)){
					// Type "12" opens the sale detail exactly as "3" does.
					intent.setAction(IntentActions.SALE_DETAIL);
					intent.putExtra("SaleId", RelatedId);
					intent.putExtra("WriteBack", writeBack);
					intent.putExtra("SaleNo", RelatedNo);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("13".equals(RefBillType)){
					// Type "13" is handled exactly like "1"; any type not listed here, "0"
					// included, falls through without action.
					intent.putExtra("BuyId", RelatedId);
					intent.putExtra("WriteBack", writeBack);
					intent.putExtra("BuyNo", RelatedNo);
					intent.putExtra("CanOperate", false);
					intent.setAction(IntentActions.BUY_DETAIL);
					startActivity(intent);
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returns true, consuming the long press, while refreshing or for a row within dataList;
		// otherwise it leaves the press unconsumed.
		return isPullRefreshing() || position < dataList.size();
	}

	

	/** The product picture: shows it large. */
	static class StockRunningImageClickListener implements View.OnClickListener {
		final StockRunningActivity activity;
		/**
		 * Fixed when fillHeader builds the listener.
		 */
		final String url;

		StockRunningImageClickListener(StockRunningActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			activity.showProductImage(url);
		}
	}

	/** The search button: opens the search box; pressed again, lists the running matching its text. */
	static class SearchClickListener implements View.OnClickListener {
		final StockRunningActivity activity;
		final TitleBarView titleBar;

		SearchClickListener(StockRunningActivity activity, TitleBarView titleBar) {
			this.activity = activity;
			this.titleBar = titleBar;
		}

		@Override
		public void onClick(View v) {
			// The first press only opens the search box with its hint; a press while it is open
			// stores the text in searchKeyword, which requestData sends on its next call, and then
			// reloads.
			if (!titleBar.getSearchIsShow()) {
				titleBar.setSearchMode(true, "搜索单号、商品");
				return;
			}
			activity.searchKeyword = titleBar.getSearchValue();
			activity.reload();
		}
	}
}
