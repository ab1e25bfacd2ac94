/*
 * Shows customer receivables and supplier payables as two swipeable pages of one list screen, with
 * isPay choosing which page's list, page number, adapter and field set each call works on. Filters
 * come from a sliding menu and the title-bar search; reload checks the dates, clears the active
 * page and calls requestData, which sends at most one list query at a time through ProjectService
 * and records which mode it was for. handle turns each successful list answer into flat records
 * with buildRecordArray, passes them to onDataLoaded, fills the page total once per reload and
 * closes the menu. Switching tab by swipe or button flips isPay, retints the tabs and reloads;
 * returning from a picker with a result skips the reload in onRestart.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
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
import com.obbedor.wise.seller.adapter.ReceivePayAdapter;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.ProjectService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户应收款列表
 */
@SuppressWarnings("rawtypes")
public class ReceivePayListActivity extends BaseTabListActivity implements View.OnClickListener {
	/**
	 * Sends the list query for both modes; the sixth argument of queryReceivePayList tells them
	 * apart, "1" for receivables and "2" for payables.
	 */
	ProjectService receivePayBiz = null;
	BorrowInService receivePayStatBiz = null;
	/**
	 * False shows the receivables page (tab 0, dataList0, pageNo0, adapter0), true the payables
	 * page (tab 1 and the ...1 fields); nearly every method branches on it, so it is changed
	 * together with currentTab.
	 */
	boolean isPay = false;//是否为应付
	TitleBarView titleBar = null;
	private View menuView = null;
	private ImageView receiveSelect = null;
	private ImageView paySelect = null;
	private ViewPager viewPager;
	/**
	 * Search text from the title bar; sent with every list query and kept across tab switches and
	 * filter resets.
	 */
	String contactId = "";
	/**
	 * Sent unchanged with each list query; only resetFilter writes it, and only back to "1".
	 */
	String filterType = "1";
	/**
	 * False until the first answer after a reload has filled the total field, so later answers
	 * within the same reload leave the total as set.
	 */
	private boolean totalLoaded = false;
	/**
	 * Dates used by the last requestData, forwarded to the detail screen so it shows the same
	 * range; the check in reload uses locals of the same name instead.
	 */
	private String startDate = "";
	private String endDate = "";

	/**
	 * True while a list query is out; requestData sends no new query until handle clears it on a
	 * list answer, success or failure.
	 */
	private boolean isQuerying = false;
	/**
	 * Compared with isPay in handle to drop answers for a mode the user has already left.
	 */
	private boolean queryIsPay = false;//进行中的列表请求所属模式

	/**
	 * Set in onActivityResult whenever a picker returns data and cleared by onRestart after
	 * skipping one reload, so a chosen filter waits for 完成.
	 */
	private boolean needRefresh = false;//从选择页返回时不重新加载列表

