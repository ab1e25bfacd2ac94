/*
 * Activity that runs one search over products, bills, customers or suppliers, or shows the rows
 * found for a scanned barcode, with a panel of past searches for the current type. onCreate binds
 * the views, then initSearch resets the static searchType and searchKeyword and picks the starting
 * mode: barcode, admin, or the first type the user's permissions allow. The search button, the
 * keyboard's search key and a history entry all go through onClick, which reloads the list;
 * requestData sends the paged query with the keyword, type, scan mode and bill filter. Every reply
 * arrives in handle and is dispatched by its action to the result list, the history panel or the
 * recent flags of the shown rows. The static searchType is read by the nested listeners, by
 * prepareViews for the row keys and by onItemClick for routing, so it must be set before a search
 * starts.
 */
package com.obbedor.wise.seller.activity.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.adapter.CustomerListAdapter;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.adapter.IntentKeys;
import com.obbedor.wise.seller.adapter.SearchHistoryAdapter;
import com.obbedor.wise.seller.adapter.SearchResultAdapter;
import com.obbedor.wise.seller.adapter.SupplierListAdapter;
import com.obbedor.wise.seller.service.ProjectService;
import com.obbedor.wise.seller.service.SearchService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverallSearchActivity extends BaseListActivity implements View.OnClickListener
{
    /**
     * These are static and so shared by every instance. initSearch resets them on each creation.
     * searchType is "1" for products, "2" for bills, "3" for customers, "4" for suppliers and ""
     * for barcode scan results.
     */
    public static String searchType = "1";
    public static String searchKeyword = "";
    /**
     * Built anew by each showSearchTypePopup call; PopupItemClickListener dismisses it when it is
     * not null.
     */
    PopupWindow searchTypePopup = null;
    TextView searchTypeText = null;
    EditText searchInput = null;
    private ListView historyListView = null;
    /**
     * Sends the overall search request in requestData.
     */
    private ActionConstants commonBusiness = null;
    /**
     * Records customers and suppliers from search results; its ACTION_ADD_RECORD reply updates
     * RECENT_FLAG on the shown rows.
     */
    private ProjectService historyManager = null;
    /**
     * Loads, saves and clears search history per type; replies come back through handle.
     */
    SearchService searchService = null;
    /**
     * Bill type filter sent with every search; set only by onActivityResult from the filter
     * picker, and the empty default goes with the label 全部.
     */
    String filterBusiId = "";
    private String filterBusiName = "全部";
    /**
     * Last history list from the server; null before the first reply and after a clear, and
     * refreshHistory treats null like an empty array.
     */
    JSONArray historyArray = null;
    /**
     * Empty normally and "1" when opened with a Barcode extra; any non-empty value keeps the
     * history panel from replacing results and makes handle unwrap the reply's List.
     */
    private String scanMode = "";
    /**
     * Set only in initSearchType; it decides whether the popup offers 单据 to a user who is not
     * admin.
     */
    boolean hasBusiType = false;

    /**
     * Records each customer or supplier row of a search reply; Type "1" reads the customer id and
     * name keys, any other value the supplier keys. A row missing a key throws JSONException,
     * which stops the remaining rows and is caught in handle.
     */
    private void addHistoryItems(JSONArray data, String Type) throws JSONException {
        int length = data.length();
        String csId = "";
        String csName = "";
        for (int i = 0; i < length; i++) {
            JSONObject obj = data.getJSONObject(i);

            if ("1".equals(Type)) {
                csId = obj.getString(CustomerListAdapter.CUSTOMER_ID);
                csName = obj.getString(CustomerListAdapter.CUSTOMER_NAME);
            } else {
                csId = obj.getString(SupplierListAdapter.SUPPLIER_ID);
                csName = obj.getString(SupplierListAdapter.SUPPLIER_NAME);
            }
            historyManager.addRecord(csId, Type, csName);
        }
    }

    /**
     * Must run before initSearch, which uses searchInput and searchTypeText.
     */
    private void initViews()
    {
        searchTypeText = (TextView)findViewById(R.id.type_text);
        searchInput = (EditText)findViewById(R.id.search_key);
        findViewById(R.id.search_btn).setOnClickListener(this);

        historyListView = (ListView) findViewById(R.id.search_history_list_view);
    }

    /**
     * Resets the static search state, because a search screen opened earlier may have changed it.
     */
    private void initSearch() {

        searchType = "1";
        searchKeyword = "";
        commonBusiness = new ActionConstants(this);
        searchService = new SearchService(this);
        historyManager = new ProjectService(this);

        // Added before the barcode branch sets the text, so that setText already reaches the
        // watcher.
        searchInput.addTextChangedListener(new SearchTextWatcher(OverallSearchActivity.this));
        findViewById(R.id.btn_clear).setOnClickListener(this);

        searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
        if(getIntent().hasExtra("Barcode")){
            // scanMode must be set before setText below, so that the watcher returns early and the
            // barcode results are not hidden behind the history panel.
            scanMode = "1";
            // An empty type makes prepareViews keep both product and bill keys and makes
            // onItemClick route by each row's own type.
            searchType = "";
            searchKeyword = getIntent().getStringExtra("Barcode");
            searchInput.setText(searchKeyword);
            setupViews();
            // The barcode search starts at once; the title bar takes the place of the hidden
            // search bar.
            reload();

            TitleBarView titleBar = findViewById(R.id.titleBar);
            titleBar.setTitle("扫描结果");
            titleBar.setVisibility(View.VISIBLE);

            findViewById(R.id.top_ll).setVisibility(View.GONE);
        }else if(AppSession.getInstance().isAdmin()) {
            findViewById(R.id.select_search_type).setOnClickListener(this);
            try {
                searchKeyword = searchInput.getText().toString();
                searchService.loadHistory(searchKeyword, searchType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            initSearchType();
        }
    }

    /**
     * Shows the history list, or, when there is none, hides the list and its delete button and
     * shows typing tips for the current type. For the empty scan type no tip text is set. Each
     * call with data builds a new adapter and sets the delete and item listeners again.
     */
    private void refreshHistory() {
        if (historyArray == null || historyArray.length() == 0) {
            findViewById(R.id.margin_bottom).setVisibility(View.GONE);
            findViewById(R.id.history_has_data).setVisibility(View.GONE);
            findViewById(R.id.history_no_data).setVisibility(View.VISIBLE);
            findViewById(R.id.delete_history).setVisibility(View.GONE);

            TextView tips1 = (TextView) findViewById(R.id.history_no_data_tips1);
            TextView tips2 = (TextView) findViewById(R.id.history_no_data_tips2);

            if("1".equals(searchType) ){
                tips1.setText("查商品可以输入关键字：");
                // Edition type 2 leaves 属性 out of the product tip.
                if (PermissionUtil.getEditionType() == 2) {
                    tips2.setText("名称、编号、规格、条形码");
                } else {
                    tips2.setText("名称、编号、规格、属性、条形码");
                }
            }else if("2".equals(searchType)){
                tips1.setText("查单据可以输入关键字：");
                tips2.setText("编号、备注");
            }

            if("3".equals(searchType)){
                tips1.setText("查客户可以输入关键字：");
                tips2.setText("编号、名称、备注、联系人、电话");
            }

            if("4".equals(searchType)){
                tips1.setText("查供应商可以输入关键字：");
                tips2.setText("编号、名称、备注 、联系人、电话");
            }
        } else {

            findViewById(R.id.margin_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.history_has_data).setVisibility(View.VISIBLE);
            findViewById(R.id.history_no_data).setVisibility(View.GONE);
            findViewById(R.id.delete_history).setVisibility(View.VISIBLE);
            findViewById(R.id.delete_history).setOnClickListener(this);
            SearchHistoryAdapter adapter = new SearchHistoryAdapter(this, historyArray);
            historyListView.setAdapter(adapter);
            historyListView.setOnItemClickListener(new HistoryItemClickListener(OverallSearchActivity.this));

        }
    }

    /**
     * Picks the starting type in the order products, bills, customers, suppliers, and counts the
     * permitted types in hasModels to decide whether the type selector works. For example, with
     * the product permission, two bill types and the customer permission, hasModels goes 1, 2, 3
     * and the selector is enabled. With no permission at all, searchType keeps the "1" set by
     * initSearch.
     */
    private void initSearchType() {
        int hasModels = 0;
        JSONArray busiTypes = PermissionUtil.getBusiTypes();
        //先判断商品
        if (PermissionUtil.hasPermission("100305",PermissionUtil.VIEW))
        {
            findViewById(R.id.filter_busi_type_ll).setVisibility(View.GONE);
            searchTypeText.setText("商品");
            searchType = "1";
            findViewById(R.id.search_result_list_view).setVisibility(View.GONE);
            findViewById(R.id.search_history).setVisibility(View.VISIBLE);
            try {
                searchService.loadHistory("", searchType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            hasModels = 1;
            // With the product permission, bills count as a second type only when there is more
            // than one bill type; with exactly one, hasBusiType stays false and the popup hides
            // 单据.
            if (busiTypes.length() > 1) {
                hasBusiType = true;
                hasModels++;
            }
        }
        else {

            // Without the product permission, any bill type makes bills the starting type and
            // shows the bill type filter.
            if (busiTypes.length() > 0) {
                hasModels = 1;
                hasBusiType = true;
                searchTypeText.setText("单据");
                searchType = "2";
                findViewById(R.id.filter_busi_type_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.filter_busi_type).setOnClickListener(new FilterClickListener(OverallSearchActivity.this));
                findViewById(R.id.search_result_list_view).setVisibility(View.GONE);
                findViewById(R.id.search_history).setVisibility(View.VISIBLE);
                try {
                    searchService.loadHistory("", searchType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (PermissionUtil.hasPermission("120101",PermissionUtil.VIEW)){
            // Customers become the starting type only if nothing before them was allowed;
            // otherwise they only add to the count.
            if (hasModels == 0) {
                hasModels = 1;
                searchTypeText.setText("客户");
                searchType = "3";
                findViewById(R.id.search_result_list_view).setVisibility(View.GONE);
                findViewById(R.id.search_history).setVisibility(View.VISIBLE);
                try {
                    searchService.loadHistory("", searchType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                hasModels++;
            }
        }
        if (PermissionUtil.hasPermission("120102",PermissionUtil.VIEW)) {
            // When suppliers are the first allowed type, hasModels stays 0, so the selector stays
            // disabled, as it does for a single type.
            if (hasModels == 0) {
                searchTypeText.setText("供应商");
                searchType = "4";
                findViewById(R.id.filter_busi_type_ll).setVisibility(View.GONE);
                findViewById(R.id.search_history).setVisibility(View.VISIBLE);
                try {
                    searchService.loadHistory("", searchType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                hasModels++;
        }
        // With at most one type, the arrow is hidden and the selector gets no click listener.
        if (hasModels > 1)//有两个模块权限，可选择
        {
            findViewById(R.id.select_search_type).setOnClickListener(this);
        } else {
            findViewById(R.id.select_search_type_img).setVisibility(View.GONE);
        }
    }

    @Override
    public void showEmptyState(boolean visible) {
        if (visible) {
            pullDownView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            findViewById(R.id.search_result_no_data).setVisibility(View.VISIBLE);
            TextView tips = (TextView) findViewById(R.id.search_result_no_data_tips);

            if("1".equals(searchType))
                tips.setText("为“" + searchKeyword + "”的商品");
            else if("2".equals(searchType))
                tips.setText("为“" + searchKeyword + "”的单据");
            else if("3".equals(searchType))
                tips.setText("为“" + searchKeyword + "”的客户");
            else if("4".equals(searchType))
                tips.setText("为“" + searchKeyword + "”的供应商");
        } else {
            findViewById(R.id.search_result_no_data).setVisibility(View.GONE);
            pullDownView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }

    @Override
	public int getLayoutId() {
		return R.layout.overall_search;
	}
	
	@Override
	public void requestData() {

        searchKeyword = searchInput.getText().toString();
		isSearching = true;
		try {
            commonBusiness.overallSearch(scanMode, filterBusiId, searchType, searchKeyword, pageNo,
                    AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}
	
	@Override
	public ArrayAdapter createAdapter() {
		return new SearchResultAdapter(OverallSearchActivity.this, dataList);
	}
	
	@Override
	public void prepareViews() {
		if("".equals(searchType))
        {
            fieldNames.add(BillFieldKeys.PRODUCT_ID);
            fieldNames.add(BillFieldKeys.PRODUCT_NAME);
            fieldNames.add(BillFieldKeys.PRODUCT_NO);
            fieldNames.add(BillFieldKeys.PRODUCT_SPEC);
            fieldNames.add(BillFieldKeys.PRODUCT_UNIT);
            fieldNames.add(BillFieldKeys.PRODUCT_PROPERTY);
            fieldNames.add(BillFieldKeys.BAR_CODE);
            fieldNames.add(BillFieldKeys.SALE_PRICE);
            fieldNames.add(BillFieldKeys.BUY_PRICE);
            fieldNames.add(BillFieldKeys.STOCK_COUNT);
            fieldNames.add(BillFieldKeys.STOCK_AMOUNT);
            fieldNames.add(BillFieldKeys.PRODUCT_CLASS);
            fieldNames.add(BillFieldKeys.PRODUCT_IMAGE);

            fieldNames.add(SearchResultAdapter.BUSI_TYPE);
            fieldNames.add(SearchResultAdapter.BUSI_ID);
            fieldNames.add(SearchResultAdapter.BUSI_NO);
            fieldNames.add(SearchResultAdapter.BUSI_DATE);
            fieldNames.add(SearchResultAdapter.BUSI_AMOUNT);
            fieldNames.add(SearchResultAdapter.CONTACT_NAME);
            fieldNames.add(SearchResultAdapter.WAREHOUSE_NAME);
            fieldNames.add(SearchResultAdapter.BRANCH_NAME);
            fieldNames.add(SearchResultAdapter.CREATE_USER);
            fieldNames.add(SearchResultAdapter.BUSI_STATE);
            fieldNames.add(SearchResultAdapter.BUSI_STATE);
            fieldNames.add(SearchResultAdapter.REMARK);
            fieldNames.add(SearchResultAdapter.PAY_AMOUNT);
            fieldNames.add(SearchResultAdapter.BUSI_TYPE_NAME);
            fieldNames.add(SearchResultAdapter.PAY_STATE);
            fieldNames.add(SearchResultAdapter.RECEIVE_STATE);
            fieldNames.add(SearchResultAdapter.WRITE_BACK);
            fieldNames.add("TakingStatus");
            fieldNames.add("ProInfo");
        }else if ("1".equals(searchType)) {
			fieldNames.add(BillFieldKeys.PRODUCT_ID);
			fieldNames.add(BillFieldKeys.PRODUCT_NAME);
			fieldNames.add(BillFieldKeys.PRODUCT_NO);
			fieldNames.add(BillFieldKeys.PRODUCT_SPEC);
			fieldNames.add(BillFieldKeys.PRODUCT_UNIT);
			fieldNames.add(BillFieldKeys.PRODUCT_PROPERTY);
			fieldNames.add(BillFieldKeys.BAR_CODE);
			fieldNames.add(BillFieldKeys.SALE_PRICE);
			fieldNames.add(BillFieldKeys.BUY_PRICE);
			fieldNames.add(BillFieldKeys.STOCK_COUNT);
			fieldNames.add(BillFieldKeys.STOCK_AMOUNT);
			fieldNames.add(BillFieldKeys.PRODUCT_CLASS);
			fieldNames.add(BillFieldKeys.PRODUCT_IMAGE);
		} else if ("2".equals(searchType)) {
			fieldNames.add(SearchResultAdapter.BUSI_TYPE);
			fieldNames.add(SearchResultAdapter.BUSI_ID);
			fieldNames.add(SearchResultAdapter.BUSI_NO);
			fieldNames.add(SearchResultAdapter.BUSI_DATE);
			fieldNames.add(SearchResultAdapter.BUSI_AMOUNT);
			fieldNames.add(SearchResultAdapter.CONTACT_NAME);
			fieldNames.add(SearchResultAdapter.WAREHOUSE_NAME);
			fieldNames.add(SearchResultAdapter.BRANCH_NAME);
			fieldNames.add(SearchResultAdapter.CREATE_USER);
			fieldNames.add(SearchResultAdapter.BUSI_STATE);
			fieldNames.add(SearchResultAdapter.BUSI_STATE);
			fieldNames.add(SearchResultAdapter.REMARK);
			fieldNames.add(SearchResultAdapter.PAY_AMOUNT);
			fieldNames.add(SearchResultAdapter.BUSI_TYPE_NAME);
			fieldNames.add(SearchResultAdapter.PAY_STATE);
			fieldNames.add(SearchResultAdapter.RECEIVE_STATE);
			fieldNames.add(SearchResultAdapter.WRITE_BACK);
			fieldNames.add("TakingStatus");
		} else if ("3".equals(searchType)) {
			fieldNames.add(CustomerListAdapter.CUSTOMER_NAME);
            fieldNames.add(CustomerListAdapter.CUSTOMER_ID);
            fieldNames.add(CustomerListAdapter.RELATION_ID);
            fieldNames.add(CustomerListAdapter.CUSTOMER_NO);
            fieldNames.add(CustomerListAdapter.CONTACT);
            fieldNames.add(CustomerListAdapter.TELEPHONE);
            fieldNames.add(CustomerListAdapter.ADDRESS);
            fieldNames.add(CustomerListAdapter.REMARK);
            fieldNames.add(CustomerListAdapter.CUSTOMER_TYPE);
            fieldNames.add(CustomerListAdapter.LEVEL);
            fieldNames.add(CustomerListAdapter.RECENT_FLAG);
            fieldNames.add(CustomerListAdapter.RECEIVABLE);
            fieldNames.add(CustomerListAdapter.CLASS_NAME);
            fieldNames.add(CustomerListAdapter.BRANCH_NAME);
		} else if ("4".equals(searchType)) {
			fieldNames.add(SupplierListAdapter.SUPPLIER_NAME);
			fieldNames.add(SupplierListAdapter.SUPPLIER_ID);
			fieldNames.add(SupplierListAdapter.SUPPLIER_NO);
			fieldNames.add(SupplierListAdapter.CONTACT);
			fieldNames.add(SupplierListAdapter.TELEPHONE);
			fieldNames.add(SupplierListAdapter.ADDRESS);
			fieldNames.add(SupplierListAdapter.REMARK); 
			fieldNames.add(SupplierListAdapter.PAYABLE);
			fieldNames.add(SupplierListAdapter.CLASS_NAME);
			fieldNames.add(SupplierListAdapter.SUPPLIER_TYPE);
			fieldNames.add(SupplierListAdapter.RECENT_FLAG); 
			fieldNames.add(SupplierListAdapter.BRANCH_NAME);
			fieldNames.add(SupplierListAdapter.EMAIL);
			fieldNames.add(SupplierListAdapter.LEVEL);
		}
	}
	
	@Override
	public void handle(Object responseObj, MessageType messageType) {
		try
        {
			if(responseObj instanceof ServerResponse )
	  	  	{
				ServerResponse response = (ServerResponse)responseObj;
				JSONObject result =  response.getData();
				if( result.getBoolean(ServerResponse.SUCCESS) )//请求成功
				{
					if(ActionConstants.ACTION_OVERALL_SEARCH.equals(response.getAction()))
					{
						isSearching = false;

						// In scan mode DATA is an object holding the rows under "List"; replacing
						// DATA with that array gives onDataLoaded the same shape as a normal
						// search.
						if(StringUtils.isNotEmpty(scanMode)) //扫描模式下，取出List
                        {
                            JSONArray list = result.getJSONObject(ServerResponse.DATA).getJSONArray("List");
                            result.put(ServerResponse.DATA,list);
                        }

						findViewById(R.id.search_result_list_view).setVisibility(View.VISIBLE);
						findViewById(R.id.search_history).setVisibility(View.GONE);
						findViewById(R.id.delete_history).setVisibility(View.GONE);
						findViewById(R.id.margin_bottom).setVisibility(View.GONE);
						onDataLoaded(response,"");
						// Customer and supplier results are recorded with type "1" for customers
						// (3) and "2" for suppliers (4); the same codes come back in the
						// ACTION_ADD_RECORD reply.
						if(searchType.equals("3") || searchType.equals("4"))
                        {
                            addHistoryItems(response.getData().getJSONArray(ServerResponse.DATA), searchType.equals("3") ? "1" : "2");//1-客户，2-供应商
                        }
					}else if(SearchService.ACTION_LOAD_HISTORY.equals(response.getAction())){
						historyArray = response.getData().getJSONArray(ServerResponse.DATA);
						refreshHistory();
					} else if (SearchService.ACTION_CLEAR_HISTORY.equals(response.getAction())) {
						ToastUtil.show(OverallSearchActivity.this, response.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						historyArray = null;
						refreshHistory();
					} else if(ProjectService.ACTION_ADD_RECORD.equals(response.getAction())) {
						JSONObject data = response.getData().getJSONObject(ServerResponse.DATA);

                        String CSId = data.getString("CSId");
                        String Type = data.getString("Type");
                        if ("1".equals(Type)) {
                            for (int i = 0, length = dataList.size(); i < length; i++) {
                                if (dataList.get(i).containsKey(CustomerListAdapter.CUSTOMER_ID) && CSId.toLowerCase()
                                        .equals(dataList.get(i).get(CustomerListAdapter.CUSTOMER_ID).toString().toLowerCase())) {
                                    dataList.get(i).put(CustomerListAdapter.RECENT_FLAG, data.getString(CustomerListAdapter.RECENT_FLAG));

                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } else {
                            for (int i = 0, length = dataList.size(); i < length; i++) {
                                if (dataList.get(i).containsKey(CustomerListAdapter.RELATION_ID) && CSId.toLowerCase()
                                        .equals(dataList.get(i).get(CustomerListAdapter.RELATION_ID).toString().toLowerCase())) {
                                    dataList.get(i).put(SupplierListAdapter.RECENT_FLAG, data.getString(SupplierListAdapter.RECENT_FLAG));
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
					}
	    	  	}else{
					isSearching = false;
	    	  		alert(result.getString(ServerResponse.MESSAGE));
	    	  	}
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null&& 1 ==requestCode){
            if (resultCode == 30) {
                filterBusiId = data.getStringExtra("Id");
                filterBusiName = data.getStringExtra("Name");
                ((DropDownView)findViewById(R.id.filter_busi_type)).setText(filterBusiName);
            }
        }
    }


	/**
	 * Built during field initialization, so it holds this activity from the start.
	 */
	private View.OnClickListener popupClickListener = new PopupItemClickListener(this);


	/**
	 * Builds the type popup each time it opens, 200 px wide, focusable, on a transparent
	 * background and drawn 12 px up over the search bar. Admins get every entry; other users get
	 * only the types their permissions or bill types allow, and hidden entries get no listener.
	 */
	public void showSearchTypePopup()
	{
		View contentView = LayoutInflater.from(OverallSearchActivity.this).inflate(R.layout.search_type_popup_window, null);
		searchTypePopup = new PopupWindow(contentView, 200, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		
		ColorDrawable dw = new ColorDrawable(0x00000000);  
		searchTypePopup.setBackgroundDrawable(dw);  

		searchTypePopup.showAsDropDown(findViewById(R.id.top_ll), 0, -12);
		
		boolean hasProAuth = AppSession.getInstance().isAdmin();
		if (PermissionUtil.hasPermission("100305",PermissionUtil.VIEW) || hasProAuth)
		{
			contentView.findViewById(R.id.product).setOnClickListener(popupClickListener);
		}
		else {
			contentView.findViewById(R.id.product_ll).setVisibility(View.GONE);
		}
		if (hasBusiType || hasProAuth)
			contentView.findViewById(R.id.business).setOnClickListener(popupClickListener);
		else contentView.findViewById(R.id.business_ll).setVisibility(View.GONE);
	  	if(PermissionUtil.hasPermission("120101",PermissionUtil.VIEW) || hasProAuth)
			contentView.findViewById(R.id.client).setOnClickListener(popupClickListener);
		else contentView.findViewById(R.id.client_ll).setVisibility(View.GONE);
	  	if(PermissionUtil.hasPermission("120102",PermissionUtil.VIEW) || hasProAuth)
	  		contentView.findViewById(R.id.supplier).setOnClickListener(popupClickListener);
		else contentView.findViewById(R.id.supplier).setVisibility(View.GONE);
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must come first, because initSearch uses the views it binds.
		initViews();
		initSearch();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		if(!(isPullRefreshing()) && position < dataList.size())
		{
            String Type = PermissionUtil.getValue(dataList.get(position), SearchResultAdapter.BUSI_TYPE);
			// In scan mode a product row, type "0", carries its product id inside the ProInfo
			// object instead of at the top level.
			if ("".equals(searchType) && "0".equals(Type)) {
				JSONObject proInfo = (JSONObject) dataList.get(position).get("ProInfo");
				try {
					String proId = proInfo.getString(BillFieldKeys.PRODUCT_ID);
					Intent intent = new Intent();
	                intent.setAction(IntentActions.PRODUCT_DETAIL);
	                intent.putExtra("ProductId", proId.toString());
	                startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if("1".equals(searchType)){
	            Object proId = dataList.get(position).get(BillFieldKeys.PRODUCT_ID);
	        
	            Intent intent = new Intent();
	            intent.setAction(IntentActions.PRODUCT_DETAIL);
	            intent.putExtra("ProductId", proId.toString());
	            startActivity(intent);
	        }else if("2".equals(searchType) || "".equals(searchType)){	 
	        	// Id and WriteBack are read for every bill type, though only some screens use
	        	// them.
	        	String Id = dataList.get(position).get(SearchResultAdapter.BUSI_ID).toString();
	        	String WriteBack = dataList.get(position).get(SearchResultAdapter.WRITE_BACK).toString();
                String No = PermissionUtil.getValue(dataList.get(position), SearchResultAdapter.BUSI_NO);
	        	Intent intent = new Intent();
	        	if("1".equals(Type))
                {
                    intent.setAction(IntentActions.SALE_DETAIL);
                    intent.putExtra("SaleId", Id);
                    intent.putExtra("WriteBack",WriteBack);
                    intent.putExtra("SaleNo",No);
                }
				if("11".equals(Type))
				{
					intent.setAction("com.obbedor.wise.seller.action.SaleOrderDetail");
					intent.putExtra("SaleId", Id);
					intent.putExtra("WriteBack",WriteBack);
					intent.putExtra("SaleNo",No);
				}
	            else if("2".equals(Type))
	            {
                    intent.setAction(IntentActions.SALE_RETURN_DETAIL);
                    intent.putExtra("ReturnId", Id);
                }
	            else if("3".equals(Type))
	            {
                    intent.setAction(IntentActions.BUY_DETAIL);
                    intent.putExtra("BuyId", Id);
                    intent.putExtra("WriteBack",WriteBack);
                }
				else if("33".equals(Type))
				{
					intent.setAction("com.obbedor.wise.seller.action.buyOrderDetailActivity");
					intent.putExtra("BuyId", Id);
					intent.putExtra("WriteBack",WriteBack);
				}
	            else if("4".equals(Type))
	            {
                    intent.setAction(IntentActions.BUY_RETURN_DETAIL);
                    intent.putExtra("ReturnId", Id);
                }
	            else if("5".equals(Type)){//盘点
	            	// A stocktaking row opens only if it is written back, or if its status is not
	            	// "0" or "1", or if state is 3. For example, status "1" with WriteBack "0" and
	            	// state 2 gives isWriteBack false and canOperate false, so the lock dialog
	            	// shows and nothing opens; the same row with WriteBack "1" opens
	            	// TAKING_CONTINUE.
	            	String TakingStatus =  dataList.get(position).get("TakingStatus").toString();
	            	// 状态不为0/1，或特殊账套，允许操作
	            	boolean canOperate = (!"1".equals(TakingStatus) && !"0".equals(TakingStatus)) || state == 3;
	            	boolean isWriteBack = !"0".equals(WriteBack);
	            	if(!isWriteBack && !canOperate)
	            	{
	            		// Users with the lock permission are offered the lock screen; others only
	            		// get a message, and the row stays closed either way.
	            		if (PermissionUtil.hasLockPermission()){
                            confirm("当前账套未锁定，请先锁定账套", "去锁定", "取消", new UnlockConfirmListener(OverallSearchActivity.this), new UnlockCancelListener(OverallSearchActivity.this));
                        }
	            		else alert("当前账套为锁定状态，不能进行该操作",new LockedAlertListener(OverallSearchActivity.this));
	            		return;
	            	}
	            	 String recordId = dataList.get(position).get(SearchResultAdapter.BUSI_ID).toString();
	            	// Status "0" or "1" continues the stocktaking; any other status opens the
	            	// read-only detail with the write-back flag and status.
	            	if( "1".equals(TakingStatus) || "0".equals(TakingStatus)) 
	            		intent.setAction(IntentActions.TAKING_CONTINUE);
	            	else {
	            		intent.putExtra("IsWriteBack", isWriteBack);
	            		intent.putExtra("status", TakingStatus);
	            		intent.setAction(IntentActions.TAKING_DETAIL);
	            	}
	            	intent.putExtra(IntentKeys.ID, recordId.toString());
	            }
	            else if("7".equals(Type))
	            {
                    intent.setAction(IntentActions.TRANSFER_DETAIL);
                    intent.putExtra("TranId", Id);
                }
				else if("12".equals(Type))
	            {
                    intent.putExtra(IOKeys.ID, Id);
					intent.putExtra(IOKeys.TYPE, Type);
					intent.setAction(IntentActions.STOCK_IN_DETAIL);
                }
				else if("13".equals(Type))
				{
					intent.putExtra(IOKeys.ID, Id);
					intent.putExtra(IOKeys.TYPE, Type);
					intent.setAction(IntentActions.STOCK_OUT_DETAIL);
    			}
				else if("14".equals(Type))
				{
					intent.setAction(IntentActions.INOUT_DETAIL);
					intent.putExtra("Id", Id);
					intent.putExtra("WriteBack",WriteBack);
					intent.putExtra("is_in",false);
				}
				else if("16".equals(Type))
				{
					intent.setAction(IntentActions.PAY_RECEIVE_DETAIL);
					intent.putExtra("BusiId", Id);
					intent.putExtra("WriteBack",WriteBack);
					intent.putExtra("is_pay",true);
				}
				else if("18".equals(Type))
				{
					intent.setAction(IntentActions.PAY_RECEIVE_DETAIL);
					intent.putExtra("BusiId", Id);
					intent.putExtra("WriteBack",WriteBack);
					intent.putExtra("is_pay",false);
				}
	            this.startActivity(intent);
	        }
			else if("3".equals(searchType)){
				String CSId = dataList.get(position).get(CustomerListAdapter.CUSTOMER_ID).toString();
				
				Intent intent = new Intent();
				intent.setAction(IntentActions.CUSTOMER_SUPPLIER_DETAIL);
				intent.putExtra("Id", CSId);
				intent.putExtra("is_custom", true);
				OverallSearchActivity.this.startActivity(intent);
			}
			else if("4".equals(searchType)){
				String CSId = dataList.get(position).get(SupplierListAdapter.SUPPLIER_ID).toString();
				
				Intent intent = new Intent();
				intent.setAction(IntentActions.CUSTOMER_SUPPLIER_DETAIL);
				intent.putExtra("Id", CSId);
				intent.putExtra("is_custom", false);
				OverallSearchActivity.this.startActivity(intent);
				
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the search bar, the history delete button and the type selector; popup entries
		// use PopupItemClickListener instead.
		switch (v.getId()) {
			case R.id.select_search_type:
				showSearchTypePopup();
				break;
			case R.id.search_btn:
				// While a search is in flight, more presses do nothing, so requests do not pile
				// up.
				if(!isSearching)
				{
					// The list is reset and reloaded before the keyword is saved; only non-empty
					// keywords are saved, trimmed, under the current type.
					setupViews();
					reload();
                    searchKeyword = searchInput.getText().toString();
					if (StringUtils.isNotEmpty(searchKeyword))
					{
						try {
                            searchService.saveHistory(searchKeyword.trim(), searchType);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case R.id.btn_clear:
				// Clearing the text makes the watcher hide this button and load the full history
				// of the current type again.
				searchInput.setText("");
				searchKeyword = "";
				break;
			case R.id.delete_history:
				// The delete runs only when the user confirms; its reply empties the history panel
				// in handle.
				confirm("确定要清除搜索历史么？", new ClearHistoryConfirmListener(OverallSearchActivity.this));
				break;
			default:
				break;
		}
	}

	/**
	 * Typing shows the history of the current type that matches the words, and the clear button
	 * while there is text.
	 */
	static class SearchTextWatcher implements TextWatcher {
		OverallSearchActivity activity;

		SearchTextWatcher(OverallSearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button is updated first, so it follows the text in scan mode too.
			activity.findViewById(R.id.btn_clear).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			// In scan mode, typing leaves the results in place and loads no history.
			if (StringUtils.isNotEmpty(activity.scanMode))
				return;
			activity.findViewById(R.id.search_result_list_view).setVisibility(View.GONE);
			activity.findViewById(R.id.search_result_no_data).setVisibility(View.GONE);
			activity.findViewById(R.id.search_history).setVisibility(View.VISIBLE);
			try {
				activity.searchService.loadHistory(s.toString().trim(), searchType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The keyboard's search key searches like the search button.
	 */
	static class SearchEditorActionListener implements TextView.OnEditorActionListener {
		OverallSearchActivity activity;

		SearchEditorActionListener(OverallSearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// A key event that is not a press, such as the key release, is consumed without a
			// second search; a null event from the soft keyboard searches.
			if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
				return true;
			// Reuses the search button's handler, so the isSearching guard and history saving
			// apply here too.
			activity.onClick(activity.findViewById(R.id.search_btn));
			return true;
		}
	}

	/**
	 * A history entry searches its words again.
	 */
	static class HistoryItemClickListener implements AdapterView.OnItemClickListener {
		OverallSearchActivity activity;

		HistoryItemClickListener(OverallSearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONObject item = (JSONObject) parent.getItemAtPosition(position);
			// Setting the text first makes the watcher load history; the search that follows then
			// replaces it with results.
			activity.searchInput.setText(PermissionUtil.getJsonString(item, "HisKey"));
			activity.onClick(activity.findViewById(R.id.search_btn));
		}
	}

	/**
	 * The bill type filter: the chosen type comes back as request 1, result 30.
	 */
	static class FilterClickListener implements View.OnClickListener {
		OverallSearchActivity activity;

		FilterClickListener(OverallSearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.PRODUCT_BILL_TYPE_SELECT);
			// Sends the current filter id so the picker can show it; the choice returns to
			// onActivityResult under request code 1.
			intent.putExtra("Id", activity.filterBusiId);
			activity.startActivityForResult(intent, 1);
		}
	}

	/**
	 * An entry of the search type popup: 商品, 单据, 客户 or 供应商. The type's history shows.
	 */
	static class PopupItemClickListener implements View.OnClickListener {
		OverallSearchActivity activity;

		PopupItemClickListener(OverallSearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			String name;
			if (id == R.id.business) {
				searchType = "2";
				name = "单据";
			} else if (id == R.id.client) {
				searchType = "3";
				name = "客户";
			} else if (id == R.id.supplier) {
				searchType = "4";
				name = "供应商";
			} else {
				searchType = "1";
				name = "商品";
			}
			if (activity.searchTypePopup != null)
				activity.searchTypePopup.dismiss();
			activity.searchTypeText.setText(name);
			View filter = activity.findViewById(R.id.filter_busi_type_ll);
			// The bill filter row shows only for bills, and its listener is set again on each
			// switch to bills.
			filter.setVisibility("2".equals(searchType) ? View.VISIBLE : View.GONE);
			if ("2".equals(searchType))
				activity.findViewById(R.id.filter_busi_type).setOnClickListener(new FilterClickListener(activity));
			activity.findViewById(R.id.search_result_list_view).setVisibility(View.GONE);
			activity.findViewById(R.id.search_result_no_data).setVisibility(View.GONE);
			activity.findViewById(R.id.search_history).setVisibility(View.VISIBLE);
			try {
				activity.searchService.loadHistory("", searchType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * "去锁定": the stocktaking list, where the account set is locked.
	 */
	static class UnlockConfirmListener implements DialogInterface.OnClickListener {
		OverallSearchActivity activity;

		UnlockConfirmListener(OverallSearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
		}
	}

	/**
	 * The 取消 button of the lock prompt only closes the dialog.
	 */
	static class UnlockCancelListener implements DialogInterface.OnClickListener {
		OverallSearchActivity activity;

		UnlockCancelListener(OverallSearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * The lock message's button only closes the dialog; the row stays unopened.
	 */
	static class LockedAlertListener implements DialogInterface.OnClickListener {
		OverallSearchActivity activity;

		LockedAlertListener(OverallSearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Clears the history of the current search type.
	 */
	static class ClearHistoryConfirmListener implements DialogInterface.OnClickListener {
		OverallSearchActivity activity;

		ClearHistoryConfirmListener(OverallSearchActivity activity) {
			this.activity = activity;
		}

		/**
		 * The reply, ACTION_CLEAR_HISTORY, toasts the server's message and empties the history
		 * panel in handle.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				activity.searchService.clearHistory(searchType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
