/*
 * Shows inbound stock bills in two swipeable tabs: pending bills on page 0, queried with flag "0",
 * and completed bills on page 1, queried with flag "1". Both tabs are filtered from a sliding
 * filter menu and a title-bar search. The boolean isNoIoInTab is the shared switch: requestData,
 * prepareViews, createAdapter, showEmptyState, onItemClick and onItemLongClick all branch on it,
 * so it must change before any reload. Tab buttons and page swipes both update it, then reset the
 * filters and reload. reload() checks the date ranges before handing over to the base class,
 * server replies come back through handle(), and a long press on an eligible completed bill asks
 * for confirmation before VoidConfirmListener sends the void request.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

import android.content.DialogInterface;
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
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.adapter.IoInAdapter;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.IOBusiness;

import java.util.Map;

import org.json.JSONException;

public class IOInListActivity extends BaseTabListActivity implements
        View.OnClickListener {
    
    private String logTag = "IOInListActivity";
    
    /**
     * Sends the inbound list queries and the void request. It is created in initScreen(), so
     * requestData() and VoidConfirmListener depend on initScreen() having run first.
     */
    IOBusiness ioInQueryHelper = null;
    /**
     * Used only for the settings query in initScreen(); handle() suppresses the error dialog for
     * failed ActionConstants.ACTION_SETTING replies.
     */
    ActionConstants commonBusiness = null;
    
    /**
     * True while the pending tab (page 0) is active, and starts true to match that first tab.
     * Every tab-specific branch in this class reads it, so callers set it before reloadData().
     */
    boolean isNoIoInTab = true;
    
    /**
     * The sliding filter menu's content view, from which every filter field is looked up; it is
     * set in initScreen(), before requestData(), resetSearch() or reload() can read it.
     */
    private View menuView = null;
    
    TitleBarView titleBar;
    /**
     * Tag passed through to the list query unchanged; resetSearch() clears it to "".
     */
    String selectedTag = "";
    private ViewPager viewPager;

    /**
     * Selection markers under the two tab buttons; each tab switch shows one marker and hides the
     * other.
     */
    private ImageView noIoInImage,ioInImage;

    /**
     * Shared by the menu's finish row and its finish button, so either one runs reload(), which
     * validates the date ranges before querying.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            reload();
        }
    };
  
    /**
     * initScreen() must run before requestData(), because the query reads its filters from the
     * menu view that initScreen() sets up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScreen();
        requestData();
    }
    
    /**
     * Builds the filter menu, title bar and tab buttons, and applies the view, branch and user
     * permission rules to the menu's pickers.
     */
    private void initScreen(){
        pageSize = AppConstants.PAGE_SIZE;
        querySOBState();
        slidingMenu = initSlidingMenu(R.layout.io_in_list_menu);
        menuView = slidingMenu.getMenu();
        // Without view permission a toast is shown and finish() is called.
        if (!PermissionUtil.hasPermission(inMenuId,PermissionUtil.PERM_VIEW)){
            ToastUtil.show(this,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            finish();
        }

        ioInQueryHelper = new IOBusiness(this);
        commonBusiness = new ActionConstants(this);

        titleBar = (TitleBarView)findViewById(R.id.titleBar);
        titleBar.setTitle("入库历史");

        // Data permission type 1 without all-branch access hides the branch filter and pins the
        // warehouse picker to the session branch. Type 1 with that access shows the branch filter,
        // and any other type hides it.
        if(1 == PermissionUtil.getDataPermissionType()) {
            if (!AppSession.getInstance().canViewAllBranches()) {
                menuView.findViewById(R.id.branch).setVisibility(View.GONE);
                ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(AppSession.getInstance().getBranchId());
            } else {
                menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
            }
        }else{
            menuView.findViewById(R.id.branch).setVisibility(View.GONE);
        }

        noIoInImage = (ImageView)findViewById(R.id.no_io_in_select);
        ioInImage = (ImageView)findViewById(R.id.io_in_select);

        // The search button reloads only while titleBar reports the search field as showing;
        // otherwise the tap does nothing here.
        titleBar.setSearchButton(R.drawable.title_search_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (titleBar.getSearchIsShow()){
                            reload();
                        }
                    }
                },"搜索入库单");

        titleBar.setFilterButton(R.drawable.title_filter_btn, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                slidingMenu.toggle();
            }
        }, "入库搜索");

        ((Button) findViewById(R.id.no_io_in_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.io_in_btn)).setOnClickListener(this);
        
        // setAddStatesFromChildren makes the row take on the drawable state of its children, so
        // pressing the finish button also shows the row as pressed.
        LinearLayout ll_finish_btn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
        ll_finish_btn.setOnClickListener(menuClickListener);
        ll_finish_btn.setAddStatesFromChildren(true);
        Button finishBtn = (Button)menuView.findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(menuClickListener);

        // Colours the tab labels for the initial isNoIoInTab value, which is the pending tab.
        updateTabColors();

        // The clear button is routed through onClick(), which calls resetSearch().
        menuView.findViewById(R.id.clear_btn).setOnClickListener(IOInListActivity.this);
        
        // The result of this settings query isn't read here. A JSONException is only printed, and
        // setup continues.
        try {
            commonBusiness.querySetting(AppSession.getInstance().getUserId(),"2");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Users restricted to their own branch get user pickers with select type "1", and the
        // creator picker also gets query-create-user "1". Data permission type 2 sets the operator
        // picker's view type to "4".
        if (1 == PermissionUtil.getDataPermissionType() && !AppSession.getInstance().canViewAllBranches()) {
            ((SearchDropDownView) menuView.findViewById(R.id.create_user)).setSelectType("1");
            ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setSelectType("1");
            ((SearchDropDownView) menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
        }

        if (2 == PermissionUtil.getDataPermissionType()) {
            ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
        }
    }

    /**
     * write_back_search is reset to "0", not to empty. The warehouse branch id is reset to the
     * session branch set in initScreen() when that restriction applies, and to "" otherwise.
     */
    private void resetSearch(){
        ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).setText("");

        ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).setText("");

        ((SearchDropDownView) menuView.findViewById(R.id.create_user)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.busiType)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(
                (1 == PermissionUtil.getDataPermissionType() && !AppSession.getInstance().canViewAllBranches())
                        ? AppSession.getInstance().getBranchId() : "");
        ((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).setText("0");
        titleBar.hideSearch();
        selectedTag = "";
        ((SearchRemarkEditText) menuView.findViewById(R.id.remark)).setText("");
    }

    /**
     * needReload is cleared before reload(), so the refresh runs once per restart. If reload()
     * rejects the date ranges, it shows an alert instead, and the flag stays cleared.
     */
    @Override
    public void onRestart() {
        if(needReload){
            needReload = false;
            reload();
        }
        super.onRestart();
    }
    
    /**
     * Opens the detail screen for the tapped bill. Taps during a refresh are ignored. The pending
     * tab starts IO_IN_WAIT_DETAIL and the completed tab starts IO_IN_DETAIL, both carrying the
     * row's IO_ID and BUSI_TYPE as the "IOId" and "BusiType" extras. A row missing either key
     * throws on toString(), and the empty catch drops the tap.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
            long id) {
        try {
            if(checkRefreshing())
                return;
            Intent intent = new Intent();
            String iOId = "";
            String busiType = "";
            if(isNoIoInTab){
                // Positions at or past the list end are ignored; with 20 loaded rows, position 20
                // returns without starting anything.
                if(position >= dataList0.size())
                    return;
                iOId = ((Map)dataList0.get(position)).get(IOKeys.IO_ID).toString();
                busiType = ((Map)dataList0.get(position)).get(IOKeys.BUSI_TYPE).toString();

                    intent.setAction(IntentActions.IO_IN_WAIT_DETAIL);
            }else{
                if(position >= dataList1.size())
                    return;
                iOId = ((Map)dataList1.get(position)).get(IOKeys.IO_ID).toString();
                busiType = ((Map)dataList1.get(position)).get(IOKeys.BUSI_TYPE).toString();

                    intent.setAction(IntentActions.IO_IN_DETAIL);

            }
            intent.putExtra("BusiType", busiType);
            intent.putExtra("IOId", iOId);
            startActivity(intent);
        } catch (Exception e) {

        }
    }
    
    /**
     * Routes picker results into filter fields by request code: 2 is the branch, 3 the warehouse,
     * 4 the operator, 5 the creator, and 27 or 28 the business type. A null intent or one without
     * an "Id" extra leaves the field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null){
            if(2 == requestCode){
                if(data.hasExtra("Id")){
                    ((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }else if(3 == requestCode){
                if(data.hasExtra("Id")){
                    ((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }else if(4 == requestCode){
                if(data.hasExtra("Id")){
                    ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }else if(5 == requestCode) {
                if(data.hasExtra("Id")){
                    ((SearchDropDownView) menuView.findViewById(R.id.create_user)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }else if(requestCode == 27 || requestCode == 28){
                if(data.hasExtra("Id")){
                    ((SearchDropDownView)menuView.findViewById(R.id.busiType)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getLayoutId() {
        return R.layout.io_in_list;
    }

    /**
     * Only stores currentTab; the callers update the pager, the isNoIoInTab flag and the tab
     * colours themselves.
     */
    public void setTabIndex(int index) {
        currentTab = index;
    }
    
    /**
     * Swaps only the current tab's pull-down list for its no-data view, or back again; the other
     * tab's views keep their visibility.
     */
    @Override
    public void showEmptyState(boolean show) {
        if (show) {
            if (isNoIoInTab) {
                firstPullDownView.setVisibility(View.GONE);
                noDataView0.setVisibility(View.VISIBLE);
            } else {
                secondPullDownView.setVisibility(View.GONE);
                noDataView1.setVisibility(View.VISIBLE);
            }
        } else {
            if (isNoIoInTab) {
                firstPullDownView.setVisibility(View.VISIBLE);
                noDataView0.setVisibility(View.GONE);
            } else {
                secondPullDownView.setVisibility(View.VISIBLE);
                noDataView1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the adapter for whichever tab isNoIoInTab selects, backed by that tab's own data
     * list.
     */
    @Override
    public ArrayAdapter createAdapter() {
        if(isNoIoInTab){
            return new IoInAdapter(this, dataList0);
        }else{
            return new IOKeys(this, dataList1);
        }
    }

    /**
     * Both pages inflate the same inner list layout, matching the two cases in onPageSelected().
     * The pager opens on currentTab, and swipes are reported to PageChangeListener.
     */
    @Override
    public void initData() {
        viewPager = (ViewPager) this.findViewById(R.id.vPager);
        
        LayoutInflater layoutInflater = getLayoutInflater();
        viewList.add(layoutInflater.inflate(R.layout.io_in_inner_list, null));
        viewList.add(layoutInflater.inflate(R.layout.io_in_inner_list, null));

        viewPager.setAdapter(new TabPagerAdapter(viewList));
        viewPager.setCurrentItem(currentTab);
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Refills the field-name list of the active tab only. Clearing first stops repeated calls from
     * adding the 13 names twice. The completed tab's list includes IO_ID, BUSI_TYPE and IO_STATE,
     * the keys that onItemClick and onItemLongClick read from dataList1.
     */
    @Override
    public void prepareViews() {
        if(isNoIoInTab){
            fieldNames0.clear();
            fieldNames0.add(IoInAdapter.COLUMN_1);
            fieldNames0.add(IoInAdapter.COLUMN_2);
            fieldNames0.add(IoInAdapter.COLUMN_3);
            fieldNames0.add(IoInAdapter.COLUMN_4);
            fieldNames0.add(IoInAdapter.COLUMN_5);
            fieldNames0.add(IoInAdapter.COLUMN_6);
            fieldNames0.add(IoInAdapter.COLUMN_7);
            fieldNames0.add(IoInAdapter.COLUMN_8);
            fieldNames0.add(IoInAdapter.COLUMN_9);
            fieldNames0.add(IoInAdapter.COLUMN_10);
            fieldNames0.add(IoInAdapter.COLUMN_11);
            fieldNames0.add(IoInAdapter.COLUMN_12);
            fieldNames0.add(IoInAdapter.COLUMN_13);
        }else{
            fieldNames1.clear();
            fieldNames1.add(IOKeys.IO_ID);
            fieldNames1.add(IOKeys.COLUMN_2);
            fieldNames1.add(IOKeys.COLUMN_3);
            fieldNames1.add(IOKeys.COLUMN_4);
            fieldNames1.add(IOKeys.COLUMN_4_TIME);
            fieldNames1.add(IOKeys.COLUMN_5);
            fieldNames1.add(IOKeys.COLUMN_6);
            fieldNames1.add(IOKeys.COLUMN_7);
            fieldNames1.add(IOKeys.COLUMN_9);
            fieldNames1.add(IOKeys.COLUMN_10);
            fieldNames1.add(IOKeys.BUSI_TYPE);
            fieldNames1.add(IOKeys.IO_STATE);
            fieldNames1.add(IOKeys.COLUMN_13);
        }
    }

    /**
     * Collects every filter from the menu and queries the active tab's page. The pending tab sends
     * flag "0" with last_read_in_list_time and pageNo0; the completed tab sends "1" with an empty
     * time and pageNo1. The tab's loading flag is set before the call, and super.requestData()
     * runs even if the query throws JSONException.
     */
    @Override
    public void requestData() {
        try {
            String writeBack = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
            String startCreateDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
            String endCreateDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();

            String startSaleDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
            String endSaleDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();

            String createUser = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
            String operUser = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
            String warehouseId = ((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).getSelectValue();
            // Apostrophes are removed before trimming, so a remark typed as "it's " is sent as
            // "its".
            String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
            String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
            String busiType = ((SearchDropDownView)menuView.findViewById(R.id.busiType)).getSelectValue();

            if (isNoIoInTab) {
                loading0 = true;
                ioInQueryHelper.queryIoInList(last_read_in_list_time, busiType,branchId, remark, 
                        "0", writeBack, warehouseId, selectedTag, 
                        startCreateDate, endCreateDate, startSaleDate, endSaleDate, 
                        createUser, operUser, pageNo0, AppConstants.PAGE_SIZE);    
            } else {
                loading1 = true;
                ioInQueryHelper.queryIoInList("", busiType,branchId, remark, 
                        "1", writeBack, warehouseId, selectedTag, 
                        startCreateDate, endCreateDate, startSaleDate, endSaleDate, 
                        createUser, operUser, pageNo1, AppConstants.PAGE_SIZE);  
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.requestData();
    }

    /**
     * On success, a list reply goes to onDataLoaded with IOKeys.COLUMN_4 and closes an open filter
     * menu. A void reply reloads the list and then toasts the server message, and a SOB-state
     * reply stores the integer in state. On failure, the server message is shown as a dialog
     * unless the action is the settings query. Messages that aren't a ServerResponse are ignored,
     * and JSON errors are only printed.
     */
    @Override
    public void handle(Object msgObj, MessageType messageType) {
        try {
            
            if(msgObj instanceof ServerResponse){
                ServerResponse response = (ServerResponse)msgObj;
                if(response.getData().getBoolean(ServerResponse.IS_SUCCESS)){
                    if(IOBusiness.ACTION_QUERY_IO_IN_LIST.equals(response.getAction())){ 
                        onDataLoaded(response, IOKeys.COLUMN_4);
                        // Closing the menu once results arrive leaves the filtered list in view
                        // after the user applies filters from the menu.
                        if(slidingMenu.isMenuShowing()){
                            slidingMenu.toggle();
                        }
                    }else if(IOBusiness.ACTION_INVALID_IO_IN.equals(response.getAction())){
                        // the list's 正在加载... toast first, so the void's answer is the toast that stays
                        reload();
                        ToastUtil.show(this, response.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
                    }else if(BorrowInService.ACTION_QUERY_SOB_STATE.equals(response.getAction())){
                        // This stores the account-set state requested by querySOBState() in
                        // initScreen().
                        state = response.getData().getInt(ServerResponse.DATA);
                    }
                }else{
                    if(!ActionConstants.ACTION_SETTING.equals(response.getAction())){
                        sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                    }
                }
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Tab buttons set currentTab and isNoIoInTab before reloadData(), because the reset and query
     * paths read that flag; the pager is moved last. When setCurrentItem actually changes the
     * page, ViewPager calls onPageSelected, which updates the menu for that tab and reloads only
     * if the tab's loading flag is false.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.no_io_in_btn:
            currentTab = 0;
            isNoIoInTab = true;
            noIoInImage.setVisibility(View.VISIBLE);
            ioInImage.setVisibility(View.GONE);
            reloadData();
            setTabIndex(0);
            updateTabColors();
            viewPager.setCurrentItem(currentTab);
            break; 
        case R.id.io_in_btn:
            currentTab = 1;
            isNoIoInTab = false;
            noIoInImage.setVisibility(View.GONE);
            ioInImage.setVisibility(View.VISIBLE);
            reloadData();
            setTabIndex(1);
            updateTabColors();
            viewPager.setCurrentItem(currentTab);
            break;
        case R.id.clear_btn:
            resetSearch();
            break;
        default:
            break;
        }
    }
    
    /**
     * Draws the active tab's label in tab_select_line and the other label in black, following
     * isNoIoInTab.
     */
    private void updateTabColors() {
       if(isNoIoInTab){
           ((Button) findViewById(R.id.no_io_in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
           ((Button) findViewById(R.id.io_in_btn)).setTextColor(getResources().getColor(R.color.black));
       }else{
           ((Button) findViewById(R.id.no_io_in_btn)).setTextColor(getResources().getColor(R.color.black));
           ((Button) findViewById(R.id.io_in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
       }
    }
    
    /**
     * Back closes an open filter menu first, otherwise hides an open search bar, and only then
     * falls through to the default handling. Each of the first two cases returns true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
      boolean isSucess = true;
      
       if(keyCode == KeyEvent.KEYCODE_BACK){
            if(slidingMenu.isMenuShowing()){
                slidingMenu.toggle();
            }else if(titleBar.getSearchIsShow()){
                titleBar.hideSearch();
            }else{//如果不做任何动作，则直接退出
                isSucess = super.onKeyDown(keyCode, event);
            }
        }else
            isSucess = super.onKeyDown(keyCode, event);
        return isSucess;
   }
    
    /**
     * Only page selection matters here; the scroll callbacks are left empty.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
            
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            
        }

        /**
         * Syncs the tab state and the filter menu with the page swiped to. Each case reloads only
         * when that tab's loading flag is false. It then sets the business-type picker's view type
         * ("7" on the pending tab, "8" on the completed tab), shows the write-back filter only on
         * the completed tab, and retitles the menu. The operator picker gets view type "4" on the
         * completed tab, and on the pending tab under data permission type 2; otherwise it gets
         * "55".
         */
        @Override
        public void onPageSelected(int arg0) {
            switch (arg0) {
            case 0:
                isNoIoInTab = true;
                setTabIndex(0);
                noIoInImage.setVisibility(View.VISIBLE);
                ioInImage.setVisibility(View.GONE);
                if (!loading0)
                    reloadData();
                ((SearchDropDownView)menuView.findViewById(R.id.busiType)).setViewType("7");
                menuView.findViewById(R.id.write_back_search).setVisibility(View.GONE);
                ((TextView)menuView.findViewById(R.id.menu_title)).setText("筛选待入库单");
                updateTabColors();

                if(2 == PermissionUtil.getDataPermissionType()) {
                    ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
                }else {
                    ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("55");
                }
                break;
                
            case 1:
                isNoIoInTab = false;
                setTabIndex(1);
                noIoInImage.setVisibility(View.GONE);
                ioInImage.setVisibility(View.VISIBLE);
                if (!loading1)
                    reloadData();
                ((SearchDropDownView)menuView.findViewById(R.id.busiType)).setViewType("8");
                menuView.findViewById(R.id.write_back_search).setVisibility(View.VISIBLE);
                ((TextView)menuView.findViewById(R.id.menu_title)).setText("筛选入库单");
                ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
                updateTabColors();
                break;
            }
        }
        
    }

    /**
     * A long press during a refresh is consumed with no action. On the pending tab, a valid row
     * also consumes the press with no action. On the completed tab, the press needs PERM_INVALID
     * permission, a valid position and IO_STATE "0". Any exception returns false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        try {
            // while refreshing the long click is consumed without action
            if (checkRefreshing())
                return true;
            LogUtil.log(logTag, isNoIoInTab+"" );
            if(isNoIoInTab){
                if(position >= dataList0.size())
                    return false;
                return true;
            }else{
                if (!PermissionUtil.hasPermission(inMenuId,PermissionUtil.PERM_INVALID))
                    return false;
                if(position >= dataList1.size()) 
                    return false;
                
                // A row whose IO_STATE is "1" returns false, so no dialog appears. A row in state
                // "0" returns true even when canChangeStore() refuses, so the press is still
                // consumed.
                if("0".equals(((Map)dataList1.get(position)).get(IOKeys.IO_STATE).toString())){
                    // The id string is captured now, so the dialog voids this row even if the list
                    // reloads before OK is pressed.
                    final String ioId = ((Map)dataList1.get(position)).get(IOKeys.IO_ID).toString();
                    if(canChangeStore())
                        confirm("确定要作废这条单据么？",
                                new VoidConfirmListener(this,ioId));
                    return true;
                }else{
                    return false;
                }               
            }
        } catch (Exception e) {
          return false;
        }
    }

    /**
     * Rejects a creation or business start date that sorts after its end date, showing an alert
     * instead of reloading. Dates are compared as text: an empty start or end skips the check,
     * equal values give 0 and pass, and only a positive compareTo blocks the reload.
     */
    @Override
    public void reload() {

        String start_create_date = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
        String end_create_date = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();

        if(StringUtils.isNotEmpty(start_create_date) && StringUtils.isNotEmpty(end_create_date) && start_create_date.compareTo(end_create_date) >= 1){
            alert("制单开始日期不能大于制单结束日期");
        }else{
            String start_sale_date = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
            String end_sale_date = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();

            if(StringUtils.isNotEmpty(start_sale_date) && StringUtils.isNotEmpty(end_sale_date) && start_sale_date.compareTo(end_sale_date) >= 1){
                alert("业务开始日期不能大于业务结束日期");
            }else {
                super.reload();
            }
        }
    }
    
    /**
     * The order matters. Views are set up for the current tab first, then the filters, title
     * search and selectedTag are cleared, and then reload() runs. Because both date ranges were
     * just cleared, its date check passes.
     */
    private void reloadData(){
        setupViews();
        resetSearch();
        reload(); 
    }

	/** OK of "确定要作废这条单据么？": voids the done in bill. */
	static class VoidConfirmListener implements DialogInterface.OnClickListener {
		/**
		 * The activity whose ioInQueryHelper sends the void request; it is held for as long as the
		 * dialog keeps this listener.
		 */
		final IOInListActivity a;
		final String ioId;

		VoidConfirmListener(IOInListActivity a, String ioId) {
			this.a = a;
			this.ioId = ioId;
		}

		/**
		 * Dismisses the dialog first, then sends the void request for the captured ioId. The which
		 * argument isn't checked, so this listener should be attached only to the confirming
		 * button.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.ioInQueryHelper.cancelIOIn(ioId);
		}
	}
}