	// 解析获取到的记录
	private JSONArray buildRecordArray(ServerResponse resp) throws JSONException {
		// Flattens data.list into one JSONObject per item under the keys the adapter reads,
		// picking payables or receivables keys from isPay; handle calls it only once queryIsPay
		// matches isPay, so the keys fit the query. Example: with isPay true and an item holding
		// payables "120.5", CurAmt, Receivables and totalAmt all become "120.5".
		JSONArray data = resp.getData().getJSONObject(ServerResponse.DATA).getJSONArray("list");
		
		JSONArray Data = new JSONArray();
		JSONObject jobj = null;
		int len = data.length();
		for (int i = 0; i < len; i++) {
			jobj = new JSONObject();
			JSONObject listObj = data.getJSONObject(i);
			jobj.put("Type", PermissionUtil.getJsonValue(listObj, "type"));
			// The same value for every row, read from data.total and not from the item; handle
			// reads the page total from record 0 through this key.
			jobj.put("TotalAmt", PermissionUtil.getJsonValue(resp.getData().getJSONObject(ServerResponse.DATA).getJSONObject("total"), isPay ? "payables":"receivables"));
			jobj.put("Code", PermissionUtil.getJsonValue(listObj, "code"));
			// Id and BranchId are stored lowercase, so anything matching against them compares
			// lowercase values.
			jobj.put("Id", PermissionUtil.getJsonValue(listObj, "id").toLowerCase());
			jobj.put("CurAmt", PermissionUtil.getJsonValue(listObj, isPay ? "payables":"receivables"));
			jobj.put("Tel", PermissionUtil.getJsonValue(listObj, "tel"));
			jobj.put("Receivables", PermissionUtil.getJsonValue(listObj, isPay ? "payables":"receivables"));
			jobj.put("LinkMan", PermissionUtil.getJsonValue(listObj, "linkman"));
			jobj.put("RelateName", PermissionUtil.getJsonValue(listObj, "relatename"));
			jobj.put("RelateId", PermissionUtil.getJsonValue(listObj, "relateid"));
			jobj.put("TypeName", PermissionUtil.getJsonValue(listObj, "typename"));
			jobj.put("Name", PermissionUtil.getJsonValue(listObj, "name"));
			jobj.put("AccountPeriodState", PermissionUtil.getJsonValue(listObj, "accountperiodstate"));
			jobj.put("BranchId", PermissionUtil.getJsonValue(listObj, "branchid").toLowerCase());
			jobj.put("IsShared", PermissionUtil.getJsonValue(listObj, "isshared"));

			jobj.put("totalAmt", PermissionUtil.getJsonValue(listObj, isPay ? "payables":"receivables"));
			jobj.put("CountAmt", PermissionUtil.getJsonValue(listObj, "offsetArrears"));
			jobj.put("FavAmt", PermissionUtil.getJsonValue(listObj, "totalfavamt"));
			jobj.put("endBusiDate", PermissionUtil.getJsonValue(listObj, ""));
			jobj.put("startBusiDate", PermissionUtil.getJsonValue(listObj, ""));
			// Settled and added amounts use the payment keys in pay mode and the receive keys
			// otherwise.
			jobj.put("TotalAmted", PermissionUtil.getJsonValue(listObj, isPay ? "totalpaymentamted":"totalreceiveamted"));
			jobj.put("AddAmt", PermissionUtil.getJsonValue(listObj, isPay ? "totalpaymentamt":"totalreceiveamt"));
			jobj.put("InitAmt", PermissionUtil.getJsonValue(listObj, "initamt"));
			jobj.put("IsShared", PermissionUtil.getJsonValue(listObj, "isshared"));
			jobj.put("pastamt", PermissionUtil.getJsonValue(listObj, "pastamt"));


			Data.put(jobj);
		}

		return Data;
	}
	
	/**
	 * Only records the tab index; it neither moves the ViewPager nor reloads.
	 */
	public void setCurrentTab(int currentTab) {
		this.currentTab = currentTab;
	}

	/**
	 * One listener shared by the menu's 完成 row and button, both of which run reload.
	 */
	private View.OnClickListener menuClickListener = new MenuClickListener(this);
	
	// 初始化筛选菜单、标题栏和按钮
	private void initScreen() {
		// Marks the receivables/payables entries as read in preferences, paired with clearing
		// hasNoReadReceivePay at the end of this method.
		PermissionUtil.saveBooleanPreference(baseContext, AppConstants.KEY_RECEIVE_PAY_READ, true);
		PermissionUtil.saveBooleanPreference(baseContext, AppConstants.KEY_RECEIVE_PAY_MENU_READ, true);
		
		// The filter widgets live in the sliding menu's view, so later lookups for them go through
		// menuView rather than findViewById.
		slidingMenu = initSlidingMenu(R.layout.receive_pay_list_menu);
		menuView = slidingMenu.getMenu();
		receivePayBiz = new ProjectService(this);
		receivePayStatBiz = new BorrowInService(this);
		
		receiveSelect = (ImageView) findViewById(R.id.receive_select);
		paySelect = (ImageView) findViewById(R.id.pay_select);
		
		// The extra is read here and again in initData; without it the screen opens on
		// receivables.
		if(getIntent().hasExtra("is_pay"))
		{
			isPay = getIntent().getBooleanExtra("is_pay", false);
		}
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("应收应付款");
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, new SearchClickListener(this), "查询");

