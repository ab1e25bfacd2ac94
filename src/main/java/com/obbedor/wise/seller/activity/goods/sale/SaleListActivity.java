/*
 * Shows a paged, filterable list of sale bills and acts on them. It works either as a sale history
 * or, when launched with classType "returnedSale_selectBuy", as a picker that hands a chosen
 * SaleId back to its caller. onCreate reads the launch extras, initScreen builds the title bar,
 * search box and sliding filter menu, and requestData reads every filter from that menu to call
 * querySaleList, with reload checking the date ranges first. Every server reply arrives in handle
 * and is dispatched by action name; a list reply fills the rows and total, then 500 ms later
 * closeUnpaidOrders asks for the payment status of qualifying rows and the replies patch each
 * row's order status. A long press voids or closes a bill, carrying the sale id through the
 * pay-order check, close and void replies in pendingSaleId.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleBillKeys;
import com.obbedor.wise.seller.adapter.PayKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.MobilePayService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleListActivity extends BaseListActivity {
	/**
	 * Sends the sale list, config, void and return-all requests; their replies are dispatched in
	 * handle by action name.
	 */
	BorrowInService saleBusiness = null;
	ActionConstants commonBusiness = null;
	public EditText searchEdit;
	/**
	 * Keyword sent, trimmed, with every list request. It is set only by the IME search action, a
	 * scan result or a barcode passed at launch, so typing alone does not change the query.
	 */
	String barCodeKey = "";
	String classType = "";// 分类 returnedSale_selectBuy 选择销售单 用户销售退货
	/**
	 * Barcode from the "SaleBarCode" extra; when not empty it fills the search box and becomes the
	 * first query key.
	 */
	String saleBarCode = "";
	private View menuView = null;
	/**
	 * Passed unchanged as the search type argument of every list query; this class never changes
	 * it.
	 */
	String searchType = "1";
	/**
	 * Makes the total amount come only from the first list reply after a reload; reload clears it
	 * and that reply sets it.
	 */
	private boolean totalLoaded = false;
	/**
	 * Pay-order service used for status queries, status checks and closes, all against
	 * JoyinWiseApplication.salePayUrl.
	 */
	MobilePayService orderBusiness = null;

	/**
	 * Must run after onCreate has read classType and saleBarCode, since both decide which buttons,
	 * titles and filters appear; it also creates the three service objects that requestData,
	 * handle and the click handlers use.
	 */
	private void initScreen() {
		pageSize = AppConstants.PAGE_SIZE;
		slidingMenu = initSlidingMenu(R.layout.sale_list_menu);

		menuView = slidingMenu.getMenu();

		// Without view permission finish is called, but the rest of this method still runs.
		if (!PermissionUtil.hasPermission(saleMenuId, PermissionUtil.PERM_VIEW)) {
			ToastUtil.show(SaleListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		} else if (!AppSession.getInstance().canSelectBranch()) {
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(AppSession.getInstance().getBranchId());
			((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setLineVisible(false);
		}
		// Role 1 hides the branch filter only when the session cannot choose a branch, and then
		// ties warehouse search to the session branch; role 0 always hides the branch filter; any
		// other role also hides the warehouse filter.
		if (1 == PermissionUtil.getUserRole()) {
			if (!AppSession.getInstance().canSelectBranch()) {
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
				.setBranchId(AppSession.getInstance().getBranchId());
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setLineVisible(false);
			} else {
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		} else if (0 == PermissionUtil.getUserRole()) {
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setLineVisible(false);
		} else {
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setLineVisible(false);
		}

		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		commonBusiness = new ActionConstants(this);
		saleBusiness = new BorrowInService(this);
		orderBusiness = new MobilePayService(this);

		// If the primary menu is open it is closed; otherwise the secondary menu opens, or the
		// content comes back if that menu is already showing.
		titleBar.setRightSecondButton(R.drawable.title_filter_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (slidingMenu.isMenuShowing()) {
					slidingMenu.toggle();
				} else {
					if (slidingMenu.isSecondaryMenuShowing()) {
						slidingMenu.showContent();
					} else {
						slidingMenu.showSecondaryMenu(true);
					}
				}
			}
		}, "销售搜索");

		// Select mode gets no add button and hides the total field, since only history mode shows
		// a total.
		if (!"returnedSale_selectBuy".equals(classType)) {
			if (PermissionUtil.hasPermission(saleMenuId, PermissionUtil.PERM_ADD)) {
				titleBar.setRightFirstButton(R.drawable.title_add_btn, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent();
						i.setAction(IntentActions.SALE_ADD);
						startActivity(i);
					}
				}, "新增销售");
			}
			titleBar.setTitle("销售历史");
			((FormEditText) findViewById(R.id.totalAmt)).setVisibility(View.VISIBLE);
		} else {
			titleBar.setTitle("选择销售单");
			((FormEditText) findViewById(R.id.totalAmt)).setVisibility(View.GONE);
		}

		LinearLayout finishLayout = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		// The finish row and its button share footerClickListener, which accepts either id;
		// setAddStatesFromChildren lets the row show the button's pressed state.
		finishLayout.setOnClickListener(footerClickListener);
		finishLayout.setAddStatesFromChildren(true);
		Button finishBtn = (Button) menuView.findViewById(R.id.finish_btn);
		finishBtn.setOnClickListener(footerClickListener);

		((LinearLayout) findViewById(R.id.ll_search)).setAddStatesFromChildren(true);
		searchEdit = (EditText) findViewById(R.id.search_key);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The scan button shows only while the box is empty, and the clear button only
				// while it has text.
				if (StringUtils.isNotEmpty(s.toString())) {
					findViewById(R.id.btn_bar).setVisibility(View.GONE);
					findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear).setVisibility(View.GONE);
				}
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only the IME search action commits the text to barCodeKey and reloads; other
				// actions return false so default handling goes on.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					barCodeKey = searchEdit.getText().toString();

					reload();
					return true;
				}
				return false;
			}

		});
		findViewById(R.id.btn_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the box is emptied; barCodeKey keeps its old value until the next search or
				// scan.
				searchEdit.setText("");
			}
		});

		findViewById(R.id.btn_bar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent scanIntent = new Intent(IntentActions.ACTION_SCAN);
				// Request code 0 is the one onActivityResult reads as a scan result.
				startActivityForResult(scanIntent, 0);
			}
		});
		// setText fires the watcher above. A non-empty launch barcode becomes barCodeKey here,
		// before the first requestData in onCreate.
		searchEdit.setText(saleBarCode);
		if(StringUtils.isNotEmpty(saleBarCode)){
			barCodeKey = searchEdit.getText().toString();

			findViewById(R.id.btn_bar).setVisibility(View.GONE);
			findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
		}


		// 清空按钮
		menuView.findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clearSearchFields();
			}

		});
		SearchDropDownView writeBackSearch=((SearchDropDownView) findViewById(R.id.write_back_search));
		// Select mode hides the IO-state and write-back filters and skips the config lookup; in
		// history mode the config reply can hide IO-state again.
		if("returnedSale_selectBuy".equals(classType)){
			menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
			writeBackSearch.setVisibility(View.GONE);
		}else{
			menuView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
			writeBackSearch.setVisibility(View.VISIBLE);
			loadIoConfig();
		}
	}

	private void loadIoConfig() {
		try {
			// The reply is handled in handle under ACT_QUERY_CONFIG; a JSONException is only
			// logged.
			saleBusiness.queryConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Resets every filter without reloading, and the search runs on the finish button. The
	 * write-back filter is set to "0" rather than left empty. The warehouse branch limit goes
	 * back to the session branch where it applies.
	 */
	final void clearSearchFields() {
		((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.contacts_search)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(
				(!AppSession.getInstance().canSelectBranch()) ? AppSession.getInstance().getBranchId() : "");
		((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).setText("0");
		((SearchDropDownView) menuView.findViewById(R.id.io_state)).setText("");
        ((SearchRemarkEditText) menuView.findViewById(R.id.remark)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.bill_type)).setText("");
	}


	/**
	 * Clears the searching and pending-state flags before reload, so a state reply that arrives
	 * afterwards is only stored, not acted on.
	 */
	private View.OnClickListener footerClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.ll_finish_btn || v.getId() == R.id.finish_btn) {
				isSearching = false;
				pendingStateUpdate = false;
				reload();
			}
		}
	};

	@Override
	public void showEmptyState(boolean bool) {
		if (bool) {
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void reload() {
		totalLoaded = false;
		String sc_cDate = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
		String ec_cDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
		// Checked only when both ends are filled, so an open-ended range passes. compareTo is
		// plain string order, and any positive result blocks the search with an alert.
		if (StringUtils.isNotEmpty(sc_cDate) && StringUtils.isNotEmpty(ec_cDate))

			if (sc_cDate.compareTo(ec_cDate) >= 1) {
				alert("制单开始日期不能大于制单结束日期");
				return;
			}
		String sr_cDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
		String er_cDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();
		// Same string-order check for the business date range.
		if (StringUtils.isNotEmpty(sr_cDate) && StringUtils.isNotEmpty(er_cDate))
			if (sr_cDate.compareTo(er_cDate) >= 1) {
				alert("业务开始日期不能大于业务结束日期");
				return;
			}
		super.reload();
	}

	@Override
	public int getLayoutId() {
		return R.layout.sale_list;
	}

	@Override
	public void requestData() {
		try {
			// 从listview的菜单上获取参数
			String sl_IsReturn = ((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).getText();

			String sc_createDate = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
			String ec_createDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
			String sr_createDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
			String er_createDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();

			// Pickers send their selected value, while the dates and write-back filter send their
			// shown text.
			String createUser = ((SearchDropDownView) menuView.findViewById(R.id.create_user)).getSelectValue();
			String operateUser = ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).getSelectValue();
			String godownEntry = ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).getSelectValue();
			// Single quotes are removed from the remark and it is trimmed before sending.
			String remark=((SearchRemarkEditText) menuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
			String branchId = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
			String clientName = ((SearchDropDownView) menuView.findViewById(R.id.contacts_search)).getSelectValue();
			String isRealTimeIO=((SearchDropDownView) menuView.findViewById(R.id.io_state)).getSelectValue();
			String billType = ((SearchDropDownView) menuView.findViewById(R.id.bill_type)).getSelectValue();
			// The two calls differ only in the first, eighth and eighteenth arguments: select mode
			// sends "1", "1" and "0", history mode "", "0" and "".
			if ("returnedSale_selectBuy".equals(classType)) {
				saleBusiness.querySaleList("1",billType,isRealTimeIO, clientName, branchId, searchType,remark, "1", sl_IsReturn, godownEntry, barCodeKey.trim(),
						sc_createDate, ec_createDate, sr_createDate, er_createDate, createUser,
						operateUser, "0", pageNo, AppConstants.PAGE_SIZE );
			} else {
				saleBusiness.querySaleList("",billType,isRealTimeIO, clientName, branchId, searchType,remark, "0", sl_IsReturn, godownEntry, barCodeKey.trim(), sc_createDate,
						ec_createDate, sr_createDate, er_createDate, createUser, operateUser,"", pageNo, AppConstants.PAGE_SIZE );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		// The adapter is built over the same dataList that handle and the click handlers read and
		// change.
		return new SaleBillKeys(this, dataList);
	}

	@Override
	public void prepareViews() {
		// Registers the keys the base list keeps for each row; onItemClick, onItemLongClick and
		// handle read SALE_ID, SALE_NO, WRITE_BACK, ORDER_STATUS, "IsRealTimeIO" and "AccountType"
		// from dataList rows.
		fieldNames.add(SaleBillKeys.SALE_NO);
		fieldNames.add(SaleBillKeys.SALE_ID);
		fieldNames.add(SaleBillKeys.CLIENT_NAME);
		fieldNames.add(SaleBillKeys.SALE_AMT);
		fieldNames.add(SaleBillKeys.BRANCH_NAME);
		fieldNames.add(SaleBillKeys.WAREHOUSE_NAME);
		fieldNames.add(SaleBillKeys.SALE_DATE);
		fieldNames.add(SaleBillKeys.CREATE_USER);
		fieldNames.add(SaleBillKeys.SALE_USER);
		fieldNames.add(SaleBillKeys.REMARK);
		fieldNames.add(SaleBillKeys.RECEIVE_AMT);
		fieldNames.add(SaleBillKeys.SALE_STATE);
		fieldNames.add(SaleBillKeys.WRITE_BACK);
		fieldNames.add(SaleBillKeys.RETURN_STATE);
		fieldNames.add(SaleBillKeys.IO_STATE);
		fieldNames.add(SaleBillKeys.BILL_TYPE);
		fieldNames.add(SaleBillKeys.PAY_AMT);
		fieldNames.add(SaleBillKeys.PAY_NO);
		fieldNames.add(SaleBillKeys.ORDER_STATUS);
		fieldNames.add(ServerResponse.ROW_NO);
		fieldNames.add(ServerResponse.ROW_TAG);
		fieldNames.add("IsRealTimeIO");
		fieldNames.add("AccountType");
	}

	/**
	 * When true, the next state reply goes to onStateResult, which may open the store change
	 * screen; when false the state is only stored.
	 */
	boolean pendingStateUpdate = false;

	// 列表加载后延时查询未完成的支付订单
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				closeUnpaidOrders();
			}
		}
	};

	/**
	 * Rows of the most recent list reply only, replaced on each one; closeUnpaidOrders scans this
	 * page, not all of dataList.
	 */
	JSONArray saleDataArray = new JSONArray();
	/**
	 * Sale id carried across the async chain: set once a void or close is confirmed, read by the
	 * check-status reply to close the pay order and by the close reply to void the sale, which
	 * then clears it.
	 */
	String pendingSaleId = "";

	@Override
	public void handle(Object msgObj, MessageType msgType) {
		try {
			if (msgObj instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) msgObj;
				// A failed order-status query is dropped without a dialog; any other failure shows
				// the server message. Both flags are reset in either case.
				if (!response.getData().getBoolean(ServerResponse.IS_SUCCESS)) {
					if(!MobilePayService.ACT_QUERY_ORDER_STATUS.equals(response.getAction())) {
						sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
					}
					pendingStateUpdate = false;
					isSearching = false;
					return;
				}
				if (BorrowInService.ACT_SALE_LIST.equals(response.getAction())) {
					onDataLoaded(response, SaleBillKeys.SALE_DATE);
					JSONArray data = response.getData().getJSONArray("Data");
					// The total is the TotalAmt of the first row of the first reply after a
					// reload; an empty reply shows "0".
					if (!totalLoaded) {
						if (data.length() > 0) {
							((FormEditText) findViewById(R.id.totalAmt)).setText(PermissionUtil.getValue(data
											.getJSONObject(0),
									"TotalAmt"));
						} else {
							((FormEditText) findViewById(R.id.totalAmt)).setText("0");
						}
						totalLoaded = true;
					}

					findViewById(R.id.request_focus).requestFocus();
					if (slidingMenu.isMenuShowing()) {
						slidingMenu.toggle();
					}
					isSearching = false;
					saleDataArray = data;
					// Each page reply schedules its own scan, so loading three pages posts three
					// delayed scans, each over its own page.
					refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(1), 500);
				} else if (BorrowInService.ACT_QUERY_STATE.equals(response.getAction())) {
					// pendingStateUpdate is consumed by one reply, so later state replies only
					// update state.
					if (pendingStateUpdate) {
						onStateResult(response);
						pendingStateUpdate = false;
					} else {
						state = response.getData().getInt(ServerResponse.STATE);
					}
				} else if (BorrowInService.ACT_VOID_SALE.equals(response.getAction())) {
					ToastUtil.show(SaleListActivity.this, response.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
					reload();
				} else if(MobilePayService.ACT_CLOSE_ORDER.equals(response.getAction())){
					// The pay order is closed, so the sale itself is voided next; that reply
					// arrives as ACT_VOID_SALE, which shows its message and reloads.
					saleBusiness.voidSale(pendingSaleId);
					pendingSaleId = "";
				} else if (BorrowInService.ACT_CLOSE_SALE.equals(response.getAction())) {
					ToastUtil.show(SaleListActivity.this, "订单关闭成功", Toast.LENGTH_LONG);
					reload();
				}else if ("ACT_Sale_WriteBackSale".equals(response.getAction())) {
					ToastUtil.show(SaleListActivity.this,response.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
					reload();
				} else if (ActionConstants.ACT_CHANGE_STATE.equals(response.getAction())) {
					ToastUtil.show(SaleListActivity.this, response.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
					// A successful state change sets state to 1 and copies it into the session.
					state = 1;
					AppSession.getInstance().setState(state);
				} else if (BorrowInService.ACT_QUERY_CONFIG.equals(response.getAction())) {
					JSONArray data = response.getData().getJSONArray("Data");
					if (data.length() > 0) {
						// Every config row is scanned and the last "IsOpenIO" row wins; if none is
						// present, IsOpenIO keeps its earlier value.
						for (int i = 0, lenth = data.length(); i < lenth; i++) {
							JSONObject obj = data.getJSONObject(i);
							if (obj.getString("ConfigCode").equals("IsOpenIO")) {
								IsOpenIO = obj.getInt("ConfigValue");
							}
						}
					}
					if (IsOpenIO == 0) {//不开启按实拣货，隐藏筛选项
						menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
					}
				}else if ("ACT_isSaleReturnAll".equals(response.getAction())) {//判断销售是否全部退货
					JSONObject data=response.getData().getJSONObject("Data");
					// If everything has been returned the picker stays open; otherwise the SaleId
					// goes back with result code 1 and the screen finishes, just as a direct pick
					// in onItemClick does.
					if(data.getBoolean("IsReturnAll")){
						ToastUtil.show(SaleListActivity.this, "出库的商品已全部退货。", Toast.LENGTH_LONG);
					} else {
						Intent intent=new Intent();
						intent.setAction(IntentActions.SELECT_SALE);
						intent.putExtra("SaleId", data.getString("SaleId"));
						SaleListActivity.this.setResult(1, intent);
						SaleListActivity.this.finish();
					}
				}else if (MobilePayService.ACT_QUERY_ORDER_STATUS.equals(response.getAction())) {
					JSONObject jsonObject = response.getData().getJSONObject("Data");
					String businessId = jsonObject.getString("BusinessId");
					int orderStatus = jsonObject.getInt("OrderStatus");
					// BusinessId is matched to a row's "SaleId" ignoring case; only the first
					// match is updated. Status -1 and 2 are both stored as "-1", others as their
					// number: 2 gives "-1", 1 gives "1". A reply matching no row changes nothing.
					for(int i = 0, len = dataList.size(); i < len; i++) {
						if(dataList.get(i).containsKey("SaleId") &&
								businessId.toLowerCase().equals(dataList.get(i).get("SaleId").toString().toLowerCase())) {
							if(-1 == orderStatus || 2 == orderStatus) {
								dataList.get(i).put(SaleBillKeys.ORDER_STATUS, "-1");
							} else {
								dataList.get(i).put(SaleBillKeys.ORDER_STATUS, orderStatus + "");
							}
							adapter.notifyDataSetChanged();
							return;
						}
					}
				}else if(MobilePayService.ACT_CHECK_ORDER_STATUS.equals(response.getAction())){
					JSONObject data=response.getData().getJSONObject("Data");
					// Only status -1 goes on to close the pay order for pendingSaleId; any other
					// status shows a toast and leaves pendingSaleId set.
					if(-1==data.getInt("OrderStatus")){
						orderBusiness.closeOrder(JoyinWiseApplication.salePayUrl, pendingSaleId);
					} else {
						ToastUtil.show(baseContext, "当前订单已支付,不能进行关闭操作.", Toast.LENGTH_LONG);
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries pay status for each row with a non-zero AccountType, WRITE_BACK "0" and an
	 * ORDER_STATUS other than "1", "8" or "9". For example AccountType "2", write-back "0" and
	 * status "0" is queried, while status "8" is skipped. A row lacking WRITE_BACK or ORDER_STATUS
	 * makes getString throw, which ends the loop for the rows after it.
	 */
	final void closeUnpaidOrders() {
		try {
			for (int i = 0, len = saleDataArray.length(); i < len; i++) {
				JSONObject object = saleDataArray.getJSONObject(i);
				if(object.has("AccountType") && 0 != StringUtils.toInt(object.getString("AccountType").toString()) &&
						"0".equals(object.getString(SaleBillKeys.WRITE_BACK).toString())
						&& ! "1".equals(object.getString(SaleBillKeys.ORDER_STATUS).toString())
						&& ! "8".equals(object.getString(SaleBillKeys.ORDER_STATUS).toString())
						&& ! "9".equals(object.getString(SaleBillKeys.ORDER_STATUS).toString())){
					orderBusiness.queryOrderStatus(JoyinWiseApplication.salePayUrl,
							object.getString("SaleId").toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the new state, then opens the store change screen with isFromList set only when
	 * canChangeStore allows it.
	 */
	public void onStateResult(ServerResponse response) throws JSONException {

		state = response.getData().getInt(ServerResponse.STATE);
		if (canChangeStore()) {
			Intent i = new Intent();
			i.setAction(IntentActions.CHANGE_STORE);
			i.putExtra("isFromList", true);
			startActivity(i);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			if (requestCode == 0) {
				if (resultCode == RESULT_OK) {
					String barCode = data.getStringExtra("SCAN_RESULT");
					searchEdit.setText(barCode);
					barCodeKey = searchEdit.getText().toString();
					reload();
				}
			} else if (10 == requestCode) {
				if (data.hasExtra("RelateId"))
					((SearchDropDownView) menuView.findViewById(R.id.contacts_search)).setValue(data.getStringExtra("RelateId"), data
							.getStringExtra("RelateName"));
			} else if (2 == requestCode) {
				if (data.hasExtra("Id"))
					((SearchDropDownView) menuView.findViewById(R.id.branch)).setValue(data.getStringExtra("Id"), data
							.getStringExtra("Name"));
			} else if (3 == requestCode) {
				if (data.hasExtra("Id"))
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setValue(data.getStringExtra("Id"), data
							.getStringExtra("Name"));
			} else if (4 == requestCode) {
				if (data.hasExtra("Id"))
					((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setValue(data.getStringExtra("Id"), data
							.getStringExtra("Name"));
			} else if (5 == requestCode) {
				if (data.hasExtra("Id"))
					((SearchDropDownView) menuView.findViewById(R.id.create_user)).setValue(data.getStringExtra("Id"), data
							.getStringExtra("Name"));
			}else if (102 == requestCode) {
				if (data.hasExtra("Id"))
					((SearchDropDownView) menuView.findViewById(R.id.io_state)).setValue(data.getStringExtra("Id"), data
							.getStringExtra("Name"));
			}else if (103 == requestCode) {
				if (data.hasExtra("Id"))
					((SearchDropDownView) menuView.findViewById(R.id.bill_type)).setValue(data.getStringExtra("Id"), data
							.getStringExtra("Name"));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Either extra may be absent, leaving the field null; the constant-first equals checks
		// below treat null as history mode.
		classType = getIntent().getStringExtra("classType");
		saleBarCode=getIntent().getStringExtra("SaleBarCode");
		initScreen();
		// In select mode the query runs at once (narrowed to a barcode passed in), after
		// initScreen has built menuView.
		if("returnedSale_selectBuy".equals(classType)){
			requestData();
		}
		// History mode also queries at once. For role 1 without branch choice, the user pickers
		// are changed after that first request, so the change only affects later picks.
		if(!"returnedSale_selectBuy".equals(classType)) {
			requestData();
			if(1 == PermissionUtil.getUserRole() && ! AppSession.getInstance().canSelectBranch()) {
				((SearchDropDownView) menuView.findViewById(R.id.create_user)).setSelectType("1");
				((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setSelectType("1");
				((SearchDropDownView) menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
			}
		}
		// Role 2 sets the operator picker's view type to "4" in both modes.
		if(2 == PermissionUtil.getUserRole()) {
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are ignored during pull refresh, on positions past dataList such as a footer row,
		// and on rows without SALE_ID.
		if (isPullRefreshing())
			return;
		if (position >= dataList.size())
			return;
		if (!dataList.get(position).containsKey(SaleBillKeys.SALE_ID))
			return;
		Object o = dataList.get(position).get(SaleBillKeys.SALE_ID);
		String IsRealTimeIO = dataList.get(position).get("IsRealTimeIO").toString();
			// Select mode refuses a RETURN_STATE of "2" and an OUT_STATE of "1". A real-time IO
			// row with return state "1", or an OUT_STATE of "2", is checked by the server first;
			// any other row is returned at once. For example IsRealTimeIO "0", return state "1"
			// and OUT_STATE "0" returns directly.
			if ("returnedSale_selectBuy".equals(classType)) {
				String isReturn = String.valueOf(dataList.get(position).get(PayKeys.RETURN_STATE));
				if("2".equals(isReturn)){
					ToastUtil.show(SaleListActivity.this,"该单据已全部退货，不能再进行退货！",Toast.LENGTH_LONG);
					return;
				} else{
					if(dataList.get(position).containsKey(PayKeys.OUT_STATE)
							&&"1".equals(dataList.get(position).get(PayKeys.OUT_STATE).toString())){
						ToastUtil.show(SaleListActivity.this,"未出库单据无法进行退货！",Toast.LENGTH_LONG);
						return ;
					}
					if(("1".equals(IsRealTimeIO) && "1".equals(isReturn))
							||"2".equals(String.valueOf(dataList.get(position).get(PayKeys.OUT_STATE)))){
						saleBusiness.checkSaleReturnAll(o.toString());
					}else {
						Intent i = new Intent();
						i.setAction(IntentActions.SELECT_SALE);
						i.putExtra("SaleId", o.toString());
						this.setResult(1, i);
						this.finish();
					}
				}
			} else {
				// History mode opens the detail screen with SaleId, CanPay set to true, WriteBack
				// and SaleNo.
				Intent i = new Intent();
				i.setAction(IntentActions.SALE_DETAIL);
				i.putExtra("SaleId", o.toString());
				i.putExtra("CanPay",true);
				i.putExtra("WriteBack", dataList.get(position).get(SaleBillKeys.WRITE_BACK).toString());
				i.putExtra("SaleNo", dataList.get(position).get(SaleBillKeys.SALE_NO).toString());
				startActivity(i);
			}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
		// Returns true during refresh to consume the press. It returns false, letting the press
		// through, when void permission is missing, the position is past the list, the picker is
		// in select mode or the write-back value is not zero.
		if(isPullRefreshing())
			return true;
		if(!PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERM_VOID))
			return false;
		if(position >= dataList.size())
			return false;

		if("returnedSale_selectBuy".equals(classType))
			return false;

		String writeBackAmt = String.valueOf(dataList.get(position).get(SaleBillKeys.WRITE_BACK));
		int accountType=StringUtils.toInt(dataList.get(position).get("AccountType").toString());

		if (!isZeroValue(writeBackAmt)) {
			return false;
		}
		final String saleId = String.valueOf(dataList.get(position).get(SaleBillKeys.SALE_ID));

		// When canChangeStore is false nothing happens, but the press is still consumed.
		if (canChangeStore()){
			// AccountType 0 is voided directly. Otherwise ORDER_STATUS "1" is voided, "8" and "9"
			// get no action, and any other status is closed by checking pay status first, then
			// closing the pay order, then voiding.
			if(0 == accountType) {
				confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							saleBusiness.voidSale(saleId);
							pendingSaleId = saleId;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				String state = dataList.get(position).get(SaleBillKeys.ORDER_STATUS).toString();
				if (!"1".equals(state) && !"8".equals(state) && !"9".equals(state)){
					confirm("确定要关闭这条单据么？", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							try {
								orderBusiness.checkOrderStatus(JoyinWiseApplication.salePayUrl, saleId);
								pendingSaleId = saleId;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}else if("1".equals(state)){
					confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								saleBusiness.voidSale(saleId);
								pendingSaleId = saleId;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean tag=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(slidingMenu.isMenuShowing()){
				slidingMenu.toggle();
			}else{
				tag = super.onKeyDown(keyCode, event);
			}
		}else{
			tag = super.onKeyDown(keyCode, event);
		}
		return tag;
	}
}
