/*
 * Lists income and expense projects in two pager tabs: index 0 is income, queried with type code
 * "1", and index 1 is expense, queried with "2". The isIn flag is shared by every base-class hook
 * here and picks the page counter, data list, field list and adapter for the current tab. The
 * incoming "is_in" extra, the two tab buttons and page swipes all set that flag. onCreate runs
 * initScreen and then requestData, and server replies come back through handle. Tapping a row
 * opens the save screen for that project, and a long press can delete it after a confirmation.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.AccountTypeKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.ProjectService;

import java.util.Map;

import org.json.JSONException;

/**
 * 收支项目管理
 */
public class IncomeAndPayProjectListActivity extends BaseTabListActivity implements View.OnClickListener {
	/**
	 * The same code is checked for view, edit and delete rights here and in the save screen.
	 */
	private String permCode = "110102";
	
    private ImageView inSelectView;
    private ImageView outSelectView;
    private ViewPager viewPager;
    
	ProjectService projectService = null;
	BorrowInService typeService = null;
	
	/**
	 * True selects tab 0, the lists ending in 0 and type code "1"; false selects tab 1, the lists
	 * ending in 1 and code "2". It must be set before requestData, createAdapter or prepareViews
	 * run for a tab.
	 */
	boolean isIn = true;
	private String keyword = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initScreen must run first because it creates projectService and reads is_in, and
		// requestData uses both.
		initScreen();
		requestData();
	}
	
	private void initScreen(){
		if(!PermissionUtil.hasPermission(permCode,PermissionUtil.VIEW))
		{
			ToastUtil.showToast(this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			this.finish();
		}
		
		projectService = new ProjectService(this);
		typeService = new BorrowInService(this);
		inSelectView = (ImageView)findViewById(R.id.in_select);
		outSelectView = (ImageView)findViewById(R.id.out_select);
		// Without the extra the screen stays on the income tab.
		if(getIntent().hasExtra("is_in")){
			isIn = getIntent().getBooleanExtra("is_in", true);
		}
		if(isIn){
			inSelectView.setVisibility(View.VISIBLE);
			outSelectView.setVisibility(View.GONE);
		}else{
			inSelectView.setVisibility(View.GONE);
			outSelectView.setVisibility(View.VISIBLE);
			// Opening on the expense tab empties both tabs before the first expense query fills
			// its list.
			clearData();
		}
		updateTabColors();

		TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
		titleBarView.setTitle("收支项目管理");
		if(PermissionUtil.hasPermission(permCode,PermissionUtil.EDIT))
		{
			// The add button appears only with EDIT rights. Its empty Id makes the save screen
			// treat the project as new, and is_in carries the current tab.
			titleBarView.addRightButton(R.drawable.title_add_btn,new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(IntentActions.INCOME_AND_PAY_PROJECT_SAVE);
                    if(isIn)
                        intent.putExtra("is_in",true);
                    else
                        intent.putExtra("is_in",false);

                    intent.putExtra("Id","");
                    startActivity(intent);
                }
            },"新增项目");
		}
		
		Button inBtn = (Button)findViewById(R.id.in_btn);
		inBtn.setOnClickListener(this);
		
		Button outBtn = (Button)findViewById(R.id.out_btn);
		outBtn.setOnClickListener(this);
	}
	
	private void updateTabColors(){
		if(isIn){
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.out_btn)).setTextColor(getResources().getColor(R.color.black));
		}else{
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.out_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}

	/**
	 * Clears the keyword and both tabs, then reloads only the tab that isIn currently selects.
	 */
	private void resetList() {
		keyword = "";
		clearData();
		reload();
	}

	/**
	 * Only records the index in the base-class field; it does not move the pager.
	 */
	public void setCurrentIndex(int index)
	{
		currentTab = index;
	}
	
	@Override
	public void showEmptyState(boolean empty)
	{
		// Switches between list and empty view only for the current tab; the other tab's views are
		// left as they are.
		if(empty)
		{
			if(isIn)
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
			if(isIn)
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
	public void initData()
	{
		// Deriving currentTab from isIn makes the pager open on the tab chosen by the is_in extra.
		if(isIn)
			setCurrentIndex(0);
		else
			setCurrentIndex(1);
		
		viewPager = (ViewPager)findViewById(R.id.vPager);

		LayoutInflater mLi = getLayoutInflater();
		View view1 = mLi.inflate(R.layout.running_type_inner_list, null);
		View view2 = mLi.inflate(R.layout.running_type_inner_list, null);

		// Both pages come from the same layout, and their order in viewList must match tab indices
		// 0 (income) and 1 (expense).
		viewList.add(view1);// 添加页卡视图
		viewList.add(view2);

		TabPagerAdapter mPagerAdapter = new TabPagerAdapter(viewList);
		viewPager.setAdapter(mPagerAdapter);

		viewPager.setCurrentItem(currentTab);
		viewPager.setOnPageChangeListener(new PageChangeListener());

	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int index) {

		}

		@Override
		public void onPageScrolled(int index, float v, int v1) {

		}

		@Override
		public void onPageSelected(int index) {
			// isIn is set before resetList, so the reload queries the newly shown tab's type code.
			// Indices other than 0 and 1 are ignored.
			switch (index) {
				case 0:
					isIn = true;
					setCurrentIndex(0);
					inSelectView.setVisibility(View.VISIBLE);
					outSelectView.setVisibility(View.GONE);
					resetList();
					updateTabColors();
					break;
				case 1:
					isIn = false;
					setCurrentIndex(1);
					inSelectView.setVisibility(View.GONE);
					outSelectView.setVisibility(View.VISIBLE);
					resetList();
					updateTabColors();
					break;
			}
		}
	}
	
	public boolean isDeletable(String SysFlag)
	{
		// Only "1" marks a built-in project: "1" gives false, while "0" or "null" (a missing key
		// passed through String.valueOf) gives true.
		if(!"1".equals(SysFlag))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void reload() {
		super.reload();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.running_type_list;
	}
	
	@Override
	public void requestData() {
		try
		{
			// Each tab pages with its own counter. A JSON failure is only printed, and
			// super.requestData still runs.
			if(isIn){
				projectService.queryList("1",pageNo0, AppConstants.PAGE_SIZE);
			}else{
				projectService.queryList("2",pageNo1, AppConstants.PAGE_SIZE);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		super.requestData();
	}
	
	@Override
	public ArrayAdapter createAdapter(){
		
		// The adapter is bound to the current tab's list, so it must be created after isIn is set.
		if(isIn){
			return new AccountTypeKeys(this, dataList0);
		}else{
			return new AccountTypeKeys(this, dataList1);
		}
		
	}
	
	@Override
	public void prepareViews(){
		// The same seven keys are registered for whichever tab is current.
		if(isIn){
			fieldNames0.add(AccountTypeKeys.SYS_FLAG);
			fieldNames0.add(AccountTypeKeys.ORDER_NO);
			
			fieldNames0.add(AccountTypeKeys.ID);
			fieldNames0.add(AccountTypeKeys.NAME);
			fieldNames0.add(AccountTypeKeys.TYPE);
			fieldNames0.add(AccountTypeKeys.TYPE_NAME);
			fieldNames0.add(AccountTypeKeys.REMARK);
		}else{
			fieldNames1.add(AccountTypeKeys.SYS_FLAG);
			fieldNames1.add(AccountTypeKeys.ORDER_NO);
			
			fieldNames1.add(AccountTypeKeys.ID);
			fieldNames1.add(AccountTypeKeys.NAME);
			fieldNames1.add(AccountTypeKeys.TYPE);
			fieldNames1.add(AccountTypeKeys.TYPE_NAME);
			fieldNames1.add(AccountTypeKeys.REMARK);
		}
	}
	
	@Override
	public void handle(Object uiData,MessageType msgType) {
		try{
			if(uiData instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)uiData;
				if(sr.getData().getBoolean(ServerResponse.SUCCESS)){//请求成功，取得数据
					
					// Query results go to onDataLoaded, and a successful delete shows a toast and
					// reloads. Other successful actions are ignored.
					if(ProjectService.ACTION_QUERY_LIST.equals(sr.getAction()))
					{
						onDataLoaded(sr,"");
					}else if(ProjectService.ACTION_DELETE.equals(sr.getAction()))
					{
						ToastUtil.showToast(this, sr.getData().getString(ServerResponse.MESSAGE),Toast.LENGTH_LONG);
						reload();
					}
					
				}else{//请求失败
					String msg = sr.getData().getString(ServerResponse.MESSAGE);
					// Messages longer than 10 characters have the delete-failure prefix stripped
					// before they are shown in a dialog. Shorter ones are shown as they are.
					if(msg.length()>10)
					{
						msg = msg.replace("删除收支项目信息失败:", "");
					}
					sendMessageToActivity(msg,MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while the list is refreshing. Positions at or past the current list's
		// size return without doing anything.
		if(!checkRefreshing())
		{
			String sysFlag = "";
			String Id = "";
			if(isIn){
				if(position >= dataList0.size())
					return;
				sysFlag = String.valueOf(((Map)dataList0.get(position)).get(AccountTypeKeys.SYS_FLAG));
				Id = String.valueOf(((Map)dataList0.get(position)).get(AccountTypeKeys.ID));
			}else{
				if(position >= dataList1.size())
					return;
				sysFlag = String.valueOf(((Map)dataList1.get(position)).get(AccountTypeKeys.SYS_FLAG));
				Id = String.valueOf(((Map)dataList1.get(position)).get(AccountTypeKeys.ID));
			}
			
			// With a non-empty Id the save screen opens read-only, and it offers an edit button
			// only when IsSys is "0".
			Intent intent = new Intent();
			intent.setAction(IntentActions.INCOME_AND_PAY_PROJECT_SAVE);
			intent.putExtra("Id", Id);
			intent.putExtra("is_in",isIn);
			intent.putExtra("IsSys", sysFlag);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   final int position, long id) {
		// Returns false (not consumed) without DELETE rights, when the position is out of range,
		// or when the project is built in. Otherwise it returns true, including while the list is
		// refreshing.
		if(!checkRefreshing())
		{
			if(!PermissionUtil.hasPermission(permCode,PermissionUtil.DELETE))
			{
				return false;
			}
			
			String sysFlag = "";
			if(isIn){
				if(position >= dataList0.size())
					return false;
				sysFlag = String.valueOf(((Map)dataList0.get(position)).get(AccountTypeKeys.SYS_FLAG));
			}else{
				if(position >= dataList1.size())
					return false;
				sysFlag = String.valueOf(((Map)dataList1.get(position)).get(AccountTypeKeys.SYS_FLAG));
			}
			
			if(!isDeletable(sysFlag))
			{
				alert("系统内置账目类型不能删除!");
				return false;
			}
			else
			{
				// The Id is re-read from the list by the captured position when the user confirms.
				// The delete reply reaches handle, which reloads.
				confirm("确定要删除该账目类型？",new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
						try {
							String id = "";
							if(isIn){
								id = String.valueOf(((Map)dataList0.get(position)).get(AccountTypeKeys.ID));
							}else{
								id = String.valueOf(((Map)dataList1.get(position)).get(AccountTypeKeys.ID));
							}
							projectService.deleteProject(id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
				}); 
			}
		}
		
		return true;
	}

	@Override
	public void onClick(View v) {
		// A button tap updates isIn and the tab colours, then moves the pager. If the page
		// actually changes, onPageSelected runs and performs resetList.
		switch (v.getId()){
		case R.id.in_btn:
			currentTab = 0;
			isIn = true;
			inSelectView.setVisibility(View.VISIBLE);
			outSelectView.setVisibility(View.GONE);
			updateTabColors();
			viewPager.setCurrentItem(currentTab);
			break;
		case R.id.out_btn:
			currentTab = 1;
			isIn = false;
			inSelectView.setVisibility(View.GONE);
			outSelectView.setVisibility(View.VISIBLE);
			updateTabColors();
			viewPager.setCurrentItem(currentTab);
			break;
		}
	}

	/** Drops the rows of both tabs, so a tab never shows the other tab's projects. */
	private void clearData() {
		dataList0.clear();
		dataList1.clear();
		// The adapters can still be null if this runs before the base class has built them.
		if (adapter0 != null)
			adapter0.notifyDataSetChanged();
		if (adapter1 != null)
			adapter1.notifyDataSetChanged();
	}
}
