/*
 * Lets the user pick one client or, when the "ActionType" extra is false, one supplier from a
 * paged server list, and hands the choice back to the caller with result code 5. The list is
 * narrowed in three ways, each tagged by filterType: a title-bar keyword ("1"), a class chosen on
 * a category screen and returned through onActivityResult ("2"), or the sliding-menu form of code,
 * name, contact, phone, remark, share state and branch ("3"). Each filter sets its own state and
 * calls reload(). requestData sends every field in each query, so a filter set earlier still
 * applies. handle() feeds list answers to onDataLoaded. Picking a row and tapping the
 * "already_relate" row both finish with result 5.
 */
package com.obbedor.wise.seller.activity.contacts;

import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchFormEditText;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ClientListAdapter;
import com.obbedor.wise.seller.service.ClientPayableService;
import com.obbedor.wise.seller.service.SupplierService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class ContactsSelectListActivity extends BaseListActivity implements View.OnClickListener{
    private String tag = "CustomListActivity";
    ClientPayableService clientService = null;
    SupplierService supplierService = null;
    /**
     * True lists clients and false lists suppliers. It is set from the "ActionType" extra (default
     * false) and chooses the service, the adapter columns and the keys read from a picked row.
     */
    boolean isClientMode = true;
    /**
     * Class returned by the category screen. It stays in every query until resetSearchState clears
     * it.
     */
    String classId = "";
    /**
     * "1" after a keyword search, "2" after a class pick and "3" after the filter form's finish
     * button. It is sent with every query, and resetSearchState sets it back to "1".
     */
    String filterType = "1";

    private View menuView = null;

    private SearchFormEditText codeEdit;
    private SearchFormEditText nameEdit;
    private SearchFormEditText linkEdit;
    private SearchFormEditText telEdit;
    /**
     * Title-bar search text. requestData trims it again before sending it.
     */
    String keyword = "";
    /**
     * Filled from the caller's "Id" and "Name" extras. relateId goes into every query, and a
     * non-empty relateName shows the "already_relate" row.
     */
    private String relateId = "";
    private String relateName = "";
    TitleBarView titleBar;
    /**
     * Id last returned for request code 6. The query itself reads the dropdown's selected value,
     * not this field.
     */
    private String shareStateId = "";
    /**
     * From the "ShowRelate" extra. When it is false the last query argument is "1"; when it is
     * true that argument is empty.
     */
    private boolean showRelate = false;
    /**
     * Permission codes checked before the add-client or add-supplier button is shown.
     */
    private String clientRightCode = "120101";
    private String supplierRightCode = "120102";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data, for example after the picker's back key, leaves every filter as
        // it is.
        if(data != null)
        {
            // Share-state answer: "Id" is "" for all, "1" for shared and "0" for not shared, and
            // the name is shown in the dropdown.
            if(6 == requestCode){
                shareStateId = data.getStringExtra("Id");
                String shareStateName = data.getStringExtra("Name");
                SearchDropDownView shareState = ((SearchDropDownView) menuView.findViewById(R.id.share_state));
                shareState.setValue(shareStateId, shareStateName);
            }else if(2 == requestCode)
            {
                // Branch answer. One without "Id" keeps the current branch.
                if(data.hasExtra("Id"))
                {
                    SearchDropDownView branch = ((SearchDropDownView) menuView.findViewById(R.id.branch));
                    branch.setValue(data.getStringExtra("Id"),data.getStringExtra("Name"));
                }
            }else if(111 == requestCode || 222 == requestCode){
                classId = data.getStringExtra("ClassId");
                filterType = "2";
                reload();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the mode is already set for any override the base
        // onCreate calls, such as createAdapter.
        isClientMode = getIntent().getBooleanExtra("ActionType",false);
        super.onCreate(savedInstanceState);
        // initScreen must run before the first reload, because requestData reads the services and
        // form views that initScreen assigns.
        initScreen();

        needReload = false;
        reload();
    }

    @Override
    public int getLayoutId() {
        return R.layout.contacts_select_list;
    }

    @Override
    public void prepareViews() {
        // Cleared first so that repeated calls don't add the same keys twice.
        this.fieldNames.clear();
        this.fieldNames.add(ClientListAdapter.CLIENT_NAME);
        this.fieldNames.add(ClientListAdapter.CLIENT_ID);
        this.fieldNames.add(ClientListAdapter.SUPPLIER_NAME);
        this.fieldNames.add(ClientListAdapter.SUPPLIER_ID);

        this.fieldNames.add("ReceDate");
        this.fieldNames.add("ClientLink");//联系人
        this.fieldNames.add("ClientTel");//电话
        this.fieldNames.add("ClientAddress");//地址
    }

    @Override
    public void requestData() {
        try {
            String code = codeEdit.getText().toString();
            String name = nameEdit.getText().toString();
            String link = linkEdit.getText().toString();//联系人
            String tel = telEdit.getText().toString();

            String loginId = AppSession.getInstance().getLoginId();
            String companyId = AppSession.getInstance().getCompanyId();

            String remark = ((SearchRemarkEditText) menuView.findViewById(R.id.remark)).getText().toString();
            String shareState = ((com.obbedor.app.core.views.SearchDropDownView) menuView.findViewById(R.id.share_state)).getSelectValue();

            String branch = "";
            String branchId = "";
            String isSelectContact = "";
            // When the caller passes both "BranchId" and "IsSelectContact", the id goes in
            // branchId and the flag becomes "1". The dropdown branch is read on both paths: in the
            // else branch and again at the check below.
            if(getIntent().hasExtra("BranchId") && getIntent().hasExtra("IsSelectContact")){
                branchId = getIntent().getStringExtra("BranchId");
                isSelectContact = "1";
            }else
                branch = ((com.obbedor.app.core.views.SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
            String createUser = "";
            // Non-admins send their own user id as createUser. Admins and total admins send "".
            if(!AppSession.getInstance().isAdmin() && !AppSession.getInstance().isTotalAdmin())
                createUser = AppSession.getInstance().getUserId();
            keyword = keyword.trim();
            if("1".equals(isSelectContact))
                branch = ((com.obbedor.app.core.views.SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
            // Both services take the same filters in the same order. The client call has two extra
            // empty arguments after tel.
            if(isClientMode)
                clientService.queryClientList(branch,createUser, isSelectContact,branchId,shareState, filterType,keyword, classId,remark, code,name,link,tel,"","", loginId,companyId,
                        pageNo, AppConstants.PAGE_SIZE,relateId,showRelate ? "" : "1");
            else
                supplierService.querySupplierList(branch,createUser,isSelectContact,branchId,shareState,filterType,keyword,classId,remark,code,name,link,tel,loginId,companyId,
                        pageNo, AppConstants.PAGE_SIZE,relateId,showRelate ? "" : "1");
        } catch (JSONException e) {
            // A JSON error while building the query is only printed. super.requestData still runs
            // afterwards.
            e.printStackTrace();
        }
        super.requestData();
    }

    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            //处理网络请求返回的数据
            if(data instanceof ServerResponse)
            {
                ServerResponse serverResponse = (ServerResponse) data;
                // Only a response whose SUCCESS flag is true reaches the action checks. Otherwise
                // the server MESSAGE is shown in a dialog.
                if(serverResponse.getData().getBoolean(ServerResponse.SUCCESS)){
                    //处理服务返回的业务数据
                    if(ClientPayableService.ACTION_QUERY_LIST.equals(serverResponse.getAction())){
                        // A list answer from either service fills the list and closes the filter
                        // menu if it is open.
                        onDataLoaded(serverResponse,"");
                        if(slidingMenu.isMenuShowing())
                            slidingMenu.toggle();
                    }else if(SupplierService.ACTION_QUERY_LIST.equals(serverResponse.getAction())){
                        onDataLoaded(serverResponse,"");
                        if(slidingMenu.isMenuShowing())
                            slidingMenu.toggle();
                    }else if(ClientPayableService.ACTION_MODIFY.equals(serverResponse.getAction())){
                        // After a modify action, the server message is shown and the list is
                        // reloaded to pick up the change.
                        sendMessageToActivity(serverResponse.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
                        reload();
                    }else if(SupplierService.ACTION_MODIFY.equals(serverResponse.getAction())){
                        sendMessageToActivity(serverResponse.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
                        reload();
                    }
                }
                else
                    sendMessageToActivity(serverResponse.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showEmptyState(boolean isEmpty) {
        // Shows either the list or the empty-state view, never both.
        if(isEmpty)
        {
            pullDownView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }else{
            pullDownView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears only the menu form. keyword, classId and filterType keep their values until the next
     * search sets them.
     */
    private void clearSearchForm() {
        codeEdit.setText("");
        nameEdit.setText("");
        linkEdit.setText("");
        telEdit.setText("");
        SearchDropDownView shareState = ((SearchDropDownView) menuView.findViewById(R.id.share_state));
        // "" shown as "全部" is the same pair the share-state picker returns for "all".
        shareState.setValue("", "全部");
        SearchDropDownView branch = ((SearchDropDownView) menuView.findViewById(R.id.branch));
        branch.setValue("","");
        ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");
    }

    private void initScreen() {
        // The menu must be inflated first, because every menuView.findViewById here and in the
        // other methods depends on it.
        slidingMenu = initSlidingMenu(R.layout.custom_supplier_list_menu);
        menuView = slidingMenu.getMenu();

        // Both services are created whatever the mode, since handle() checks the actions of both.
        supplierService = new SupplierService(this);
        clientService = new ClientPayableService(this);
        /* 是否有分店 */
        titleBar = (TitleBarView)findViewById(R.id.titleBar);
        // Branch mode 1 shows the branch and share-state rows. Otherwise the branch row and its
        // top line are hidden, and share state keeps its layout visibility.
        if(1 == PermissionUtil.getBranchMode()){
            menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
            menuView.findViewById(R.id.share_state).setVisibility(View.VISIBLE);
        }else {
            menuView.findViewById(R.id.branch).setVisibility(View.GONE);
            menuView.findViewById(R.id.top_line).setVisibility(View.GONE);
        }
        codeEdit = (SearchFormEditText)menuView.findViewById(R.id.code);
        nameEdit = (SearchFormEditText)menuView.findViewById(R.id.name);
        linkEdit = (SearchFormEditText)menuView.findViewById(R.id.link);
        telEdit = (SearchFormEditText)menuView.findViewById(R.id.tel);
        // Without an "Id" extra, getStringExtra returns null, and relateId is passed to the query
        // as null.
        relateId = getIntent().getStringExtra("Id");
        relateName = getIntent().getStringExtra("Name");
        showRelate = getIntent().getBooleanExtra("ShowRelate",false);
        // The "already_relate" row appears only when the caller named a current relation. Its
        // click listener is attached in either case.
        if(StringUtils.isNotEmpty(relateName))
        {
            findViewById(R.id.already_relate).setVisibility(View.VISIBLE);
            TextView relate = (TextView) findViewById(R.id.relateName);
            relate.setText(relateName);
        }
        findViewById(R.id.already_relate).setOnClickListener(this);

        // A "Title" extra overrides the mode's default title.
        String title = getIntent().getStringExtra("Title");
        if(StringUtils.isEmpty(title))
        {
            if(!isClientMode)
                titleBar.setTitle("关联供应商");
            else
                titleBar.setTitle("关联客户");
        }else{
            titleBar.setTitle(title);
        }

        TitleSearchListener titleSearchListener = new TitleSearchListener(this);
        titleBar.setRightFirstButton(
                R.drawable.title_search_btn, titleSearchListener, "搜索往来单位");

        // The add button needs both the "ShowAdd" extra and the add right for the current mode.
        // Clients are checked against clientRightCode and suppliers against supplierRightCode.
        if (getIntent().getBooleanExtra("ShowAdd",false)) {
            if (isClientMode) {
                if (PermissionUtil.hasPermission(clientRightCode, PermissionUtil.RIGHT_ADD)) {
                    titleBar.setRightSecondButton(
                            R.drawable.title_add_btn, new TitleAddClientListener(this), "新增客户");
                }
            }

            if (!isClientMode) {
                if (PermissionUtil.hasPermission(supplierRightCode, PermissionUtil.RIGHT_ADD))
                    titleBar.setRightSecondButton(
                            R.drawable.title_add_btn, new TitleAddSupplierListener(this), "新增供应商");
            }
        }

        // Listeners and texts are matched by position. The first entry opens the category screen
        // and the second opens the filter menu.
        List<View.OnClickListener> clickListeners = new LinkedList<View.OnClickListener>();
        clickListeners.add(new ClassifyListener(this));
        clickListeners.add(new FilterListener(this));

        List<String> menuTexts = new LinkedList<String>();
        menuTexts.add("按分类查看");
        menuTexts.add("筛选");

        titleBar.setRightThirdMenu(R.drawable.title_more_btn, clickListeners, menuTexts, "更多");

        // The finish layout and its button share one listener. setAddStatesFromChildren lets the
        // layout show the button's pressed state.
        LinearLayout finishLayout  = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
        finishLayout.setOnClickListener(finishClickListener);
        finishLayout.setAddStatesFromChildren(true);
        Button finishBtn = (Button)menuView.findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(finishClickListener);

        menuView.findViewById(R.id.clear_btn).setOnClickListener(this);
        // Share state starts at "" shown as "全部", the same pair clearSearchForm restores.
        SearchDropDownView searchDropDownView =  (SearchDropDownView) menuView.findViewById(R.id.share_state);
        searchDropDownView.setValue("", "全部");

    }

    /**
     * Field initializers run when the object is built, before onCreate, so this listener already
     * exists when initScreen attaches it.
     */
    private View.OnClickListener finishClickListener = new FinishClickListener(this);

    @Override
    public ArrayAdapter createAdapter() {
        // The column set follows isClientMode, which onCreate set before super.onCreate.
        return new ClientListAdapter(this,dataList,isClientMode);
    }

    private void resetSearchState()
    {
        // Runs before a pick returns. It drops focus, class, keyword and remark and closes the
        // title search, so the next search starts in keyword mode "1".
        codeEdit.clearFocus();
        nameEdit.clearFocus();
        linkEdit.clearFocus();
        telEdit.clearFocus();
        classId = "";
        filterType = "1";
        titleBar.hideSearch();
        keyword = "";
        SearchRemarkEditText searchRemarkEditText = (SearchRemarkEditText) menuView.findViewById(R.id.remark);
        searchRemarkEditText.setText("");
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Exceptions anywhere in this block are caught and ignored. If one happens before
        // finish(), the screen stays open with no result set.
        try {
            // Taps made while a pull refresh is running are ignored.
            if(!isPullRefreshing())
            {
                // Search state is reset before the bounds check, so a tap past the end still
                // clears it.
                resetSearchState();

                Intent data = new Intent();
                String relateId;
                String relateName;
                if(isClientMode)
                {
                    // A position at or past dataList.size() returns without setting a result.
                    if(position>=dataList.size())
                        return;

                    // These locals shadow the relateId and relateName fields, which keep the
                    // values the caller passed in.
                    relateId = dataList.get(position).get(ClientListAdapter.CLIENT_ID).toString();
                    relateName = dataList.get(position).get(ClientListAdapter.CLIENT_NAME).toString();
                    String ClientLink = PermissionUtil.getMapValue(dataList.get(position),"ClientLink");
                    String ClientTel = PermissionUtil.getMapValue(dataList.get(position),"ClientTel");
                    String ClientAddress = PermissionUtil.getMapValue(dataList.get(position),"ClientAddress");
                    // Clients also return contact, phone and address. The address goes under
                    // "ReceAddress", not "ClientAddress".
                    data.putExtra("ClientLink",ClientLink);
                    data.putExtra("ClientTel",ClientTel);
                    data.putExtra("ReceAddress",ClientAddress);
                }else{
                    if(position>=dataList.size())
                        return;

                    relateId = dataList.get(position).get(ClientListAdapter.SUPPLIER_ID).toString();
                    relateName = dataList.get(position).get(ClientListAdapter.SUPPLIER_NAME).toString();
                }
                data.putExtra("RelateId",relateId);
                data.putExtra("RelateName",relateName);
                // Result code 5 carries RelateId and RelateName. The "already_relate" path in
                // onClick uses the same code and keys.
                setResult(5,data);

                finish();
            }
        }catch (Exception e)
        {

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back closes the filter menu first. When the menu is closed, it finishes without
        // setResult, so the caller gets RESULT_CANCELED and no data.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(slidingMenu.isMenuShowing())
                slidingMenu.toggle();
            else
                finish();
            consumed = true;
        }else{
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.clear_btn:
                clearSearchForm();
                break;
            // Returns empty RelateId and RelateName under the same result code 5 as a pick, so the
            // caller receives an empty selection.
            case R.id.already_relate:
                Intent data = new Intent();
                data.putExtra("RelateId","");
                data.putExtra("RelateName","");
                setResult(5,data);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The title bar's search button: opens the search box, or, when it is open, searches by its
     * text from the first page.
     */
    static class TitleSearchListener implements View.OnClickListener {
        ContactsSelectListActivity activity;

        TitleSearchListener(ContactsSelectListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The first tap only opens the search box, with a hint that matches the mode. Later
            // taps search with its text.
            if (!activity.titleBar.getSearchIsShow()) {
                activity.titleBar.setSearchMode(true, activity.isClientMode ? "请输入客户名称/编号" : "请输入供应商名称/编号");
                return;
            }
            // filterType "1" leaves class or form mode. classId and the form fields are still sent
            // with the query.
            activity.keyword = activity.titleBar.getSearchValue().trim();
            activity.filterType = "1";
            activity.reload();
        }
    }

    /**
     * Opens the client screen for a new client.
     */
    static class TitleAddClientListener implements View.OnClickListener {
        ContactsSelectListActivity activity;

        TitleAddClientListener(ContactsSelectListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // "operateParam" tells the add screen which kind to create. It is started without a
            // result request, so nothing comes back through onActivityResult.
            intent.setAction(IntentActions.ADD_CUSTOM);
            intent.putExtra("operateParam", "Custom");
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the supplier screen for a new supplier.
     */
    static class TitleAddSupplierListener implements View.OnClickListener {
        ContactsSelectListActivity activity;

        TitleAddSupplierListener(ContactsSelectListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Same as the client button, with the supplier action and "Supplier" as the parameter.
            intent.setAction(IntentActions.ADD_SUPPLIER);
            intent.putExtra("operateParam", "Supplier");
            activity.startActivity(intent);
        }
    }

    /**
     * The menu's "按分类查看": picks a class; onActivityResult lists that class (111 clients,
     * 222 suppliers).
     */
    static class ClassifyListener implements View.OnClickListener {
        ContactsSelectListActivity activity;

        ClassifyListener(ContactsSelectListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The same number is both the request code and the "ActionType" extra.
            // onActivityResult handles 111 and 222 alike.
            int code = activity.isClientMode ? 111 : 222;
            Intent intent = new Intent();
            intent.setAction(IntentActions.MANAGE_CATEGORY);
            intent.putExtra("ActionType", code);
            // The current class goes along with the request; it is "" when no class has been
            // picked.
            intent.putExtra("ClassId", activity.classId);
            activity.startActivityForResult(intent, code);
        }
    }

    /**
     * The menu's "筛选": opens the filter form.
     */
    static class FilterListener implements View.OnClickListener {
        ContactsSelectListActivity activity;

        FilterListener(ContactsSelectListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Opens the filter menu, or closes it if it is already open.
            activity.slidingMenu.toggle();
        }
    }

    /**
     * The filter form's finish button: closes the form and lists by its fields.
     */
    static class FinishClickListener implements View.OnClickListener {
        ContactsSelectListActivity activity;

        FinishClickListener(ContactsSelectListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // "3" marks a form search. The menu is closed before the reload.
            activity.filterType = "3";
            if (activity.slidingMenu.isMenuShowing())
                activity.slidingMenu.toggle();
            activity.reload();
        }
    }
}
