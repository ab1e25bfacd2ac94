/*
 * Lists the purchase and return bills of one product over a period. A header shows the product and
 * the period, plus the branch and warehouse depending on user type. Every filter comes from the
 * starting intent: requestData sends them with the current page to BusiStateDataRequester. handle
 * then swaps the reply's data object for its BillList array and passes it to onDataLoaded. Tapping
 * a row opens the purchase bill or return bill it came from; the title bar's search box is closed
 * by back before the screen is left.
 */
package com.obbedor.wise.seller.activity.report.buy;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BuyDetailAdapter;
import com.obbedor.wise.seller.service.BusiStateDataRequester;


import org.json.JSONArray;
import org.json.JSONException;

/**
 * 某一商品的进货流水详情页
 */
public class BuyProductDetailListActivity extends BaseListActivity implements View.OnClickListener, ImageLoader.ImageLoadListener{

	BusiStateDataRequester reportService = null;

	String productId = "";
	/**
	 * Static, so it holds the IsDecimal extra of the screen opened last, shared by all instances.
	 */
	public static String isDecimal = "";
	
	TitleBarView titleBar = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews sends the first request before the header is filled.
		initViews();
		fillHeader();
	}
	
	private void fillHeader()
	{
		String productName = PermissionUtil.getExtra(getIntent(), "ProductName");
		String duration = PermissionUtil.getExtra(getIntent(), "Duration");
		String productImg = PermissionUtil.getExtra(getIntent(), "ProductImg");
		
		TextView tv_productName = (TextView) findViewById(R.id.product_name);
		TextView tv_Duration = (TextView) findViewById(R.id.duration);
		
		ImageView  productImgIv = (ImageView) findViewById(R.id.product_image);
		
		tv_productName.setText(productName);
		tv_Duration.setText(duration);
		
		Drawable imageDrawable = null;
		// display is given this activity as its listener. When it returns a drawable at once, that
		// drawable is shown; otherwise the picture arrives through onImageLoaded.
		ImageLoader imageLoader = new ImageLoader(this);
		if(StringUtils.isNotEmpty(productImg)){
			// Without an image url the view gets no click handler and keeps its layout picture.
			productImgIv.setOnClickListener(new ProductImageClickListener(this, productImg));
			imageDrawable = imageLoader.display(productImgIv, productImg, this, false);
		}
		
		if(imageDrawable != null){
			productImgIv.setImageDrawable(imageDrawable);
		}

		String branchName = PermissionUtil.getExtra(getIntent(), "BranchName");
		String warehouseName = PermissionUtil.getExtra(getIntent(), "WarehouseName");

		LinearLayout branchLL = (LinearLayout) findViewById(R.id.branchLL);
		TextView tv_BranchName = (TextView) findViewById(R.id.branch);
		TextView tv_WarehouseName = (TextView) findViewById(R.id.warehousename);

		// Head-office users of type 1 see branch and warehouse, with 全部门店 or 全部仓库 for empty names.
		// Type 2 sees neither. Everyone else, including type 1 outside head office, sees only the
		// warehouse.
		if(1 == PermissionUtil.getUserType() && AppSession.getInstance().isHeadOffice())
		{
			branchLL.setVisibility(View.VISIBLE);
			if(StringUtils.isNotEmpty(branchName))
			{
				tv_BranchName.setText(branchName);
			}
			else
			{
				tv_BranchName.setText("全部门店");
			}
			if(StringUtils.isNotEmpty(warehouseName))
			{
				tv_WarehouseName.setText(warehouseName);
			}
			else
			{
				tv_WarehouseName.setText("全部仓库");
			}
		}
		else if(2 == PermissionUtil.getUserType())
		{
			findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
			branchLL.setVisibility(View.GONE);
		}
		else
		{
			branchLL.setVisibility(View.GONE);
			if(StringUtils.isNotEmpty(warehouseName))
			{
				tv_WarehouseName.setText(warehouseName);
			}
			else
			{
				tv_WarehouseName.setText("全部仓库");
			}
		}
	}
	
	private void initViews()
	{
		isDecimal = PermissionUtil.getExtra(getIntent(), "IsDecimal");
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("商品进货流水");
		titleBar.setRightFirstButton(R.drawable.title_search_btn, new BuyProductSearchListener(this), "搜索");
		
		reportService = new BusiStateDataRequester(this);
		requestData();
	}
	
	@Override
	public void onImageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
		if (imageDrawable != null) {
			imageView.setImageDrawable(imageDrawable);
		} else {
			imageView.setImageResource(R.drawable.no_photo);
		}
	}
	
	@Override
	public void showEmptyState(boolean isShow){
		// Either the list or the empty view is shown, never both.
		if(isShow){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
		else
		{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void reload()
	{
		super.reload();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId)
		{
			default:
				break;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.stock_running;
	}

	@Override
	public void requestData() {
		// Every filter is read from the intent on each call, so every page is fetched with the
		// same filters.
		String startDate = PermissionUtil.getExtra(getIntent(), "StartDate");
		String endDate = PermissionUtil.getExtra(getIntent(), "EndDate");
		String productId = PermissionUtil.getExtra(getIntent(), "ProductId");
		String typeId = PermissionUtil.getExtra(getIntent(), "BranchId");
		String sobId = PermissionUtil.getExtra(getIntent(), "SOBId");
		String warehouseId = PermissionUtil.getExtra(getIntent(), "WarehouseId");
		
		try {
			// this.productId is the field, while the local productId holds the ProductId extra;
			// both go to the requester as separate arguments. The request is sent before
			// super.requestData.
			reportService.queryProductBuyDetail(typeId, this.productId,
					warehouseId, productId, "", pageNo, AppConstants.PAGE_SIZE, startDate, endDate,sobId,"1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		String branchId = PermissionUtil.getExtra(getIntent(), "BranchId");
		boolean isBranchEmpty = StringUtils.isEmpty(branchId);
		// The adapter is told whether the BranchId extra is empty.
		return new BuyDetailAdapter(this, dataList,isBranchEmpty);
	}
	
	@Override
	public void prepareViews() {
        // Row keys kept from each bill; writeBack, type, id and buyNo are read again in
        // onItemClick.
        fieldNames.add(BuyDetailAdapter.writeBackKey);
        fieldNames.add(BuyDetailAdapter.typeKey);
        fieldNames.add(BuyDetailAdapter.amountKey);
        fieldNames.add(BuyDetailAdapter.priceKey);
        fieldNames.add(BuyDetailAdapter.dateKey);
        fieldNames.add(BuyDetailAdapter.idKey);
        fieldNames.add(BuyDetailAdapter.buyNoKey);
        fieldNames.add(BuyDetailAdapter.quantityKey);
        fieldNames.add(BuyDetailAdapter.branchKey);
        fieldNames.add(BuyDetailAdapter.quantityKey);
        fieldNames.add(BuyDetailAdapter.warehouseKey);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps during a pull refresh, or on positions with no data row, are ignored.
		if(isPullRefreshing() || position >= dataList.size())
			return;

		String type = PermissionUtil.getMapValue(dataList.get(position), BuyDetailAdapter.typeKey); 
		String id1 = PermissionUtil.getMapValue(dataList.get(position), BuyDetailAdapter.idKey);
		String writeBack = PermissionUtil.getMapValue(dataList.get(position), BuyDetailAdapter.writeBackKey);
		String buyNo = PermissionUtil.getMapValue(dataList.get(position), BuyDetailAdapter.buyNoKey);

		Intent i = new Intent();
		// Type 1 rows are purchase bills and open with their number and write-back value. Any
		// other type opens as a return bill by id. Both are opened with CanOperate false.
		if("1".equals(type))
		{
			i.putExtra("BuyId", id1);
			i.putExtra("WriteBack", writeBack);
			i.putExtra("BuyNo", buyNo);
			i.putExtra("CanOperate", false);
			i.setAction(IntentActions.BUY_DETAIL);
		}
		else
		{
			i.putExtra("ReturnId", id1);
			i.putExtra("CanOperate", false);
			i.setAction(IntentActions.BUY_RETURN_DETAIL);
		}
		startActivity(i);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView parent, View view,
			int position, long id) {
		// Returns true, consuming the long press, while refreshing or on a data row.
		return isPullRefreshing() || position < dataList.size();
	}
	
	@Override
	public void handle(Object message, MessageType type) {
		try{
			if(message instanceof ServerResponse){
				ServerResponse response = (ServerResponse) message;
				if(response.getJson().getBoolean(ServerResponse.successKey)){
					// Only replies with exactly this action are listed. The data object is
					// replaced by its BillList array, so onDataLoaded receives the array along
					// with dateKey.
					if(" ACT_ProductBuyDetailReport".equals(response.getAction())){
						JSONArray data = response.getJson().getJSONObject(ServerResponse.dataKey).getJSONArray("BillList");
						response.getJson().put(ServerResponse.dataKey, data);
						onDataLoaded(response,BuyDetailAdapter.dateKey);
					}
				}else{
					// A failed reply shows the server's message in a dialog; a message that is not
					// a ServerResponse is ignored.
					sendMessageToActivity(response.getJson().getString(ServerResponse.messageKey), MessageType.SHOW_DIALOG);
				}
			}
		}
		catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back first closes an open search box and only leaves the screen when none is shown.
			if(titleBar.getSearchIsShow())
			{
				titleBar.hideSearch();
				return true;
			}
			else
			{
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/** The product picture: shows it large. */
	static class ProductImageClickListener implements View.OnClickListener {
		final BuyProductDetailListActivity activity;
		final String url;

		ProductImageClickListener(BuyProductDetailListActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			activity.showProductImage(url);
		}
	}

	/** The search button: opens the search box, or closes it and lists the running again. */
	static class BuyProductSearchListener implements View.OnClickListener {
		final BuyProductDetailListActivity activity;

		BuyProductSearchListener(BuyProductDetailListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, "搜索单号");
				return;
			}
			activity.titleBar.hideSearch();
			activity.reload();
		}
	}
}
