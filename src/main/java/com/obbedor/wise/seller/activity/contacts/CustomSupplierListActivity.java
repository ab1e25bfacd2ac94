/*
 * Shows a two-tab screen that lists customers (tab 0) and suppliers (tab 1). Each tab is gated by
 * its own view permission, and the user can search, filter by category, call, collect or pay, and
 * delete entries. onCreate runs initScreen, which builds the title bar, the sliding filter menu
 * and the service objects, and only then calls requestData, which reads the filter fields and
 * sends the list query for the tab isCustomTab names. Server replies arrive in handle, which
 * passes list data to onDataLoaded, records class items through projectService, reloads after a
 * delete and patches one row's balance. Tab switches reset queryMode and the title and reload the
 * chosen tab; a category picker result sets classId and queryMode "2".
 */
package com.obbedor.wise.seller.activity.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchFormEditText;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.CustomerListAdapter;
import com.obbedor.wise.seller.adapter.SupplierListAdapter;
import com.obbedor.wise.seller.service.ClientPayableService;
import com.obbedor.wise.seller.service.ProjectService;
import com.obbedor.wise.seller.service.SupplierService;
import com.obbedor.wise.seller.views.MainBottomBarView;
import com.obbedor.wise.seller.views.OperationSheet;
import com.obbedor.wise.seller.views.OperationSheet.OnSheetItemClickListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the two tab buttons and the filter menu's clear button; the tab
 * handlers keep isCustomTab, currentTab and the pager page in step.
 */
public class CustomSupplierListActivity extends BaseTabListActivity implements OnClickListener{
	/**
	 * Pager holding the two inner lists; assigned in initData and moved by the tab buttons to the
	 * chosen page.
	 */
	private ViewPager viewPager;
	TitleBarView titleBar;
	private String logTag = "CustomListActivity";
	/**
	 * Permission ids checked with BusiUtil for the customer tab and, on the next line, the
	 * supplier tab.
	 */
	String customPermId = "120101";
    String supplierPermId = "120102";
    /**
     * These services start null and are created in initScreen, so initScreen must run before
     * requestData or any menu action uses them.
     */
    ClientPayableService customerRequest = null;
	SupplierService supplierRequest = null;
	private ProjectService projectService = null; 
	
	/**
	 * True selects the customer tab (index 0), false the supplier tab (index 1); many methods
	 * branch on this flag rather than on currentTab.
	 */
	boolean isCustomTab = true;
	/**
	 * Category filter sent with each list query; empty means no category. It is set from the
	 * category picker result and cleared by resetSearchState.
	 */
	String classId = "";
	/**
	 * Query mode sent with each list query: "1" by default and after any tab switch, "2" once the
	 * category picker returns a class.
	 */
	String queryMode = "1";
	private SearchFormEditText searchCode;
	private SearchFormEditText searchName;
	private SearchFormEditText searchLink;
	private SearchFormEditText searchTel;
	/**
	 * Root of the sliding filter menu; every search field and dropdown is looked up inside it, so
	 * it must be set before those lookups.
	 */
	private View menuView = null;
	/**
	 * Sent with each list query; the shown code only ever sets it to empty.
	 */
	String filterState = ""; 
	/**
	 * Holds the share state picked with request code 6; requestData sends the dropdown's current
	 * value instead of this field.
	 */
	private String shareStateId = "";
	/**
	 * Marks beside the tab buttons; whenever a tab is chosen, one is shown and the other hidden to
	 * match isCustomTab.
	 */
	private ImageView customSelectIcon;
	private ImageView supplierSelectIcon;
	/**
	 * Attached to both the filter menu's finish button and its container, so tapping either calls
	 * reload with the current filter values.
	 */
	private View.OnClickListener listButtonClickListener=new FinishClickListener();
	private class FinishClickListener implements OnClickListener {
		public void onClick(View v) {
				reload();
		}
		}

