/*
 * Shows a paged list of bills for one contact and lets the user filter it through a sliding menu
 * and a title-bar search. onCreate reads the bill type and the is_pay flag from the intent, then
 * initScreen builds the menu and the services, and requestData sends the query through
 * AccountPeriodService. Replies reach handle, where convertList renames the server keys to the
 * adapter's keys before onDataLoaded. Tapping a row opens a detail screen chosen by billType and
 * by the row's business type, and a long press may void a receipt or payment through
 * ProjectService, whose reply triggers reload. billType is static and shared by every instance, so
 * onCreate and onResume both re-read it from the intent.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleBillKeys;
import com.obbedor.wise.seller.adapter.PayKeys;
import com.obbedor.wise.seller.adapter.ReceivePayAddedAdapter;
import com.obbedor.wise.seller.adapter.ReturnFields;
import com.obbedor.wise.seller.service.AccountPeriodService;
import com.obbedor.wise.seller.service.ProjectService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivePayAddedListActivity extends BaseListActivity{
	/** 账单类型 1代表增加应收/应付欠款 2代表收回欠款/支付欠款 3代表优惠 **/
	public static String billType = "1";

	/**
	 * Created in initScreen; requestData sends the list query through it on every page request.
	 */
	AccountPeriodService receivePayService = null;

	private View menuView = null;

	/**
	 * Sent as "2" when set and "1" when not, both in the list query and in the void request, and
	 * passed on to detail screens as is_pay.
	 */
	boolean isPay = false; //是否是应付欠款，默认是应收欠款

	/**
	 * Used only by VoidConfirmListener; its ACT_DELETE reply is handled in handle, which then
	 * reloads.
	 */
	ProjectService deleteService = null;

	/**
	 * Stays "1" unless initScreen finds a start or end business date in the intent, which switches
	 * it to "2". Sent as the first query argument.
	 */
	String dateFilterMode = "1";
	/**
	 * Filled by SearchCustomerListener from the title-bar box; it stays in effect for every later
	 * reload and page until the user searches again.
	 */
	String searchKeyword = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so billType already holds this screen's value while the base
		// class sets itself up.
		billType = this.getIntent().getStringExtra("Type");
		super.onCreate(savedInstanceState);
		// Missing extra means false, i.e. the receivable side.
		isPay = this.getIntent().getBooleanExtra("is_pay", false);
		// Must run before requestData, which reads menuView and receivePayService; both are only
		// set in initScreen.
		initScreen();
		// Loads the first page right away, using the filters initScreen just filled from the
		// intent.
		requestData();
	}

	@Override
	public void onResume() {
		// Another copy of this screen may have overwritten the shared billType; restore this one's.
		billType = this.getIntent().getStringExtra("Type");
		super.onResume();
	}

	/**
	 * Builds a flat array of rows keyed by the adapter's names from the data.list array of the
	 * reply. It throws JSONException when data or list is missing, and handle catches that, so no
	 * rows are shown.
	 */
	private JSONArray convertList(ServerResponse sr) throws JSONException
	{
		JSONArray jArr =  sr.getJson().getJSONObject(ServerResponse.KEY_DATA).getJSONArray("list");
		JSONArray retArr = new JSONArray();
		for (int i=0;i<jArr.length();i++)
		{
			JSONObject obj = new JSONObject();
			JSONObject js = jArr.getJSONObject(i);
			obj.put(ReceivePayAddedAdapter.BUSINESS_CODE, PermissionUtil.getJsonString(js, "businesscode"));
			obj.put(ReceivePayAddedAdapter.BUSINESS_DATE, PermissionUtil.getJsonString(js, "businessdatestring"));
			obj.put(ReceivePayAddedAdapter.BUSINESS_ID, PermissionUtil.getJsonString(js, "businessid"));
			obj.put(ReceivePayAddedAdapter.BUSINESS_NAME, PermissionUtil.getJsonString(js, "businessname"));
			obj.put(ReceivePayAddedAdapter.BUSINESS_TYPE, PermissionUtil.getJsonString(js, "businesstype"));
			obj.put(ReceivePayAddedAdapter.FAV_AMOUNT, PermissionUtil.getJsonString(js, "favamt"));
			obj.put(ReceivePayAddedAdapter.PAYMENT, PermissionUtil.getJsonString(js, "payment"));
			obj.put(ReceivePayAddedAdapter.RECEIVABLES, PermissionUtil.getJsonString(js, "receivables"));
			obj.put(ReceivePayAddedAdapter.WRITE_BACK, PermissionUtil.getJsonString(js, "writeback"));
			obj.put(ReceivePayAddedAdapter.BUSINESS_USER_ID, PermissionUtil.getJsonString(js, "businessuserid"));
			obj.put(ReceivePayAddedAdapter.BRANCH_ID, PermissionUtil.getJsonString(js, "branchid"));
			retArr.put(obj);
		}
		return retArr;
     }

	private void initScreen()
	{
		// menuView holds every filter field that requestData, reload, clearSearchFields and
		// onActivityResult read or write.
		slidingMenu = initSlidingMenu(R.layout.receive_pay_added_list_menu);
		menuView = slidingMenu.getMenu();

		TitleBarView titleLayout = (TitleBarView) this.findViewById(R.id.titleBar);

		// The title follows billType and isPay: for example type "2" with isPay true gives 支付欠款.
		// Only a receivable type-"1" screen also sets the operator picker's view type.
		if("1".equals(billType))
		{
			if(isPay)
				titleLayout.setTitle("增加应付欠款");
			else {
				titleLayout.setTitle("增加应收欠款");
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("55");
			}
		}
		else if("2".equals(billType))
		{
			if(isPay) //付款
				titleLayout.setTitle("支付欠款");
			else
				titleLayout.setTitle("收回欠款");
		}
		else if("3".equals(billType))
		{
			titleLayout.setTitle("优惠");
		}

		// First tap opens the search box; see SearchCustomerListener.
		titleLayout.setRightFirstButton(R.drawable.title_search_btn, new SearchCustomerListener(this, titleLayout),"搜索往来单位");

		receivePayService =new AccountPeriodService(this);
		deleteService = new ProjectService(this);

		titleLayout.setRightSecondButton(R.drawable.title_filter_btn, new FilterBillListener(this),"单据搜索");

		LinearLayout query_btn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		query_btn.setOnClickListener(clickListener);
		query_btn.setAddStatesFromChildren(true);
		Button btn1 = (Button) menuView.findViewById(R.id.finish_btn);
		btn1.setOnClickListener(clickListener);


		menuView.findViewById(R.id.clear_btn).setOnClickListener(new ClearFieldsListener(this));

		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText(this.getIntent().getStringExtra("StartDate"));
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText(this.getIntent().getStringExtra("EndDate"));

		// A date from the caller switches the query to mode "2"; clearing the fields later does
		// not switch it back.
		if(StringUtils.isNotEmpty(getIntent().getStringExtra("StartDate")) || StringUtils.isNotEmpty(getIntent().getStringExtra("EndDate"))) {
			dateFilterMode ="2";
		}
	}

	/**
	 * Initialized with the instance, so it is already set when initScreen attaches it to both
	 * finish controls.
	 */
	private View.OnClickListener clickListener = new ApplyFilterListener(this);

	/**
	 * Resets every filter field, with write-back set to "0" rather than empty. It neither reloads
	 * nor touches dateFilterMode or searchKeyword; the user still taps 完成 to query.
	 */
	final void clearSearchFields()
	{
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");
		((EditText)menuView.findViewById(R.id.remark)).setText("");
	}

	@Override
	public void showEmptyState(boolean showEmptyLayout)
	{
		// Shows either the pull-down list or the no-data view, never both.
		if(showEmptyLayout)
		{
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else
		{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void reload()
	{
		String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
		// The check runs only when both dates are present. The dates are compared as text, so
		// "20".compareTo("19") gives 1 and stops here, while equal dates give 0 and pass.
		if(StringUtils.isNotEmpty(createStartDate) && StringUtils.isNotEmpty(createEndDate))
		{
			if(createStartDate.compareTo(createEndDate)>=1)
			{
				alert("创建开始日期不能大于创建结束日期");
				return ;
			}
		}
		String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
		// Same rule for the business dates; an alert leaves the current list as it is.
		if(StringUtils.isNotEmpty(saleStartDate) && StringUtils.isNotEmpty(saleEndDate))
		{
			if(saleStartDate.compareTo(saleEndDate)>=1)
			{
				alert("业务开始日期不能大于业务结束日期");
				return ;
			}
		}
		// Reached only when both ranges pass.
		super.reload();
	}

	@Override
	public int getLayoutId() {
		return R.layout.receive_pay_added_list;
	}

	@Override
	public void requestData()
	{
		// Every call reads the filters straight from the menu views, so any page request uses
		// whatever the menu shows at that moment.
		String writeback = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
		String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
		String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
		String create_user = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
		String operator_user = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
		// Apostrophes are stripped and the text is trimmed, so " it's " is sent as "its".
		String remark = ((TextView)menuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
		// The contact comes only from the intent and stays fixed for the life of the screen.
		String contact_id = this.getIntent().getStringExtra("ContactId");

		try
		{
			// A JSONException while building the request is only printed, and super.requestData
			// still runs.
			receivePayService.queryReceivePayList(
					dateFilterMode,
					searchKeyword,
					billType,
					isPay? "2":"1",//2 付款
					contact_id,
					createStartDate,createEndDate,
					saleStartDate,saleEndDate,
					operator_user,create_user,remark,writeback
					,pageNo,AppConstants.PAGE_SIZE,"");
		}catch(JSONException e){e.printStackTrace();}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		ReceivePayAddedAdapter adapter = new ReceivePayAddedAdapter(this,dataList);
		return adapter;
	}

	@Override
	public void prepareViews(){
		// These keys match the ones convertList writes, plus EXTRA_FIELD, which convertList does
		// not fill.
		fieldNames.add(ReceivePayAddedAdapter.BUSINESS_CODE);
		fieldNames.add(ReceivePayAddedAdapter.BUSINESS_DATE);
		fieldNames.add(ReceivePayAddedAdapter.BUSINESS_ID);
		fieldNames.add(ReceivePayAddedAdapter.BUSINESS_NAME);
		fieldNames.add(ReceivePayAddedAdapter.BUSINESS_TYPE);
		fieldNames.add(ReceivePayAddedAdapter.FAV_AMOUNT);
		fieldNames.add(ReceivePayAddedAdapter.PAYMENT);
		fieldNames.add(ReceivePayAddedAdapter.RECEIVABLES);
		fieldNames.add(ReceivePayAddedAdapter.WRITE_BACK);
		fieldNames.add(ReceivePayAddedAdapter.EXTRA_FIELD);
		fieldNames.add(ReceivePayAddedAdapter.BUSINESS_USER_ID);
		fieldNames.add(ReceivePayAddedAdapter.BRANCH_ID);
	}

	@Override
	public void handle(Object data, MessageType msgType) {
		try
		{
			if(data instanceof ServerResponse)
			{
				ServerResponse sr = (ServerResponse)data;
				// A missing success flag throws, and the catch below ends handling silently.
				boolean success = sr.getJson().getBoolean(ServerResponse.KEY_SUCCESS);
				if(success)
				{
					String action = sr.getAction();
					if(AccountPeriodService.ACTION_LIST.equals(action))
					{
						// The data object is replaced by the flat array, so onDataLoaded sees
						// adapter keys, not server keys.
						sr.getJson().put(ServerResponse.KEY_DATA, convertList(sr));
						onDataLoaded(sr, ReceivePayAddedAdapter.BUSINESS_DATE);
						// Closes the filter menu once results arrive, so applying filters returns
						// the user to the list.
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();
					}
					else if(ProjectService.ACT_DELETE.equals(action))
					{
						// After a void, the server's message is shown and the list reloads, which
						// runs the date checks again.
						String message = sr.getJson().getString(ServerResponse.KEY_MESSAGE);

						sendMessageToActivity(message, MessageType.SHOW_DIALOG);
						reload();
					}
				}else
				{
					// A failed reply for any action shows the server's message in a dialog.
					sendMessageToActivity(sr.getJson().getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){e.printStackTrace();}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result without data, as when a picker is cancelled, changes nothing.
		if (data == null)
			return;
		// Request code 4 fills the operator picker and 5 the creator picker, and only when the
		// result carries an Id.
		if(4==requestCode)
		{
			if (data.hasExtra("Id"))
			{
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setValue(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}
		}else if(5==requestCode)
		{
			if (data.hasExtra("Id"))
			{
				((SearchDropDownView)menuView.findViewById(R.id.create_user)).setValue(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){

		// Taps are ignored while a pull refresh runs and for positions at or beyond the size of
		// dataList.
		if(!isPullRefreshing())
		{
			if(position<dataList.size())
			{
				String businessUserId = dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_USER_ID).toString();
				// Rows the user may not view stop here with a toast, before any intent is built.
				if(!PermissionUtil.hasPermission(businessUserId,businessUserId,dataList.get(position).get(ReceivePayAddedAdapter.BRANCH_ID).toString())){
					ToastUtil.show(this,"对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
					return ;
				}

				if("1".equals(billType)) //增加应收/应付欠款
				{
					// Types 2 to 7 each choose a detail action and its extras; the extras differ
					// per type, for example a sale gets SaleId and SaleNo.
					int businessType = StringUtils.parseInt(dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_TYPE).toString());
					Intent i = new Intent();
					switch(businessType)
					{
					case 2: //商品销售单
						String saleId = dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_ID).toString();
						i.setAction(IntentActions.SALE_DETAIL);
						i.putExtra("SaleId", saleId.toString());
						i.putExtra("canNotDel", true);
						i.putExtra("WriteBack", dataList.get(position).get(ReceivePayAddedAdapter.WRITE_BACK).toString());
						i.putExtra("SaleNo", dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_CODE).toString());
						break;
					case 3: //销售退货单
						i.setAction(IntentActions.RETURN_BILL_DETAIL);
						i.putExtra("ReturnId", String.valueOf(dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_ID)).toString());
						i.putExtra(ReturnFields.RETURN_NO, String.valueOf(dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_CODE)));
						break;
					case 4: //收款
						i.setAction(IntentActions.BUSINESS_DETAIL);
						i.putExtra("BusiId",dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_ID).toString());
						i.putExtra("WriteBack", dataList.get(position).get(ReceivePayAddedAdapter.WRITE_BACK).toString());
						i.putExtra("ContactName",this.getIntent().getStringExtra("ContactName"));
						i.putExtra("ContactId", this.getIntent().getStringExtra("ContactId"));
						i.putExtra("is_pay", isPay);
						if("3".equals(billType)){//优惠
							i.putExtra("CanOperate", false);
							i.putExtra("PrintBills",true);
						}
						break;
					case 5: //采购单

						i.setAction(IntentActions.BUY_DETAIL);
						i.putExtra("BuyId",dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_ID).toString());
						i.putExtra("WriteBack",String.valueOf(dataList.get(position).get(SaleBillKeys.BILL_ID)));
						i.putExtra(PayKeys.PAY_REMARK, "");
						break;
					case 6: //采购退货单
						String orderId = dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_ID).toString();
						i.setAction(IntentActions.RETURN_DETAIL);
						i.putExtra("ReturnId", orderId);
						i.putExtra(PayKeys.PAY_REMARK, "");
						break;
					case 7: //付款
						String businessId = dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_ID).toString();
						i.setAction(IntentActions.BUSINESS_DETAIL);
						i.putExtra("BusiId",businessId);
						i.putExtra("is_pay", isPay);//业务账单是否是支付欠款
						break;
					}
					// Every type-"1" detail intent carries ReceivePay set to true.
					i.putExtra("ReceivePay",true);
					startActivity(i);
				}
				else if("2".equals(billType) || "3".equals(billType)) //收回欠款/支付欠款/优惠
				{
					// Types "2" and "3" always open the business detail screen; type "3" opens it
					// read-only with printing enabled.
					String buy_bill_id = dataList.get(position).get(ReceivePayAddedAdapter.BUSINESS_ID).toString();

					Intent i = new Intent();
					i.setAction(IntentActions.BUSINESS_DETAIL);
					i.putExtra("BusiId",buy_bill_id);
					i.putExtra("WriteBack", dataList.get(position).get(ReceivePayAddedAdapter.WRITE_BACK).toString());
					i.putExtra("is_pay", isPay);//业务账单是否是支付欠款
					if("3".equals(billType)){//优惠
						i.putExtra("CanOperate", false);
						i.putExtra("PrintBills",true);
					}
					startActivity(i);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		if(!isPullRefreshing())
		{
			// A long press needs a real row and canChangeStore; otherwise it returns false and is
			// not consumed.
			if(position<dataList.size() && canChangeStore())
			{
				// Only type "2" can void. Type "3" only shows a toast pointing to the type-"2"
				// menu, and type "1" consumes the press without doing anything.
				if("2".equals(billType)) //只允许收/付款作废
				{
					// Only rows for which isZeroValue holds on BILL_ID get the confirm dialog;
					// other rows return false.
					if(isZeroValue(String.valueOf(dataList.get(position).get(SaleBillKeys.BILL_ID)))) {
						confirm("确定作废该单据吗？", new VoidConfirmListener(this,position));
					} else
						return false;
				}
				else if("3".equals(billType)) //优惠
				{
					if(isZeroValue(String.valueOf(dataList.get(position).get(SaleBillKeys.BILL_ID)))) {
						if (isPay)
							ToastUtil.show(this, "作废付款单据请在“支付欠款”菜单下操作", Toast.LENGTH_LONG);
						else
							ToastUtil.show(this, "作废收款单据请在“收回欠款”菜单下操作", Toast.LENGTH_LONG);
					}else{
						return false;
					}
				}
			}
			else
				return false;
		}else
			return false;
		// True tells the list that the long press was consumed.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes an open filter menu first, and only a second Back reaches the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.slidingMenu.isMenuShowing()) {
			this.slidingMenu.toggle();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/** 搜索往来单位: opens the title bar's search box; a second tap searches the bills by its text. */
	static class SearchCustomerListener implements View.OnClickListener {
		private final ReceivePayAddedListActivity activity;
		private final TitleBarView titleBar;

		SearchCustomerListener(ReceivePayAddedListActivity activity, TitleBarView titleBar) {
			this.activity = activity;
			this.titleBar = titleBar;
		}

		@Override
		public void onClick(View v) {
			// The first tap only shows the box with its hint; a tap while the box is shown
			// searches by its text.
			if (!titleBar.getSearchIsShow()) {
				titleBar.setSearchMode(true, "单号/备注");
				return;
			}
			activity.searchKeyword = titleBar.getSearchValue();
			activity.reload();
		}
	}

	/** 单据搜索: opens or closes the filter menu. */
	static class FilterBillListener implements View.OnClickListener {
		private final ReceivePayAddedListActivity activity;

		FilterBillListener(ReceivePayAddedListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The same button both opens and closes the menu.
			activity.slidingMenu.toggle();
		}
	}

	/** 重置 in the filter menu. */
	static class ClearFieldsListener implements View.OnClickListener {
		private final ReceivePayAddedListActivity activity;

		ClearFieldsListener(ReceivePayAddedListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Clears the fields without querying.
			activity.clearSearchFields();
		}
	}

	/** 完成 in the filter menu: queries with the filters set. */
	static class ApplyFilterListener implements View.OnClickListener {
		private final ReceivePayAddedListActivity activity;

		ApplyFilterListener(ReceivePayAddedListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Goes through reload so that the date-range checks run before the query.
			activity.reload();
		}
	}

	/** Voids the receipt or payment at the long-pressed row. */
	static class VoidConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final ReceivePayAddedListActivity activity;
		/**
		 * Captured at the long press and used as an index into dataList when the user confirms.
		 */
		private final int position;

		VoidConfirmListener(ReceivePayAddedListActivity activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The row is read when the user confirms, from whatever dataList holds at that index
			// then.
			Map row = activity.dataList.get(position);
			try {
				// The void's reply comes back to handle as ACT_DELETE, which shows its message and
				// reloads.
				activity.deleteService.deleteReceivePay(String.valueOf(row.get(ReceivePayAddedAdapter.BUSINESS_ID)),
						activity.isPay ? "2" : "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
