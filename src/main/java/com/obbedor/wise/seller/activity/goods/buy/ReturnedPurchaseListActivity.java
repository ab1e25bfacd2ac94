/*
 * Shows a paged, filterable list of purchase return bills, with a sliding filter menu, a keyword
 * or scanned-code search box, a total amount field, and actions to open, add or void a bill.
 * onCreate checks query permission, builds the menu, the views and the service, then asks for
 * config and the first page. reload checks the date ranges, and requestData collects every menu
 * filter into one queryList call. Every server reply comes back through handle, which branches on
 * the response action. Adding takes two steps: the add button sets pendingAdd and re-queries the
 * SOB state, and that reply opens the add page only when canChangeStore allows it.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.PayKeys;
import com.obbedor.wise.seller.adapter.PurchasedReturnFields;
import com.obbedor.wise.seller.service.BorrowInService;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnedPurchaseListActivity extends BaseListActivity {
	private String tag = "ReturnedPurchaseListActivity";

	BorrowInService purchaseReturnService = null;
	ActionConstants commonBusiness = null;

	public EditText searchKeyInput;

	/**
	 * Keyword actually sent with each query; it is set only by the search action, a scan result or
	 * a clear, so text typed but not submitted has no effect on reloads or later pages.
	 */
	String scanKeyword = "";

	private View menuView = null;

	/**
	 * True between an add tap and the matching SOB state reply; it decides whether that reply
	 * opens the add page or only records state, and any failed reply clears it.
	 */
	boolean pendingAdd = false;

	/**
	 * Shared by the menu's finish row and its button: toggles the filter menu, but refuses with a
	 * toast while isSearching is true.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.ll_finish_btn
					|| v.getId() == R.id.finish_btn) {
				if (isSearching) {
					ToastUtil.show(ReturnedPurchaseListActivity.this,
							"数据加载中,请稍后操作", Toast.LENGTH_SHORT);
					return;
				}

				if (slidingMenu.isMenuShowing())
					slidingMenu.toggle();
				else
					slidingMenu.showMenu();
			}

		}
	};

	@Override
	public void reload() {
		searchKeyInput.clearFocus();
		// Clearing this makes the next list reply refresh the total amount field.
		totalFetched = false;
		String createStartDate = ((SearchDropDownView) menuView
				.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate))
				.getText();
		if (StringUtils.isNotEmpty(createStartDate)
				&& StringUtils.isNotEmpty(createEndDate)) {
			// The dates are compared as strings, so the check only holds for a format whose text
			// order matches date order; compareTo is positive when the start sorts after the end,
			// equal dates pass, and a reversed range alerts without querying.
			if (createStartDate.compareTo(createEndDate) >= 1) {
				alert("制单开始日期不能大于制单结束日期");
				return;
			}
		}

		String saleStartDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate))
				.getText();
		String saleEndDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate))
				.getText();
		if (StringUtils.isNotEmpty(saleStartDate)
				&& StringUtils.isNotEmpty(saleEndDate)) {
			if (saleStartDate.compareTo(saleEndDate) >= 1) {
				alert("业务开始日期不能大于业务结束日期");
				return;
			}
		}
		// Reached only when neither range is reversed; a range with one empty end is not checked
		// at all.
		super.reload();
	}

	/**
	 * Set by the first list reply after a reload, so later pages of the same query do not
	 * overwrite the total.
	 */
	private boolean totalFetched = false;
	
	@Override
	public void handle(Object message, MessageType messageType) {
		try {
			if (message instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) message;
				JSONObject contentMsg = response.getContent();
				// getBoolean throws when the key is absent, and the outer catch swallows it, so
				// such a reply changes nothing, not even isSearching.
				boolean isSuccess = contentMsg.getBoolean(ServerResponse.SUCCESS_KEY);
				if (isSuccess) {
					if (BorrowInService.ACT_QUERY_LIST.equals(response.getAction())) {
						onDataLoaded(response, PurchasedReturnFields.BILL_STATE);
						if(!totalFetched){
							// The total comes from TotalAmt of the first returned row; an empty
							// page shows 0.
							JSONArray jsonArray = contentMsg.getJSONArray("Data");
							if(jsonArray.length()>0){
								JSONObject o = jsonArray.getJSONObject(0);
								((FormEditText) findViewById(R.id.totalAmt))
								.setText(PermissionUtil.getJsonValue(o, "TotalAmt"));
							}else{
								((FormEditText) findViewById(R.id.totalAmt))
								.setText("0");
							}
							totalFetched = true;
						}
							
						findViewById(R.id.request_focus).requestFocus();
						if (slidingMenu.isMenuShowing())
							slidingMenu.toggle();

						// Cleared only here and in the failure branch; the filter toggles and the
						// search action refuse to act while it is true.
						isSearching = false;
					}else if (BorrowInService.ACT_QUERY_SOB_STATE.equals(response.getAction())) {
						// Only a reply that follows an add tap may open the add page; other state
						// replies, such as the one triggered in onCreate, just store state.
						if (pendingAdd) {
							handleStateResponse(response);
							pendingAdd = false;
						} else
							state = contentMsg.getInt(ServerResponse.STATE_KEY);
					} else if (ActionConstants.ACT_STATE_CHANGED.equals(response.getAction())) {
						String errorMsg = contentMsg
								.getString(ServerResponse.MESSAGE_KEY);
						sendMessageToActivity(errorMsg,
								MessageType.SHOW_DIALOG);
						// After the server message is shown as a dialog, state is forced to 1,
						// both here and in the session.
						state = 1;
						AppSession.getInstance().setState(state);
					} else if(BorrowInService.ACT_QUERY_CONFIG.equals(response.getAction())) {

						JSONArray configJA = contentMsg.getJSONArray("Data");
						if (configJA.length() > 0) {
							int configArrayLength = configJA.length();
							// Every entry is scanned; if several carry IsOpenIO the last one wins,
							// and with none IsOpenIO keeps its previous value.
							for (int i = 0; i < configArrayLength; i++) {
								JSONObject jo = configJA.getJSONObject(i);
								String code = jo.getString("ConfigCode");
								if (code.equals("IsOpenIO"))
									IsOpenIO = jo.getInt("ConfigValue");
							}

						}

						// This activity only ever makes the io_state filter visible and never
						// hides it again.
						if (IsOpenIO != 0)
							menuView.findViewById(R.id.io_state).setVisibility(
									View.VISIBLE);
					} else if ("ACT_BuyReturn_WriteBackBuyReturn".equals(response.getAction())) {
						String msg = contentMsg.getString(ServerResponse.MESSAGE_KEY);
						ToastUtil.show(ReturnedPurchaseListActivity.this, msg, Toast.LENGTH_LONG);
						// After a successful void the list reloads with the current filters.
						reload();
					}

				} else {
					// On any failed reply both flags are cleared, so the user can search or tap
					// add again.
					isSearching = false;
					pendingAdd = false;
					String errorMsg = contentMsg.getString(ServerResponse.MESSAGE_KEY);
					sendMessageToActivity(errorMsg, MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the reply's state before canChangeStore is consulted, so the decision uses the fresh
	 * value; the add page is told it was opened from the list.
	 */
	public void handleStateResponse(ServerResponse response)
			throws JSONException {
		state = response.getContent().getInt(ServerResponse.STATE_KEY);

		if (canChangeStore()) {
			Intent newAction = new Intent();
			newAction.setAction(IntentActions.ADD_BILL);
			newAction.putExtra("classType", "AddReturnedPurchase");
			newAction.putExtra("isFromList", true);
			startActivity(newAction);
		}
	}

	@Override
	public void prepareViews() {
		
		// The item handlers read RETURN_ID, BILL_NO, RECEIVABLE_AMT and CREATE_USER_ID back from
		// dataList rows, and BILL_STATE is passed to onDataLoaded.
		fieldNames.add(PurchasedReturnFields.LIST_ID);

		fieldNames.add(PurchasedReturnFields.STATUS);

		fieldNames.add(PurchasedReturnFields.OPERATION);
		fieldNames.add(PurchasedReturnFields.BUSINESS);
		fieldNames.add(PurchasedReturnFields.WAREHOUSE);
		fieldNames.add(PurchasedReturnFields.BILL_NO);

		fieldNames.add(PurchasedReturnFields.RETURN_ID);
		fieldNames.add(PurchasedReturnFields.SUPPLIER);
		fieldNames.add(ServerResponse.ID_KEY);
		fieldNames.add(PurchasedReturnFields.TOTAL_AMT);
		fieldNames.add(PurchasedReturnFields.TOTAL_AMT);

		fieldNames.add(PurchasedReturnFields.RECEIVABLE_AMT);

		fieldNames.add(PurchasedReturnFields.RECEIVED_AMT);
		fieldNames.add(PurchasedReturnFields.RECEIVED_AMT);

		fieldNames.add(PurchasedReturnFields.BILL_STATE);

		fieldNames.add(PurchasedReturnFields.RETURN_REASON);
		fieldNames.add(PurchasedReturnFields.CREATE_USER_ID);

	}

	@Override
	public int getLayoutId() {
		return R.layout.purchased_return_list;
	}

	@Override
	public void requestData() {
		try {

			// Every filter is read afresh from the menu on each page request, so a filter changed
			// without a reload still affects the next page fetched.
			String writeBackState = ((SearchDropDownView) menuView.findViewById(R.id.write_back_search))
					.getText();

			String createStartDate = ((SearchDropDownView) menuView
					.findViewById(R.id.createStartDate)).getText();
			String createEndDate = ((SearchDropDownView) menuView
					.findViewById(R.id.createEndDate)).getText();

			String saleStartDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate))
					.getText();
			String saleEndDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate))
					.getText();

			// operator is read from create_user and supplier from operator_user, and they are
			// passed to queryList in that order.
			String operator = ((SearchDropDownView) menuView.findViewById(R.id.create_user))
					.getSelectValue();
			String supplier = ((SearchDropDownView) menuView.findViewById(R.id.operator_user))
					.getSelectValue();

			String warehouse = ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
					.getSelectValue();
			String branch = ((SearchDropDownView) menuView.findViewById(R.id.branch))
					.getSelectValue();

			String ioState = ((SearchDropDownView) menuView.findViewById(R.id.io_state))
					.getSelectValue();

			// Only the submitted keyword is sent, trimmed, together with the current pageNo and
			// the fixed page size.
			purchaseReturnService.queryList(ioState, branch,
					writeBackState, warehouse, scanKeyword.trim(),
					createStartDate, createEndDate, saleStartDate, saleEndDate,
					operator, supplier, pageNo, AppConstants.PAGE_SIZE);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even when building the query threw, because the catch sits inside this method.
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {

		ArrayAdapter adapter = new PurchasedReturnFields(
				ReturnedPurchaseListActivity.this, dataList);
		return adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageSize = AppConstants.PAGE_SIZE;

		if (!PermissionUtil.hasPermission(buyReturnMenuId,
				PermissionUtil.PERM_QUERY)) {
			ToastUtil.show(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			ReturnedPurchaseListActivity.this.finish();

		}

		// pendingAdd is still false here, so this reply only records state.
		querySOBState();

		slidingMenu = initSlidingMenu(R.layout.purchased_return_list_menu);

		// reload and requestData read every filter from menuView, so it must be set before the
		// first reload at the end of onCreate.
		menuView = slidingMenu.getMenu();

		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("进货退货历史");

		// Version type 1 shows the branch filter; type 2 hides both branch and warehouse; any
		// other value hides branch only.
		if (1 == PermissionUtil.getVersionType()) {
			menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
		} else if (2 == PermissionUtil.getVersionType()) {
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.warehouse_search).setVisibility(
					View.GONE);
			SearchDropDownView sddv =  (SearchDropDownView) menuView.findViewById(R.id.operator_user);
			sddv.setLineVisible(false);
		} else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			SearchDropDownView sddv =  (SearchDropDownView) menuView.findViewById(R.id.warehouse_search);
			sddv.setLineVisible(false);
		}
		
		commonBusiness = new ActionConstants(this);	
		
		purchaseReturnService = new BorrowInService(this);

		titleBar.setRightSecondButton(R.drawable.title_filter_btn, new View.OnClickListener() {

			public void onClick(View v) {
				if (isSearching) {
					ToastUtil.show(ReturnedPurchaseListActivity.this,
							"数据加载中,请稍后操作", Toast.LENGTH_SHORT);
					return;
				}

				if (slidingMenu.isMenuShowing())
					slidingMenu.toggle();
				else
					slidingMenu.showMenu();

			}
		},"进货退货搜索");
		
		
		// The add button exists only with add permission; without it pendingAdd can never become
		// true.
		if (PermissionUtil.hasPermission(buyReturnMenuId,
				PermissionUtil.PERM_ADD)){
			titleBar.setRightFirstButton(R.drawable.title_add_btn, new View.OnClickListener() {

				public void onClick(View v) {
					// the add page opens once the current state has been fetched
					pendingAdd = true;
					querySOBState();
				}
			},"新增进货退货");
		}
		
		LinearLayout finishLL = (LinearLayout) menuView
				.findViewById(R.id.ll_finish_btn);
		finishLL.setOnClickListener(clickListener);
		finishLL.setAddStatesFromChildren(true);

		Button finishTV = (Button) menuView.findViewById(R.id.finish_btn);
		finishTV.setOnClickListener(clickListener);
		LinearLayout search = ((LinearLayout) findViewById(R.id.ll_search));
		search.setAddStatesFromChildren(true);
		
		searchKeyInput = (EditText) findViewById(R.id.search_key);

		searchKeyInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Non-empty text shows both clear buttons and hides the scan button; empty text
				// reverses this.
				if (s.length() > 0) {
					findViewById(R.id.clear_btn).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_bar).setVisibility(View.GONE);
					findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.clear_btn).setVisibility(View.GONE);
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear).setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		searchKeyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// While a load runs, true consumes the search action; otherwise false lets the
				// default editor handling continue after the reload starts.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (isSearching) {
						ToastUtil.show(ReturnedPurchaseListActivity.this,
								"数据加载中,请稍后操作", Toast.LENGTH_SHORT);
						return true;
					}

					scanKeyword = searchKeyInput.getText().toString();

					reload();
				}
				return false;
			}
		});

		findViewById(R.id.btn_clear).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						searchKeyInput.setText("");
						scanKeyword = "";
						reload();
					}
				});

		findViewById(R.id.btn_bar).setOnClickListener(
				new View.OnClickListener() {
					/**
					 * 扫一扫
					 */
					@Override
					public void onClick(View v) {

						// Scanning needs mounted external storage; request code 10 is matched in
						// onActivityResult.
						String es = Environment.getExternalStorageState();
						if (Environment.MEDIA_MOUNTED.equals(es)) {
							startActivityForResult(new Intent(IntentActions.SCAN), 10);
						} else {
							Toast.makeText(findViewById(R.id.btn_clear)
									.getContext(), " 没有找到储存卡",
									Toast.LENGTH_LONG).show();
						}

					}
				});

		findViewById(R.id.clear_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						searchKeyInput.setText("");
						scanKeyword = "";
						reload();
					}
				});

		// Config and the first page are requested last, once every view and the service exist.
		loadConfig();
		reload();
	}

	private void loadConfig() {
		try {
			purchaseReturnService.queryConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// No detail page opens during a pull refresh or for positions past the loaded rows.
		if(!isPullRefreshing()&&index<dataList.size()){
			// String.valueOf turns a missing value into the text "null", which is then passed on
			// as the id.
			String id = String.valueOf(dataList.get(index).get(PurchasedReturnFields.RETURN_ID));
			Intent intent = new Intent();
			intent.setAction(IntentActions.RETURNED_PURCHASE_DETAIL);
			intent.putExtra("ReturnId", id.toString());

			String createUserId = String
					.valueOf(dataList.get(index).get(PurchasedReturnFields.CREATE_USER_ID));
			intent.putExtra(PayKeys.CREATE_USER_ID, createUserId);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int i,
			long arg3) {
		// A pull refresh consumes the long press without acting.
		if(isPullRefreshing())
			return true;
		
		if (!PermissionUtil.hasPermission(buyReturnMenuId,
				PermissionUtil.PERM_CANCEL))
			return false;
		
		if (i >= dataList.size())
			return false;

		// Only bills whose receivable amount isZeroValue accepts can be voided; any other amount
		// returns false.
		Object totalAmtObj = dataList.get(i).get(PurchasedReturnFields.RECEIVABLE_AMT);
		String totalAmt = String.valueOf(totalAmtObj);
		
		if (!isZeroValue(totalAmt))
				return false;

		String.valueOf(dataList.get(i).get(PurchasedReturnFields.CREATE_USER_ID));
		
		Object code = dataList.get(i).get(PurchasedReturnFields.BILL_NO);
		final String billNo = code.toString();

		// When canChangeStore is false no dialog appears, yet true is still returned and the press
		// is consumed.
		if (canChangeStore()) {
			confirm("确认要作废进货退货单 {" + billNo + "}?",
					new ActionConstants.ConfirmHandle() {
						public void onPostBtnClick() {
							try {
								
								// The row is read again by the captured index i only when the user
								// confirms.
								Object id = dataList.get(i).get(PurchasedReturnFields.RETURN_ID);
								
								purchaseReturnService.writeBackBuyReturn(id.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open filter menu; only a second press reaches the default
			// handling.
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent skips every request code, including a cancelled scan.
		if (data != null) {
			if (requestCode == 10) {// scan return
				if (resultCode == RESULT_OK) {
					String result = data.getStringExtra("SCAN_RESULT");
					searchKeyInput.setText(result);

					// The keyword is read back from the field rather than from result, so it
					// matches what the box shows.
					scanKeyword = searchKeyInput.getText().toString();
					reload();
				}
			} else if (2 == requestCode) {
				// Picking a branch also scopes the warehouse picker to that branch and clears the
				// chosen warehouse.
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.branch))
							.setValue(data.getStringExtra("Id"),
									data.getStringExtra("Name"));
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
							.setBranchId(data.getStringExtra("Id"));
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
							.setValue("", "");

				}
			} else if (3 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
							.setValue(data.getStringExtra("Id"),
									data.getStringExtra("Name"));
				}
			} else if (4 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.operator_user))
							.setValue(data.getStringExtra("Id"),
									data.getStringExtra("Name"));

				}
			}
			else if (5 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.create_user))
							.setValue(data.getStringExtra("Id"),
									data.getStringExtra("Name"));

				}
			}else if (requestCode == 102){
				if (data != null) {
					if (data.hasExtra("Id"))
					((SearchDropDownView) menuView.findViewById(R.id.io_state)).setValue(
							data.getStringExtra("Id"), data
									.getStringExtra("Name"));
				}
			}
			
		}
	}

	/**
	 * Resets every menu filter to empty, except write_back_search, which goes back to "0"; the
	 * warehouse picker also loses its branch scope.
	 */
	final void clearSearchFields() {
		((SearchDropDownView) menuView.findViewById(R.id.createStartDate))
				.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.createEndDate))
				.setText("");

		((SearchDropDownView) menuView.findViewById(R.id.saleStartDate))
				.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.saleEndDate))
				.setText("");

		((SearchDropDownView) menuView.findViewById(R.id.create_user))
				.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.branch))
				.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.operator_user))
				.setText("");

		((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
				.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
				.setBranchId("");

		((SearchDropDownView) menuView.findViewById(R.id.write_back_search))
				.setText("0");
		
		((SearchDropDownView) menuView.findViewById(R.id.io_state)).setText("");
	}

	@Override
	public void showEmptyState(boolean showEmpty) {
		// Hides the list behind the no-data view when showEmpty is true, and shows it again
		// otherwise.
		if (showEmpty) {
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	
}
