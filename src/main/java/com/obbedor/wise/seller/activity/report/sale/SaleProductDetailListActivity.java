/*
 * Shows the bill lines of one product's sales over a period as a paged, searchable list, with the
 * product's picture in the header. Filters come from the launching intent and are re-read by each
 * requestData, so only keyword and pageNo vary between requests. initViews stores IsDecimal in a
 * static field, builds the requester and sends the first page before fillHeader runs. Replies go
 * through handle, which reshapes the JSON for onDataLoaded. Row taps open the sale or return bill
 * after a permission check, and this activity is the image loader's listener through
 * onImageLoaded.
 */
package com.obbedor.wise.seller.activity.report.sale;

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

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleProductDetailAdapter;
import com.obbedor.wise.seller.service.BusiStateDataRequester;


import org.json.JSONArray;
import org.json.JSONException;

public class SaleProductDetailListActivity extends BaseListActivity implements View.OnClickListener,ImageLoader.ImageLoadListener {
	/**
	 * Built in initViews before the first requestData, which uses it.
	 */
	BusiStateDataRequester reportRequest = null;
	/**
	 * The search listener stores this untrimmed, and requestData trims it each time it sends.
	 */
	String keyword = "";
	
	/**
	 * Being static, it is shared by every instance and readable without a reference. Each
	 * initViews overwrites it with the IsDecimal extra of the list being opened.
	 */
	public static String isDecimal = "";
	
	private void fillHeader(){
		String strProductName = PermissionUtil.getExtra(getIntent(),"ProductName");
		String strDuration = PermissionUtil.getExtra(getIntent(),"Duration");
		String strProductImg = PermissionUtil.getExtra(getIntent(),"ProductImg");
		TextView productName = (TextView)findViewById(R.id.product_name);
		TextView duration = (TextView)findViewById(R.id.duration);
		ImageView productImg = (ImageView)findViewById(R.id.product_image);
		productName.setText(strProductName);
		duration.setText(strDuration);
		// With an empty ProductImg, no tap listener is attached and nothing is loaded, so the
		// layout's own image stays. Otherwise a tap shows the picture large, and a drawable
		// returned by load at once is set here. A null return leaves the view unchanged here;
		// onImageLoaded handles results delivered to this listener.
		Drawable previewImgDrawable  = null;//图片
		ImageLoader imageLoader = new ImageLoader(this);
		if(StringUtils.isNotEmpty(strProductImg)){
			productImg.setOnClickListener(new SaleProductImageClickListener(this, strProductImg));
			previewImgDrawable = imageLoader.load(productImg, strProductImg, this, false);
		}
		if(previewImgDrawable != null){
			productImg.setImageDrawable(previewImgDrawable);
		}
		
		String branchName = PermissionUtil.getExtra(getIntent(),"BranchName");
		String warehouseName = PermissionUtil.getExtra(getIntent(),"WarehouseName");
		
		LinearLayout branchLL = (LinearLayout)findViewById(R.id.branchLL);
		TextView branch = (TextView)findViewById(R.id.branch);
		TextView warehouse = (TextView)findViewById(R.id.warehousename);

		// User type 1 in a multi-branch session shows the branch row; type 2 hides both the branch
		// and warehouse rows; any other case shows only the warehouse. Empty names fall back to
		// the all-stores or all-warehouses label.
		if(1 == PermissionUtil.getUserType()){
			if(AppSession.getInstance().isMultiBranch()){
				branchLL.setVisibility(View.VISIBLE);
				if(StringUtils.isNotEmpty(branchName)){
					branch.setText(branchName);
				}else{
					branch.setText("全部门店");
				}
				
				if(StringUtils.isNotEmpty(warehouseName)){
					warehouse.setText(warehouseName);
				}else{
					warehouse.setText("全部仓库");
				}
			}else{
				branchLL.setVisibility(View.GONE);
				if(StringUtils.isNotEmpty(warehouseName)){
					warehouse.setText(warehouseName);
				}else{
					warehouse.setText("全部仓库");
				}
			}
		}else if(2 == PermissionUtil.getUserType()){
			branchLL.setVisibility(View.GONE);
			findViewById(R.id.warehousenameLL).setVisibility(View.GONE);
		}
		else{
			branchLL.setVisibility(View.GONE);
			if(StringUtils.isNotEmpty(warehouseName)){
				warehouse.setText(warehouseName);
			}else{
				warehouse.setText("全部仓库");
			}
		}
	}
	