	/**
	 * Registers each row of a list reply with projectService as a class item, tagged "1" for
	 * customers or anything else for suppliers, and reads id and name with the matching adapter's
	 * keys. getString throws when a key is absent, which stops the loop with earlier rows already
	 * added; handle's catch then prints the error. Example: a three-row supplier array with tag
	 * "2" makes three addClassItem calls.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addItemsFromJson(JSONArray items,String tag) throws JSONException {
    	int length = items.length();     
        for (int i = 0; i < length; i++) {  
        	org.json.JSONObject item = items.getJSONObject(i);
        	// These locals shadow the classId field, so the category filter is left untouched
        	// here.
        	String classId = "";
        	String className = "";
			if("1".equals(tag))
			{
				classId = item.getString(CustomerListAdapter.PARAM_ID);
	        	className = item.getString(CustomerListAdapter.PARAM_NAME);
			}
			else
			{
				classId = item.getString(SupplierListAdapter.PARAM_ID);
	        	className = item.getString(SupplierListAdapter.PARAM_NAME);
			}
        	projectService.addClassItem(classId,tag,className);
        }
    }
	
 
	/**
	 * Rebuilds the list views and clears the category, search bar, share state and remark filters.
	 * It then reloads only if the user may view the current tab; otherwise it shows a
	 * no-permission toast.
	 */
	private void reloadList() {
		setupViews();
		resetSearchState();
		if(isCustomTab && !BusiUtil.hasPermission(customPermId, BusiUtil.PERM_VIEW))
    	{
    		AndroidUtil.showToast(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
    	}
    	else if(!isCustomTab && !BusiUtil.hasPermission(supplierPermId, BusiUtil.PERM_VIEW))
    	{
    		AndroidUtil.showToast(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
    	}
    	else 	reload();
	}
 
    /**
     * Builds the screen once, from onCreate. The operateParam extra picks the starting tab; with
     * no value or any other value, isCustomTab keeps its default true and neither tab mark is
     * changed.
     */
    private void initScreen()
    {
         ((MainBottomBarView)findViewById(R.id.bottom_bar)).setNoReadIconForReceivePay(true);
         customSelectIcon = (ImageView)findViewById(R.id.custom_select);
         supplierSelectIcon = (ImageView)findViewById(R.id.supplier_select);
         
         String operateParam = getIntent().getStringExtra("operateParam");
 		
         if("Custom".equals(operateParam))
 		{
         	isCustomTab = true;
         	customSelectIcon.setVisibility(View.VISIBLE);
         	supplierSelectIcon.setVisibility(View.GONE);
         	selectTab(0);
 		}
         else if("Supplier".equals(operateParam)){
        	 isCustomTab = false;
        	customSelectIcon.setVisibility(View.GONE);
           	supplierSelectIcon.setVisibility(View.VISIBLE);
          	selectTab(1);
          	setupViews();
 			
 		}
    	// The sliding menu must exist before menuView is used below and before requestData reads
    	// its fields.
    	slidingMenu = initSlidingMenu(R.layout.custom_supplier_list_menu);
    	menuView = slidingMenu.getMenu();
    	
    	// A user who may not view the starting tab gets a toast and the activity is finished.
    	if(isCustomTab && !BusiUtil.hasPermission(customPermId, BusiUtil.PERM_VIEW))
    	{
    		AndroidUtil.showToast(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
    		finish();
    	}
    	else if(!isCustomTab && !BusiUtil.hasPermission(supplierPermId, BusiUtil.PERM_VIEW))
    	{
    		AndroidUtil.showToast(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
    		finish();
    	}

    	supplierRequest = new SupplierService(this); 
    	customerRequest = new ClientPayableService(this);
    	projectService = new ProjectService(this);
    	
    	titleBar = (TitleBarView)findViewById(R.id.titleBar);
    	titleBar.setTitle("慧管客");
    	// Branch mode 1 shows the branch and share state filters; otherwise the branch row and its
    	// top line are hidden and the share state row keeps its layout visibility.
    	if(1 == BusiUtil.getBranchMode())
    	{
    		menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
    		menuView.findViewById(R.id.share_state).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		menuView.findViewById(R.id.branch).setVisibility(View.GONE);
    		menuView.findViewById(R.id.top_line).setVisibility(View.GONE);
    	}
    	searchCode = (SearchFormEditText)menuView.findViewById(R.id.code);
    	searchName = (SearchFormEditText)menuView.findViewById(R.id.name);
    	searchLink = (SearchFormEditText)menuView.findViewById(R.id.link);
    	searchTel = (SearchFormEditText)menuView.findViewById(R.id.tel);
    	
    	// The first title button toggles the search bar, opening it with empty text.
    	titleBar.setRightFirstButton(R.drawable.title_search_btn, 
    			new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	titleBar.setSearchMode(!titleBar.getSearchIsShow(), "");
                    }   
                },"搜索往来单位");
    	
    	// Only one of these two add buttons is set, the one for the starting tab; onPageSelected
    	// sets it again when the tab changes. Each handler sets currentTab before opening the add
    	// screen.
    	if(isCustomTab && BusiUtil.hasPermission(customPermId, BusiUtil.PERM_ADD))
        {
    		titleBar.setRightSecondButton(R.drawable.title_add_btn, 
        			new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	currentTab = 0;
                        	Intent intent = new Intent();
    				    	intent.setAction(IntentActions.ADD_CUSTOM);
    				    	startActivity(intent);
                        }   
                    },"新增客户");
        }
    	if(!isCustomTab && BusiUtil.hasPermission(supplierPermId, BusiUtil.PERM_ADD))
        {
    		titleBar.setRightSecondButton(R.drawable.title_add_btn, 
        			new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	currentTab = 1;
    					    Intent intent = new Intent();
    				    	intent.setAction(IntentActions.ADD_SUPPLIER);
    				    	intent.putExtra("is_custom", false);
    				    	startActivity(intent);
                        }   
                    },"新增供应商");
        }
    	
	   	// Listeners and labels are paired by position: the first entry opens the category manager
	   	// and the second toggles the filter menu.
	   	List<View.OnClickListener> moreFuncListensers = new LinkedList<View.OnClickListener>();
	   	moreFuncListensers.add(new OnClickListener() {
		   		public void onClick(View v) { 
		   			Intent intent = new Intent();
					intent.setAction(IntentActions.MANAGE_CATEGORY);
					// 111 for customers and 222 for suppliers serve as both the ActionType extra
					// and the request code; onActivityResult treats both codes the same way,
					// reading ClassId and ClassName.
					intent.putExtra("ActionType", isCustomTab ? 111 : 222);
					startActivityForResult(intent, isCustomTab ? 111 : 222);
				}
	   		}); 
	   	moreFuncListensers.add(new OnClickListener() {
			public void onClick(View v) { 
					slidingMenu.toggle();
				} 
		});  
  
	   	List<String> moreFuncList = new LinkedList<String>();
	   	moreFuncList.add("按分类查看");
	   	moreFuncList.add("筛选");   
	   	titleBar.setRightThirdMenu(R.drawable.title_more_btn, moreFuncListensers, moreFuncList,"更多"); 
	   	
     	((Button)findViewById(R.id.custom_btn)).setOnClickListener(this);
     	((Button)findViewById(R.id.supplier_btn)).setOnClickListener(this);
 
     	// setAddStatesFromChildren lets the container show the pressed state of its child finish
     	// button.
     	LinearLayout ll_reset_btn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
     	ll_reset_btn.setOnClickListener(listButtonClickListener);
    	ll_reset_btn.setAddStatesFromChildren(true);
    	
    	((Button)menuView.findViewById(R.id.finish_btn)).setOnClickListener(listButtonClickListener);
    	updateTabTextColors();
    	
		menuView.findViewById(R.id.clear_btn).setOnClickListener(this);
		
		((SearchDropDownView)menuView.findViewById(R.id.share_state)).setValue("", "全部");

		// The bottom bar is made visible only for admins; for other users it keeps its layout
		// visibility.
		if(AppSession.getInstance().isAdmin())
		{
			findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Empties every filter in the menu, including the text fields and the branch, which
     * resetSearchState leaves alone; it does not rerun the query.
     */
    private void clearSearchInputs()
    {
    	searchCode.setText("");
   		searchName.setText("");
   		searchLink.setText("");
   		searchTel.setText("");
   		((SearchDropDownView)menuView.findViewById(R.id.share_state)).setValue("", "全部");
   		((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue("", "");
   		((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");
    }
    
    /**
     * Highlights the label of the tab isCustomTab names and paints the other label black.
     */
    private void updateTabTextColors() {
    	
    	if(isCustomTab)
    	{
	    	((Button)findViewById(R.id.custom_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
	    	((Button)findViewById(R.id.supplier_btn)).setTextColor(getResources().getColor(R.color.black));
    	}
    	else
    	{
    		((Button)findViewById(R.id.custom_btn)).setTextColor(getResources().getColor(R.color.black));
    		((Button)findViewById(R.id.supplier_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
    	}
    }

	/**
	 * Drops focus from the four text fields, clears classId, filterState, the share state and the
	 * remark, and hides the search bar. The code, name, contact, phone and branch values are kept,
	 * so the next query still sends them; queryMode is not changed here.
	 */
	private void resetSearchState()
	{
		searchCode.clearFocus();
		searchName.clearFocus();
    	searchLink.clearFocus();
    	searchTel.clearFocus();
    	
		classId = "";
		titleBar.hideSearch();
		filterState = "";
		((SearchDropDownView)menuView.findViewById(R.id.share_state)).setValue("", "全部");
		((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");
	}
	/**
	 * View returned by the last build of the action sheet.
	 */
	android.view.View actionSheetView;

	/**
	 * Only records the index; callers set the pager and isCustomTab themselves.
	 */
	public void selectTab(int index) {
		currentTab = index;
	}
	
	/**
	 * Sheet for the last long-pressed row, replaced on each showItemMenu call; actionSheetShowing
	 * lets the back key close it.
	 */
	OperationSheet actionSheet = null;
	boolean actionSheetShowing = false;
	/**
	 * Builds a fresh sheet with items in a fixed order: call when tel is non-empty, collect on the
	 * customer tab or pay on the supplier tab when the matching operate permission is held, delete
	 * when the tab's delete permission is held, and always cancel. name, balance and initname are
	 * passed to the collect or pay screen as u_name, u_balance and remark.
	 */
	public void showItemMenu(final String id,final String tel,final String name,final String balance,final String initname)
	{
		actionSheet = new OperationSheet(this);
			
		if (StringUtils.isNotEmpty(tel)) {
			actionSheet.addItem("拨打电话", R.drawable.btn_select_photo,
					new OnSheetItemClickListener() {

						public void onItemClick() {

							// ACTION_CALL dials at once; any exception from startActivity, such as
							// a denied call permission, is printed and the tap has no other
							// effect.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + tel));
							try {
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
							 
						}

					}, R.color.white);

		}
		
		if(isCustomTab && BusiUtil.hasPermission(receiveMenuId, BusiUtil.PERM_OPERATE))
		{
			actionSheet.addItem("收款",R.drawable.btn_select_photo, new OnSheetItemClickListener() {
				public void onItemClick() {
					Intent intent = new Intent();
					intent.setAction(IntentActions.RECEIVE_MONEY);
					intent.putExtra("u_name", name);
					intent.putExtra("u_balance", balance);
					intent.putExtra("remark", initname);
					startActivity(intent);
				}
			},R.color.white);
		}
		if(!isCustomTab && BusiUtil.hasPermission(payMenuId, BusiUtil.PERM_OPERATE))
		{
			actionSheet.addItem("付款",R.drawable.btn_select_photo, new OnSheetItemClickListener() {
				public void onItemClick() {
					Intent intent = new Intent();
					intent.setAction(IntentActions.PAYMENT);
					intent.putExtra("u_name", name);
					intent.putExtra("u_balance", balance);
					intent.putExtra("remark", initname);
					startActivity(intent);
				}
			},R.color.white);
		}
		
		
		if(isCustomTab && BusiUtil.hasPermission(customPermId, BusiUtil.PERM_DELETE))
			actionSheet.addItem("删除",R.drawable.btn_select_delete, new OnSheetItemClickListener() {
				public void onItemClick() {
					try {
						// Only the request is sent here; the list reloads when handle receives a
						// successful delete reply.
						customerRequest.deleteCustomer(id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					actionSheet.dismiss();
					actionSheetShowing = false;
				}
			},R.color.white);
		
		if(!isCustomTab && BusiUtil.hasPermission(supplierPermId, BusiUtil.PERM_DELETE))
			actionSheet.addItem("删除",R.drawable.btn_select_delete, new OnSheetItemClickListener() {
				public void onItemClick() {					
					try {
						supplierRequest.deleteSupplier(id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					actionSheet.dismiss();
					actionSheetShowing = false;
				}
			},R.color.white);
		
			actionSheet.addItem("取消",R.drawable.btn_cancel, new OnSheetItemClickListener() {
				public void onItemClick() {
					actionSheet.dismiss();		
					actionSheetShowing = false;
				}
			},R.color.text_color_two);
		 
			actionSheetView = actionSheet.build();
			  
			// runOnUiThread runs show() at once when already on the UI thread and posts it
			// otherwise.
			runOnUiThread(new Runnable() { 
			   @Override 
			   public void run() {
			   actionSheet.show();    
			   } 
			  }); 
			actionSheetShowing = true;
	}


	/**
	 * Handles only ServerResponse messages and always passes the message on to super.handle
	 * afterwards, even when JSON parsing fails. A reply whose success flag is false shows its
	 * message in a dialog, except for balance queries, which fail silently.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void handle(Object m,MessageType messageType) {
		  
		try {
			if(m instanceof ServerResponse)
			{
				ServerResponse msg = (ServerResponse)m;
				
				JSONObject body = msg.getBody();
				boolean success = body.getBoolean(ServerResponse.KEY_SUCCESS);
				if(success)
				{
					// Both list replies close an open filter menu and then record the rows'
					// classes, tagged "1" for customers and "2" for suppliers.
					if(ClientPayableService.ACTION_QUERY_LIST.equals(msg.getAction()))
					{
						onDataLoaded(msg,"");
						
						if(slidingMenu.isMenuShowing())
						{
							slidingMenu.toggle();
						}
						 
						addItemsFromJson(msg.getBody().getJSONArray(ServerResponse.KEY_DATA), "1");
					}
					else if(SupplierService.ACTION_QUERY_LIST.equals(msg.getAction()))
					{
						onDataLoaded(msg,""); 
						
						if(slidingMenu.isMenuShowing())
						{
							slidingMenu.toggle();
						}
						 
						addItemsFromJson(msg.getBody().getJSONArray(ServerResponse.KEY_DATA), "2");
					}
					else if(ClientPayableService.ACTION_DELETE.equals(msg.getAction()))
					{
						AndroidUtil.showToast(this, msg.getBody().getString(ServerResponse.KEY_MSG), Toast.LENGTH_LONG);
						reload();
					}
					else if(SupplierService.ACTION_DELETE.equals(msg.getAction()))
					{
						AndroidUtil.showToast(this, msg.getBody().getString(ServerResponse.KEY_MSG), Toast.LENGTH_LONG);
						reload();
					}
					else if (ProjectService.ACTION_QUERY_BALANCE.equals(msg.getAction())) {
						JSONObject obj = msg.getBody().getJSONObject(
								ServerResponse.KEY_DATA);
						String gmpId = obj.getString("CSId");
						String type = obj.getString("Type");
						if("1".equals(type))
						{
							int iCount = dataList0.size();
							for(int i = 0;i < iCount;i++)
							{
								if(((Map) dataList0.get(i)).containsKey(CustomerListAdapter.PARAM_ID))
								{
									String bid = ((Map) dataList0.get(i))
											.get(CustomerListAdapter.PARAM_ID).toString();
									if (gmpId.toLowerCase().equals(
											bid.toLowerCase()))
									{ 
										((Map) dataList0.get(i)).put(CustomerListAdapter.PARAM_BALANCE,
												obj.getString(CustomerListAdapter.PARAM_BALANCE));
										adapter0.notifyDataSetChanged();
										break;
									} 
								}
							} 
						}
						else
						{
							int iCount = dataList1.size();
							for(int i = 0;i < iCount;i++)
							{
								if(((Map) dataList1.get(i)).containsKey(CustomerListAdapter.PARAM_CS_ID))
								{
									String bid = ((Map) dataList1.get(i))
											.get(CustomerListAdapter.PARAM_CS_ID).toString();
									if (gmpId.toLowerCase().equals(
											bid.toLowerCase()))
									{
										((Map) dataList1.get(i)).put(SupplierListAdapter.PARAM_BALANCE,
												obj.getString(SupplierListAdapter.PARAM_BALANCE));
										adapter1.notifyDataSetChanged();
										break;
									} 
								}
							} 
						}
					}
				}
				else
				{
					if(!msg.getAction().equals(ProjectService.ACTION_QUERY_BALANCE))
						sendMessageToActivity(msg.getBody().getString(ServerResponse.KEY_MSG), MessageType.SHOW_DIALOG);
				}
			}
		}
		catch(JSONException je)
		{
			je.printStackTrace();
		}
		
		// Runs for every message, so base handling still happens after the work above or after a
		// JSON error.
		super.handle(m,messageType);
	}
	
	/**
	 * Acts only when a result intent is present, and calls super in every case; resultCode is not
	 * checked. Code 6 sets the share state dropdown, and code 2 sets the branch dropdown when an
	 * Id came back. Codes 111 and 222 apply a category: its ClassName becomes the title (the
	 * default title when empty), queryMode becomes "2" and the list reloads.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
	        if(6 == requestCode){
	        	shareStateId = data.getStringExtra("Id");
	        	String shareStateCode = data.getStringExtra("Name");
	        	 ((SearchDropDownView)menuView.findViewById(R.id.share_state)).setValue(shareStateId, shareStateCode);
	
	        }
	        else if(2 == requestCode)
	        {
	        	if (data.hasExtra("Id")) {
	        		((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
	        	
	        }
			else if (111 == requestCode || 222 == requestCode) {
				classId = data.getStringExtra("ClassId");
				LogUtil.debug(logTag, classId);

				String className = data.getStringExtra("ClassName");
				if(StringUtils.isNotEmpty(className))
				{
					titleBar.setTitle(className);
				}
				else
					titleBar.setTitle("慧管客");

				queryMode = "2";
				reload();
			} 
		 	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
        /**
         * Reacts to swipes between the two pages; only onPageSelected does any work.
         */
        public class PageChangeListener implements ViewPager.OnPageChangeListener {
        
        	@Override
        	public void onPageScrollStateChanged(int arg0) {
        	
        	}

        	
        	@Override
        	public void onPageScrolled(int arg0, float arg1, int arg2) {
        	
        	}

        	
        	/**
        	 * Resets queryMode and the title, switches isCustomTab and the marks, and reloads the
        	 * page unless its loading flag is set. Without view permission it hides all three
        	 * title buttons and shows the empty view. Otherwise the add button is shown and
        	 * rebound only with add permission, and the search and more buttons are shown.
        	 */
        	@Override
        	public void onPageSelected(int arg0) {
        		queryMode = "1";
				titleBar.setTitle("慧管客");
        		 switch(arg0)
        		 {
        		 	case 0:
        		 		isCustomTab = true;
        		 		selectTab(0);
        		 		customSelectIcon.setVisibility(View.VISIBLE);
        	        	supplierSelectIcon.setVisibility(View.GONE);
						// loading0 is set when requestData queries this tab; while it is true, the
						// page switch does not start another query.
						if(!loading0)
							reloadList();
        				updateTabTextColors();
        				if(!BusiUtil.hasPermission(customPermId, BusiUtil.PERM_VIEW))
        		    	{
        		    		titleBar.setBtnRightFirst(false);
        		    		titleBar.setBtnRightSecond(false);
        		    		titleBar.setBtnRightThird(false);
        		    		
        		    		showEmptyState(true);
        		    	}
        		    	else
        		    	{
        		    		
        		    		if(BusiUtil.hasPermission(customPermId, BusiUtil.PERM_ADD))
        			        {
        			    		titleBar.setBtnRightSecond(true);
        			    		titleBar.setRightSecondButton(R.drawable.title_add_btn, 
        			        			new OnClickListener() {
        			                        @Override
        			                        public void onClick(View v) {
        			                        	currentTab = 0;
        			    					    Intent intent = new Intent();
        			    				    	intent.setAction(IntentActions.ADD_CUSTOM);
        			    				    	startActivity(intent);
        			                        }   
        			                    },"新增客户");
        			        }
        			        else
        			        	titleBar.setBtnRightSecond(false);
        			    		// These two calls run whether or not add permission is held; only
        			    		// the call above belongs to the else.
        			    		titleBar.setBtnRightFirst(true);
        		    		titleBar.setBtnRightThird(true); 
        		    	}  
      		 	
        		 		break;
        		 	case 1:
        		 		isCustomTab = false;
        		 		selectTab(1);
        		 		customSelectIcon.setVisibility(View.GONE);
        	        	supplierSelectIcon.setVisibility(View.VISIBLE);
						if(!loading1)
							reloadList();
        				updateTabTextColors();
        				if(!BusiUtil.hasPermission(supplierPermId, BusiUtil.PERM_VIEW))
		    	    	{
        		    		titleBar.setBtnRightFirst(false);
        		    		titleBar.setBtnRightSecond(false);
        		    		titleBar.setBtnRightThird(false);
        		    		
		    	    		
		    	    		showEmptyState(true);
		    	    	}
		    	    	else
		    	    	{
		    	    		if(BusiUtil.hasPermission(supplierPermId, BusiUtil.PERM_ADD))
		    	            {
		    		    		titleBar.setBtnRightSecond(true);
		    		    		titleBar.setRightSecondButton(R.drawable.title_add_btn, 
		    		        			new OnClickListener() {
		    		                        @Override
		    		                        public void onClick(View v) {
		    		                        	currentTab = 1;
		    		    					    Intent intent = new Intent();
		    		    				    	intent.setAction(IntentActions.ADD_SUPPLIER);
		    		    				    	intent.putExtra("is_custom", false);
		    		    				    	startActivity(intent);
		    		                        }   
		    		                    },"新增供应商");
		    		        }
		    		        else
		    		        	titleBar.setBtnRightSecond(false);
		    		    		titleBar.setBtnRightFirst(true);
		    	    		titleBar.setBtnRightThird(true); 
		    	    	}  
        		 		break;
        		 	default:
        		 		break;
        		 }
        	}
        }

		/**
		 * Reloads once when needReload is set, clearing the flag first, then calls queryIOState
		 * before the base restart.
		 */
		@Override
		public void onRestart() {
			
			if(needReload)
			{
				needReload = false;
				reload();
			}
			
			queryIOState();
			
			super.onRestart();
		}
		
		/**
		 * The tab buttons set currentTab and isCustomTab before reloadList, because that method
		 * checks permission for isCustomTab. Moving the pager last fires onPageSelected when the
		 * page actually changes, and that handler skips its own reload while the tab's loading
		 * flag is set.
		 */
		@Override
		public void onClick(View v){
			switch (v.getId()) {
			case R.id.clear_btn:
				clearSearchInputs();
				break;
			case R.id.supplier_btn:
				currentTab = 1;
				isCustomTab = false;
				customSelectIcon.setVisibility(View.GONE);
				supplierSelectIcon.setVisibility(View.VISIBLE);
				queryMode = "1";
				reloadList();
				
				queryMode = "1";
				titleBar.setTitle("慧管客");
				selectTab(1);
				updateTabTextColors();
				
				viewPager.setCurrentItem(currentTab);
				break;
			case R.id.custom_btn:
				currentTab = 0;
				isCustomTab = true;
				customSelectIcon.setVisibility(View.VISIBLE);
				supplierSelectIcon.setVisibility(View.GONE);
				queryMode = "1";
				reloadList();
				selectTab(0);
				
				queryMode = "1";
				titleBar.setTitle("慧管客");
				updateTabTextColors();
				
				viewPager.setCurrentItem(currentTab);
				break;
			default:
				break;
			}
		}
	 

		/**
		 * initScreen must run before requestData, which reads the search fields and menuView and
		 * calls the services that initScreen creates.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			 
			initScreen();
			needReload = false;
			requestData();
			
			
		}

	/**
	 * 切换当前标签页列表与无数据视图的显示
	 */
	@Override
	public void showEmptyState(boolean isEmpty)
	{
		// Only the current tab's views change; the other page keeps its state.
		if(isEmpty)
		{
			if(isCustomTab)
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
			if(isCustomTab)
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


	/**
	 * Chooses currentTab from operateParam and fills the pager with two copies of the same inner
	 * list layout: page 0 for customers and page 1 for suppliers. The change listener is attached
	 * after setCurrentItem, so the initial page does not trigger onPageSelected.
	 */
	@Override
	public void initData() {

		String operateParam = getIntent().getStringExtra("operateParam");
		
        if("Custom".equals(operateParam))
		{
        	selectTab(0);
		}
        else if("Supplier".equals(operateParam)){
        	selectTab(1);
			
		}  
        
    	viewPager = (ViewPager) findViewById(R.id.vPager);
    	
		LayoutInflater inflater = getLayoutInflater();
		viewList.add(inflater.inflate(R.layout.custom_supplier_inner_list, null)); 
		viewList.add(inflater.inflate(R.layout.custom_supplier_inner_list, null));
		
		viewPager.setAdapter(new TabPagerAdapter(viewList));
		viewPager.setCurrentItem(currentTab);	
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.custom_supplier_list;
	}

	/**
	 * Builds the list query from the filter menu; each text value has single quotes removed and is
	 * trimmed, so " O'Neil " is sent as "ONeil". Location, last id, length and tag are sent empty.
	 * Users who are neither admin nor branch admin are limited to their own branch through sysId,
	 * while admins send an empty sysId. The tab's loading flag is set before the request, which
	 * uses that tab's page number, and super.requestData runs even after a JSON error.
	 */
	@Override
	public void requestData() {
		try {
			
			String loc = "";
			String code = searchCode.getText().toString().replace("'", "").trim();     
			String name = searchName.getText().toString().replace("'", "").trim();
			String linker = searchLink.getText().toString().replace("'", "").trim();
			String cellphone = searchTel.getText().toString().replace("'", "").trim();
			String lastId = "";
			String len = "";
			String tag = "";
			String companyId = AppSession.getInstance().getCompanyId();
			String companyCode = AppSession.getInstance().getCompanyCode();
			String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
			// The query sends this local value read from the dropdown, not the shareStateId field.
			String shareStateId = ((SearchDropDownView)menuView.findViewById(R.id.share_state)).getSelectValue();
			String branch = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();

			String sysId="";
			if(!AppSession.getInstance().isAdmin() && !AppSession.getInstance().isBranchAdmin())
			{
				sysId = AppSession.getInstance().getSysBranchId();
			}
			if(isCustomTab)
			{
				loading0 = true;
				customerRequest.requestCustomerList(branch,sysId,loc, lastId,shareStateId, queryMode,filterState,classId,
						remark, code, name, linker, cellphone, len, tag, companyId, companyCode, pageNo0, AppConstants.PAGE_SIZE, "","");
			}
			else
			{
				loading1 = true;
				// The supplier query takes no length or tag arguments.
				supplierRequest.requestSupplierList(branch,sysId,loc, lastId,shareStateId, queryMode,filterState, classId,
						remark, code, name, linker, cellphone, companyId, companyCode, pageNo1, AppConstants.PAGE_SIZE, "", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        super.requestData();

	}

	/**
	 * Creates the adapter for whichever tab isCustomTab names at call time and binds it to that
	 * tab's row list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ArrayAdapter createAdapter() {
		
		if(this.isCustomTab)
			return new CustomerListAdapter(this,dataList0);
		else
			return new SupplierListAdapter(this ,dataList1);
	}


	/**
	 * Refills the key list for the current tab only; clearing it first keeps repeated calls from
	 * adding duplicates. Both lists hold the same keys, with code and CS id in a different order.
	 */
	@Override
	public void prepareViews() {
		if(isCustomTab)
		{
			fieldNames0.clear();
			fieldNames0.add(CustomerListAdapter.PARAM_NAME);
			fieldNames0.add(CustomerListAdapter.PARAM_ID);
			fieldNames0.add(CustomerListAdapter.PARAM_CS_ID);
			fieldNames0.add(CustomerListAdapter.PARAM_CODE);
			fieldNames0.add(CustomerListAdapter.PARAM_LINKMAN);
			fieldNames0.add(CustomerListAdapter.PARAM_ADDRESS);
			fieldNames0.add(CustomerListAdapter.PARAM_CLASS_NAME);
			fieldNames0.add(CustomerListAdapter.PARAM_TEL);
			fieldNames0.add(CustomerListAdapter.PARAM_REMARK);
			fieldNames0.add(CustomerListAdapter.PARAM_BRANCH);  
			fieldNames0.add(CustomerListAdapter.PARAM_BALANCE);
			fieldNames0.add(CustomerListAdapter.PARAM_SHARE_STATE);
			fieldNames0.add(CustomerListAdapter.PARAM_INIT_STATE);
			fieldNames0.add(CustomerListAdapter.PARAM_INIT_NAME);
		}
		else
		{
			fieldNames1.clear();
			 
			fieldNames1.add(SupplierListAdapter.PARAM_NAME);
			fieldNames1.add(SupplierListAdapter.PARAM_ID);
			fieldNames1.add(SupplierListAdapter.PARAM_CODE);
			fieldNames1.add(SupplierListAdapter.PARAM_CS_ID);
			fieldNames1.add(SupplierListAdapter.PARAM_LINKMAN);
			fieldNames1.add(SupplierListAdapter.PARAM_ADDRESS);
			fieldNames1.add(SupplierListAdapter.PARAM_CLASS_NAME);
			fieldNames1.add(SupplierListAdapter.PARAM_TEL);
			fieldNames1.add(SupplierListAdapter.PARAM_REMARK);

			fieldNames1.add(SupplierListAdapter.PARAM_BRANCH);
			fieldNames1.add(SupplierListAdapter.PARAM_BALANCE);
			fieldNames1.add(SupplierListAdapter.PARAM_SHARE_STATE);
			fieldNames1.add(SupplierListAdapter.PARAM_INIT_STATE);
			fieldNames1.add(SupplierListAdapter.PARAM_INIT_NAME);
		}
	}

	/**
	 * Opens the detail screen for a tapped row, passing its id and the tab flag, after resetting
	 * the search state. A tap during a refresh, or on a position past the end of the list, does
	 * nothing, and any exception, for instance from a row without an id, is swallowed.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		try{

			if(checkRefreshing()) return;
			
			resetSearchState();
			Intent intent = new Intent();
			Object ed=null;
			if(isCustomTab)
			{
				if(position >= dataList0.size()) return;
				
				ed = ((Map) dataList0.get(position)).get(CustomerListAdapter.PARAM_ID);
			}
			else
			{
				if(position >= dataList1.size()) return;
				
				ed = ((Map) dataList1.get(position)).get(SupplierListAdapter.PARAM_ID);
			}
			intent.setAction(IntentActions.ADD_CUSTOM_SUP_FOR_ADDRESS);
			intent.putExtra("Id", ed.toString()); 
			intent.putExtra("is_custom", isCustomTab);
			startActivity(intent); 
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Returns false only for a position past the end of the list or when an exception is thrown;
	 * otherwise the press is consumed, even during a refresh or when no menu is shown. The menu is
	 * skipped when the row has no phone and the user has neither add permission for the tab nor
	 * the collect or pay operate permission. Example: a customer row with empty tel, with no add
	 * and no collect permission, shows nothing and returns true.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		boolean retval = false;
		
		try{
			if(!checkRefreshing())
			{
				if(isCustomTab)
				{
					if(position >= dataList0.size()) return false;
				}
				else
				{
					if(position >= dataList1.size()) return false;
				}
				boolean hasMenu = true;
				String tel = "",name = "",customId = "",balance = "",initname = "";
				if(isCustomTab)
				{
					customId = ((Map) dataList0.get(position)).get(CustomerListAdapter.PARAM_ID).toString(); 
					tel = ((Map) dataList0.get(position)).get(CustomerListAdapter.PARAM_TEL).toString(); 
					name = ((Map) dataList0.get(position)).get(CustomerListAdapter.PARAM_NAME).toString(); 
					balance = ((Map) dataList0.get(position)).get(CustomerListAdapter.PARAM_BALANCE).toString();
					// initname is passed only when the init state is "0"; otherwise it stays
					// empty.
					if("0".equals(((Map) dataList0.get(position)).get(CustomerListAdapter.PARAM_INIT_STATE).toString()))
						initname = ((Map) dataList0.get(position)).get(CustomerListAdapter.PARAM_INIT_NAME).toString();
					if(StringUtils.isEmpty(tel) && !BusiUtil.hasPermission(customPermId, BusiUtil.PERM_ADD)
							 && !BusiUtil.hasPermission(receiveMenuId, BusiUtil.PERM_OPERATE))
						hasMenu = false;
				}
				else
				{
					customId = ((Map) dataList1.get(position)).get(SupplierListAdapter.PARAM_ID).toString();
					tel = ((Map) dataList1.get(position)).get(SupplierListAdapter.PARAM_TEL).toString();
					name = ((Map) dataList1.get(position)).get(SupplierListAdapter.PARAM_NAME).toString();
					balance = ((Map) dataList1.get(position)).get(SupplierListAdapter.PARAM_BALANCE).toString();
					if("0".equals(((Map) dataList1.get(position)).get(SupplierListAdapter.PARAM_INIT_STATE).toString()))
						initname = ((Map) dataList1.get(position)).get(CustomerListAdapter.PARAM_INIT_NAME).toString();
					if(StringUtils.isEmpty(tel) && !BusiUtil.hasPermission(supplierPermId, BusiUtil.PERM_ADD)
							&& !BusiUtil.hasPermission(payMenuId, BusiUtil.PERM_OPERATE))
						hasMenu = false;
				}

				if(hasMenu)
					showItemMenu(customId,tel,name,balance,initname);
			}
			retval = true;
		}
		catch(Exception ex)
		{
		}

		
		return retval;
	}

	
	/**
	 * Back closes one layer at a time: first the filter menu, then the action sheet, then the
	 * search bar. It leaves the screen through super only when none of these is open; other keys
	 * go straight to super.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){ 
        	
	       	if(slidingMenu.isMenuShowing())
	       	{
	       		slidingMenu.toggle();
	       	}
	       	else if(actionSheetShowing){
	       		actionSheet.dismiss();
	       		actionSheetShowing = false;
	       	}
	       	else if(titleBar.getSearchIsShow())
	       	{
	       		titleBar.hideSearch();
	       	}
	       	else
	       	{
	       		return super.onKeyDown(keyCode, event);
	       	}
       }
        else
        	return super.onKeyDown(keyCode, event);
        
        return true; 
    }

}
