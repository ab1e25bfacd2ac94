/*
 * Lets the user pick one customer or, when the "is_custom" extra is false, one supplier, and
 * returns its id, name and money with RESULT_OK. The query uses only the menu's code, name and
 * branch fields, plus the session's login and company ids and, for non-admins, the user id; every
 * other filter is sent as "". The title bar opens an add screen or the filter menu, and the menu's
 * finish controls close it and reload. initScreen must run before requestData, and onCreate calls
 * both in that order right after super.onCreate.
 */
package com.obbedor.wise.seller.activity.contacts;

import com.obbedor.app.core.common.IntentActions;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.CustomerListAdapter;
import com.obbedor.wise.seller.adapter.SupplierListAdapter;
import com.obbedor.wise.seller.service.ClientPayableService;
import com.obbedor.wise.seller.service.SupplierService;


import org.json.JSONException;

public class CustomSupplierSelectListActivity extends BaseListActivity {
    private String tag = "CustomSupplierSelectListActivity";
    ClientPayableService clientService = null;
    SupplierService supplierService = null;
    /**
     * Starts as true until initScreen reads "is_custom" (default true), so anything that runs
     * during super.onCreate sees customer mode.
     */
    boolean isCustomer = true;

    /**
     * Sliding-menu view holding the code, name and branch fields and the finish controls.
     */
    private View menuView = null;
    private EditText codeEdit;
    private EditText nameEdit;
    /**
     * Built with the object, before onCreate, so initScreen can attach it.
     */
    private View.OnClickListener finishClickListener = new SelectFinishClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScreen();
        // The first page is requested directly once initScreen has assigned the views.
        requestData();
    }

    @Override
    public int getLayoutId() {
        return R.layout.custom_supplier_select_list;
    }

    @Override
    public ArrayAdapter createAdapter() {
        // isCustomer is assigned from the intent inside initScreen, which runs after
        // super.onCreate. prepareViews reads it too.
        return isCustomer ? new CustomerListAdapter(this, dataList) : new SupplierListAdapter(this, dataList);
    }

    @Override
    public void prepareViews() {
        this.fieldNames.clear();
        // Customer and supplier columns list the same fields in the same order, each from its own
        // adapter's keys.
        if(isCustomer)
        {
            this.fieldNames.add(CustomerListAdapter.NAME);
            this.fieldNames.add(CustomerListAdapter.ID);
            this.fieldNames.add(CustomerListAdapter.CODE);
            this.fieldNames.add(CustomerListAdapter.LINK);

            this.fieldNames.add(CustomerListAdapter.TEL);
            this.fieldNames.add(CustomerListAdapter.ADDRESS);
            this.fieldNames.add(CustomerListAdapter.REMARK);
            this.fieldNames.add(CustomerListAdapter.BRANCH);
            this.fieldNames.add(CustomerListAdapter.SHARE_STATE);

            this.fieldNames.add(CustomerListAdapter.MONEY);
        }else{
            this.fieldNames.add(SupplierListAdapter.NAME);
            this.fieldNames.add(SupplierListAdapter.ID);
            this.fieldNames.add(SupplierListAdapter.CODE);
            this.fieldNames.add(SupplierListAdapter.LINK);
            this.fieldNames.add(SupplierListAdapter.TEL);
            this.fieldNames.add(SupplierListAdapter.ADDRESS);
            this.fieldNames.add(SupplierListAdapter.REMARK);
            this.fieldNames.add(SupplierListAdapter.BRANCH);
            this.fieldNames.add(SupplierListAdapter.SHARE_STATE);
            this.fieldNames.add(SupplierListAdapter.MONEY);
        }
    }

    @Override
    public void requestData() {
        try {
            // codeEdit and nameEdit are assigned in initScreen, so this must not run before it.
            String code = codeEdit.getText().toString();
            String name = nameEdit.getText().toString();

            String loginId = AppSession.getInstance().getLoginId();
            String companyId = AppSession.getInstance().getCompanyId();

            String branch = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
            // Non-admins send their own user id as createUser. Admins and total admins send "".
            String createUser = "";
            if (!AppSession.getInstance().isAdmin() && !AppSession.getInstance().isTotalAdmin())
                createUser = AppSession.getInstance().getUserId();

            // Every filter except branch, createUser, code and name is sent as "", and pages use
            // SELECT_PAGE_SIZE.
            if(isCustomer)
                clientService.queryClientList(branch,createUser, "", "", "", "",
                        "", "" ,
                        "", code,name, "","", "", "", loginId,companyId,
                        pageNo, AppConstants.SELECT_PAGE_SIZE,"","");
            else
                supplierService.querySupplierList(branch,createUser,"","","","",
                        "","",
                        "",code,name,"","",loginId,companyId,
                        pageNo, AppConstants.SELECT_PAGE_SIZE,"","");
        } catch (JSONException e) {
            // A JSON error while building the query is only printed. super.requestData still runs.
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
                // Only a response whose SUCCESS flag is true reaches the action checks. Any other
                // response shows the server message in a dialog.
                if(serverResponse.getData().getBoolean(ServerResponse.SUCCESS)){
                    //处理服务返回的业务数据
                    if(ClientPayableService.ACTION_QUERY_LIST.equals(serverResponse.getAction())){
                        onDataLoaded(serverResponse, "");
                        // Only the client list answer closes an open menu here. The finish
                        // listener closes it itself before reloading.
                        if(slidingMenu.isMenuShowing())
                            slidingMenu.toggle();
                    }else if(SupplierService.ACTION_QUERY_LIST.equals(serverResponse.getAction())){
                        onDataLoaded(serverResponse, "");
                    }else if(ClientPayableService.ACTION_MODIFY.equals(serverResponse.getAction())){
                        // Modify answers from either service show the server message and reload.
                        sendMessageToActivity(serverResponse.getData().getString(ServerResponse.MESSAGE),
                                MessageType.SHOW_DIALOG);
                        reload();
                    }else if(SupplierService.ACTION_MODIFY.equals(serverResponse.getAction())){
                        sendMessageToActivity(serverResponse.getData().getString(ServerResponse.MESSAGE),
                                MessageType.SHOW_DIALOG);
                        reload();
                    }
                }else
                    sendMessageToActivity(serverResponse.getData().getString(ServerResponse.MESSAGE),
                            MessageType.SHOW_DIALOG);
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

    private void initScreen() {
        slidingMenu = initSlidingMenu(R.layout.custom_supplier_list_menu);
        menuView = slidingMenu.getMenu();

        supplierService = new SupplierService(this);
        clientService = new ClientPayableService(this);
        ((LinearLayout)findViewById(R.id.header)).setVisibility(View.GONE);
        TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
        titleBar.setTitle("往来单位");

        codeEdit = (EditText) menuView.findViewById(R.id.code);
        nameEdit = (EditText) menuView.findViewById(R.id.name);

        // The mode is set here, after super.onCreate.
        isCustomer = getIntent().getBooleanExtra("is_custom",true);
        // setupViews is called here only for suppliers, after isCustomer has become false.
        if(!isCustomer)
            setupViews();

        // Both title buttons take their labels from the mode. The first opens an add screen and
        // the second opens the filter menu.
        titleBar.setRightFirstButton(R.drawable.title_add_btn,
                new AddCustomerListener(this), isCustomer?"新增客户":"新增供应商");
        titleBar.setRightSecondButton(R.drawable.title_filter_btn,
                new SearchCustomerListener(this),isCustomer?"搜索客户":"搜索供应商");


        // The layout and the image button share one listener. setAddStatesFromChildren lets the
        // layout show the button's pressed state.
        LinearLayout finishLayout  = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
        finishLayout.setOnClickListener(finishClickListener);
        finishLayout.setAddStatesFromChildren(true);
        ImageButton finishBtn = (ImageButton)menuView.findViewById(R.id.finish_img);
        finishBtn.setOnClickListener(finishClickListener);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long rowId) {
        // Taps during a pull refresh, or at a position at or past dataList.size(), are ignored.
        if (!isPullRefreshing()&& position<dataList.size()) {
            clearInputFocus();
            LogUtil.debug("TAG",""+dataList.get(position));
            String id = "";
            String name = "";
            String money = "";

            if(isCustomer) {
                // Each value is read with toString(), so the row map must hold the id, name and
                // money keys.
                id = dataList.get(position).get(CustomerListAdapter.ID).toString();
                name = dataList.get(position).get(CustomerListAdapter.NAME).toString();
                money = dataList.get(position).get(CustomerListAdapter.MONEY).toString();
            }
            else {
                id = dataList.get(position).get(SupplierListAdapter.ID).toString();
                name = dataList.get(position).get(SupplierListAdapter.NAME).toString();
                money = dataList.get(position).get(SupplierListAdapter.MONEY).toString();
            }

            Intent data = new Intent();
            data.putExtra("id", id);
            data.putExtra("name", name);
            data.putExtra("money",money);
            // Returns RESULT_OK with lowercase "id", "name" and "money", unlike the RelateId and
            // RelateName keys used by ContactsSelectListActivity.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back only closes an open menu here. In every other case the base class handles the key.
        if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing())
        {
            slidingMenu.toggle();
            consumed = true;
        }else{
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    private void clearInputFocus() {
        codeEdit.clearFocus();
        nameEdit.clearFocus();
    }

    /**
     * The filter form's finish button: closes the form and lists by its code and name.
     */
    static class SelectFinishClickListener implements View.OnClickListener {
        CustomSupplierSelectListActivity activity;

        SelectFinishClickListener(CustomSupplierSelectListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (activity.slidingMenu.isMenuShowing())
                activity.slidingMenu.toggle();
            activity.reload();
        }
    }

    /**
     * Opens the client (or supplier) screen for a new one.
     */
    static class AddCustomerListener implements View.OnClickListener {
        CustomSupplierSelectListActivity activity;

        AddCustomerListener(CustomSupplierSelectListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The mode picks both the intent action and the "operateParam" value.
            intent.setAction(activity.isCustomer ? IntentActions.ADD_CUSTOM : IntentActions.ADD_SUPPLIER);
            intent.putExtra("operateParam", activity.isCustomer ? "Custom" : "Supplier");
            activity.startActivity(intent);
        }
    }

    /**
     * The title bar's filter button opens (or closes) the filter form.
     */
    static class SearchCustomerListener implements View.OnClickListener {
        CustomSupplierSelectListActivity activity;

        SearchCustomerListener(CustomSupplierSelectListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.slidingMenu.toggle();
        }
    }
}