		// The add button is set only for the opening mode and only with the add permission; later
		// tab switches leave it unchanged.
		if(isPay && PermissionUtil.hasPermission(payMenuId, PermissionUtil.PERM_PAY_ADD))
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new PayAddClickListener(this), "付款新增");
		if(!isPay && PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.PERM_RECEIVE_ADD))
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new ReceiveAddClickListener(this), "收款新增");
		
		if(!isPay)
		{
			// Without view permission for the opening mode the activity shows a toast and calls
			// finish.
			if(!PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.PERM_VIEW))
			{
				ToastUtil.showToast(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				this.finish();
			}
			
			titleBar.setBtnRightThird(R.drawable.title_filter_btn, new CustomerFilterClickListener(this), "客户筛选");
		}
		else
		{
			if(!PermissionUtil.hasPermission(payMenuId, PermissionUtil.PERM_VIEW))
			{
				ToastUtil.showToast(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				this.finish();
			}
			
			titleBar.setBtnRightThird(R.drawable.title_filter_btn, new SupplierFilterClickListener(this), "供应商筛选");
		}
		
		// The branch filter row shows only when the version type is 1 and the session is
		// multi-branch; otherwise the row is hidden and the line under the overdraft row is turned
		// off.
		boolean isOpenBranch = false;//是否开启多门店业务
		if(PermissionUtil.getVersionType() == 1)
		{
			//是否开启多门店业务
			if(AppSession.getInstance().isMultiBranch())
				isOpenBranch = true;
		}
		
		if(isOpenBranch)
		{				
			menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
		}
		else
		{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).setLineVisible(false);
		}
		
		ImageView isCustSel =  (ImageView) findViewById(R.id.receive_select);
        ImageView isSuplSel =  (ImageView) findViewById(R.id.pay_select);
        
		// Opening on payables swaps the selection marks and calls setupViews; the receivables
		// start needs neither step here.
		if(isPay)
		{
			isCustSel.setVisibility(View.GONE);
			isSuplSel.setVisibility(View.VISIBLE);
			setupViews();
		}
		updateTabColors();
		
		LinearLayout finish_btn_layout = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		finish_btn_layout.setOnClickListener(menuClickListener);
		finish_btn_layout.setAddStatesFromChildren(true);
		Button finish_filter_btn = (Button)menuView.findViewById(R.id.finish_btn);
		finish_filter_btn.setOnClickListener(menuClickListener);
		
		// The clear button and both tab buttons are handled by this activity's onClick.
		findViewById(R.id.clear_btn).setOnClickListener(this);
		((Button)findViewById(R.id.receive_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.pay_btn)).setOnClickListener(this);

		((SearchDropDownView)menuView.findViewById(R.id.account_state)).setValue("", "全部");
		// The account-state filter defaults to all and is hidden when account periods are off;
		// updateTabColors applies the same rule on each tab switch.
		if(!AppSession.getInstance().isAccountPeriodOpen())
		{
			menuView.findViewById(R.id.account_state).setVisibility(View.GONE);
		}
		hasNoReadReceivePay = false;

	}

	/**
	 * Puts every menu filter back to its default and filterType to "1" without querying; the
	 * values take effect on the next reload, such as from 完成.
	 */
	private void resetFilter() {
		((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).setText("0");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue("", "");
		((SearchDropDownView)menuView.findViewById(R.id.account_state)).setValue("", "全部");
		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
		filterType = "1";
	}

	/**
	 * Besides tinting the two tab buttons, adapts the menu to the mode: payables hide the
	 * sale-date row and account state and clear both dates, so pay queries go out with empty
	 * dates; receivables show the date row, and account state only when account periods are open.
	 */
	private void updateTabColors() {
		if(isPay)
		{
			((Button)findViewById(R.id.receive_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.pay_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));

			((TextView)menuView.findViewById(R.id.search_title)).setText("筛选供应商");
			menuView.findViewById(R.id.ll_sale_time).setVisibility(View.GONE);
			menuView.findViewById(R.id.account_state).setVisibility(View.GONE);

			((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
			((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
		}
		else
		{
			((Button)findViewById(R.id.receive_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.pay_btn)).setTextColor(getResources().getColor(R.color.black));
			((TextView)menuView.findViewById(R.id.search_title)).setText("筛选客户");
			menuView.findViewById(R.id.ll_sale_time).setVisibility(View.VISIBLE);
			if(AppSession.getInstance().isAccountPeriodOpen()) {
				menuView.findViewById(R.id.account_state).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void initData() {
		// Sets the tab from the is_pay extra, then builds both pages from one layout, index 0 for
		// receivables and 1 for payables; handle finds each page's total field through viewList by
		// that index.
		if(getIntent().hasExtra("is_pay"))
		{
			isPay= getIntent().getBooleanExtra("is_pay", false);
		}
		if(!isPay)
			setCurrentTab(0);
		else
			setCurrentTab(1);
		
		
		viewPager = (ViewPager) findViewById(R.id.vPager);
		
		LayoutInflater mInflater = getLayoutInflater();
		viewList.add(mInflater.inflate(R.layout.receive_pay_inner_list, null));//收入列表
		viewList.add(mInflater.inflate(R.layout.receive_pay_inner_list, null));//支出列表
		
		viewPager.setAdapter(new TabPagerAdapter(viewList));
		
		// The start page is set before the listener is attached, so opening the screen does not
		// fire onPageSelected and its reload.
		viewPager.setCurrentItem(currentTab);
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	public void loadState(ServerResponse resp) throws JSONException {
		// Reads the data field of the answer as an int into state.
		state = resp.getData().getInt(ServerResponse.DATA);
	}


	@Override
	public void showEmptyState(boolean emptyState) {
		// Toggles only the current mode's list and no-data view; the other page keeps whatever it
		// showed.
		if(emptyState)
		{
			if(!this.isPay)
			{
				firstPullDownView.setVisibility(View.GONE);
				noDataView0.setVisibility(View.VISIBLE);
			}
			else
			{
				secondPullDownView.setVisibility(View.GONE);
				noDataView1.setVisibility(View.VISIBLE);
			}
				
		}
		else
		{
			if(!this.isPay)
			{
				firstPullDownView.setVisibility(View.VISIBLE);
				noDataView0.setVisibility(View.GONE);
			}
			else
			{
				secondPullDownView.setVisibility(View.VISIBLE);
				noDataView1.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void reload()
	{
		LogUtil.debug("reLoad", "reLoad+==============================");
		//查询前判断日期是否合法
		String startDate=((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		String endDate=((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
		
		if( StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate) )
		{
			if(startDate.compareTo(endDate) >= 1)
			{
				alert("开始日期不能大于结束日期");
				return;
			}
		}
		
		// Clearing totalLoaded lets the next answer refresh the total; only the current mode's
		// page number and list are reset, the other tab keeps its rows until its own reload.
		totalLoaded = false;
		if(!isPay)
		{
			pageNo0 = 1;
			dataList0.clear();
			
			if(adapter0 != null)
				adapter0.notifyDataSetChanged();
		}
		else
		{
			pageNo1 = 1;
			dataList1.clear();
			
			if(adapter1 != null)
				adapter1.notifyDataSetChanged();
		}
		
		ToastUtil.showProgress(ReceivePayListActivity.this);
		requestData();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.receive_pay_list;
	}

	private void reloadAll()
	{
		// Called only from onPageSelected, after isPay and currentTab already name the new page.
		setupViews();
		reload();
	}
	
	@Override
	public void requestData() {
		LogUtil.debug("query", "query+8888888888");
		try {
			
			// Filters are read fresh from the menu on every call, so edits made without tapping 完成
			// still change what any later request sends.
			String showNoOverDraft = ((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).getText();
			String AccountPeriodState = ((SearchDropDownView)menuView.findViewById(R.id.account_state)).getSelectValue();
			String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
			startDate	= ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
			endDate		= ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
			String AccountPeriodStateState = ((SearchDropDownView)menuView.findViewById(R.id.account_state)).getSelectValue();
			
			//如果筛选的门店为空则默认为自己所属门店
			if(StringUtils.isEmpty(branchId) && !AppSession.getInstance().isMultiBranch())
				branchId = AppSession.getInstance().getBranchId();
							
			// While a query is out no second one is sent, but querySOBState and super.requestData
			// still run; queryIsPay records the mode so handle can spot an answer for a page no
			// longer shown.
			if(!isQuerying)
			{
				if(!isPay)
					receivePayBiz.queryReceivePayList(showNoOverDraft, branchId, filterType, contactId, "", "1", "", pageNo0, AppConstants.PAGE_SIZE,AccountPeriodState,startDate,endDate,AccountPeriodStateState,"");
				else
					receivePayBiz.queryReceivePayList(showNoOverDraft, branchId, filterType, contactId, "", "2", "", pageNo1, AppConstants.PAGE_SIZE,AccountPeriodState,startDate,endDate,AccountPeriodStateState,"");
				
				isQuerying = true;
				queryIsPay = isPay;
			}
			
			querySOBState();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.requestData();
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) {		
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {	
		}

		@Override
		public void onPageSelected(int arg0) {
			// Without view permission only a toast is shown: the pager stays on the new page while
			// isPay, the tab and the list stay on the old mode. For payables updateTabColors runs
			// before reloadAll so the dates are cleared before reload reads them; receivables keep
			// their dates, so the order there does not change the query.
			switch (arg0)
			{
				case 0:
					if(!PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.PERM_VIEW))
					{
						ToastUtil.showToast(baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
						break;
					}
						
					isPay = false;										
					setCurrentTab(0);
					receiveSelect.setVisibility(View.VISIBLE);
					paySelect.setVisibility(View.GONE);
					
					reloadAll();
					updateTabColors();
					break;
				case 1:
					if(!PermissionUtil.hasPermission(payMenuId, PermissionUtil.PERM_VIEW))
					{
						ToastUtil.showToast(baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
						break;
					}
					
					isPay = true;
					setCurrentTab(1);
					receiveSelect.setVisibility(View.GONE);
					paySelect.setVisibility(View.VISIBLE);
					
					updateTabColors();
					reloadAll();
					break;
			}
		}
	}
	
	@Override
	public ArrayAdapter createAdapter() {
		// Each mode gets its own adapter over its own list, chosen by isPay at the time of the
		// call.
		return !isPay ? new ReceivePayAdapter(this, dataList0) : new ReceivePayAdapter(this, dataList1);
	}
	
	@Override
	public void prepareViews() {
		// Registers the record keys for the current mode's page; both lists hold the same names in
		// a different order, except that only receivables add ACCOUNT_PERIOD_STATE.
		if(!isPay)
		{
			fieldNames0.add(ReceivePayAdapter.TYPE);
			fieldNames0.add(ReceivePayAdapter.TOTAL_AMT);
			fieldNames0.add(ReceivePayAdapter.CONTACT_ID);
			fieldNames0.add(ReceivePayAdapter.CODE);
			fieldNames0.add(ReceivePayAdapter.CUR_AMT);
			fieldNames0.add(ReceivePayAdapter.TEL);
			fieldNames0.add(ReceivePayAdapter.RECEIVABLES);
			fieldNames0.add(ReceivePayAdapter.LINK_MAN);
			fieldNames0.add(ReceivePayAdapter.RELATE_NAME);
			fieldNames0.add(ReceivePayAdapter.RELATE_ID);
			fieldNames0.add(ReceivePayAdapter.TYPE_NAME);
			fieldNames0.add(ReceivePayAdapter.NAME);
			fieldNames0.add(ReceivePayAdapter.BRANCH_NAME);
			fieldNames0.add(ReceivePayAdapter.ACCOUNT_PERIOD_STATE);
			fieldNames0.add("totalAmt");
			fieldNames0.add("CountAmt");
			fieldNames0.add("FavAmt");
			fieldNames0.add("endBusiDate");
			fieldNames0.add("IsShared");
			fieldNames0.add("startBusiDate");
			fieldNames0.add("TotalAmted");
			fieldNames0.add("AddAmt");
			fieldNames0.add("InitAmt");
			fieldNames0.add("BranchId");
			fieldNames0.add("pastamt");
			fieldNames0.add("IsShared");

		}
		else
		{
			fieldNames1.add(ReceivePayAdapter.TYPE);
			fieldNames1.add(ReceivePayAdapter.TOTAL_AMT);
			fieldNames1.add(ReceivePayAdapter.CONTACT_ID);
			fieldNames1.add(ReceivePayAdapter.CODE);
			fieldNames1.add(ReceivePayAdapter.CUR_AMT);
			fieldNames1.add(ReceivePayAdapter.TEL);
			fieldNames1.add(ReceivePayAdapter.RECEIVABLES);
			fieldNames1.add(ReceivePayAdapter.LINK_MAN);
			fieldNames1.add(ReceivePayAdapter.RELATE_NAME);
			fieldNames1.add(ReceivePayAdapter.RELATE_ID);
			fieldNames1.add(ReceivePayAdapter.TYPE_NAME);
			fieldNames1.add(ReceivePayAdapter.BRANCH_NAME);
			fieldNames1.add(ReceivePayAdapter.NAME);
			fieldNames1.add("totalAmt");
			fieldNames1.add("pastamt");
			fieldNames1.add("CountAmt");
			fieldNames1.add("FavAmt");
			fieldNames1.add("endBusiDate");
			fieldNames1.add("IsShared");
			fieldNames1.add("startBusiDate");
			fieldNames1.add("TotalAmted");
			fieldNames1.add("AddAmt");
			fieldNames1.add("InitAmt");
			fieldNames1.add("BranchId");
			fieldNames1.add("IsShared");

		}
	}

	@Override
	public void handle(Object resp, MessageType msgType) {
		// Dispatches on the answer's action: list answers load rows and the total, the query-state
		// answer sets state, and the set-state answer shows its message and stores state 1 in the
		// session. A failed answer shows its message in a dialog and, for a list query, frees
		// isQuerying so the next request can go out.
		try{
			if (resp instanceof ServerResponse) {
				ServerResponse rsp = (ServerResponse)resp;
				// A list answer for the mode left while it was outstanding asks again for the mode shown.
				if(ProjectService.ACTION_RECEIVE_PAY_LIST.equals(rsp.getAction()) && queryIsPay != isPay)
				{
					// This check runs before the success check, so even a failed answer for the
					// old mode leads to a new query for the current one.
					isQuerying = false;
					requestData();
					return;
				}
				if(((ServerResponse) resp).getData().getBoolean(ServerResponse.IS_SUCCESS))
				{
					if(ProjectService.ACTION_RECEIVE_PAY_LIST.equals(rsp.getAction()))
					{					
						// The flattened rows replace the raw data before onDataLoaded reads the
						// answer.
						JSONArray data = buildRecordArray((ServerResponse)resp);
						
						rsp.getData().put(ServerResponse.DATA, data);
						onDataLoaded(rsp, "");
						
						if(!totalLoaded)
						{
							JSONArray Data = rsp.getData().getJSONArray("Data");
							if(Data.length() > 0)
							{
								if(isPay)
								{
									double TotalAmt = StringUtils.toDouble(Data.getJSONObject(0).getString("TotalAmt"));
									((FormEditText)((View)viewList.get(1)).findViewById(R.id.totalAmt)).setText(""+TotalAmt);
								}
								else
								{
									double TotalAmt = StringUtils.toDouble(Data.getJSONObject(0).getString("TotalAmt"));
									((FormEditText)((View)viewList.get(0)).findViewById(R.id.totalAmt)).setText(""+TotalAmt);
								}
							}
							else
							{
								if(isPay)
									((FormEditText)((View)viewList.get(1)).findViewById(R.id.totalAmt)).setText("0");
								else
									((FormEditText)((View)viewList.get(0)).findViewById(R.id.totalAmt)).setText("0");
							}
							totalLoaded = true;
						}
						
						// The filter menu closes only once the list answer has been handled, not
						// when 完成 is tapped.
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();//将弹出的筛选层隐藏
						
						isQuerying = false;
					}
					else if(BorrowInService.ACTION_QUERY_SOB_STATE.equals(rsp.getAction()))
					{
						loadState((ServerResponse)resp);
					}
					else if(ActionConstants.SET_SOB_STATE.equals(rsp.getAction()))
					{
						ToastUtil.showToast(this, rsp.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						
						// This answer carries no state, so 1 is set directly and mirrored into the
						// session.
						state = 1;
						AppSession.getInstance().setSobState(state);
					}
				}
				else
				{
					if(ProjectService.ACTION_RECEIVE_PAY_LIST.equals(rsp.getAction()))
					{	
						isQuerying = false;
					}
					
					this.sendMessageToActivity(((ServerResponse) resp).getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId() ) {
			case R.id.clear_btn:
				// Resets the menu only; nothing is queried until 完成.
				resetFilter();
				break;

			case R.id.receive_btn:
				if(!PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.PERM_VIEW))
				{
					ToastUtil.showToast(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
					break;
				}

				// Only the flags, marks and tint change here; setCurrentItem moves the pager,
				// whose onPageSelected runs the reload.
				currentTab = 0;
				isPay = false;

				receiveSelect.setVisibility(View.VISIBLE);
				paySelect.setVisibility(View.GONE);

				updateTabColors();
				viewPager.setCurrentItem(currentTab);
                break;

			case R.id.pay_btn:
				if(!PermissionUtil.hasPermission(payMenuId, PermissionUtil.PERM_VIEW))
				{
					ToastUtil.showToast(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
					break;
				}

				currentTab = 1;
				isPay = true;

				receiveSelect.setVisibility(View.GONE);
				paySelect.setVisibility(View.VISIBLE);

				updateTabColors();
				viewPager.setCurrentItem(currentTab);
                break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data changes nothing and leaves needRefresh as it was.
		if(data != null)
		{
			// Request code 2 is the branch picker and 26 the account-state picker; each writes its
			// pick into the menu widget without querying.
			if(2 == requestCode)//门店选择
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name")
					);
				}
			}
			else if(26 == requestCode){//月结状态选择
				if( data.hasExtra("Type") )
				{
					((SearchDropDownView)menuView.findViewById(R.id.account_state)).setValue(
							data.getStringExtra("Type"),
							data.getStringExtra("TypeStr"));
				}
			}

			// Set for any result with data, whatever the request code, so the next onRestart skips
			// its reload.
			needRefresh = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initScreen comes first because requestData reads the menu widgets and uses the services
		// it creates.
		initScreen();
		requestData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setAction(IntentActions.RECEIVE_PAY_DETAIL);
		String ContactId = "";
		String DetailInfo = "";
		// hasOverdue is worked out only for receivables, true when the record's account-period
		// state is "1", and the extra is added only when true.
		boolean hasOverdue = false;
		if(!isPay)
		{
			// A position at or past the list's size returns without opening anything.
			if(position >= dataList0.size())
				return;

			ContactId = PermissionUtil.getMapValue((Map<String,Object>)dataList0.get(position),ReceivePayAdapter.CONTACT_ID);
			DetailInfo = StringUtils.mapToString((Map<String, Object>) dataList0.get(position));
			hasOverdue = PermissionUtil.getMapValue((Map<String, Object>) dataList0.get(position), ReceivePayAdapter.ACCOUNT_PERIOD_STATE).equals("1");
		}
		else
		{
			if(position >= dataList1.size())
				return;

	        ContactId = PermissionUtil.getMapValue((Map<String,Object>)dataList1.get(position), ReceivePayAdapter.CONTACT_ID);
	        DetailInfo = StringUtils.mapToString((Map<String, Object>) dataList1.get(position));
		}

		intent.putExtra("is_pay", isPay);
		intent.putExtra("ContactId", ContactId);
		intent.putExtra("DetailInfo", DetailInfo);
		// These are the dates of the last requestData, not the menu's current text.
		intent.putExtra("StartDate", startDate);
		intent.putExtra("EndDate", endDate);

		if(hasOverdue){
			intent.putExtra("HasOverdue", hasOverdue);
		}

		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open filter menu and is consumed; only with the menu closed does it
		// reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();//将弹出的筛选层隐藏
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Every return to this screen reloads the current mode, except the first one after a
		// picker returned data.
		if(!needRefresh)
			reload();

		needRefresh = false;
	}

	/** 完成 in the filter menu: queries with the filters set (handle closes the menu). */
	static class MenuClickListener implements View.OnClickListener {
		private final ReceivePayListActivity activity;

		MenuClickListener(ReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.reload();
		}
	}

	/**
	 * 查询: opens the title bar's search box; a second tap lists only the contacts whose name,
	 * code or id holds the text typed (sent as CSId).
	 */
	static class SearchClickListener implements View.OnClickListener {
		private final ReceivePayListActivity activity;

		SearchClickListener(ReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The first tap only opens the search box with a hint for the mode; a tap while it
			// shows takes the typed value as contactId and reloads.
			if (!activity.titleBar.getSearchIsShow()) {
				activity.titleBar.setSearchMode(true, activity.isPay ? "供应商名称/编号" : "客户名称/编号");
				return;
			}
			activity.contactId = activity.titleBar.getSearchValue();
			activity.reload();
		}
	}

	/** 付款新增 */
	static class PayAddClickListener implements View.OnClickListener {
		private final ReceivePayListActivity activity;

		PayAddClickListener(ReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Both add buttons open the same receive-money screen and tell it the mode through
			// is_pay.
			Intent intent = new Intent(IntentActions.RECEIVE_MONEY);
			intent.putExtra("is_pay", true);
			activity.startActivity(intent);
		}
	}

	/** 收款新增 */
	static class ReceiveAddClickListener implements View.OnClickListener {
		private final ReceivePayListActivity activity;

		ReceiveAddClickListener(ReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.RECEIVE_MONEY);
			intent.putExtra("is_pay", false);
			activity.startActivity(intent);
		}
	}

	/** 客户筛选: opens or closes the filter menu. */
	static class CustomerFilterClickListener implements View.OnClickListener {
		private final ReceivePayListActivity activity;

		CustomerFilterClickListener(ReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Both filter buttons toggle the same sliding menu; its title and rows follow the mode
			// through updateTabColors.
			activity.slidingMenu.toggle();
		}
	}

	/** 供应商筛选: opens or closes the filter menu. */
	static class SupplierFilterClickListener implements View.OnClickListener {
		private final ReceivePayListActivity activity;

		SupplierFilterClickListener(ReceivePayListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}
}
