/*
 * Lists inventory count bills a page at a time. The list is filtered by a sliding menu of filters
 * and by a bill-number search in the title bar. The screen also locks and unlocks the current
 * account set. The account set's state is kept in the inherited state field and refreshed by
 * queryState. The answer arrives in handle and goes on to onStateResult. Opening a bill or
 * creating a new one is deferred: a click only sets pendingDetail or pendingNewCount and queries
 * the state, and onStateResult acts on those flags once the fresh state is known. A long press
 * offers to delete a draft or void a finished bill. initViews must run before any request, because
 * every filter read goes through menuView and every call goes through countsService.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.InventoryCountsAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 盘点单列表
 *
 */
public class InventoryCountsListActivity extends BaseListActivity implements View.OnClickListener {
    /**
     * Set on item click and read later in openSelectedCount, once the lock-state query has answered.
     */
    private int selectedPosition;

    private String logTag = "InventoryCountsListActivity";

    /**
     * Created in initViews; every query, lock change, delete and void goes through it.
     */
    BorrowInService countsService = null;
    /**
     * Set by the new-count button, then consumed and cleared by the next onStateResult.
     */
    boolean pendingNewCount = false;
    private boolean pendingDetail = false;
    /**
     * The state answer that arrives first (from initViews) skips the state-0 opening dialog. Only
     * later answers show it.
     */
    boolean firstLoad = true;

    /**
     * The sliding menu's content view, which holds every filter control. It is null until
     * initViews assigns it.
     */
    private View menuView = null;

    /**
     * Filled only from the title-bar search; it is trimmed when sent.
     */
    String searchKeyword = "";

    TitleBarView titleBar = null;

