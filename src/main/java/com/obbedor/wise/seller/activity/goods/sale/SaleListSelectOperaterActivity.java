/*
 * Lets the user pick an operator, either from a list of employees or a list of shopping guides, or
 * choose all. loadOperators sends both queries; handle receives each reply and, when it holds
 * data, shows that section and builds its list with a catch-all entry at the top. A tap on any
 * row, or on the select-all view, stores the chosen id and name, and confirmSelection returns them
 * to the caller with result code 2 before finishing. The currently selected id arrives in the
 * Intent extra Id.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.CustomListView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.OperatorListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleListSelectOperaterActivity extends BaseActivity implements View.OnClickListener {

	private TitleBarView titleBar;

	/**
	 * Static, so every instance of this activity shares the value and it outlives the activity;
	 * initView overwrites it from the Intent each time.
	 */
	public static String selectedId = "";

	String selectedName = "";

	JSONArray employeeList = new JSONArray();

	JSONArray shopguideList = new JSONArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_list_select_operater);

		initView();
	}

	private void initView() {
		titleBar = (TitleBarView) findViewById(R.id.titleBar);

		selectedId = getIntent().getStringExtra("Id");

		titleBar.setTitle("选择经手人");

		// No incoming id means nothing specific is selected, so the select-all check mark is
		// shown.
		if(StringUtils.isEmpty(selectedId))
			findViewById(R.id.select_all_img).setVisibility(View.VISIBLE);
		findViewById(R.id.select_all).setOnClickListener(this);

		loadOperators();
	}
	
	/**
	 * Builds the employee list with a leading entry whose UserId is "0", then appends the server
	 * rows in order, so each list position maps directly to an array index.
	 */
	private void fillEmployeeList(JSONArray arrData){
		try{
			JSONObject selAll = new JSONObject();
			selAll.put("UserName", "全部员工");
			selAll.put("BranchName", "");
			selAll.put("BranchId", "");
			selAll.put("UserId", "0");//0选中全部
			
			employeeList.put(selAll);
			
			for(int i = 0; i < arrData.length(); i++){
				employeeList.put(arrData.getJSONObject(i));
			}

		}catch(JSONException e){
			e.printStackTrace();
		}
		
		CustomListView listView = (CustomListView)findViewById(R.id.employee_list);
        OperatorListAdapter operatorListAdapter = new OperatorListAdapter(SaleListSelectOperaterActivity.this, employeeList);
        listView.setAdapter(operatorListAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
				// Position indexes the same array the adapter shows, including the leading entry
				// at 0.
				selectedId = employeeList.getJSONObject(position).getString("UserId");
				selectedName = employeeList.getJSONObject(position).getString("UserName");
				confirmSelection();
				}catch(JSONException e){
					e.printStackTrace();
				}
			}

        }); 
	}
	
	/**
	 * Works like fillEmployeeList, but the leading catch-all entry uses UserId "1".
	 */
	private void fillShopguideList(JSONArray arrData){
		try{
			JSONObject selAll = new JSONObject();
			selAll.put("UserName", "全部导购员");
			selAll.put("BranchName", "");
			selAll.put("BranchId", "");
			selAll.put("UserId", "1");//1选中全部，
			
			shopguideList.put(selAll);
			
			for(int i = 0; i < arrData.length(); i++){
				shopguideList.put(arrData.getJSONObject(i));
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		CustomListView listView = (CustomListView)findViewById(R.id.shopguide_list);
        OperatorListAdapter operatorListAdapter = new OperatorListAdapter(SaleListSelectOperaterActivity.this, shopguideList);
        listView.setAdapter(operatorListAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
					selectedId = shopguideList.getJSONObject(position).getString("UserId");
					selectedName = shopguideList.getJSONObject(position).getString("UserName");
					confirmSelection();
				}catch(JSONException e){
					e.printStackTrace();
				}
			}

        }); 
	}
	
	/**
	 * The caller receives result code 2 with the extras Id and Name; finish closes the screen
	 * right after.
	 */
	final void confirmSelection(){
		Intent intent = new Intent();
		intent.putExtra("Id", selectedId);
		intent.putExtra("Name", selectedName);
		this.setResult(2,intent); 
	
		finish();
	}

	/**
	 * Sends both requests back to back; handle deals with each reply separately, in whatever order
	 * they arrive.
	 */
	public void loadOperators()
	{
		BorrowInService saleListService = new BorrowInService(this);
		try {
			String statusFilter = "";
			String pShowEmp = "1";
			// When the caller passes ShowAllUserForBranch the flag stays "1"; otherwise it depends
			// on the SHOW_ALL_BRANCH_USERS permission.
			if(!this.getIntent().hasExtra("ShowAllUserForBranch"))
				pShowEmp = PermissionUtil.hasPermission(PermissionUtil.SHOW_ALL_BRANCH_USERS)?"1":"0";
			boolean verifyWarehousePerm = getIntent().getBooleanExtra("VerifyWarehousePerm", false);
			String branchId = "";
			// Role 1 users are limited to their own branch unless the company is multi-branch and
			// they are at head office; all other cases send an empty branch id.
			if(1 == PermissionUtil.getUserRole()
					&& (!AppSession.getInstance().isMultiBranch()
					|| AppSession.getInstance().isMultiBranch() && !AppSession.getInstance().isHeadOffice()))
				branchId = AppSession.getInstance().getBranchId();
			saleListService.queryUserList(statusFilter,1, Integer.MAX_VALUE,branchId,"0",verifyWarehousePerm,pShowEmp,true);
			saleListService.queryShopGuideList(branchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle(Object msg, MessageType messageType) {
		try {
			if (msg instanceof ServerResponse) {

				ServerResponse serverResponse = (ServerResponse) msg;
				// On success both actions read the Data array, and an empty array hides that
				// section instead of building a list; failures show the server message.
				if (serverResponse.getResult().getBoolean(ServerResponse.KEY_SUCCESS)) {
					JSONArray arrData = serverResponse.getResult().getJSONArray(ServerResponse.KEY_DATA);
					if (BorrowInService.ACT_QUERY_USER_LIST.equals(serverResponse.getAction())) {
						if(arrData == null || arrData.length() <= 0)
							findViewById(R.id.employee_ll).setVisibility(View.GONE);
						else{
							findViewById(R.id.employee_ll).setVisibility(View.VISIBLE);
							fillEmployeeList(arrData);
						}
						
					}else if(BorrowInService.ACT_QUERY_SHOP_GUIDE_LIST.equals(serverResponse.getAction())){
						if(arrData == null || arrData.length() <= 0)
							findViewById(R.id.shopguide_ll).setVisibility(View.GONE);
						else{
							findViewById(R.id.shopguide_ll).setVisibility(View.VISIBLE);
							fillShopguideList(arrData);
						}
						
					}
						
				} else{
					this.sendMessageToActivity(serverResponse.getResult().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.select_all:
				// Select-all returns an empty id with the name "全部", unlike the catch-all list
				// entries, whose ids are "0" and "1".
				selectedId = "";
				selectedName = "全部";
				confirmSelection();
				break;
		}
	}
}
