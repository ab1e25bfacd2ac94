/*
 * Shows one contact's outstanding bills as a paged list, optionally limited to bills overdue as of
 * a period date, and opens a bill's detail screen when a row is tapped. onCreate calls initScreen
 * to read the contact and date extras, then requestData asks AccountPeriodService for a page.
 * handle picks out arrears replies by action, keeps their totals, swaps the reply's data object
 * for its bill array and passes it to the inherited onDataLoaded. The inherited dataList and
 * fieldNames are shared with the ReceivableListKeys adapter and with onItemClick. When a RelatedId
 * extra is set and offsets are not hidden, a synthetic offset row is appended to each loaded page,
 * and tapping it does nothing.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleBillKeys;
import com.obbedor.wise.seller.adapter.PayKeys;
import com.obbedor.wise.seller.adapter.ReceivableListKeys;
import com.obbedor.wise.seller.adapter.ReturnFields;
import com.obbedor.wise.seller.service.AccountPeriodService;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *截止日期逾期欠款Activity
 *
 */
public class OverdueListActivity extends BaseListActivity {
    /**
     * Holds the "total" object of the latest arrears reply; only its currentarrears value is read.
     */
    private JSONObject total;
    private TitleBarView titleBar;
    /**
     * Refreshed on each successful arrears reply and shown formatted in tv_total.
     */
    String currentArrears;  //当前欠款
    /**
     * When empty, the query carries no date filter and the header reads 全部.
     */
    String accountPeriodDate;  //截止日期

    /**
     * Built with this activity; its replies are told apart in handle by action name.
     */
    private AccountPeriodService overdueRequest = new AccountPeriodService(this);

    /**
     * Filled from intent extras in initScreen; contactId filters the query, and contactId,
     * contactName and branchId are passed on by the add-receipt button.
     */
    String contactId, contactCode, branchId, contactName;

    @Override
    public int getLayoutId() {
        return R.layout.overdue_list;
    }

    @Override
    public void requestData() {
        try {
            // Stays an empty string when the RelatedId extra is absent, and is always sent as the
            // last argument.
            String pointTime = "";
            if(getIntent().hasExtra("RelatedId"))
                pointTime = getIntent().getStringExtra("RelatedId");

            // The two calls differ only at the end: the dated form inserts "1" and
            // accountPeriodDate before pointTime, while the contact, page number and PAGE_SIZE are
            // sent the same way.
            if(StringUtils.isEmpty(accountPeriodDate)){
                overdueRequest.queryArrearsList("1"
                , "", "", "1",
                    contactId, "", "", "", "", "", "", "", "", pageNo, AppConstants.PAGE_SIZE, pointTime);
            }else{
                overdueRequest.queryArrearsList("1"
                        , "", "", "1",
                        contactId, "", "", "", "", "", "", "", "", pageNo, AppConstants.PAGE_SIZE, "1", accountPeriodDate, pointTime);
            }
        } catch (JSONException e) {
            // A failure while building the request is only printed, and the base class's
            // requestData still runs.
            e.printStackTrace();
        }
        super.requestData();
    }

    @Override
    public ArrayAdapter createAdapter() {
        // Wraps the inherited dataList itself, so rows added by onDataLoaded appear through this
        // adapter.
        return new ReceivableListKeys(this, this.dataList);
    }

    @Override
    public void prepareViews() {
        // Row keys for the list; onItemClick reads BillType, BillId, BillNo, WriteBack,
        // CreateUserId and BranchId from them. The last key, "OffsetAmt", matches the field set on
        // the synthetic offset row in handle.
        fieldNames.add(ReceivableListKeys.BillTypeName);
        fieldNames.add(ReceivableListKeys.BillNo);
        fieldNames.add(ReceivableListKeys.BillDate);
        fieldNames.add(ReceivableListKeys.BillAmt);
        fieldNames.add(ReceivableListKeys.ReceivedAmt);
        fieldNames.add(ReceivableListKeys.ArrearsAmt);
        fieldNames.add(ReceivableListKeys.OverdueDays);
        fieldNames.add(ReceivableListKeys.BillType);
        fieldNames.add(ReceivableListKeys.BillId);
        fieldNames.add(ReceivableListKeys.WriteBack);
        fieldNames.add(ReceivableListKeys.CreateUserId);
        fieldNames.add(ReceivableListKeys.BranchId);
        fieldNames.add("OffsetAmt");
    }