	private void initViews() {
		// The IsDecimal extra is copied into the static field before anything else runs here.
		isDecimal = PermissionUtil.getExtra(getIntent(),"IsDecimal");
		TitleBarView titleBar = (TitleBarView)this.findViewById(R.id.titleBar);

		titleBar.setTitle("商品销售流水");
		// titleBar is a local variable here, not a field, so the search listener is handed it
		// directly.
		titleBar.setRightFirstButton(R.drawable.title_search_btn, new SaleProductSearchClickListener(this, titleBar), "搜索");


		
		reportRequest = new BusiStateDataRequester(this);
		// Must come after reportRequest is created, because requestData calls it.
		requestData();
	}
	
	@Override
	public void onImageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl)
	{
		// A null drawable shows the no_photo picture instead of leaving the view blank.
		if(imageDrawable != null){
			imageView.setImageDrawable(imageDrawable);
		}
		else{
			imageView.setImageResource(R.drawable.no_photo);
		}
	}

	@Override
	public void showEmptyState(boolean isEmpty){
		if(isEmpty){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
		else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void reload(){
		super.reload();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.sale_product_detail_list;
	}



	/**
	 * ProductId fills the product slot and the client slot is empty, with "0" as the last
	 * argument, where the client list sends "1". The keyword is trimmed here, e.g. " A01 " is sent
	 * as "A01".
	 */
	@Override
	public void requestData() {
		String sDate = PermissionUtil.getExtra(getIntent(),"StartDate");
		String eDate = PermissionUtil.getExtra(getIntent(),"EndDate");
		String strProductId = PermissionUtil.getExtra(getIntent(),"ProductId");
		String strBranchId = PermissionUtil.getExtra(getIntent(),"BranchId");
		String strSOBId = PermissionUtil.getExtra(getIntent(),"SOBId");
		String strWarehouseId = PermissionUtil.getExtra(getIntent(),"WarehouseId");
		
		try {
			reportRequest.requestDetail(keyword.trim(),strBranchId, strWarehouseId, strProductId, "", pageNo, AppConstants.PAGE_SIZE, sDate, eDate,strSOBId,"0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		// The result of StringUtils.isValidId on BranchId is passed to the adapter as its flag.
		boolean bl = StringUtils.isValidId(PermissionUtil.getExtra(getIntent(),"BranchId"));
		ArrayAdapter adapter = new SaleProductDetailAdapter(this,dataList,bl);
		return adapter;
	}

	@Override
	public void prepareViews() {
		// The keys include CREATOR_FIELD and OPERATOR_FIELD, which onItemClick reads for the
		// permission check, and BILL_TYPE_FIELD, SALE_ID_FIELD, WRITE_BACK_FIELD and
		// SALE_NO_FIELD, which it uses to open the bill.
		fieldNames.add(SaleProductDetailAdapter.WRITE_BACK_FIELD);
		fieldNames.add(SaleProductDetailAdapter.BILL_TYPE_FIELD);
		fieldNames.add(SaleProductDetailAdapter.LIST_FIELD);
		fieldNames.add(SaleProductDetailAdapter.SALE_ID_FIELD);
		fieldNames.add(SaleProductDetailAdapter.SALE_NO_FIELD);
		fieldNames.add(SaleProductDetailAdapter.PRODUCT_CODE_FIELD);
		fieldNames.add(SaleProductDetailAdapter.UNIT_FIELD);
		fieldNames.add(SaleProductDetailAdapter.QUANTITY_FIELD);
		fieldNames.add(SaleProductDetailAdapter.PRICE_FIELD);
		fieldNames.add(SaleProductDetailAdapter.AMOUNT_FIELD);
		fieldNames.add(SaleProductDetailAdapter.PROFIT_FIELD);
		fieldNames.add(SaleProductDetailAdapter.REMARK_FIELD);
		fieldNames.add(SaleProductDetailAdapter.CREATOR_FIELD);
		fieldNames.add(SaleProductDetailAdapter.OPERATOR_FIELD);
	}

	@Override
	public void handle(Object data, MessageType type) {
		try {
			if(data instanceof ServerResponse){
				ServerResponse response = (ServerResponse)data; 
				
				if(response.getJson().getBoolean(ServerResponse.SUCCESS)){
					
					// Only this action is used, and other successful replies are ignored. The rows
					// arrive at Data.BillList and replace Data before onDataLoaded, e.g.
					// {"Data":{"BillList":[...]}} becomes {"Data":[...]}.
					if("ACT_ProductSaleDetailReport".equals(response.getAction())){
						
						JSONArray dataArray = response.getJson().getJSONObject(ServerResponse.DATA).getJSONArray("BillList");
						response.getJson().put(ServerResponse.DATA, dataArray);
						this.onDataLoaded(response,SaleProductDetailAdapter.LIST_FIELD);
					}
					
				}else{
					// A reply whose Success is false shows the server's message as a dialog. JSON
					// errors are only printed.
					sendMessageToActivity(response.getJson().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews sets isDecimal and sends the first request, then fillHeader fills the
		// header.
		initViews();
		fillHeader();
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps are ignored during a pull refresh and at positions at or beyond dataList.size().
		if(!isPullRefreshing()){
			
			if(position < dataList.size()){
				// If PermissionUtil.checkPermission rejects the row's creator and operator, a long
				// toast says the user may not view other people's bills, and nothing opens.
				if(!PermissionUtil.checkPermission(
						dataList.get(position).get(SaleProductDetailAdapter.CREATOR_FIELD).toString(), 
						dataList.get(position).get(SaleProductDetailAdapter.OPERATOR_FIELD).toString(),"")){
					ToastUtil.show(SaleProductDetailListActivity.this, "对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
				}
				else{
					String billType = PermissionUtil.getMapValue(dataList.get(position), SaleProductDetailAdapter.BILL_TYPE_FIELD);
					String saleId = PermissionUtil.getMapValue(dataList.get(position), SaleProductDetailAdapter.SALE_ID_FIELD);
					String writeBack = PermissionUtil.getMapValue(dataList.get(position), SaleProductDetailAdapter.WRITE_BACK_FIELD);
					String saleNo = PermissionUtil.getMapValue(dataList.get(position), SaleProductDetailAdapter.SALE_NO_FIELD);
					Intent intent = new Intent();

					// BillType "0" opens the sale bill with its id, write-back flag and number.
					// Any other value opens a return bill with the same id as ReturnId. Both
					// branches pass CanOperate false.
					if("0".equals(billType))
					{
						
						intent.setAction(IntentActions.SALE_DETAIL_ACTION);
						intent.putExtra("SaleId", saleId);
						intent.putExtra("WriteBack",writeBack);
						intent.putExtra("SaleNo",saleNo);
						intent.putExtra("CanOperate",false);
					}
					else
					{						
						intent.setAction(IntentActions.RETURN_DETAIL_ACTION);
						intent.putExtra("ReturnId", saleId);
						intent.putExtra("CanOperate",false);
					}

					startActivity(intent);
				}

			}
			
		}
		
	}

	/**
	 * Returns true, consuming the press, while refreshing or on a data row. For example, with 20
	 * rows and no refresh running, position 20 returns false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		//无编辑、删除
		return isPullRefreshing() || position < dataList.size();
	}

	/** The product picture: shows it large. */
	static class SaleProductImageClickListener implements View.OnClickListener {
		final SaleProductDetailListActivity activity;
		final String url;

		SaleProductImageClickListener(SaleProductDetailListActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			// The URL captured in fillHeader is the one shown, even if the header changes later.
			activity.showProductImage(url);
		}
	}

	/** The search button: opens the search box; pressed again, lists the lines matching its text. */
	static class SaleProductSearchClickListener implements View.OnClickListener {
		final SaleProductDetailListActivity activity;
		final TitleBarView titleBar;

		SaleProductSearchClickListener(SaleProductDetailListActivity activity, TitleBarView titleBar) {
			this.activity = activity;
			this.titleBar = titleBar;
		}

		@Override
		public void onClick(View v) {
			// The first tap opens search with the hint for bill number or client, and returns.
			// While search is open, a tap stores the raw text and reloads; e.g. "  A01" is stored
			// as is, and requestData trims it.
			if (!titleBar.getSearchIsShow()) {
				titleBar.setSearchMode(true, "搜索单号、客户");
				return;
			}
			activity.keyword = titleBar.getSearchValue();
			activity.reload();
		}
	}
}
