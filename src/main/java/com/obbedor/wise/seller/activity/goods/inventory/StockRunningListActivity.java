/*
 * Shows a paged list of stock in/out movements for one product, filtered by the warehouse, branch
 * and product IDs passed in the launching intent and by an optional bill-number search. onCreate
 * sets up the title bar and services, then requestData asks BorrowInService for one page; the
 * reply comes back through handle, which passes successful pages to onDataLoaded and shows
 * failures in a dialog. Tapping a row checks the bill type and the user's right to view that bill,
 * then opens the matching read-only bill detail screen or shows a notice for types handled only in
 * the web version.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.adapter.IntentKeys;
import com.obbedor.wise.seller.adapter.RunningListAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONException;

public class StockRunningListActivity extends BaseListActivity {
    /**
     * Static, so every instance shares it and each call to initScreen overwrites it with the
     * latest intent's "IsDecimal" extra, which may be null.
     */
    public static String isDecimal = "";
    BorrowInService productIOHelper = null;

    ActionConstants commonBusiness = null;

    /**
     * Bill-number filter sent with every page request; it starts empty and is replaced only by the
     * title-bar search.
     */
    String filterText = "";

    /**
     * Must run after super.onCreate and before the first requestData, because requestData uses
     * productIOHelper and onItemClick's search path uses the title bar set up here.
     */
    private void initScreen() {
        pageSize = AppConstants.PAGE_SIZE;
        TitleBarView tBar = (TitleBarView) findViewById(R.id.titleBar);

        commonBusiness = new ActionConstants(this);
        productIOHelper = new BorrowInService(this);

        // The listener keeps the activity and title bar so that a later search can write
        // filterText and trigger reload.
        tBar.addRightButton(R.drawable.title_search_btn, new SearchClickListener(this, tBar), "查询出入库流水");
        tBar.setTitle("商品出入库明细");
        isDecimal = this.getIntent().getStringExtra("IsDecimal");
    }

    @Override
    public void showEmptyState(boolean msg) {
        // true hides the pull-down list and shows the no-data view; false does the reverse, so
        // exactly one of the two is visible.
        if (msg) {
            pullDownView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            pullDownView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }

    @Override
    public void reload() {
        super.reload();
    }

    @Override
    public int getLayoutId() {
        return R.layout.stock_running_list;
    }

    /* 请求服务器数据 */
    @Override
    public void requestData() {
        // The three IDs are read from the intent again on every page request, so they stay the
        // same for the life of this screen.
        String pId = this.getIntent().getStringExtra("ProductId");
        String wId = this.getIntent().getStringExtra("WarehouseId");
        String bId = this.getIntent().getStringExtra("BranchId");

        // On a JSONException the stack trace is printed and no query is sent, but
        // super.requestData still runs.
        try {
            // Page size is always AppConstants.PAGE_SIZE, matching pageSize set in initScreen.
            productIOHelper.queryProductIOList(wId, bId, pId, filterText,
                    pageNo, AppConstants.PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.requestData();
    }

    @Override
    public ArrayAdapter createAdapter() {
        // The adapter is built on the shared dataList, so rows that onDataLoaded adds to dataList
        // are what it shows.
        return new RunningListAdapter(this, dataList);
    }

    @Override
    public void prepareViews() {
        // 设置Adapter中相应的field名称
        fieldNames.add(RunningListAdapter.TIME);
        fieldNames.add(RunningListAdapter.DATE);
        fieldNames.add(RunningListAdapter.MOVE_TIME);
        fieldNames.add(RunningListAdapter.BILL_NO);
        fieldNames.add(RunningListAdapter.PRODUCT_NAME);
        fieldNames.add(RunningListAdapter.IN_COUNT);
        fieldNames.add(RunningListAdapter.OUT_COUNT);
        fieldNames.add(RunningListAdapter.BILL_TYPE);
        fieldNames.add(RunningListAdapter.IS_WRITE_BACK);
        fieldNames.add(RunningListAdapter.WAREHOUSE_NAME);
        fieldNames.add(RunningListAdapter.STOCK_COUNT);
        fieldNames.add(RunningListAdapter.UNIT_NAME);
        fieldNames.add(RunningListAdapter.IO_TYPE);
        fieldNames.add(RunningListAdapter.BRANCH_NAME);
        fieldNames.add(RunningListAdapter.BUSI_ID);
        fieldNames.add(RunningListAdapter.BUSI_USER_ID);
        fieldNames.add(RunningListAdapter.BUSI_USER_NAME);
        fieldNames.add(RunningListAdapter.BILL_ID);
        // The literal key "BusiUserId" is listed in addition to the BUSI_USER_ID constant because
        // onItemClick reads it by that literal name for the permission check.
        fieldNames.add("BusiUserId");
    }

    /**
     * 用于处理服务器返回值
     */
    @Override
    public void handle(Object msgObj, MessageType msgId) {
        try {
            // Messages that are not ServerResponse objects are ignored.
            if(msgObj instanceof ServerResponse){

                ServerResponse response = (ServerResponse)msgObj;

                if (response.getResult().getBoolean(ServerResponse.IS_SUCCESS)) {
                    // Only the list query's reply fills the list; a successful reply for any other
                    // action changes nothing.
                    if ("ACT_queryProductIOList".equals(response.getActionName())) {
                        // RunningListAdapter.DATE is passed along with the response to
                        // onDataLoaded.
                        onDataLoaded(response, RunningListAdapter.DATE);
                    }
                }else{
                    // A failed reply is shown to the user as a dialog with the server's message.
                    sendMessageToActivity(response.getResult().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, then initScreen sets up the services, and only then is the
        // first page requested.
        super.onCreate(savedInstanceState);
        initScreen();
        requestData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Taps are ignored while a pull-to-refresh is running.
        if (isPullRefreshing()) {
            return;
        }

        // A position at or past the end of dataList (for example a row that is not data) is
        // ignored.
        if (position >= dataList.size()) {
            return;
        }

        // The bill type decides both whether a permission check is needed and which detail screen
        // opens.
        String formType = PermissionUtil.getValue((Map<String, String>) dataList.get(position),
                RunningListAdapter.BILL_TYPE);

        // All fields start empty so that a type "0" row, which skips the reads below, still has
        // defined values.
        String userId = "";
        String busiId = "";
        String OrderNumber = "";
        String BillId = "";
        String IsWriteBack = "";
        String BusiUserId = "";
        String BusiUserName = "";
        String IOType = "";

        // Row fields are read only for bill types other than "0".
        if (!"0".equals(formType)) {
            busiId = PermissionUtil.getValue((Map<String, String>) dataList.get(position), RunningListAdapter.BUSI_ID);
            OrderNumber = PermissionUtil.getValue((Map<String, String>) dataList.get(position), RunningListAdapter.BILL_NO);
            IsWriteBack = PermissionUtil.getValue((Map<String, String>) dataList.get(position), RunningListAdapter.IS_WRITE_BACK);
            BusiUserId = PermissionUtil.getValue((Map<String, String>) dataList.get(position), RunningListAdapter.BUSI_USER_ID);
            BusiUserName = PermissionUtil.getValue((Map<String, String>) dataList.get(position), RunningListAdapter.BUSI_USER_NAME);

            IOType = PermissionUtil.getValue((Map<String, String>) dataList.get(position), RunningListAdapter.IO_TYPE);

            userId = PermissionUtil.getValue((Map<String, String>) dataList.get(position), "BusiUserId");
            LogUtil.log("BusiUserId", userId);

        }

        // Only non-"0" bill types are checked. Without permission a long toast is shown and
        // nothing opens.
        if (!"0".equals(formType)) {
            if (!PermissionUtil.canViewBill(userId, BusiUserName, BusiUserId)) {
                ToastUtil.show(this, "对不起，您当前无权限查看他人单据", Toast.LENGTH_LONG);
                return;
            }
        }

        Intent intent = new Intent();

        // Rows with IOType "1" or "2" open the stock-in or stock-out detail by BILL_ID when
        // IsOpenIO is 1, whatever their bill type. For a type "0" row IOType stays empty, so these
        // branches never apply to it.
        if ("1".equals(IOType) && IsOpenIO == 1) { //从单据点进去
            BillId = PermissionUtil.getValue((Map<String, String>) dataList.get(position), RunningListAdapter.BILL_ID);
            intent.putExtra(IOKeys.BILL_ID, BillId);
            intent.putExtra(IOKeys.BILL_TYPE, formType);
            intent.setAction(IntentActions.IN_STOCK_DETAIL);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("2".equals(IOType) && IsOpenIO == 1) { //从单据点进去
            BillId = PermissionUtil.getValue((Map<String, String>) dataList.get(position), RunningListAdapter.BILL_ID);
            intent.putExtra(IOKeys.BILL_ID, BillId);
            intent.putExtra(IOKeys.BILL_TYPE, formType);
            intent.setAction(IntentActions.OUT_STOCK_DETAIL);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("1".equals(formType)) {
            intent.setAction(IntentActions.BUY_DETAIL);
            intent.putExtra("BuyId", busiId);
            intent.putExtra("WriteBack", IsWriteBack);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("2".equals(formType)) {
            intent.setAction(IntentActions.BUY_RETURN_DETAIL);
            intent.putExtra("CanOperate", false);
            intent.putExtra("ReturnId", busiId);
            startActivity(intent);
        } else if ("3".equals(formType)) {
            intent.setAction(IntentActions.SALE_DETAIL);
            intent.putExtra("SaleId", busiId);
            intent.putExtra("WriteBack", IsWriteBack);
            intent.putExtra("SaleNo", OrderNumber);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("4".equals(formType)) {
            intent.setAction(IntentActions.SALE_RETURN_DETAIL);
            intent.putExtra("ReturnId", busiId);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("14".equals(formType)) {
            intent.setAction(IntentActions.PAYMENT_DETAIL);
            intent.putExtra("BusiId", busiId);
            intent.putExtra("WriteBack", IsWriteBack);
            intent.putExtra("is_pay", false);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("15".equals(formType)) {
            intent.setAction(IntentActions.PAYMENT_DETAIL);
            intent.putExtra("BusiId", busiId);
            intent.putExtra("WriteBack", IsWriteBack);
            intent.putExtra("is_pay", true);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("16".equals(formType)) {
            intent.setAction(IntentActions.IN_OUT_DETAIL);
            intent.putExtra("Id", busiId);
            intent.putExtra("WriteBack", IsWriteBack);
            intent.putExtra("is_in", true);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("17".equals(formType)) {
            intent.setAction(IntentActions.IN_OUT_DETAIL);
            intent.putExtra("Id", busiId);
            intent.putExtra("WriteBack", IsWriteBack);
            intent.putExtra("is_in", false);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("20".equals(formType)) {
            intent.putExtra(IOKeys.BILL_ID, busiId);
            intent.putExtra(IOKeys.BILL_TYPE, formType);
            intent.setAction(IntentActions.OUT_STOCK_DETAIL);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("12".equals(formType)) {
            intent.setAction(IntentActions.SALE_DETAIL);
            intent.putExtra("SaleId", busiId);
            intent.putExtra("WriteBack", IsWriteBack);
            intent.putExtra("SaleNo", OrderNumber);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else if ("13".equals(formType)) {
            intent.setAction(IntentActions.BUY_DETAIL);
            intent.putExtra("BuyId", busiId);
            intent.putExtra("WriteBack", IsWriteBack);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
        } else {
            String msg = "";
            if("5".equals(formType)){
                // Unlike the other detail screens, this one gets no CanOperate extra.
                intent.setAction(IntentActions.INVENTORY_CHECK_DETAIL);
                intent.putExtra("IsWriteBack", IsWriteBack);
                intent.putExtra(IntentKeys.BILL_ID, busiId);
                startActivity(intent);

            }else if("6".equals(formType)){
                msg += "组装拆卸";
                alert(msg + "功能请在软件网页版中查看。\n（网页版登录地址：http://portal.example/）");
            } else if("7".equals(formType)){
                intent.setAction(IntentActions.TRANSFER_DETAIL);
                intent.putExtra("TranId", busiId);
                intent.putExtra("CanOperate", false);
                startActivity(intent);
            } else {
                // Types 8 to 11 only set a label for the web-version notice; any other type leaves
                // msg empty.
                if("8".equals(formType)) {
                    msg = "借入";
                } else if("9".equals(formType)) {
                    msg = "借出";
                } else if("10".equals(formType)) {
                    msg = "借入归还";
                } else if("11".equals(formType)) {
                    msg = "借出归还";
                }

                // An alert is shown only when a type 8 to 11 label was set.
                if(!msg.isEmpty()){
                    alert(msg + "功能请在软件网页版中查看。\n（网页版登录地址：http://portal.example/）");
                }
            }
        }
    }

	/** "查询出入库流水": searches the running list by bill number. */
	static class SearchClickListener implements View.OnClickListener {
		final StockRunningListActivity a;
		final TitleBarView bar;

		/**
		 * Keeps the activity and the title bar so the search callback can set filterText and call
		 * reload.
		 */
		SearchClickListener(StockRunningListActivity a, TitleBarView bar) {
			this.a = a;
			this.bar = bar;
		}

		public void onClick(View v) {
			// Switches the title bar into search mode with a bill-number hint, then registers the
			// submit callback.
			bar.setSearchMode(true, "请输入单据编号");
			bar.setOnSearchListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The text is trimmed, so input made only of spaces clears the filter to an
					// empty string before reload.
					a.filterText = bar.getSearchText().trim();
					a.reload();
				}
			});
		}
	}
}
