/*
 * Shows one sale return bill read-only and lets the user void it. onCreate sets the layout and
 * calls initView. initView checks permissions, sets up the title bar and asks BorrowInService for
 * the account-set state and the bill detail. The service answers through handle, which passes the
 * detail to fillDetail. fillDetail fills the header fields, stores each detail row in itemList and
 * renders rows 15 at a time through showNextPage. The delete button asks for confirmation and then
 * sends the write-back request, whose answer also returns through handle.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.adapter.PurchasedReturnFields;
import com.obbedor.wise.seller.adapter.ReturnFields;
import com.obbedor.wise.seller.adapter.ReturnItemKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 销售退货详情
 *
 */
public class SaleReturnDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in initView. Its query and write-back requests answer asynchronously through handle,
	 * and its queryInput feeds the print and share buttons.
	 */
	BorrowInService saleReturnService = null;
	/**
	 * Every detail row of the bill as a map of field name to string value, filled once by
	 * fillDetail and read page by page by showNextPage.
	 */
	public List<Map<String,Object>> itemList = new ArrayList<Map<String,Object>>();
	private TitleBarView titleBar = null;
	List<View> itemViews = null;
	String returnId = "";
	int saleType = 0; //零售、批发
	JSONObject returnJson = null;
	/**
	 * Read from the "CanOperate" intent extra, which defaults to true. When false, no print, share
	 * or delete controls are offered.
	 */
	private boolean canOperate = true;
	String clientName = "";
	String clientCode = "";
	
	String billNo = "";
	String isOpenTaxRate = "";
	/**
	 * Set by showNextPage: true while itemList holds rows beyond the last page shown, and it
	 * drives the load-more button.
	 */
	public boolean hasMore = false;
	LinearLayout itemListLayout = null;
	/**
	 * Count of 15-row pages already rendered, so 0 means none yet. Each showNextPage call adds
	 * one.
	 */
	int pageIndex = 0;
	
	int isRealTimeIO = 0;//是否即时出入库
	
	/**
	 * Runs before any server data exists, so it only prepares the screen and issues the requests;
	 * all bill fields are filled later by fillDetail.
	 */
	private void initView(){
		
		// Without the view permission the activity shows a toast and finishes at once, and no
		// request is sent.
		if(!PermissionUtil.hasPermission(saleReturnMenuId, PermissionUtil.PERM_VIEW))
		{
			ToastUtil.showToast(baseContext,
					getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
			return;
		}
		itemListLayout = (LinearLayout) findViewById(R.id.listView);
		itemViews = new ArrayList<View>();
		
		itemListLayout.removeAllViews();
		
		findViewById(R.id.load_more).setOnClickListener(this);
		
		// Its reply reaches handle, which stores the returned integer in the state field.
		querySOBState();
		
		canOperate = getIntent().getBooleanExtra("CanOperate", true);
		
		saleReturnService = new BorrowInService(this);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("销售退货详细");
		
		if(canOperate)
		{

			// The print and share buttons each need their own permission; either one may be
			// present without the other.
			if(PermissionUtil.hasPermission(saleReturnMenuId,PermissionUtil.PERM_PRINT))
			{
				titleBar.setRightFirstButton(R.drawable.title_preview_btn,new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							PermissionUtil.printBill(SaleReturnDetailActivity.this, BillType.SaleReturnBill, saleReturnService.queryInput());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},"打印");	
			}
			if(PermissionUtil.hasPermission(saleReturnMenuId,PermissionUtil.PERM_SHARE))
			{
				titleBar.setRightSecondButton(R.drawable.title_share_btn,new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							PermissionUtil.shareBill(SaleReturnDetailActivity.this, BillType.SaleReturnBill, saleReturnService.queryInput());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},"分享");
			}

			// Hides the delete button early for users without delete permission. fillDetail
			// decides its final visibility again once the bill state is known.
			if(!PermissionUtil.hasPermission(saleReturnMenuId,PermissionUtil.PERM_DELETE))
			{
				findViewById(R.id.delete_sale).setVisibility(View.GONE);
			}
			
		}
		else
		{
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}
		
		// The reply to this detail query reaches handle and then fillDetail.
		returnId = getIntent().getStringExtra("ReturnId");
		try {
			saleReturnService.querySaleReturnDetail(returnId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must be called after hasMore changes so the load-more button matches it.
	 */
	private void updateLoadMoreButton() 
	{
		if (hasMore) 
		{
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		} 
		else 
		{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}
	
	//每页显示15条明细
	private void showNextPage() 
	{
		// The page end e is pageIndex*15, cut to itemList.size(). With 40 rows, calls show rows
		// 0-14 and 15-29 with hasMore true, then 30-39 with hasMore false. With 0 rows, e becomes
		// 0, no row is added and the button hides.
		pageIndex ++;
		int e = pageIndex * 15;
		int itemSize = itemList.size();
		
		if(itemSize <= e)
		{
			e = itemSize;
			hasMore = false;
		}
		else
			hasMore = true;
		
		updateLoadMoreButton();
		
		int s = (pageIndex - 1) * 15;
		for(;s < e;s++)
		{
			View itemView = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
			itemViews.add(itemView);
			final Map<String,Object> m = itemList.get(s);
			// The top divider is hidden only on the very first row of the whole list, not on the
			// first row of later pages.
			if( s == 0)
			{
				itemView.findViewById(R.id.top_line).setVisibility(View.GONE);
			}
			else
			{
				itemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			((TextView) itemView.findViewById(R.id.productName)).setText(String
					.valueOf(m.get(ProductKeys.PRODUCT_NAME)));
			
			TextView txtProductId = ((TextView) itemView.findViewById(R.id.product_id));
			
			// Every row must carry PRODUCT_ID, PRODUCT_NAME, TOTAL_AMT, PRICE, COUNT and
			// COUNT_FORMAT_FLAG, because their values are dereferenced directly.
			final String productId = m.get(ProductKeys.PRODUCT_ID).toString();
			txtProductId.setText(productId);
			
			((TextView) itemView.findViewById(R.id.totalAmt))
					.setText(StringUtils.formatAmount(m.get(BorrowKeys.TOTAL_AMT).toString()));
			((TextView) itemView.findViewById(R.id.price))
					.setText(StringUtils.formatAmount(m.get(ProductKeys.PRICE).toString()));
			double count = StringUtils.toDouble(m.get(ProductKeys.COUNT).toString());
			String productCount = m.get(ProductKeys.COUNT).toString();
			// When the flag is "1", the count is shown through formatCount; otherwise the raw
			// string from the server is kept.
			if(m.get(ProductKeys.COUNT_FORMAT_FLAG).equals("1"))
				productCount = StringUtils.formatCount(count);
			
			String unitName = PermissionUtil.getMapValue(m, ProductKeys.PRODUCT_UNIT_NAME);
			// Falls back to a "UnitName" key when the product unit name is empty.
			if(StringUtils.isEmpty(unitName) && m.containsKey("UnitName"))
				unitName = m.get("UnitName").toString();
			
			((TextView) itemView.findViewById(R.id.count))
					.setText(productCount+StringUtils.nullToEmpty(unitName));
			
			// A non-empty PTId marks the row as a package item: the package badge shows, and PTId
			// is used instead of the product id on click.
			final String ptId = PermissionUtil.getMapValue(m, "PTId");
			if(StringUtils.isNotEmpty(ptId))
				itemView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			else
				itemView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			
			// The click handler captures productId, ptId and the row map as final locals, so each
			// row keeps its own values.
			itemView.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put(ProductKeys.PRODUCT_ID, productId);
						jsonObj.put(ProductKeys.PRODUCT_NAME, m.get(ProductKeys.PRODUCT_NAME));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(StringUtils.isNotEmpty(ptId))
					{
						PermissionUtil.saveItemTranceOrder(jsonObj, "PTId", ptId);
					}
					else
					{
						PermissionUtil.saveItemTranceOrder(jsonObj, ProductKeys.PRODUCT_ID, productId);
					}
				}
			});
			
			itemListLayout.addView(itemView);
		}	
		
		
	}
	
	/**填充销售退货详细信息
	 * @param response
	 * @throws JSONException
	 */
	public void fillDetail(ServerResponse response) throws JSONException{
		// Assumes the response holds a DATA object with IsRealTimeIO and DETAIL_LIST; a missing
		// one throws JSONException, which handle catches and prints.
		returnJson = response.getData().getJSONObject(ServerResponse.DATA);
		
		isRealTimeIO = returnJson.getInt("IsRealTimeIO");
		
		JSONArray jsonItemArray = returnJson.getJSONArray(ProductKeys.DETAIL_LIST);
		
		// Each detail object is flattened into a map whose values are all converted to strings
		// through valueToString.
		for(int i=0;i<jsonItemArray.length();i++)
		{
			JSONObject returnItemJson = jsonItemArray.getJSONObject(i);
			Map<String,Object> saleItemMap = new HashMap<String, Object>();
			Iterator<String> jsonKeys = returnItemJson.keys();
			while(jsonKeys.hasNext())
			{
				String key = jsonKeys.next();
				String value = StringUtils.valueToString(returnItemJson.get(key));
				saleItemMap.put(key, value);
			}
			itemList.add(saleItemMap);
		}
		
		billNo = PermissionUtil.getJsonValue(returnJson,ReturnFields.BILL_NO);
		((FormEditText) findViewById(R.id.billNo)).setText(PermissionUtil.getJsonValue(returnJson,ReturnFields.BILL_NO));
		// SALE_TYPE is optional; when absent saleType keeps 0 and the field reads as retail.
		if(returnJson.has(ProductKeys.SALE_TYPE))
			saleType = returnJson.getInt(ProductKeys.SALE_TYPE);
		((FormEditText) findViewById(R.id.sale_type))
				.setText(saleType == 0 ? "零售" : "批发");
		
		// The sale number field shows only when SALE_NO exists and is non-empty; otherwise its
		// layout visibility is left as is.
		if(returnJson.has(ProductKeys.SALE_NO) && StringUtils.isNotEmpty(returnJson.getString(ProductKeys.SALE_NO)))
		{
			((FormEditText) findViewById(R.id.saleNo)).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.saleNo)).setText(returnJson.getString(ProductKeys.SALE_NO));
		}

		((FormEditCanRunText) findViewById(R.id.warehouse)).setText(PermissionUtil
				.combineBranchName(PermissionUtil.getJsonValue(returnJson, "WarehouseBranchName")
				,PermissionUtil.getJsonValue(returnJson, ProductKeys.WAREHOUSE_NAME)));
		
		clientName = PermissionUtil.getJsonValue(returnJson,ProductKeys.CLIENT_NAME);
		clientCode = PermissionUtil.getJsonValue(returnJson,ProductKeys.CLIENT_CODE);
		((FormEditText) findViewById(R.id.client)).setText(PermissionUtil.getJsonValue(returnJson,ProductKeys.CLIENT_NAME));
		((FormEditText) findViewById(R.id.totalAmt)).setText(PermissionUtil.getJsonValue(returnJson,ReturnItemKeys.TOTAL_AMT));
		
		String taxRateStr = "";
		// A missing TAX_AMT counts as "0".
		if(returnJson.has(ProductKeys.TAX_AMT))
			taxRateStr = returnJson.getString(ProductKeys.TAX_AMT);
		else
			taxRateStr = "0";
		
		if(returnJson.has("IsOpenTaxRate"))
			isOpenTaxRate = returnJson.getString("IsOpenTaxRate");
		
		// With no IsOpenTaxRate flag, tax shows only when it is non-zero.
		if(StringUtils.isEmpty(isOpenTaxRate))
		{
			if((StringUtils.isNotEmpty(taxRateStr)) && (StringUtils.toDouble(taxRateStr).doubleValue() != 0))
			{
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxRateStr);
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}
			else
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
		}
		else
		{
			// With the flag present, tax hides only when the flag is not "1" and the amount is 0.
			// For example, flag "1" with tax "0" still shows "0".
			if(!"1".equals(isOpenTaxRate) && 0 == StringUtils.toDouble(taxRateStr).doubleValue()){
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
			else{
				((FormEditText)findViewById(R.id.taxAmt)).setText(taxRateStr);
				((FormEditText)findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}	
		}
		// OTHER_FEE is optional and shows empty when absent.
		String otherFee = returnJson.has(ProductKeys.OTHER_FEE) ? returnJson.getString(ProductKeys.OTHER_FEE) : "";
		((FormEditText)findViewById(R.id.otherFee)).setText(otherFee);
		
		((FormEditText) findViewById(R.id.fareceAmt)).setText(PermissionUtil.getJsonValue(returnJson, ProductKeys.RECEIVABLE_AMT));
		((FormEditText) findViewById(R.id.realAmt)).setText(PermissionUtil.getJsonValue(returnJson, "RealPayAmt"));

		((FormEditText) findViewById(R.id.busiDate)).setText(PermissionUtil.getJsonValue(returnJson,PurchasedReturnFields.BUSI_DATE).substring(0, 10));

		((FormEditText) findViewById(R.id.account)).setText(PermissionUtil.getJsonValue(returnJson,ProductKeys.ACCOUNT_NAME));

		String operUser =PermissionUtil.getJsonValue(returnJson,BorrowKeys.OPER_USER);
		String goodsReturnUserType = PermissionUtil.getJsonValue(returnJson,"ReturnUserType");
		
		// User type 2 hides the warehouse and adds no suffix to the operator. Other users get the
		// employee suffix for an empty or "0" ReturnUserType, the guide suffix for "1", and none
		// for any other value.
		int userType = PermissionUtil.getUserType();
		//用户类型为2时隐藏仓库
		if(2 == userType){
			findViewById(R.id.warehouse).setVisibility(View.GONE);
		}
		else{
			if( StringUtils.isEmpty(goodsReturnUserType) || "0".equals(goodsReturnUserType) )
			{
				operUser += "（员工）";
			}
			else if("1".equals(goodsReturnUserType))
			{
				operUser += "（导购员）";
			}
		}
		

		((FormEditText) findViewById(R.id.operUser)).setText(operUser);

		((FormEditText) findViewById(R.id.createUser)).setText(PermissionUtil.getJsonValue(returnJson,ProductKeys.CREATE_USER));
		((FormEditText) findViewById(R.id.createDate)).setText(PermissionUtil.getJsonValue(returnJson,ProductKeys.CREATE_DATE));
		((EditText) findViewById(R.id.remark)).setText(StringUtils.nullToEmpty(PermissionUtil.getJsonValue(returnJson,BorrowKeys.REMARK)));
		
		// Renders the first page; it must follow the itemList loop above, or the page would be
		// built from an empty list.
		showNextPage();
		
			// Voiding is offered only for a bill in state "0", opened without the "ReceivePay"
			// extra, with canOperate true and delete permission. The click listener is attached
			// only in that case.
			if("0".equals(PermissionUtil.getJsonValue(returnJson,ProductKeys.BILL_STATE)) && !getIntent().hasExtra("ReceivePay") && canOperate && PermissionUtil.hasPermission(saleReturnMenuId,PermissionUtil.PERM_DELETE)){
				findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
				findViewById(R.id.delete_sale).setOnClickListener(this);
			}
			else
			{
				findViewById(R.id.delete_sale).setVisibility(View.GONE); 
			}
		
	}
	
	/**
	 * Responses that are not ServerResponse are ignored. A failed response of any action shows its
	 * message in a dialog.
	 */
	@Override
	public void handle(Object response, MessageType messageType) {
		try {

			if (response instanceof ServerResponse) {
				ServerResponse result = (ServerResponse) response;
				if (result.getData().getBoolean(ServerResponse.IS_SUCCESS)) 
				{
					if (BorrowInService.ACT_QUERY_SALE_RETURN_DETAIL.equals(result.getActionName())) 
					{
						fillDetail(result);
					}
					else if(BorrowInService.ACT_QUERY_SOB_STATE.equals(result.getActionName()))
					{
						state = result.getData().getInt(ServerResponse.DATA);
					}
					else if("ACT_SaleReturn_WriteBackSaleReturn".equals(result.getActionName()))
					{
						ToastUtil.showToast(this, result.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						findViewById(R.id.delete_sale).setVisibility(View.GONE);
						// Result code 1 is set only when the screen was opened with the
						// "IsFromSaleDetail" extra.
						if(getIntent().hasExtra("IsFromSaleDetail")){
							setResult(1);
						}
					}
				} else
					sendMessageToActivity(result.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * The layout must be set before initView, since initView looks up its views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_return_detail);

		initView();
	}



	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
		case R.id.more_btn:
			Button moreBtn = (Button) findViewById(R.id.more_btn);
			((LinearLayout) findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
			moreBtn.setVisibility(Button.GONE);
			break;
		case R.id.load_more:
			showNextPage();
			break;
		case R.id.delete_sale:
			// The confirmation dialog appears only when canChangeStore allows it; otherwise the
			// click does nothing.
			if(canChangeStore())
			{
				confirm("确定要作废这条单据么？", new onConfirm() {
					@Override
					public void onClickOk() {
						try {
							saleReturnService.writeBackSaleReturn(returnId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onClickCancel() {
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/** Bill type codes of the print preview and the share text. */
	static final class BillType {
		static final String SaleReturnBill = "2";
	}

	/**
	 * The answer of a confirm dialog: its OK button calls onClickOk, any other button
	 * onClickCancel.
	 */
	interface onConfirm extends DialogInterface.OnClickListener {
		void onClickOk();

		void onClickCancel();

		/**
		 * Only the positive button counts as OK; negative, neutral or any other value runs
		 * onClickCancel.
		 */
		@Override
		default void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				onClickOk();
			else
				onClickCancel();
		}
	}
}
