/*
 * Shows one outbound stock bill. initView sends the SOB state query and the detail query. The
 * shared handle callback routes each successful reply by its action name. bindDetail copies every
 * product into a string map in productList, fills the header, client, logistics and shipping
 * fields, then renders the first page. Each tap on load-more adds 15 more rows. The nested
 * listeners keep the activity and read ioId and the send fields only when clicked, so bindDetail
 * must have run before those fields hold bill data.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.adapter.LogisticsFields;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.IOBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IOOutDetailActivity extends BaseActivity implements View.OnClickListener{

	private String className = "IOOutDetailActivity";

	BorrowInService ioStateBusiness = null;
	IOBusiness ioDetailBusiness = null;

	/**
	 * One Map per product, built by bindDetail with every value converted through objectToString;
	 * loadNextPage reads it by index.
	 */
	public List productList = new ArrayList();

	private TitleBarView titleBarView = null;

	List itemViews = null;
	String ioId = "";
	JSONObject detailJson = null;

	/**
	 * While true, the next SOB state reply goes to handleStateResponse, which may open the edit
	 * screen, instead of only storing state.
	 */
	private boolean pendingEdit = false;

	/**
	 * Filled by bindDetail from the bill JSON. sendContact only decides whether the send block is
	 * visible; the other three are passed on by SendInfoClickListener.
	 */
	String sendName = "";
	String sendContact = "";
	String sendAddress = "";
	String sendPhone = "";

	/**
	 * Set by loadNextPage; refreshLoadMore shows the load-more button only while this is true.
	 */
	public boolean hasMore = false;
	LinearLayout listLayout = null;
	/**
	 * Number of 15-row pages already rendered; it is 0 until bindDetail renders the first page.
	 */
	int pageIndex = 0;

	String extraText = "";

	/**
	 * Wires the views and fires both queries. The replies arrive later in handle, so fields such
	 * as ioId must be set here before any reply is bound.
	 */
	private void initView(){
		ioStateBusiness = new BorrowInService(this);
		ioDetailBusiness = new IOBusiness(this);

		listLayout = (LinearLayout)findViewById(R.id.listView);

		itemViews = new ArrayList();
		listLayout.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);

		querySOBState();

		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("出库单详细");

		// Stays true when the caller passed no CanOperate extra.
		boolean canOperate = true;
		if(getIntent().hasExtra("CanOperate"))
			canOperate = getIntent().getBooleanExtra("CanOperate",true);

		if(canOperate && PermissionUtil.hasPermission(this.outMenuId, PermissionUtil.PRINT))
			titleBarView.setRightFirstButton(R.drawable.title_preview_btn,
					new PrintPreviewListener(this),"打印预览");


		ioId = getIntent().getStringExtra("IOId");
		try {
			// The reply comes back through handle under ACT_QUERY_IO_DETAIL and is bound by
			// bindDetail.
			ioDetailBusiness.queryIODetail("1", ioId);
		}
		catch (JSONException e) {
            e.printStackTrace();
		}

		// bindDetail checks the button again against the bill state and CanOperate. It can hide
		// the button but never make it visible again.
		if(PermissionUtil.hasPermission(outMenuId, PermissionUtil.DELETE))
			findViewById(R.id.delete_io).setOnClickListener(this);
		else
			findViewById(R.id.delete_io).setVisibility(View.GONE);

		findViewById(R.id.send_goods_ll).setOnClickListener(new SendInfoClickListener(this));
	}

	private void refreshLoadMore(){
		if(hasMore)
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.load_more).setVisibility(View.GONE);
	}
	/**
	 * Renders rows from (pageIndex-1)*15 up to pageIndex*15, clamped to the list size. With 32
	 * products: page 1 shows rows 0–14 with more pending, page 2 shows 15–29, and page 3 (end 45 ≥
	 * 32) shows 30–31 and hides the button. An empty list renders nothing and hides it.
	 */
	private void loadNextPage(){
		pageIndex++;
		int endIndex = pageIndex * 15;
		int size = productList.size();
		if(size <= endIndex){
			hasMore = false;
		}
		else{
			hasMore = true;
			size = endIndex;
		}
		refreshLoadMore();

		int startIndex = (pageIndex - 1) * 15;
		for(int i=startIndex;i<size;i++)
		{
			View listView = getLayoutInflater().inflate(R.layout.io_out_detail_product_list_item, null);
			itemViews.add(listView);
			final Map dataMap = (Map)productList.get(i);

			// Only the very first row of the list drops its top divider; rows that start later
			// pages keep theirs.
			if(i == 0 ) {
				listView.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else {
				listView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			((TextView)listView.findViewById(R.id.productName)).setText(String.valueOf(dataMap.get(IOKeys.PRODUCT_NAME)));
			TextView productCode = ((TextView)listView.findViewById(R.id.product_id));

			// The map must hold PRODUCT_CODE, IO_COUNT and FORMAT_COUNT, because toString and
			// equals are called on them directly.
			String pcode = dataMap.get(IOKeys.PRODUCT_CODE).toString();
			productCode.setText(pcode);
			double iocount = StringUtils.toDouble(dataMap.get(IOKeys.IO_COUNT).toString());

			String ioCnt = dataMap.get(IOKeys.IO_COUNT).toString(); //数量
			// When FORMAT_COUNT is "1", the count is parsed to a double and formatted again by
			// objectToString; otherwise the raw string is shown.
			if (dataMap.get(IOKeys.FORMAT_COUNT).equals("1"))
			{
				ioCnt = StringUtils.objectToString(Double.valueOf(iocount));
			}
			((TextView)listView.findViewById(R.id.iocount)).setText(ioCnt + StringUtils.toSafeString((String)dataMap.get(IOKeys.UNIT_NAME)));
			
			
			// 有套装类型时显示套装标记
			String produceTypeCode = PermissionUtil.getMapValue(dataMap, "PTId");
			// A non-empty PTId marks a package row. The same value makes ProductItemClickListener
			// open the package screen.
			if(StringUtils.isNotEmpty(produceTypeCode))
				listView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			else{
				listView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			
			
			listView.findViewById(R.id.item_main).setOnClickListener(
					new ProductItemClickListener(this, produceTypeCode, dataMap, pcode));
			listLayout.addView(listView);
		}
	}

	/**
	 * Every call appends to productList without clearing it, then renders the next page. This fits
	 * a single reply per screen.
	 */
	public void bindDetail(ServerResponse data) throws JSONException{
		detailJson = data.getData().getJSONObject(ServerResponse.KEY_DATA);

		JSONArray products = detailJson.getJSONArray(IOKeys.PRODUCT_LIST);
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			Map childData = new HashMap();

			// Copies every key, so the row code and the click listener can read any field of the
			// product by its JSON name.
			Iterator<String> it = product.keys();

			while(it.hasNext()) {
				String k = it.next();
				Object value = product.get(k);
				childData.put(k, StringUtils.objectToString(value));
			}
			productList.add(childData);
		}

		((FormEditText)findViewById(R.id.ioNo)).setText(detailJson.getString(IOKeys.IO_NO));
		((FormEditText)findViewById(R.id.busiNo)).setText(detailJson.getString(IOKeys.BUSI_NO));//单据号码
		String warehouseId = detailJson.getString(IOKeys.WAREHOUSE_ID);
		String ioState = detailJson.getString(IOKeys.IO_STATE);
		((FormEditCanRunText)findViewById(R.id.warehouse)).setText(PermissionUtil.getWarehouseText(detailJson.getString(IOKeys.WAREHOUSE_NAME),warehouseId));

		// The client row appears only when the name key is present and non-empty. CLIENT_TYPE "1"
		// gets the customer label; any other value gets the supplier label.
		if(detailJson.has(IOKeys.CLIENT_NAME) && StringUtils.isNotEmpty(detailJson.getString(IOKeys.CLIENT_NAME))){
			if("1".equals(detailJson.getString(IOKeys.CLIENT_TYPE)))
				((FormEditText)findViewById(R.id.supplier)).setLabel("客户");
			else
				((FormEditText)findViewById(R.id.supplier)).setLabel("供应商");
			((FormEditText)findViewById(R.id.supplier)).setText(detailJson.getString(IOKeys.CLIENT_NAME));
		}
		else
			findViewById(R.id.supplier).setVisibility(View.GONE);

		String wl_company = "";
		String wl_no = "";
		String wl_fee = "";
		String wl_account = "";
		
		// Logistics keys are optional and default to empty text. The other fields here use
		// getString without has, so a missing key throws JSONException, which handle catches.
		if(detailJson.has(LogisticsFields.LOGISTICS_COMPANY))
			wl_company = detailJson.getString(LogisticsFields.LOGISTICS_COMPANY);
		if(detailJson.has(LogisticsFields.LOGISTICS_NO))
			wl_no = detailJson.getString(LogisticsFields.LOGISTICS_NO);
		if(detailJson.has(LogisticsFields.LOGISTICS_FEE))
			wl_fee = detailJson.getString(LogisticsFields.LOGISTICS_FEE);
		if(detailJson.has(LogisticsFields.LOGISTICS_ACCOUNT))
			wl_account = detailJson.getString(LogisticsFields.LOGISTICS_ACCOUNT);

		((FormEditText)findViewById(R.id.wl_company)).setText(wl_company);
		((FormEditText)findViewById(R.id.wl_no)).setText(wl_no); //物流单号
		((FormEditText)findViewById(R.id.wl_fee)).setText(wl_fee); //物流费用
		((FormEditText)findViewById(R.id.wl_account)).setText(wl_account);
		
		((FormEditText)findViewById(R.id.operUser)).setText(detailJson.getString(IOKeys.OPER_USER));
		((FormEditText)findViewById(R.id.busiDate)).setText(detailJson.getString(IOKeys.BUSI_DATE)); //表单日期
		((FormEditText)findViewById(R.id.createUser)).setText(detailJson.getString(IOKeys.CREATE_USER));
		((FormEditText)findViewById(R.id.createDate)).setText(detailJson.getString(IOKeys.CREATE_DATE));

		((EditText)findViewById(R.id.remark)).setText(StringUtils.toSafeString(detailJson.getString(IOKeys.REMARK)));

		boolean canOperate = true;
		if(getIntent().hasExtra("CanOperate"))
			canOperate = getIntent().getBooleanExtra("CanOperate",true);

		// Only a bill whose IO_STATE is "0" keeps the delete click. This only sets the listener
		// and never changes visibility, so a button hidden for lack of permission stays hidden.
		if("0".equals(ioState) && canOperate)
			findViewById(R.id.delete_io).setOnClickListener(this);
		else
			findViewById(R.id.delete_io).setVisibility(View.GONE);

		sendName = detailJson.getString(IOKeys.SEND_NAME);
		sendContact = detailJson.getString(IOKeys.SEND_CONTACT);
		sendAddress = detailJson.getString(IOKeys.SEND_ADDRESS);
		sendPhone = detailJson.getString(IOKeys.SEND_PHONE);

		//如果收货相关信息均未填写，则收货信息不显示
		if(StringUtils.isNotEmpty(sendContact)||StringUtils.isNotEmpty(sendPhone)||StringUtils.isNotEmpty(sendAddress))
			findViewById(R.id.send_goods_ll).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.send_goods_ll).setVisibility(View.GONE);
		
		// Runs last, after productList is filled, so the first 15 rows can be drawn.
		loadNextPage();
	}

	/**
	 * Stores the state sent by the server, then lets canChangeStore decide; only when it returns
	 * true does the edit screen open for this bill.
	 */
	public void handleStateResponse(ServerResponse data)
			throws JSONException {
		state = data.getData().getInt(ServerResponse.KEY_DATA);

		if(canChangeStore(this,false)){
			Intent intent = new Intent();
			intent.setAction(IntentActions.IO_OUT_EDIT);
			intent.putExtra("IOId", ioId);
			startActivity(intent);
		}
	}

	/**
	 * Handles only ServerResponse results. A failed reply shows the server message as a dialog,
	 * and a JSONException is only printed, leaving the screen partly bound.
	 */
	@Override
	public void handle(Object result, MessageType messageType) {
		try {
			if (result instanceof ServerResponse) {
				ServerResponse data = (ServerResponse) result;
				if (data.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {//如果返回成功
					if (IOBusiness.ACT_QUERY_IO_DETAIL.equals(data.getActionName()))
					{
						bindDetail(data);
					}
					else if(BorrowInService.ACT_QUERY_SOB_STATE.equals(data.getActionName()))
					{
						if(pendingEdit){
							handleStateResponse(data);
							// Cleared after use, so later state replies only update state.
							pendingEdit = false;
						}
						else{
							state = data.getData().getInt(ServerResponse.KEY_DATA);
						}
					}
					else if (IOBusiness.ACT_CANCEL_IO.equals(data.getActionName()))
					{
						// After a successful void, the delete button is hidden and the static
						// needReload flag is set for the tab list.
						sendMessageToActivity(data.getData().getString(ServerResponse.KEY_MESSAGE),
								MessageType.SHOW_DIALOG);
						findViewById(R.id.delete_io).setVisibility(View.GONE);
						BaseTabListActivity.needReload = true;
					}
				}
				else {
					sendMessageToActivity(data.getData().getString(ServerResponse.KEY_MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
            e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.load_more:
			loadNextPage();
			break;
		case R.id.delete_io:
			// The base class check runs before the confirm dialog appears; if it fails, no dialog
			// is shown.
			if(this.canChangeStore())
				confirm("确定要作废这条单据么？", new VoidConfirmListener(this));
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 引进本类的布局
		super.onCreate(savedInstanceState);
		setContentView(R.layout.io_out_detail);
		initView();
	}

	/** "打印预览" of the out bill. */
	static class PrintPreviewListener implements View.OnClickListener {
		final IOOutDetailActivity a;

		PrintPreviewListener(IOOutDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.PRINT_PREVIEW);
			// The preview screen gets the bill kind and this bill's id.
			intent.putExtra("Status", "IOOut");
			intent.putExtra("BillKey", a.ioId);
			a.startActivity(intent);
		}
	}

	/** "发货信息": shows who the goods go to. */
	static class SendInfoClickListener implements View.OnClickListener {
		final IOOutDetailActivity a;

		SendInfoClickListener(IOOutDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.SEND_GOODS_INFO);
			intent.putExtra(IOKeys.LINK_MAN, a.sendName);
			intent.putExtra(IOKeys.LINK_TEL, a.sendPhone);
			intent.putExtra(IOKeys.RECEIVE_ADDRESS, a.sendAddress);
			a.startActivity(intent);
		}
	}

	/** A product row of the out bill: opens its detail (a package row shows its products). */
	static class ProductItemClickListener implements View.OnClickListener {
		final IOOutDetailActivity a;
		final String ptId;
		final Map item;
		final String productCode;

		ProductItemClickListener(IOOutDetailActivity a, String ptId, Map item, String productCode) {
			this.a = a;
			this.ptId = ptId;
			this.item = item;
			this.productCode = productCode;
		}

		/**
		 * A package row passes its name and PackageDetail in detail mode. Any other row passes the
		 * bill id, Type "2", product id and detail id.
		 */
		public void onClick(View v) {
			Intent intent;
			if (StringUtils.isNotEmpty(ptId)) {
				intent = new Intent(IntentActions.OUT_PRODUCT_PACKAGE_EDIT);
				intent.putExtra("IsDetail", true);
				intent.putExtra("ProductName", PermissionUtil.getMapValue(item, IOKeys.PRODUCT_NAME));
				intent.putExtra("PackageDetail", PermissionUtil.getMapValue(item, "PackageDetail"));
			} else {
				intent = new Intent(IntentActions.IO_DETAIL_PRODUCT);
				intent.putExtra("BillId", a.ioId);
				intent.putExtra("Type", "2");
				intent.putExtra("ProductId", PermissionUtil.getMapValue(item, IOKeys.PRODUCT_ID));
				intent.putExtra("BusiDetailId", PermissionUtil.getMapValue(item, IOKeys.DETAIL_ID));
			}
			a.startActivity(intent);
		}
	}

	/** OK of "确定要作废这条单据么？": voids the out bill. */
	static class VoidConfirmListener implements DialogInterface.OnClickListener {
		final IOOutDetailActivity a;

		VoidConfirmListener(IOOutDetailActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The dialog is dismissed before the void request is sent to the server.
			dialog.dismiss();
			a.ioDetailBusiness.cancelIOOut(a.ioId);
		}
	}
}
