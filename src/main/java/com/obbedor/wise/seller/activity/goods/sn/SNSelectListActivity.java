/*
 * Shows the serial numbers of one product, or of one business line, lets the user tick some, and
 * hands the ticked ones back to the screen that opened it. The intent extra classType decides both
 * which query requestData sends and how returnResult delivers the picks: a result intent with code
 * 1 or 2, or writes into static fields and lists of the calling screens. onCreate runs
 * setupTitleBar, then initScreenData, which reads the extras, builds both services and calls
 * reload. handle passes successful list replies to the base list's onDataLoaded. Saving runs
 * confirmSelection, validateSelection, returnResult, then finish.
 */
package com.obbedor.wise.seller.activity.goods.sn;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BaseSerialAdapter;
import com.obbedor.wise.seller.adapter.SerialNumberAdapter;
import com.obbedor.wise.seller.activity.goods.borrow.in.BorrowInReturnSaveActivity;
import com.obbedor.wise.seller.activity.goods.borrow.in.BorrowPurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.borrow.out.BorrowOutReturnSaveActivity;
import com.obbedor.wise.seller.activity.goods.borrow.out.BorrowSaleAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.io.in.IOInProductEditActivity;
import com.obbedor.wise.seller.activity.goods.io.in.IONotInDetailActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IONotOutDetailActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutProductEditActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.IOBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSelectListActivity extends BaseListActivity implements View.OnClickListener{
    /**
     * Static, so every instance shares it. initScreenData resets it to empty, and the search key
     * and clear button set it before reload. showEmptyState also reads it to decide whether the
     * search bar hides.
     */
    public static String searchKeyword = "";
    public EditText searchInput;// 搜索输入控件
    private TitleBarView titleBar = null;
    private String productId = "";
    private BorrowInService snQuery = null;
    private IOBusiness stateQuery = null;
	private LinearLayout searchLayout = null;
    private String classType = "";
    private String warehouseId = "";
    /**
     * Filled by confirmSelection with one object per pick, holding ProductId and SerialId.
     * returnResult reads it, and the back key sets it to null.
     */
    JSONArray selectedSnArray = null;
	/**
	 * Preselected serials parsed from the SNList extra. It stays null when that extra is absent or
	 * is not valid JSON.
	 */
	private JSONArray snListArray = null;
    /**
     * Stays -1 when no BusiType extra is given. requestData compares it with 2 and sends it as a
     * string.
     */
    private int busiType = -1;
	private boolean isBuyReturn = false;// 是否采购退货
	/**
	 * A non-empty value moves addSale from the plain sale path to the lending-to-sale path in both
	 * requestData and returnResult.
	 */
	private String busiDetailId = "";// 业务明细标识

	/**
	 * 验证是否符合商品序列号限制条件
	 */
	private boolean validateSelection(List selectList) {
		// The counts come from the adapter's current ticks.
		List selectedList = ((SerialNumberAdapter) adapter).getSelectedList();

		// Only these classTypes are checked. The borrow types BorrowInReturn, BorrowPurchase and
		// BorrowOutReturn pass with any count, zero included.
		if (classType.equals("addSale") ||
				classType.equals("addSaleScanProduct")
				|| SNSelectListActivity.this.classType.equals("SaleProductEdit")
				|| "addBuyReturn".equals(classType)// 采购退货单新增
				|| "addSaleReturn".equals(classType)// 销售退货单新增
				|| "IOOut".equals(classType)// 其他出库单新增
				|| "IOIn".equals(classType)// 其他入库单新增
				|| "IOOutEdit".equals(classType)// 其他出库单修改
				|| "IOInEdit".equals(classType)// 其他入库单修改
				) {

			if (selectedList.size() == 0) {
				alert("\u8be5\u5546\u54c1\u5df2\u542f\u7528\u5e8f\u5217\u53f7\uff0c\u5e8f\u5217\u53f7\u6570\u91cf\u4e0d\u80fd\u5c0f\u4e8e1");
				return false;
			}

			if ("addSaleReturn".equals(classType)) {// 销售退货单新增  (根据传入退货数量进行比较)
				// Without the NeedReturnCount extra there is no upper bound. For example,
				// NeedReturnCount 2.0 with 3 ticks fails, while 2 ticks pass.
				if (getIntent().hasExtra("NeedReturnCount")) {
					double needReturnCount = getIntent().getDoubleExtra("NeedReturnCount", 0);
					if(needReturnCount < selectedList.size()) {
						alert("\u5546\u54c1\u6700\u5927\u9000\u8d27\u6570\u91cf\u4e3a" + needReturnCount);//数量超过需要退货数量限制
						return false;
					}
				}
			}else if("IOOut".equals(classType)||"IOOutEdit".equals(classType)) {// 其他出库单新增  (根据传入出库数量进行比较)
				if (getIntent().hasExtra("IONCount")) {
					// IONCount arrives as a string and is converted with StringUtils.toInt. For
					// example, "5" with 6 ticks shows the alert and returns false.
					int needCount = StringUtils.toInt(getIntent().getStringExtra("IONCount"));
					if(needCount < selectedList.size()) {
						alert("\u5546\u54c1\u6700\u5927\u51fa\u5e93\u6570\u91cf\u4e3a" + needCount);
						return false;
					}
				}
			}else if ("IOIn".equals(classType)||"IOInEdit".equals(classType)) {// 其他入库单新增  (根据传入入库数量进行比较)
				if (getIntent().hasExtra("IONCount")) {
					int needCount = StringUtils.toInt(getIntent().getStringExtra("IONCount"));
					if(needCount < selectedList.size()) {
						alert("\u5546\u54c1\u6700\u5927\u5165\u5e93\u6570\u91cf\u4e3a" + needCount);
						return false;
					}
				}
			}
		}

		return true;
	}
 
	/**
	 * Parses the SNList extra, a JSON array of objects, into snListArray and returns their
	 * SerialId strings, which seed the adapter's ticks. An entry without SerialId is skipped after
	 * its stack trace is printed. An absent or empty array gives an empty list.
	 */
	private List getSerialIds() {
		if(getIntent().hasExtra("SNList")){ 
			String snListStr = getIntent().getStringExtra("SNList");
			try {
				this.snListArray = new JSONArray(snListStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		List selectedList = new ArrayList();
		if (snListArray == null || snListArray.length() == 0) {
			
		} else {
			for (int i = 0; i < snListArray.length(); i++) {
				try {
					JSONObject jo = snListArray.getJSONObject(i);
					String serialId = jo.getString("SerialId");
					selectedList.add(serialId);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		return selectedList;
	}
	/**
	 * IOOut and IOIn edit the opener's static detail rows and amount field in place. The edit
	 * variants replace a static array, and the borrow types raise static flags their screens check
	 * when shown again. Only the first five branches call setResult.
	 */
	private void returnResult() {

		// addSale and addSaleScanProduct answer with result code 1, while the edit and return
		// screens use 2. Callers tell them apart by code and action. A lending's line turned into a sale
		// (addSale with its BusiDetailId) is handed back below, as the borrowings' lines are.
		if (SNSelectListActivity.this.classType.equals("addSale") && "".equals(busiDetailId)) {
			Intent intent = new Intent();
			intent.putExtra("SNList", selectedSnArray.toString());
			setResult(1, intent);

		}
		else if (SNSelectListActivity.this.classType.equals("addSaleScanProduct")) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACTION_SALE_SCAN_PRODUCT_SN);
			intent.putExtra("SNList", selectedSnArray.toString());
			setResult(1, intent);
		} 
		else if (SNSelectListActivity.this.classType.equals("SaleProductEdit")) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACTION_SALE_PRODUCT_EDIT_SN);
			intent.putExtra("SNList", selectedSnArray.toString());

			setResult(2, intent);
		}else if ("addBuyReturn".equals(classType)) {// 采购退货单 新增 
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACTION_BUY_RETURN_SN);
			intent.putExtra("SNList", selectedSnArray.toString()); 
			setResult(2, intent); 

		}else if ("addSaleReturn".equals(classType)) {// 销售退货单 新增 
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACTION_SALE_RETURN_SN);
			intent.putExtra("SNList", selectedSnArray.toString()); 
			setResult(2, intent); 

		}
		else if (SNSelectListActivity.this.classType.equals("IOOut")) {
			// The Position extra indexes the opener's rows and defaults to 1 when absent.
			IONotOutDetailActivity.ioDetailList.get(getIntent().getIntExtra("Position",1)).put("SNList", selectedSnArray);
			// IOCount is stored as a string, so 3 picks give "3", and the row's amount field shows
			// the same number.
			IONotOutDetailActivity.ioDetailList.get(getIntent().getIntExtra("Position",1)).put("IOCount",""+selectedSnArray.length());
			EditText amount = (EditText) IONotOutDetailActivity.checkedItemViews.get(getIntent().getIntExtra("Position",1)).findViewById(R.id.amount);
			amount.setText(""+selectedSnArray.length());
		}
		else if (SNSelectListActivity.this.classType.equals("IOOutEdit")) {
			IOOutProductEditActivity.serialNumberList = selectedSnArray;
		}
		else if (SNSelectListActivity.this.classType.equals("IOIn")) {
			IONotInDetailActivity.detailItems.get(getIntent().getIntExtra("Position",1)).put("SNList", selectedSnArray);
			IONotInDetailActivity.detailItems.get(getIntent().getIntExtra("Position",1)).put("IOCount",""+selectedSnArray.length());
			EditText amount = (EditText) IONotInDetailActivity.itemViews.get(getIntent().getIntExtra("Position",1)).findViewById(R.id.amount);
			amount.setText(""+selectedSnArray.length());
		}
		else if (SNSelectListActivity.this.classType.equals("IOInEdit")) {
			IOInProductEditActivity.snList = selectedSnArray;
		}
		else if ("BorrowInReturn".equals(classType) || "BorrowPurchase".equals(classType) || "addSale".equals(classType)) {
			// 借入归还 (onResume), 借入转进货 and 借出转销售 (onRestart, a line's BusiDetailId given): the screen takes them when it comes back
			perSelectedSerialIds = new ArrayList<Map>();
			// Each pick becomes a map with ProductId, serialId (lower-case s) and BusiDetailId,
			// stored in the inherited perSelectedSerialIds.
			for (int i = 0; i < selectedSnArray.length(); i++) {
				Map m = new HashMap();
				m.put("ProductId", productId);
				m.put("serialId", selectedSnArray.optJSONObject(i).optString("SerialId"));
				m.put("BusiDetailId", busiDetailId);
				perSelectedSerialIds.add(m);
			}
			// Each flag is assigned from its own test, so exactly one is set true and the other
			// two are reset to false.
			BorrowInReturnSaveActivity.needRefresh = "BorrowInReturn".equals(classType);
			BorrowPurchasedAddActivity.snReturned = "BorrowPurchase".equals(classType);
			BorrowSaleAddActivity.needRefreshSerial = "addSale".equals(classType);
		}
		else if ("BorrowOutReturn".equals(classType)) {
			// The return screen takes them up when it comes back (onResume), each with its lending line and IsDel as its save reads them.
			try {
				// The picked objects are tagged in place before they are shared through
				// snJSONArray. A JSONException stops the tagging of the remaining entries.
				for (int i = 0; i < selectedSnArray.length(); i++)
					selectedSnArray.getJSONObject(i).put("BusiDetailId", busiDetailId).put("IsDel", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			snJSONArray = selectedSnArray;
			BorrowOutReturnSaveActivity.selectedSnCount = selectedSnArray.length();
			BorrowOutReturnSaveActivity.needsRefresh = true;
		}

		// Reached on every path, including classTypes that no branch matches.
		finish();
	}

	@Override
	public void showEmptyState(boolean isShow) {
		// When a search finds nothing, the search bar stays visible so the keyword can be changed.
		// It hides only when no keyword is set.
		if(isShow){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			if(searchKeyword.equals(""))
				searchLayout.setVisibility(View.GONE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void reload() {
		// selectedItems is static on BaseSerialAdapter. Clearing it drops ticks left over from the
		// previous list.
		if(adapter instanceof BaseSerialAdapter)//重载的时候清空选中数组
			BaseSerialAdapter.selectedItems.clear();
		// A reload always starts again from the first page with an empty list.
		pageNo = 1;
		dataList.clear();
		adapter.notifyDataSetChanged();
		requestData();
		ToastUtil.show(this);
	}

	@Override
	public int getLayoutId() {
		return R.layout.sn_select_list;
	}
	
	@Override
	public void requestData() {
		try {
			// The borrow and lending queries take no page numbers and set refreshable false, so
			// the whole line's serials arrive at once.
			if ("addSale".equals(classType) && !"".equals(busiDetailId)) {// 借出转销售: 该行借出未还的序列号 (一次全部)
				refreshable = false;
				snQuery.queryBorrowSaleSnList(searchKeyword.trim(), busiDetailId);
			} else if (classType.equals("addSale")||
					classType.equals("addSaleScanProduct") ||
					SNSelectListActivity.this.classType.equals("SaleProductEdit")) {

				JSONArray ar = null;
				// OtherSelectedSn is a JSON array of serials picked on other lines, passed to
				// querySnList. A malformed string throws JSONException, which is caught below, so
				// no query is sent.
				if (this.getIntent().hasExtra("OtherSelectedSn")) {
					String otherSelectProductSnList = getIntent().getStringExtra("OtherSelectedSn");
					LogUtil.debug("Exist ProductSNList is :", otherSelectProductSnList);
					ar = new JSONArray(otherSelectProductSnList);
				}
				snQuery.querySnList(
						ar,
						searchKeyword.trim(), productId, warehouseId, pageNo,
						AppConstants.PAGE_SIZE);
			} else if (classType.equals("IOOut")||
					classType.equals("IOOutEdit")) {

				JSONArray ar = null;
				if (this.getIntent().hasExtra("OtherSelectedSn")) {
					String otherSelectProductSnList = getIntent().getStringExtra("OtherSelectedSn");
					LogUtil.debug("Exist ProductSNList is :", otherSelectProductSnList);
					ar = new JSONArray(otherSelectProductSnList);
				}

				// For IOOut or IOOutEdit with IsBuyReturn set and BusiType 2, the list comes from
				// the business line instead of from stock.
				if (isBuyReturn && 2 == busiType) {
					stateQuery.queryBusiDetailSnList(searchKeyword.trim(), busiDetailId, "" + busiType,
							pageNo,
							AppConstants.PAGE_SIZE);
				}else {
					snQuery.querySnList(
							ar,
							searchKeyword.trim(), productId, warehouseId, pageNo,
							AppConstants.PAGE_SIZE);
				}
			}else if (classType.equals("IOIn")||
					classType.equals("IOInEdit")) {
				stateQuery.queryBusiDetailSnList(searchKeyword.trim(), busiDetailId, "" + busiType,
						pageNo,
						AppConstants.PAGE_SIZE);
			} else if ("addBuyReturn".equals(classType)) {// 采购退货单新增界面序列号选择
				// 关联单据
				if (PurchasedReturnAddActivity.isRelatingBill) {
					String buyDetailId = getIntent().getStringExtra(
							"BuyDetailId");
					snQuery.queryBuyDetailSnList(searchKeyword.trim(), buyDetailId, pageNo,
							AppConstants.PAGE_SIZE);
				} else {

					JSONArray ar = null;
					if (this.getIntent().hasExtra("OtherSelectedSn")) {
						String otherSelectProductSnList = getIntent()
								.getStringExtra("OtherSelectedSn");
						LogUtil.debug("Exist ProductSNList is :",
								otherSelectProductSnList);
						ar = new JSONArray(otherSelectProductSnList);
					}
					snQuery.querySnList(ar, searchKeyword.trim(), productId, warehouseId,
							pageNo, AppConstants.PAGE_SIZE);

				}

			} else if ("addSaleReturn".equals(classType)) {// 销售退货单新增界面序列号选择

				// When isProductFlow is false, no query is sent for addSaleReturn.
				if (SaleReturnAddActivity.isProductFlow) {
					String saleDetailId = getIntent().getStringExtra("SaleDetailId");
					LogUtil.info("busiDetailId","addSaleReturn"+saleDetailId);
					snQuery.querySaleDetailSnList(searchKeyword.trim(), saleDetailId, pageNo,
							AppConstants.PAGE_SIZE);
				}

			} else if ("BorrowInReturn".equals(classType) || "BorrowPurchase".equals(classType)) {// 借入归还、借入转进货: 该行借入的序列号
				refreshable = false;
				snQuery.queryBorrowInReturnSnList(searchKeyword.trim(), busiDetailId);
			} else if ("BorrowOutReturn".equals(classType)) {// 借出归还单序列号选择: 该行借出未还的序列号 (一次全部)
				refreshable = false;
				snQuery.queryBorrowSaleSnList(searchKeyword.trim(), busiDetailId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after any branch, even when no branch matched or JSON parsing failed.
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		// Ticks from the SNList extra are shown as already chosen when the list opens.
		List selectedList = getSerialIds();
		return new SerialNumberAdapter(this, dataList, selectedList);
	}

	@Override
	public void prepareViews() {
		fieldNames.add(SerialNumberAdapter.KEY_SERIAL_NO);
		fieldNames.add(SerialNumberAdapter.KEY_SERIAL_ID);
		fieldNames.add(SerialNumberAdapter.KEY_SN_STATE);
		fieldNames.add(SerialNumberAdapter.KEY_REMARK);

	}
	@Override
	public void handle(Object obj, MessageType msgType) {
		try{
			if (obj instanceof ServerResponse) {
				ServerResponse data = (ServerResponse) obj;
				// Only successful replies with one of these two action names fill the list. Other
				// successful replies are ignored, and a failed reply shows the server message in a
				// dialog.
				if (data.getData().getBoolean(ServerResponse.SUCCESS_KEY)) {
					if ("ACT_Product_QuerySnList".equals(data.getActionName())) {
						onDataLoaded(data,"");
						isSearching = false;
					}else if (IOBusiness.QUERY_BUSI_DETAIL_SN_LIST_ACTION.equals(data.getActionName())){
						onDataLoaded(data,"");
						isSearching = false;						
					}
					
				} else {
					sendMessageToActivity(data.getData().getString(ServerResponse.MESSAGE_KEY),
							MessageType.SHOW_DIALOG);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadMore() {
		// Paging is left wholly to the base list.
		super.onLoadMore();
	}

	/**
	 * This must run before initScreenData. initScreenData uses titleBar, and reload reaches showEmptyState,
	 * which uses searchLayout.
	 */
	public void setupTitleBar() {

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// The save button calls confirmSelection through SaveClickListener.
		titleBar.setRightButton(R.drawable.title_finish_btn, new SaveClickListener(this),"\u4fdd\u5b58\u6570\u636e");
		searchLayout=(LinearLayout)findViewById(R.id.ll_search);
	}

	public void initScreenData() {
		searchKeyword = "";
		// classType fixes the query and the delivery path for the screen's whole life.
		classType = this.getIntent().getStringExtra("classType");
		titleBar.setTitle("\u9009\u62e9\u5e8f\u5217\u53f7");
		productId = getIntent().getStringExtra("ProductId");
		warehouseId = getIntent().getStringExtra("WarehouseId");

		if(this.getIntent().hasExtra("BusiType")){
			busiType = StringUtils.toInt(getIntent().getStringExtra("BusiType"));
		}

		if (this.getIntent().hasExtra("IsBuyReturn")) {
			isBuyReturn = getIntent().getBooleanExtra("IsBuyReturn", false);
		}

		if (this.getIntent().hasExtra("BusiDetailId")) {
			busiDetailId = getIntent().getStringExtra("BusiDetailId");
		}

		// Both services must exist before reload, because reload calls requestData, which uses
		// them.
		snQuery = new BorrowInService(this);
		stateQuery = new IOBusiness(baseAct);
		// The first load is sent before the search box listeners are set.
		reload();

		titleBar.backLayout.setOnClickListener(new BackClickListener(this));
		searchInput = ((EditText) findViewById(R.id.search_key));
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
		
		findViewById(R.id.btn_clear_search).setOnClickListener(this);

	}

	public void confirmSelection() {
		List tempList = new ArrayList();
		List selectList = ((SerialNumberAdapter) adapter).getSelectedList();
		boolean isValidate = validateSelection(selectList);
		if (isValidate) {
			// Built only after validation passes. A failed check keeps the screen open and leaves
			// the previous value in place.
			selectedSnArray = new JSONArray();
			for (int i = 0; i < selectList.size(); i++) {
				JSONObject jo = new JSONObject();
				try { 
					jo.put("ProductId", productId);
					jo.put("SerialId", selectList.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				selectedSnArray.put(jo);			
			}
			returnResult();
		} 
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear_search:
			// Emptying the text triggers SearchTextWatcher, which hides the clear button.
			searchInput.setText("");
			searchKeyword = "";
			reload(); 
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTitleBar();
		initScreenData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// The back key drops the picks before the base class handles the key, and no result is
			// set here.
			selectedSnArray=null;
		}
		return super.onKeyDown(keyCode, event);  
	}

	/** "保存数据": hands the picked serial numbers back. */
	static class SaveClickListener implements View.OnClickListener {
		final SNSelectListActivity a;

		SaveClickListener(SNSelectListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.confirmSelection();
		}
	}

	/** The back button: leaves without changing the picks. */
	static class BackClickListener implements View.OnClickListener {
		final SNSelectListActivity a;

		BackClickListener(SNSelectListActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.finish();
		}
	}

	/** The search box: the clear mark shows while there is text. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		final SNSelectListActivity a;

		SearchTextWatcher(SNSelectListActivity a) {
			this.a = a;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(android.text.Editable s) {
			a.findViewById(R.id.btn_clear_search).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** The keyboard's search key: finds the serial numbers with the typed text. */
	static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
		final SNSelectListActivity a;

		SearchEditorActionListener(SNSelectListActivity a) {
			this.a = a;
		}

		public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
			// This writes the static keyword. reload then starts again at page 1 with cleared
			// ticks. Returning true consumes every editor action.
			a.searchKeyword = a.searchInput.getText().toString().trim();
			a.reload();
			return true;
		}
	}
}