    @Override
    public void handle(Object data, MessageType messageType) {
        try{
            // Data that is not a ServerResponse is ignored.
            if (data instanceof ServerResponse) {
                ServerResponse serverResponse = (ServerResponse) data;

                if (serverResponse.getData().getBoolean(ServerResponse.IS_SUCCESS)) {
                    // Replies for ACTION_QUERY_PERIOD are accepted but change nothing.
                    if(AccountPeriodService.ACTION_QUERY_ARREARS.equals(serverResponse.getAction())){
                        // The offset row is added under the same RelatedId condition that makes
                        // requestData send a non-empty pointTime, and only when the session does
                        // not hide offsets. It carries the formatted supplieroffset amount, the
                        // label 抵消欠款 and BillType 9999.
                        if(!AppSession.getInstance().isOffsetHidden()&&getIntent().hasExtra("RelatedId")&&StringUtils.isNotEmpty(getIntent().getStringExtra("RelatedId"))){
                            JSONObject o = new JSONObject();
                            o.put("OffsetAmt", StringUtils.formatAmount(serverResponse.getData().getJSONObject(ServerResponse.DATA).getString("supplieroffset")));
                            o.put(ReceivableListKeys.BillTypeName,"抵消欠款");
                            o.put(ReceivableListKeys.BillType,"9999");
                            // This is the same array that is later moved into DATA, so the row put
                            // here ends up last in the loaded page.
                            JSONArray array = serverResponse.getData().getJSONObject(ServerResponse.DATA).getJSONArray("list");
                            array.put(o);
                        }

                        // Must be read before the next line replaces DATA with the bill array,
                        // since afterwards DATA is no longer an object.
                        total = serverResponse.getData().getJSONObject(ServerResponse.DATA).getJSONObject("total");
                        serverResponse.getData().put(ServerResponse.DATA, serverResponse.getData().getJSONObject(ServerResponse.DATA).getJSONArray("list"));

                        // Receives the reply whose DATA is now the bill array instead of the
                        // original object.
                        onDataLoaded(serverResponse, ReceivableListKeys.BillTypeName);

                        currentArrears = PermissionUtil.getJsonValue(total, "currentarrears");
                        TextView tv_total = (TextView) findViewById(R.id.tv_total);
                        tv_total.setText(StringUtils.formatAmount(currentArrears));
                    }else if(AccountPeriodService.ACTION_QUERY_PERIOD.equals(serverResponse.getAction())){
                    }
                }else{
                    String jsonString = serverResponse.getData().getString(ServerResponse.MESSAGE);
                    sendMessageToActivity(jsonString,MessageType.SHOW_DIALOG);//消息提示
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScreen();
        // initScreen must run first. It reads contactId and accountPeriodDate from the intent,
        // and requestData uses them to choose the query and its filter.
        requestData();
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        // Taps are ignored while a pull refresh is running.
        if(!isPullRefreshing()){
            // The bound check skips the footer position; rows holding an OffsetAmt key, such as
            // the offset row, or the footer flag are skipped as well.
            if(position < dataList.size()  //页脚不可点
                    && !dataList.get(position).containsKey("OffsetAmt")
                    && !dataList.get(position).containsKey(ServerResponse.FOOTER_FLAG) ) {

                // canViewBill is given the bill id, creator id and branch id as strings; when it
                // refuses, a long toast is shown and no screen opens.
                boolean isBelongToMe = PermissionUtil.canViewBill(dataList.get(position).get(ReceivableListKeys.BillId).toString()
                        , dataList.get(position).get(ReceivableListKeys.CreateUserId).toString(),
                        dataList.get(position).get(ReceivableListKeys.BranchId).toString());
                if(!isBelongToMe){
                    ToastUtil.showToast(baseContext, "对不起，您当前无权限查看他人单据", Toast.LENGTH_LONG);
                    return;
                }
                // Only types 2 to 7 open a screen; any other value, including the offset row's
                // 9999, returns without navigating. For example, type 3 opens the sale return
                // detail with ReturnId and ReturnNo.
                int type = StringUtils.toInt(dataList.get(position).get(ReceivableListKeys.BillType).toString());

                Intent intent= new Intent();
                switch (type){
                    case 2:
                        Object buyId = dataList.get(position).get(ReceivableListKeys.BillId);
                        intent.setAction(IntentActions.SALE_DETAIL);
                        intent.putExtra("SaleId", buyId.toString());
                        intent.putExtra("WriteBack", dataList.get(position).get(ReceivableListKeys.WriteBack).toString());
                        intent.putExtra("SaleNo", dataList.get(position).get(ReceivableListKeys.BillNo).toString());
                        break;
                    // String.valueOf followed by toString yields the same string for the id.
                    case 3:
                        intent.setAction(IntentActions.SALE_RETURN_DETAIL);
                        intent.putExtra("ReturnId", String.valueOf(dataList.get(position).get(ReceivableListKeys.BillId)).toString());
                        intent.putExtra(ReturnFields.ReturnNo, String.valueOf(dataList.get(position).get(ReceivableListKeys.BillNo)));
                        break;
                    // Types 4 and 7 both open the income/expense detail with is_pay false; only
                    // type 4 also passes WriteBack.
                    case 4:
                        intent.setAction(IntentActions.INCOME_EXPENSE_DETAIL);
                        intent.putExtra("BusiId", dataList.get(position).get(ReceivableListKeys.BillId).toString());
                        intent.putExtra("WriteBack", dataList.get(position).get(ReceivableListKeys.WriteBack).toString());
                        intent.putExtra("is_pay", false);
                        break;
                    case 5:
                        intent.setAction(IntentActions.BUY_DETAIL);
                        intent.putExtra("BuyId",dataList.get(position).get(ReceivableListKeys.BillId).toString());
                        // Reads WriteBack under the SaleBillKeys key through String.valueOf, so a
                        // missing value is sent as "null" instead of throwing.
                        intent.putExtra("WriteBack",String.valueOf(dataList.get(position).get(SaleBillKeys.WriteBack)));
                        intent.putExtra(PayKeys.FromFlag, "");
                        break;
                    case 6:
                        intent.setAction(IntentActions.BUY_RETURN_DETAIL);
                        intent.putExtra("ReturnId",dataList.get(position).get(ReceivableListKeys.BillId).toString());
                        intent.putExtra(PayKeys.FromFlag, "");
                        break;
                    case 7:
                        intent.setAction(IntentActions.INCOME_EXPENSE_DETAIL);
                        intent.putExtra("BusiId", dataList.get(position).get(ReceivableListKeys.BillId).toString());
                        intent.putExtra("is_pay", false);
                        break;
                    default:
                        return;
                }
                // Every detail screen opened from this list receives ReceivePay set to true.
                intent.putExtra("ReceivePay", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // Long presses are not consumed.
        return false;
    }

    private void initScreen(){
        // Each extra is null when the caller did not supply it.
        contactId = getIntent().getStringExtra("ContactId");
        contactCode = getIntent().getStringExtra("ContactCode");;
        contactName = getIntent().getStringExtra("ContactName");
        branchId = getIntent().getStringExtra("BranchId");

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("逾期欠款");

        // Each title-bar button is added only if the inherited receiveMenuId grants that
        // permission.
        if(PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.ADD_PERMISSION)){
            titleBar.setRightFirstButton(R.drawable.title_add_btn, new AddReceiveClickListener(this), "新增收款");
        }

        if(PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.SHARE_PERMISSION)) {
            titleBar.setRightSecondButton(R.drawable.title_share_btn, new ShareClickListener(this), "分享");
        }

        // Must be set before onCreate calls requestData, which picks the query form from it. The
        // listeners read it only when clicked.
        accountPeriodDate = getIntent().getStringExtra("AccountPeriodDate");

        if(StringUtils.isNotEmpty(accountPeriodDate)){
            // Falls back to 1 day when no OverdueDay extra is given; with 30, the header reads the
            // date followed by 之前，已逾期30天.
            int OverdueDay = getIntent().getIntExtra("OverdueDay", 1);
            TextView tv_overdue = (TextView) findViewById(R.id.tv_overdue);
            tv_overdue.setText(accountPeriodDate + "之前，已逾期" + OverdueDay + "天");
        }else{
            TextView tv_overdue = (TextView) findViewById(R.id.tv_overdue);
            tv_overdue.setText("全部");
        }
    }

    /** 新增收款: a receipt from this client against its overdue bills up to the period date. */
    static class AddReceiveClickListener implements View.OnClickListener {
        /**
         * Reads the activity's fields at click time, so it sends whatever initScreen stored.
         */
        private final OverdueListActivity activity;

        AddReceiveClickListener(OverdueListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Opens the receive-money screen as a receipt (is_pay false) for this contact, marked
            // as coming from this list, with the period date passed under the key "AccountDate".
            Intent intent = new Intent(IntentActions.RECEIVE_MONEY);
            intent.putExtra("is_pay", false);
            intent.putExtra("ContactId", activity.contactId);
            intent.putExtra("ContactName", activity.contactName);
            intent.putExtra("BranchId", activity.branchId);
            intent.putExtra("IsFromOverdueActivity", true);
            intent.putExtra("AccountDate", activity.accountPeriodDate);
            activity.startActivity(intent);
        }
    }

    /** 分享 */
    static class ShareClickListener implements View.OnClickListener {
        /**
         * Kept so the click can reach the activity's title bar.
         */
        private final OverdueListActivity activity;

        ShareClickListener(OverdueListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Sharing is entirely handled by the title bar's share popup.
            activity.titleBar.showSharePopup();
        }
    }
}