    @Override
    public void showEmptyState(boolean flag) {
        if (flag) {
            pullDownView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            pullDownView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the icon and hint from isLock(), so it must run after every change to state.
     */
    private void updateLockState() {
        ImageView iv = (ImageView) findViewById(R.id.lock_btn);
        TextView tv = (TextView) findViewById(R.id.inventory_lock_text);
        if (isLock()) {
            iv.setImageResource(R.drawable.locked);
            tv.setText("盘点后请及时解锁");
        } else {
            iv.setImageResource(R.drawable.unlocked);
            tv.setText("盘点前请先锁定帐套");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.inventory_counts_list;
    }

    @Override
    public ArrayAdapter createAdapter() {
        return new InventoryCountsAdapter(InventoryCountsListActivity.this,
                dataList);
    }

    @Override
    public void requestData() {
        // Date and write-back filters are read as displayed text, while user, warehouse, branch
        // and state filters are read as the picker's selected value.
        String writeBackSearch = ((SearchDropDownView) menuView
                .findViewById(R.id.write_back_search)).getText();
        String startDate = ((SearchDropDownView) menuView
                .findViewById(R.id.createStartDate)).getText();
        String endDate = ((SearchDropDownView) menuView
                .findViewById(R.id.createEndDate)).getText();
        String busiStartDate = ((SearchDropDownView) menuView
                .findViewById(R.id.busiStartDate)).getText();
        String busiEndDate = ((SearchDropDownView) menuView
                .findViewById(R.id.busiEndDate)).getText();
        String crtUserId = ((SearchDropDownView) menuView
                .findViewById(R.id.create_user)).getSelectValue();
        String operatorUserId = ((SearchDropDownView) menuView
                .findViewById(R.id.operator_user)).getSelectValue();
        String warehouseId = ((SearchDropDownView) menuView
                .findViewById(R.id.warehouse_search)).getSelectValue();
        String branchId = ((SearchDropDownView) menuView
                .findViewById(R.id.branch)).getSelectValue();
        String takingState = ((SearchDropDownView) menuView
                .findViewById(R.id.taking_state)).getSelectValue();
        try {
            countsService.loadCountsList(writeBackSearch, warehouseId,
                    busiStartDate, busiEndDate, startDate, endDate,
                    operatorUserId, crtUserId, branchId,
                    searchKeyword.trim(), takingState, pageNo,
                    AppConstants.INVENTORY_COUNTS_MODULE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list request is issued before the base class's own request handling runs.
        super.requestData();
    }

    @Override
    public void prepareViews() {
        // Registers the row fields, including KEY_DEFAULT_SORT, which onDataLoaded later uses as
        // the sort key.
        fieldNames.add(InventoryCountsAdapter.KEY_ID);
        fieldNames.add(InventoryCountsAdapter.KEY_BILL_NO);
        fieldNames.add(InventoryCountsAdapter.KEY_STATUS);
        fieldNames.add(InventoryCountsAdapter.KEY_WRITE_BACK);
        fieldNames.add(InventoryCountsAdapter.KEY_DEFAULT_SORT);
        fieldNames.add(InventoryCountsAdapter.KEY_PRODUCT);
        fieldNames.add(InventoryCountsAdapter.KEY_QUANTITY);
        fieldNames.add(InventoryCountsAdapter.KEY_AMOUNT);
        fieldNames.add(InventoryCountsAdapter.KEY_REMARK);
    }

    @SuppressWarnings("unused")
    @Override
    public void handle(Object data, MessageType messageType) {

        try {
            if (data instanceof ServerResponse) {
                ServerResponse response = (ServerResponse) data;
                JSONObject json = response.getJson();
                // Successful replies are dispatched by action name; a reply whose action matches
                // none of the branches is ignored.
                if (json.getBoolean(ServerResponse.SUCCESS)) {
                    if (BorrowInService.ACTION_COUNTS_LIST.equals(response
                            .getAction())) {
                        onDataLoaded(response,
                                InventoryCountsAdapter.KEY_DEFAULT_SORT);
                        // After a filtered search returns, the filter menu is closed if it is
                        // still open.
                        if (slidingMenu.isMenuShowing())
                            slidingMenu.toggle();
                        isSearching = false;
                    } else if (BorrowInService.ACTION_STATE.equals(response.getAction())) {
                        onStateResult(response);
                    } else if (BorrowInService.ACTION_LOCK.equals(response.getAction())) {
                        onLockResult(response);
                    } else if ("ACT_StoreReserve_SaveStore".equals(response.getAction())) {
                        sendMessageToActivity(
                                json.getString(ServerResponse.MESSAGE),
                                MessageType.SHOW_DIALOG);
                        // Saving or voiding a bill changes the list, so both reply branches reload
                        // it.
                        reload();
                    } else if ("ACT_StoreReserve_WriteBack".equals(response.getAction())) {
                        Toast.makeText(this, json.getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG).show();
                        reload();
                    } else if (ActionConstants.ACTION_CHANGE_SOB.equals(response
                            .getAction())) {
                        sendMessageToActivity(
                                json.getString(ServerResponse.MESSAGE),
                                MessageType.SHOW_DIALOG);
                        // A successful account-set change sets state to 1 and saves it to the
                        // session before the lock display is redrawn.
                        state = 1;
                        AppSession.getInstance().setState(state);
                        updateLockState();
                    }
                } else {
                    String message = json
                            .getString(ServerResponse.MESSAGE);
                    sendMessageToActivity(message,
                            MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openSelectedCount() {
        // A write-back field of anything other than "0" counts as written back.
        boolean iswriteback = !"0".equals(dataList.get(selectedPosition)
                .get(InventoryCountsAdapter.KEY_WRITE_BACK).toString());

        // Opening is allowed when the status is neither "0" nor "1", when state is 3, or when the
        // bill is written back. For example, status "1" with write-back "0" and state 1 is refused
        // with the lock alert, but the same bill with state 3 opens.
        boolean stateAllow = (!"1".equals(dataList.get(selectedPosition)
                .get(InventoryCountsAdapter.KEY_STATUS).toString())
                && !"0".equals(dataList.get(selectedPosition)
                .get(InventoryCountsAdapter.KEY_STATUS).toString()))
                || 3 == state;

        stateAllow = iswriteback || stateAllow;

        if (stateAllow) {

            String status = dataList.get(selectedPosition)
                    .get(InventoryCountsAdapter.KEY_STATUS).toString();
            Object id = dataList.get(selectedPosition).get(InventoryCountsAdapter.KEY_ID);
            Intent intent = new Intent();

            // Statuses "0" and "1" open the detail screen. Any other status opens the write-back
            // screen and also passes the write-back flag and the status.
            if ("1".equals(status) || "0".equals(status)) {
                intent.setAction(IntentActions.OPEN_DETAIL_ACTION);
            } else {
                intent.putExtra("IsWriteBack", iswriteback);
                intent.putExtra("status", status);
                intent.setAction(IntentActions.OPEN_WRITE_BACK_ACTION);
            }

            // The id is passed as a string under the adapter's KEY_ID name, whichever screen is
            // opened.
            intent.putExtra(InventoryCountsAdapter.KEY_ID, id.toString());
            startActivity(intent);
        } else {
            alert("当前账套未锁定，请先锁定账套");
        }
    }

    public void openNewCount() {
        // 账套未锁定，不能新添盘点单
        if (1 == state) {
            alert("当前账套未锁定，请先锁定账套");
        }
        // 账套封账中，不可制单操作
        else if (2 == state) {
            alert("当前账套为封账状态，不可进行盘点");
        } else {
            startActivity(new Intent(this, InventoryCountsNewActivity.class));
        }
    }

    /**
     * 设置搜索与过滤控件
     */
    private void initViews() {

        // The page size is the same module constant that requestData sends with each list request.
        pageSize = AppConstants.INVENTORY_COUNTS_MODULE;

        // 设置滑动菜单
        slidingMenu = initSlidingMenu(R.layout.inventory_counts_list_menu);

        menuView = slidingMenu.getMenu();
        // Without view permission the activity is finished. The rest of initViews still runs,
        // because finish only schedules the close.
        if (!PermissionUtil.hasPermission(inv_menu_id,
                PermissionUtil.VIEW_PERMISSION)) {
            ToastUtil.show(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            finish();
        } else {
            // Users outside the head office cannot choose a branch: the warehouse filter is tied
            // to their own branch and disabled.
            if (!AppSession.getInstance().isHeadOffice()) {
                menuView.findViewById(R.id.branch).setVisibility(View.GONE);
                ((SearchDropDownView) menuView
                        .findViewById(R.id.warehouse_search)).setBranchId(AppSession
                        .getInstance().getBranchId());
                ((SearchDropDownView) menuView
                        .findViewById(R.id.warehouse_search))
                        .setEnabled(false);
            }
        }

        // Role type 1 applies the same branch rule and shows the branch filter only to head
        // office. Role type 2 hides the warehouse and branch filters and locks the operator
        // filter. Any other role hides branch and disables the warehouse filter.
        if (PermissionUtil.getRoleType() == 1) {
            if (!AppSession.getInstance().isHeadOffice()) {
                menuView.findViewById(R.id.branch).setVisibility(View.GONE);
                ((SearchDropDownView) menuView
                        .findViewById(R.id.warehouse_search)).setBranchId(AppSession
                        .getInstance().getBranchId());
                ((SearchDropDownView) menuView
                        .findViewById(R.id.warehouse_search))
                        .setEnabled(false);
            } else {
                menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
            }
        } else if (PermissionUtil.getRoleType() == 2) {
            menuView.findViewById(R.id.warehouse_search)
                    .setVisibility(View.GONE);
            menuView.findViewById(R.id.branch).setVisibility(View.GONE);
            ((SearchDropDownView) menuView.findViewById(R.id.operator_user))
                    .setEnabled(false);
        } else {
            menuView.findViewById(R.id.branch).setVisibility(View.GONE);
            ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
                    .setEnabled(false);
        }

        countsService = new BorrowInService(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("盘点列表");
        titleBar.setSearchButton(R.drawable.title_search_btn,
                new SearchClickListener(this),
                "查询");
        // The new-count button is added only with add permission.
        if (PermissionUtil.hasPermission(inv_menu_id,
                PermissionUtil.ADD_PERMISSION)) {
            titleBar.setRightThirdButton(R.drawable.title_add_btn,
                    new NewCountClickListener(this),
                    "新增盘点");
        }
        titleBar.setFilterButton(R.drawable.title_filter_btn,
                new FilterClickListener(this),
                "盘点搜索");
        try {
            // The first state query. Its answer arrives while firstLoad is true, so a state of 0
            // does not show the opening dialog then.
            countsService.queryState(AppSession.getInstance().getSobId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.lock_btn_ll).setOnClickListener(this);
        findViewById(R.id.inventory_tips_btn_ll).setOnClickListener(this);

        LinearLayout ll_finish_btn = (LinearLayout) menuView
                .findViewById(R.id.ll_finish_btn);
        // Both the row and the button inside it trigger the same reload.
        ll_finish_btn.setOnClickListener(finishClickListener);
        ll_finish_btn.setAddStatesFromChildren(true);

        Button finishBtn = (Button) menuView.findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(finishClickListener);

        findViewById(R.id.clear_btn).setOnClickListener(
                new ClearClickListener(this));

        // For role-1 users outside the head office, the creator and operator pickers get select
        // type "1", and the creator picker is also set to query creators.
        if (PermissionUtil.getRoleType() == 1 && !AppSession.getInstance().isHeadOffice()) {
            ((SearchDropDownView) menuView.findViewById(R.id.create_user))
                    .setSelectType("1");
            ((SearchDropDownView) menuView.findViewById(R.id.operator_user))
                    .setSelectType("1");
            ((SearchDropDownView) menuView.findViewById(R.id.create_user))
                    .setQueryCreateUser("1");
        }
    }

    /**
     * Created when the object is constructed, so it already exists when initViews attaches it.
     */
    private View.OnClickListener finishClickListener = new FinishClickListener(this);

    /**
     * Clears every filter without reloading; the write-back filter goes back to "0" rather than
     * empty. The warehouse's branch binding is cleared as well.
     */
    final void resetFilters() {
        ((SearchDropDownView) menuView.findViewById(R.id.createStartDate))
                .setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.createEndDate))
                .setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.busiStartDate))
                .setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.busiEndDate))
                .setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
                .setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
                .setBranchId("");
        ((SearchDropDownView) menuView.findViewById(R.id.operator_user))
                .setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.create_user))
                .setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.taking_state))
                .setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.write_back_search))
                .setText("0");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews has to run before requestData, which reads filters through menuView.
        initViews();
        requestData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A tap does not open the bill at once. It re-queries the ledger state, and onStateResult then
     * calls openSelectedCount through pendingDetail. Taps during refresh, or past the end of the list,
     * are ignored.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps during a pull refresh are dropped, as are taps past the end of the list.
        if (this.isPullRefreshing()) {
            return; // 当前处于加载数据状态不允许其进行其他操作
        }
        if (position >= dataList.size())
            return;
        selectedPosition = position;
        pendingDetail = true;
        try {
            countsService.queryState(AppSession.getInstance().getSobId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read again when the user confirms the dialog, through confirmDelete and takBillId.
     */
    int longPressPosition; // 当前长按的是那一行的item，删除部分会用到

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position,
                                   long id) {

        if (this.isPullRefreshing()) {
            return true; // 当前处于加载数据状态不允许其进行其他操作
        }
        // A position past the list returns false, so the long press is not consumed; a press
        // during refresh returns true and is swallowed.
        if (position >= dataList.size())
            return false;
        longPressPosition = position;
        // 账套未锁定，不能对账套进行编辑
        if (1 == state) {
            alert("当前账套未锁定，请先锁定账套");
            return false;
        }
        confirmDelete();

        return true;
    }

    /**
     * 长按后确认删除草稿或作废单据
     */
    public void confirmDelete() {
        // A dialog appears only with delete permission and a write-back field of "0". Statuses "0"
        // and "1" offer to delete the draft, and any other status offers to void the bill.
        // Otherwise nothing happens.
        String iswriteback = dataList.get(longPressPosition)
                .get(InventoryCountsAdapter.KEY_WRITE_BACK).toString();
        String status = dataList.get(longPressPosition)
                .get(InventoryCountsAdapter.KEY_STATUS).toString();
        String billNo = dataList.get(longPressPosition)
                .get(InventoryCountsAdapter.KEY_BILL_NO).toString();

        // 具有删除权限并且单据未回写
        if (PermissionUtil.hasPermission(inv_menu_id,
                PermissionUtil.DELETE_PERMISSION) && "0".equals(iswriteback)) {
            // 草稿
            if ("0".equals(status) || "1".equals(status)) {
                confirm("确定删除草稿{ " + billNo + "}吗？",
                        new DeleteConfirmListener(this));
            }
            // 正常单据
            else {
                confirm("确定作废单据{" + billNo + "}吗？",
                        new VoidConfirmListener(this));
            }
        }
    }

    /**
     * 处理账套状态查询结果
     */

    public void onStateResult(ServerResponse response) throws JSONException {
        JSONObject json = response.getJson();
        // The new state replaces the old one before any pending action is judged, so openNewCount
        // and openSelectedCount see the fresh value.
        state = json.getInt(ServerResponse.STATE);
        updateLockState();
        // After the first load, state 0 shows the opening dialog, clears the pending flags and
        // returns, so they do not run on a later state result.
        if (!firstLoad) {
            if (state == 0) {
                pendingNewCount = false;
                pendingDetail = false;
                showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
                return;
            }
        } else {
            firstLoad = false;
        }
        // Both pending actions run if both are set. Each flag is cleared afterwards either way.
        if (pendingNewCount)
            openNewCount();
        if (pendingDetail)
            openSelectedCount();
        pendingNewCount = false;
        pendingDetail = false;
    }

    /**
     * 处理锁定和解锁，先同步服务端，成功后再刷新界面，以免出现锁定解锁状态相反的情景
     *
     * @throws JSONException
     */
    public void onLockResult(ServerResponse response) throws JSONException {
        JSONObject json = response.getJson();
        // The local lock flips only after the server reports success, so the screen cannot show
        // the opposite of the server's state.
        if (json.getBoolean(ServerResponse.SUCCESS)) {
            toggleLock();
        }
    }

    /**
     * 切换锁定状态，state = 1:解锁，3:锁定 ， 0:未开帐，请先开帐，2:封账中
     */
    private void toggleLock() {
        // A locked state becomes 1 and an unlocked one becomes 3, then the icon and hint are
        // redrawn.
        if (isLock()) {
            ToastUtil.show(this, "帐套已解锁", Toast.LENGTH_LONG);
            state = 1;
        } else {
            ToastUtil.show(this, "帐套已锁定", Toast.LENGTH_LONG);
            state = 3;
        }
        updateLockState();
    }

    /**
     * 切换账套锁定状态
     **/
    @Override
    public void changeSOBState() {
        try {
            // Asks the server for the opposite of the current lock state; the screen changes only
            // when the reply arrives.
            boolean alllock = !isLock();
            String sobId = AppSession.getInstance().getSobId();
            countsService.changeSobState(sobId, alllock);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reload() {
        String createBegin = ((SearchDropDownView) menuView
                .findViewById(R.id.createStartDate)).getText();
        String createEnd = ((SearchDropDownView) menuView
                .findViewById(R.id.createEndDate)).getText();
        // Dates are compared as strings: compareTo >= 1 means the start sorts after the end. Equal
        // strings give 0 and pass, and an empty side skips the check.
        if (StringUtils.isNotEmpty(createBegin)
                && StringUtils.isNotEmpty(createEnd)) {
            if (createBegin.compareTo(createEnd) >= 1) {
                alert("制单开始日期不能大于制单结束日期");
                return;
            }
        }
        String busiBegin = ((SearchDropDownView) menuView
                .findViewById(R.id.busiStartDate)).getText();
        String busiEnd = ((SearchDropDownView) menuView
                .findViewById(R.id.busiEndDate)).getText();
        if (StringUtils.isNotEmpty(busiBegin) && StringUtils.isNotEmpty(busiEnd)) {
            if (busiBegin.compareTo(busiEnd) >= 1) {
                alert("业务开始日期不能大于业务结束日期");
                return;
            }
        }
        // The base reload runs only when both date ranges pass the check.
        super.reload();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lock_btn_ll) {
            // Locking and unlocking need add permission, not a separate lock permission.
            if (PermissionUtil.hasPermission(inv_menu_id,
                    PermissionUtil.ADD_PERMISSION)) {
                changeSOBState();
            } else {
                ToastUtil.show(this, "对不起，您无权限进行该操作。", Toast.LENGTH_LONG);
            }
        } else if (v.getId() == R.id.inventory_tips_btn_ll) {
            ToastUtil.createDialog(
                    this,
                    "1、盘点前锁定帐套是为了防止在盘点时进行销售或进货操作影响到库存，导致库存出错。\n\n" +
                            "2、盘点后解锁帐套，是为了开放销售、进货等操作权限", "提示", "知道了", null, null, null,
                    true).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open filter menu and consumes the key; only a second press reaches
        // the base behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 2, 3, 4, 5 and 104 each fill one filter picker (branch, warehouse,
        // operator, creator and count state) with the returned Id and Name. A reply without an Id
        // changes nothing.
        if (data == null)
            return;
        // 分支
        if (2 == requestCode) {
            if (data.hasExtra("Id")) {
                ((SearchDropDownView) menuView.findViewById(R.id.branch)).setValue(
                        data.getStringExtra("Id"), data.getStringExtra("Name"));
            }
        }
        // 切换仓库
        else if (3 == requestCode) {
            if (data.hasExtra("Id")) {
                ((SearchDropDownView) menuView
                        .findViewById(R.id.warehouse_search)).setValue(
                        data.getStringExtra("Id"),
                        data.getStringExtra("Name"));
            }
        }
        // 经办人
        else if (4 == requestCode) {
            if (data.hasExtra("Id")) {
                ((SearchDropDownView) menuView.findViewById(R.id.operator_user))
                        .setValue(data.getStringExtra("Id"),
                                data.getStringExtra("Name"));
            }
        } else if (5 == requestCode) {
            if (data.hasExtra("Id")) {
                ((SearchDropDownView) menuView.findViewById(R.id.create_user))
                        .setValue(data.getStringExtra("Id"),
                                data.getStringExtra("Name"));
            }
        } else if (requestCode == 104) {
            if (data != null && data.hasExtra("Id")) {
                ((SearchDropDownView) menuView.findViewById(R.id.taking_state))
                        .setValue(data.getStringExtra("Id"),
                                data.getStringExtra("Name"));
            }
        }
    }

    @Override
    public void onRestart() {
        // Redraws the lock icon from the current state when the screen comes back from another
        // activity.
        updateLockState();
        super.onRestart();
    }

	/** "查询" of the title bar: searches the counts by bill number. */
	static class SearchClickListener implements View.OnClickListener {
		private final InventoryCountsListActivity activity;

		SearchClickListener(InventoryCountsListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Switches the title bar into search mode; the inner listener copies the typed text
			// into searchKeyword and reloads.
			activity.titleBar.setSearchMode(true, "请输入盘点单号");
			activity.titleBar.setOnSearchListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.searchKeyword = activity.titleBar.getSearchText();
					activity.reload();
				}
			});
		}
	}

	/** "新增盘点": asks the account set's state first; the answer opens the new count. */
	static class NewCountClickListener implements View.OnClickListener {
		private final InventoryCountsListActivity activity;

		NewCountClickListener(InventoryCountsListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// The flag must be set before the query, because the reply in onStateResult is what
			// calls openNewCount.
			activity.pendingNewCount = true;
			try {
				activity.countsService.queryState(AppSession.getInstance().getSobId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** The filter button: opens or closes the filter menu. */
	static class FilterClickListener implements View.OnClickListener {
		private final InventoryCountsListActivity activity;

		FilterClickListener(InventoryCountsListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/** "清空" of the filter menu. */
	static class ClearClickListener implements View.OnClickListener {
		private final InventoryCountsListActivity activity;

		ClearClickListener(InventoryCountsListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.resetFilters();
		}
	}

	/** "完成" of the filter menu: loads the list with the filters. */
	static class FinishClickListener implements View.OnClickListener {
		private final InventoryCountsListActivity activity;

		FinishClickListener(InventoryCountsListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.reload();
		}
	}

	/** OK of "确定删除草稿": deletes the draft. */
	static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		final InventoryCountsListActivity activity;

		DeleteConfirmListener(InventoryCountsListActivity activity) {
			this.activity = activity;
		}

		/**
		 * Reads the id at the moment the user confirms, from whichever row longPressPosition
		 * points to then.
		 */
		String takBillId() {
			return activity.dataList.get(activity.longPressPosition).get(InventoryCountsAdapter.KEY_ID).toString();
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			try {
				activity.countsService.deleteInventoryDraft(takBillId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** OK of "确定作废单据": voids the finished count, which puts the stock back. */
	static class VoidConfirmListener extends DeleteConfirmListener {
		/**
		 * Reuses takBillId from the delete listener, but sends writeBackInventory instead of
		 * deleteInventoryDraft.
		 */
		VoidConfirmListener(InventoryCountsListActivity activity) {
			super(activity);
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			try {
				activity.countsService.writeBackInventory(takBillId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
