/*
 * Shows one stock-transfer document fetched by its id, lists its product lines fifteen at a time,
 * and lets the user void it or copy it into a new one. initView checks view permission, decides
 * from the CanOperate extra and the add and delete permissions which buttons appear, then asks
 * BorrowInService for the document. Answers come back through handle, which routes each one by its
 * action name to showTransferDetail, openEditActivity or the void result. showTransferDetail turns
 * each product into a map of strings in productList and draws the first page; each load-more click
 * adds the next page. The copy button sets needsStoreCheck before querying state, so the next
 * state answer opens the editor instead of only being stored.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.adapter.TransferJsonKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferDetailActivity extends BaseActivity implements OnClickListener{
	private String tag = "TransferDetailActivity";
	/**
	 * One code governs every PermissionUtil check on this screen: view, add and delete.
	 */
	private String permissionCode = "100302";
	//调拨服务实例
	BorrowInService transferService = null;
	/**
	 * Holds one Map per product line, with every value turned into a string. showTransferDetail
	 * fills it and loadNextPage reads it by index.
	 */
	public List productList = new ArrayList();
	private TitleBarView titleBarView = null;
	
	/**
	 * Taken from the CanOperate extra, default true. When false, the copy button is never added
	 * and the void button stays hidden.
	 */
	private boolean canOperate = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_detail);
		initView();
	}
	
	private void initView(){
		// Without view permission the screen closes before any view or service is set up, so
		// nothing is queried.
		if(!PermissionUtil.hasPermission(permissionCode, PermissionUtil.VIEW_PERM)){
			ToastUtil.showToast(TransferDetailActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
			return;
		}
		listContainer = (LinearLayout)this.findViewById(R.id.listView);
		productViews = new ArrayList();        
    	listContainer.removeAllViews();
    	this.findViewById(R.id.load_more).setOnClickListener(this);
		
		// needsStoreCheck is still false here, so any state answer handled now is only stored in
		// state and does not open the editor.
		querySOBState();
		canOperate = getIntent().getBooleanExtra("CanOperate", true);
		
		transferService = new BorrowInService(this);
		titleBarView = (TitleBarView)findViewById(R.id.titleBar);
		titleBarView.setTitle("调拨详细");
		if(canOperate){
			if(PermissionUtil.hasPermission(permissionCode, PermissionUtil.ADD_PERM)){
	       		titleBarView.setRightButton(R.drawable.title_copy_btn, new CopyNewClickListener(TransferDetailActivity.this),"复制新增");
	    	}
			
			// This only hides the button early. showTransferDetail decides its final visibility
			// once the document's state is known.
			if(!PermissionUtil.hasPermission(permissionCode, PermissionUtil.DELETE_PERM)){
				this.findViewById(R.id.delete_tran).setVisibility(View.GONE);
			}
		}else{
			this.findViewById(R.id.delete_tran).setVisibility(View.GONE);
		}
			// Reused later as the document key by item clicks, the copy flow and the void request.
			tranId = getIntent().getStringExtra("TranId");
			try {
				// handle renders the reply when its action is ACT_Transfer_QueryTransferById.
				transferService.queryTransferById(tranId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	private void updateLoadMoreVisibility(){
		if(hasMore){
			this.findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}else{
			this.findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}
    /**
     * pageIndex counts pages already drawn. The end index is capped at the list size, which also
     * settles hasMore. Example with 32 lines: the first call draws rows 0–14 and keeps the button
     * (32 > 15); the second draws 15–29; the third caps 45 to 32, draws 30–31 and hides the
     * button. With exactly 15 lines, the first call already hides it. With an empty list, nothing
     * is drawn.
     */
    private void loadNextPage() {
		pageIndex = pageIndex + 1;
		int itemsum = pageIndex * 15;
		int listSize = productList.size();
		
		if(listSize <= itemsum){
			itemsum = listSize;
			hasMore = false;
		}else{
			hasMore = true;
		}
		updateLoadMoreVisibility();
		for(int i = (pageIndex-1) * 15; i < itemsum; i++)
    	{
			View v = getLayoutInflater().inflate(R.layout.tran_product_list_item, null);
			productViews.add(v);
    		Map product = (Map)productList.get(i);

    		// Only row 0 of the whole list lacks a top line, so rows added by later pages keep
    		// their separator.
    		if (i==0)
            	v.findViewById(R.id.top_line).setVisibility(View.GONE);
            else
            	v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
    		TextView productName = (TextView)v.findViewById(R.id.productName);
    		productName.setText(String.valueOf(product.get(ProductKeys.PRODUCT_NAME)));
    		
    		TextView productId = (TextView)v.findViewById(R.id.product_id);
    		String proId = product.get(TransferJsonKeys.PRODUCT_ID).toString();
    		productId.setText(proId);
    		
    		// Each product map needs PRODUCT_ID, TRANSFER_COUNT and NUMBER_FORMAT_FLAG, because
    		// toString and equals are called on them directly. The raw count string is shown
    		// unless the flag is "1". In that case it is parsed to a double and reformatted.
    		double price = StringUtils.toDouble(product.get(TransferJsonKeys.TRANSFER_COUNT).toString());
            String priceStr = product.get(TransferJsonKeys.TRANSFER_COUNT).toString();
            if(product.get(TransferJsonKeys.NUMBER_FORMAT_FLAG).equals("1")){
            	priceStr = StringUtils.formatNumber(price);
            }
    		TextView count = (TextView)v.findViewById(R.id.count);
    		// The unit name follows the count with no separator. A missing unit adds nothing.
    		count.setText(priceStr + StringUtils.nullToEmpty((String)product.get(TransferJsonKeys.UNIT_NAME)));

    		//点击事件
    		View itemMainBtn = v.findViewById(R.id.item_main);
    		// Each row's listener keeps its own product map and id. A tap then opens that line's
    		// detail.
    		itemMainBtn.setOnClickListener(new TransferItemClickListener(TransferDetailActivity.this,product,proId));
    		listContainer.addView(v);
    	}
	}
	JSONObject jsonData = null;
	LinearLayout listContainer = null;
	public boolean hasMore = false;
	/**
	 * Starts at 0, so the first loadNextPage call draws page 1.
	 */
	int pageIndex = 0;
	List productViews = null;
	//根据主键获取单据详细
	public void showTransferDetail(ServerResponse resp)throws JSONException{
		
		// Kept as a field so openEditActivity can forward the whole document when copying.
		tranDetail = resp.getData().getJSONObject(ServerResponse.DATA);
		JSONArray array = tranDetail.getJSONArray(TransferJsonKeys.PRODUCT_LIST); 
		
		
		// Every key of every product object is copied, not only the ones the rows display.
		for(int i = 0; i < array.length(); i++){
			JSONObject tt = array.getJSONObject(i);
			
			Map p = new HashMap();
			Iterator<String> it = tt.keys();
			while (it.hasNext()) {// 遍历JSONObject
				String key = it.next();
				String value = StringUtils.objectToString(tt.get(key));
				p.put(key, value);
			}
			productList.add(p);
		}
		// The header fields are filled straight from the JSON. The business date keeps only its
		// first ten characters, so that string must be at least ten long.
		tranNo = tranDetail.getString(TransferJsonKeys.TRANSFER_NO);  //调拨单编号
		((FormEditText)this.findViewById(R.id.tranNo)).setText(tranDetail.getString(TransferJsonKeys.TRANSFER_NO));
		((FormEditCanRunText)this.findViewById(R.id.out_warehouse)).setText(PermissionUtil.formatWarehouseName(tranDetail.getString(TransferJsonKeys.OUT_WAREHOUSE_NAME), tranDetail.getString(TransferJsonKeys.OUT_WAREHOUSE_STATE)));  //调出仓库
		((FormEditCanRunText)this.findViewById(R.id.in_warehouse)).setText(PermissionUtil.formatWarehouseName(tranDetail.getString(TransferJsonKeys.IN_WAREHOUSE_NAME), tranDetail.getString(TransferJsonKeys.IN_WAREHOUSE_STATE)));    	//调入仓库
		((FormEditText)this.findViewById(R.id.busiDate)).setText(tranDetail.getString(TransferJsonKeys.BUSI_DATE).substring(0,10));    	         //调拨日期
		((FormEditText)this.findViewById(R.id.operUser)).setText(tranDetail.getString(TransferJsonKeys.OPER_USER));   	//经手人
		((FormEditText)this.findViewById(R.id.createUser)).setText(tranDetail.getString(TransferJsonKeys.CREATE_USER)); 	//制单人
		((FormEditText)this.findViewById(R.id.createDate)).setText(tranDetail.getString(TransferJsonKeys.CREATE_DATE)); 	//制单日期
        
   		//备注
   		((EditText)this.findViewById(R.id.remark)).setText(StringUtils.nullToEmpty(tranDetail.getString(TransferJsonKeys.REMARK)));
   		
		// Voiding is offered only for a document whose TRANSFER_STATE is "0", on an operable
		// screen, with delete permission. The click listener is attached only here, so the button
		// does nothing before the document has loaded.
		if("0".equals(tranDetail.getString(TransferJsonKeys.TRANSFER_STATE)) && canOperate && PermissionUtil.hasPermission(permissionCode, PermissionUtil.DELETE_PERM)){  
   			this.findViewById(R.id.delete_tran).setOnClickListener(TransferDetailActivity.this);
   			this.findViewById(R.id.delete_tran).setVisibility(View.VISIBLE);
   		}else{
   			this.findViewById(R.id.delete_tran).setVisibility(View.GONE);
   		}
		// These two values are read through PermissionUtil.getJsonValue rather than getString. The
		// other fee is shown through StringUtils.formatMoney.
		String account = PermissionUtil.getJsonValue(tranDetail, "AccountName");
		String otherFee = PermissionUtil.getJsonValue(tranDetail, "OtherFee");
    	((FormEditText)this.findViewById(R.id.account)).setText(account);
    	((FormEditText)this.findViewById(R.id.otherAmt)).setText(StringUtils.formatMoney(otherFee));
    	// Runs only after productList is filled, so the first fifteen lines appear with the
    	// header.
    	loadNextPage();
	}
    /**
     * 打开调拨单新增页面前，先判断仓库状态
     * @param resp
     * @throws JSONException
     */
	public void openEditActivity(ServerResponse resp)throws JSONException{
		// state is refreshed from this answer before canChangeStore is asked. If the copy is
		// tapped before the document has loaded, tranDetail is null and nothing opens.
		state = resp.getData().getInt(ServerResponse.DATA);
		if(tranDetail != null && canChangeStore(TransferDetailActivity.this,false)){
			Intent intent = new Intent();
	        intent.setAction(IntentActions.ADD_TRANSFER);
	        intent.putExtra("TranId", tranId);
	        // The new-transfer screen receives the source id and the full document as a JSON
	        // string.
	        intent.putExtra("TranDetail", tranDetail.toString());
	        startActivity(intent);
		}
	}
	String tranId = "";
	/**
	 * Set by the copy button and cleared once a state answer has been used or any request fails.
	 */
	boolean needsStoreCheck = false;
	JSONObject tranDetail = null;
	String tranNo = "";
	
	@Override
	public void handle(Object obj, MessageType msgType) {
		try {
			if(obj instanceof ServerResponse)
			{
				ServerResponse resp = (ServerResponse)obj;
				if(resp.getData().getBoolean(ServerResponse.SUCCESS))
				{
					if("ACT_Transfer_QueryTransferById".equals(resp.getAction()))
					{
						showTransferDetail(resp);
					}else if(BorrowInService.QUERY_SOB_STATE.equals(resp.getAction())){
						if(needsStoreCheck){  //检测仓库
							openEditActivity(resp);
							// Cleared so that later state answers only update state.
							needsStoreCheck = false;
						}else{
							state = resp.getData().getInt(ServerResponse.DATA);
						}
					}else if("ACT_Transfer_RemoveTransfer".equals(resp.getAction())){
						ToastUtil.showToast(TransferDetailActivity.this, resp.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						this.findViewById(R.id.delete_tran).setVisibility(View.GONE);
						// The button is hidden so the same document cannot be voided again from
						// here. The shared static needReload flag on BaseListActivity is raised.
						BaseListActivity.needReload = true;
					}
				}else
				{
					// A failed reply of any kind also cancels a pending copy, so a later state
					// answer does not open the editor unexpectedly.
					needsStoreCheck = false;
					sendMessageToActivity(resp.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			// A JSON error only prints its trace. The screen keeps whatever it has already drawn.
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			
			// One-way: the extra block stays open and its button stays hidden.
			case R.id.more_btn:   //展示更多信息
				Button moreBtn = (Button)this.findViewById(R.id.more_btn);
				LinearLayout moreInfo = (LinearLayout)this.findViewById(R.id.more_info);
				
				moreInfo.setVisibility(View.VISIBLE);
				moreBtn.setVisibility(View.GONE);
				
				break;
			case R.id.load_more:
				loadNextPage();
			break;
			case R.id.delete_tran:
				// The confirm dialog appears only if canChangeStore() passes. The actual request
				// is sent by DeleteConfirmListener.
				if(canChangeStore()){
					confirm("确定要作废这条单据么？", new DeleteConfirmListener(this));
				}
				break;
				
		}
	}

	/** "复制新增": checks the account set's state; the answer opens a new transfer copied from this one. */
	static class CopyNewClickListener implements View.OnClickListener {
		final TransferDetailActivity a;

		CopyNewClickListener(TransferDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// The flag must be set before the query, so that handle hands the answer to
			// openEditActivity.
			a.needsStoreCheck = true;
			try {
				a.transferService.queryState();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** A product row: opens the line's detail. */
	static class TransferItemClickListener implements View.OnClickListener {
		final TransferDetailActivity a;
		final Map product;
		final String productId;

		TransferItemClickListener(TransferDetailActivity a, Map product, String productId) {
			this.a = a;
			this.product = product;
			this.productId = productId;
		}

		public void onClick(View v) {
			// These three extras are exactly the ones TransferDetailProductActivity reads: the
			// document id, the line's "Id" and the product id.
			Intent intent = new Intent(IntentActions.TRANSFER_DETAIL_PRODUCT);
			intent.putExtra("BusiId", a.tranId);
			intent.putExtra("BusiDetailId", PermissionUtil.getMapValue(product, "Id"));
			intent.putExtra("ProductId", productId);
			a.startActivity(intent);
		}
	}

	/** OK of "确定要作废这条单据么？": voids the transfer. */
	static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		final TransferDetailActivity a;

		DeleteConfirmListener(TransferDetailActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The dialog closes before the request is sent. The outcome arrives in handle's
			// ACT_Transfer_RemoveTransfer branch.
			dialog.dismiss();
			try {
				a.transferService.removeTransfer(a.tranId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
