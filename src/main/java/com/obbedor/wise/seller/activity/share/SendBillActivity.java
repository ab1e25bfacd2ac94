/*
 * Shows a customer statement or a single sale, sale-return, purchase or purchase-return document,
 * ready to share. The "classType" intent extra holds the class name of the screen that opened it
 * and selects which kind. On creation it fills header views from intent extras, asks BillRequester
 * for a shareable link of that kind and writes an operation log entry. When handle receives a
 * successful ServerResponse it sets serverOk and passes the response to the show method matching
 * its action; that method composes the message, shows link and password, and copies the text into
 * public static share fields. The title-bar share button opens the share popup only once serverOk
 * is true, and share outcomes come back through MessageHandler as an alert.
 */
package com.obbedor.wise.seller.activity.share;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedDetailActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnDetailActivity;
import com.obbedor.wise.seller.service.BillRequester;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for the remark checkbox and the link view only; the title-bar share
 * button gets its own ShareClickListener.
 */
public class SendBillActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView titleBar = null;
    private ImageView addRemarkButton = null;
    private TextView startDateView = null;
    private TextView endDateView = null;
    private TextView billContentView = null;
    private TextView passwordView = null;
    private TextView clientNameView = null;
    private TextView linkView = null;
    /**
     * Public static and reassigned by initViews on every creation, so it always points at the
     * remark box of the most recently created instance.
     */
    public static FormRemarkEditText remarkEdit = null;
    private String classType = "";
    private LinearLayout dateLayout = null;
    private TextView saleNoView = null;
    /**
     * Tracks whether the remark box is visible and is flipped only by toggleRemark; being static,
     * its value carries over to the next instance of this activity.
     */
    public static boolean remarkShown = false;

    /**
     * Holds the GenLink value from the last successful response; onClick opens this address, not
     * the ViewUrl text displayed in the link view.
     */
    public static String genLink = "";
    /**
     * The share fields are overwritten together by whichever show method handles a successful
     * response. shareContent omits the closing prompt shown on screen, and shareLinkText starts
     * with a full-stop separator before the link prompt and URL. Being static, they keep the last
     * loaded bill until another load replaces them.
     */
    public static String shareLinkText = "";
    public static String shareUrl = "";
    public static String sharePassword = "";
    public static String shareContent = "";

    public static String spareText = "";
    public static String spareText2 = "";
    /**
     * Set true by handle before dispatching a successful response and false on a server failure;
     * ShareClickListener reads it to decide whether sharing is allowed.
     */
    public boolean serverOk = false;
    /**
     * Must run after setContentView, because every lookup here needs the inflated send_bill
     * layout; initData relies on these fields being set.
     */
    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        addRemarkButton = (ImageView) findViewById(R.id.add_remark);
        startDateView = (TextView) findViewById(R.id.start_date);
        endDateView = (TextView) findViewById(R.id.end_date);
        billContentView = (TextView) findViewById(R.id.bill_content);
        passwordView = (TextView) findViewById(R.id.view_password);
        clientNameView = (TextView) findViewById(R.id.username);
        linkView = (TextView) findViewById(R.id.link);
        remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
        dateLayout = (LinearLayout) findViewById(R.id.date);
        saleNoView = (TextView) findViewById(R.id.sale_no);

        addRemarkButton.setOnClickListener(this);
        linkView.setOnClickListener(this);
    }
    /**
     * Picks one of five branches by comparing classType with the opening screen's class name. Each
     * branch sets visibility and title, issues one link request and writes one log entry. If
     * classType matches none of them, no request is made, serverOk stays false and the share
     * button refuses to share.
     */
    private void initData() {
        titleBar.addRightButton(R.drawable.title_share_btn, new ShareClickListener(SendBillActivity.this), "分享账单/销售单");
        MessageHandler mHandler = new MessageHandler();
        titleBar.setShareHandler(mHandler);
        titleBar.enableShare();
        // The opener must supply this extra: if it is missing, getStringExtra returns null and the
        // first equals call below throws.
        classType = this.getIntent().getStringExtra("classType");
        String clientId = this.getIntent().getStringExtra("ClientId");
        String clientName = this.getIntent().getStringExtra("ClientName");
        clientNameView.setText(clientName);
        // A single requester serves whichever branch runs; its results are handled later in
        // handle, not returned here.
        BillRequester br = new BillRequester(SendBillActivity.this);
        if (classType
                .equals(SendBillTimeActivity.class.getName())) {
            dateLayout.setVisibility(View.VISIBLE);
            saleNoView.setVisibility(View.GONE);
            titleBar.setTitle("发送账单");

            String startDate = getIntent().getStringExtra("StartDate");
            String endDate = getIntent().getStringExtra("EndDate");
            startDateView.setText(startDate);
            endDateView.setText(endDate);
            // RadType defaults to 1, the up-to-now statement; any other value keeps the start and
            // end dates and shows them as a range.
            int radType = this.getIntent().getIntExtra("RadType", 1);
            // For an up-to-now statement the date labels are replaced by wording, and the tv_blh
            // view is hidden.
            if(radType == 1){
                findViewById(R.id.tv_blh).setVisibility(View.GONE);
                // An empty end date, or one equal to today's date as formatted by DateUtil, gives
                // "so far" wording with no end label. Any other end date is shown as its first ten
                // characters followed by "before".
                if(StringUtils.isEmpty(endDate) || endDate.equals(DateUtil.format(new Date()))){
                    startDateView.setText("到目前为止");
                    endDateView.setText("");
                }else{
                    // Requires an end date of at least ten characters; a shorter one makes
                    // substring throw.
                    startDateView.setText(endDate.substring(0, 10));
                    endDateView.setText("之前");
                }
                // Both dates are cleared so a type-1 request sends no range; the overdue check
                // below restores only the end date.
                endDate = "";
                startDate = "";
            }
            // An overdue bill forces type 2 and reloads EndDate from the intent. With RadType 1
            // this sends an empty start and the original end; otherwise both dates pass through
            // unchanged.
            if(getIntent().getBooleanExtra("isoverduepay",false)){
                radType = 2;//逾期账单
                endDate = getIntent().getStringExtra("EndDate");
            }
            // A JSONException here is only printed: no message is shown, no response arrives, and
            // serverOk stays false.
            try {
                br.requestStatementLink(clientId, radType,
                        startDate, endDate,getIntent().getBooleanExtra("isoverduepay",false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String clientCode = getIntent().getStringExtra("ClientCode");
            BaseLDBusiness ldBusiness = new BaseLDBusiness();
            // The log is written immediately, whatever the later outcome of the request; the first
            // argument is a code that differs per bill kind, followed by a readable description
            // and the client id and code.
            ldBusiness.saveOperateLog("17",
                    "发送客户 "+clientName+"("+clientCode+") 的详细账单", clientId,
                    clientCode, "");
        } else if (classType
                .equals(SaleDetailActivity.class.getName())) {
            // 发送销售单
            dateLayout.setVisibility(View.GONE);
            saleNoView.setVisibility(View.VISIBLE);
            titleBar.setTitle("发送单据");
            String busiId = getIntent().getStringExtra("BusiId");
            String saleNo = getIntent().getStringExtra("SaleNo");
            saleNoView.setText(saleNo);
            try {
                // Sale documents request by BusiId; the SaleNo extra is only displayed and logged.
                br.requestSaleLink(busiId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BaseLDBusiness ldBusiness = new BaseLDBusiness();
            ldBusiness.saveOperateLog("2", "发送销售单："+saleNo, busiId,
                    saleNo, "");
        } else if (classType
                .equals(SaleReturnDetailActivity.class.getName())) {
            dateLayout.setVisibility(View.GONE);
            saleNoView.setVisibility(View.VISIBLE);
            titleBar.setTitle("发送单据");
            String busiId = getIntent().getStringExtra("BusiId");
            String returnNo = getIntent().getStringExtra("ReturnNo");
            saleNoView.setText(returnNo);
            try {
                //生成
                br.requestSaleReturnLink(busiId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BaseLDBusiness ldBusiness = new BaseLDBusiness();
            ldBusiness.saveOperateLog("3", "发送销售退货单："+returnNo, busiId,
                    returnNo, "");
        }else if (classType
                .equals(PurchasedDetailActivity.class.getName())) {
            // 发送进货单
            dateLayout.setVisibility(View.GONE);
            saleNoView.setVisibility(View.VISIBLE);
            titleBar.setTitle("发送单据");
            String busiId = getIntent().getStringExtra("BusiId");
            String buyNo = getIntent().getStringExtra("BuyNo");
            saleNoView.setText(buyNo);
            try {

                // Purchase documents follow the same pattern as sales, keyed by BusiId, with BuyNo
                // used for display and the log.
                br.requestPurchaseLink(busiId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BaseLDBusiness ldBusiness = new BaseLDBusiness();
            ldBusiness.saveOperateLog("4", "发送进货单："+buyNo, busiId,
                    buyNo, "");
        } else if (classType
                .equals(PurchasedReturnDetailActivity.class.getName())) {
            dateLayout.setVisibility(View.GONE);
            saleNoView.setVisibility(View.VISIBLE);
            titleBar.setTitle("发送单据");
            String busiId = getIntent().getStringExtra("BusiId");
            String returnNo = getIntent().getStringExtra("ReturnNo");
            saleNoView.setText(returnNo);
            try {
                //生成
                br.requestPurchaseReturnLink(busiId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BaseLDBusiness ldBusiness = new BaseLDBusiness();
            ldBusiness.saveOperateLog("5", "发送进货退货单："+returnNo, busiId,
                    returnNo, "");
        }
    }

    /**
     * Flips remarkShown and keeps three views in step with it: the checkbox image, the remark box,
     * and the R.id.line divider, which is visible exactly when the remark box is hidden.
     */
    private void toggleRemark() {
        if (remarkShown) {
            remarkShown = false;
            addRemarkButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.unchecked));
            remarkEdit.setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.VISIBLE);
        } else {
            remarkShown = true;
            addRemarkButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.checked));
            remarkEdit.setVisibility(View.VISIBLE);
            findViewById(R.id.line).setVisibility(View.GONE);

        }
    }

    /**
     * Used instead of showStatement when the isoverduepay extra is set. It reads GenLink,
     * GenPassword, BusiAmt and ViewUrl from the response's "Data" object; a missing key throws
     * JSONException, which is printed, leaving the views and share fields unchanged.
     */
    private void showOverdueStatement(ServerResponse response){
        StringBuffer receivable = new StringBuffer();
        JSONObject respData = response.getData();
        try {
            if (respData.getBoolean(ServerResponse.SUCCESS_KEY)) {

                JSONObject data = respData.getJSONObject("Data");

                String genLink = data.getString("GenLink");

                String genPassword = data.getString("GenPassword");

                String busiAmt = data.getString("BusiAmt");

                String viewUrl = data.getString("ViewUrl");
                receivable.append("【" + AppSession.getInstance().getCompanyName() + "电子对账单】");
                // Reads the raw EndDate extra rather than the local value cleared in initData. An
                // empty one gives the cumulative-debt sentence; otherwise the sentence names that
                // date with "before".
                String endDate = this.getIntent().getStringExtra("EndDate");
                if (StringUtils.isEmpty(endDate)) {
                    receivable
                            .append("尊敬的客户：到目前为止您累计欠款为￥" + StringUtils.formatAmount(busiAmt));
                } else {
                    receivable.append("尊敬的客户：您在");
                    receivable.append(endDate);
                    receivable.append("之前 的往期欠款为￥" + StringUtils.formatAmount(busiAmt));
                }
                // Appended only when OverdueDay is non-zero; an absent extra counts as 0. For
                // example, 15 appends "（已逾期15天）".
                if(getIntent().getIntExtra("OverdueDay",0) != 0){
                    receivable.append("（已逾期"+getIntent().getIntExtra("OverdueDay",0)+"天）");
                }
                // The on-screen text adds the "please check" prompt, which the shared content
                // stored below leaves out.
                billContentView.setText(receivable.toString() + "，请您核实。详细请点击链接查看：");
                linkView.setText(viewUrl);
                passwordView.setText(" 查看密码：" + genPassword);

                // The local genLink shadows the static field, so the class name is needed to
                // update the shared value.
                SendBillActivity.genLink = genLink;
                SendBillActivity.shareLinkText = "。详细请点击链接查看：" + viewUrl;
                SendBillActivity.shareUrl = viewUrl;
                SendBillActivity.shareContent = receivable.toString();
                SendBillActivity.sharePassword = "查看密码：" + genPassword;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Composes the non-overdue statement. It re-reads RadType with the same default of 1 as
     * initData, so both agree on whether the text is cumulative or a "start~end" period.
     */
    public void showStatement(ServerResponse response) {
        StringBuffer receivable = new StringBuffer();
        JSONObject respData = response.getData();
        try {
            if (respData.getBoolean(ServerResponse.SUCCESS_KEY)) {

                JSONObject data = respData.getJSONObject("Data");

                String genLink = data.getString("GenLink");

                String genPassword = data.getString("GenPassword");

                String busiAmt = data.getString("BusiAmt");

                String viewUrl = data.getString("ViewUrl");
                receivable.append("【" + AppSession.getInstance().getCompanyName() + "电子对账单】");
                if (this.getIntent().getIntExtra("RadType", 1) == 1) {
                    receivable
                            .append("尊敬的客户：到目前为止您累计欠款￥" + StringUtils.formatAmount(busiAmt));
                } else {
                    // These are the raw intent extras, which for a range statement are the same
                    // values initData sent in the request.
                    String startDate = getIntent().getStringExtra("StartDate");
                    String endDate = getIntent().getStringExtra("EndDate");
                    receivable.append("尊敬的客户：您在");
                    receivable.append(startDate + "~" + endDate);
                    receivable.append("期间新增累积欠款￥" + StringUtils.formatAmount(busiAmt));
                }
                billContentView.setText(receivable.toString() + "，请您核实。详细请点击链接查看：");
                linkView.setText(viewUrl);
                passwordView.setText(" 查看密码：" + genPassword);

                SendBillActivity.genLink = genLink;
                SendBillActivity.shareLinkText = "。详细请点击链接查看：" + viewUrl;
                SendBillActivity.shareUrl = viewUrl;
                SendBillActivity.shareContent = receivable.toString();
                SendBillActivity.sharePassword = "查看密码：" + genPassword;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the sale-document message from number, formatted date and total, and adds a payment
     * note when the server reports an unpaid status.
     */
    public void showSaleOrder(ServerResponse response) {
        StringBuffer orderContent = new StringBuffer();
        JSONObject respData = response.getData();
        try {
            if (respData.getBoolean(ServerResponse.SUCCESS_KEY)) {

                JSONObject data = respData.getJSONObject("Data");

                String genLink = data.getString("GenLink");

                String genPassword = data.getString("GenPassword");

                String busiAmt = data.getString("BusiAmt");

                String busiNo = data.getString("BusiNo");

                String busiDate = data.getString("BusiDate");

                String viewUrl = data.getString("ViewUrl");
                // PayOrderStatus is optional; when absent it stays 1, which never triggers the
                // payment note below.
                int payOrderStatus = 1;
                if (data.has("PayOrderStatus"))
                    payOrderStatus = data.getInt("PayOrderStatus");

                busiDate = StringUtils.formatDate(busiDate);
                orderContent.append("【" + AppSession.getInstance().getCompanyName() + "电子单据】");
                orderContent.append("销售单编号：" + busiNo + ",业务日期: " + busiDate);
                orderContent.append(",单据总金额： ￥" + StringUtils.formatAmount(busiAmt));

                // Only -1 or 2 add the note. For example, status 2 without the
                // PayHasStopOrDelProduct flag appends the debt sentence and shows ll_no_pay_tip.
                // Status 2 with the flag, or status 1, adds nothing.
                if (-1 == payOrderStatus || 2 == payOrderStatus) {//提示单据欠款
                    if(!getIntent().getBooleanExtra("PayHasStopOrDelProduct",false)){//商品不是停用或者已删除
                        // The debt shown is busiAmt, the same figure as the document total above.
                        orderContent.append("。单据欠款： ￥" + StringUtils.formatAmount(busiAmt) + "。您可以在分享的单据中进行支付");
                        findViewById(R.id.ll_no_pay_tip).setVisibility(View.VISIBLE);
                    }
                }
                billContentView.setText(orderContent.toString() + "。详细请点击链接查看：");
                linkView.setText(viewUrl);
                passwordView.setText(" 查看密码：" + genPassword);

                SendBillActivity.genLink = genLink;
                SendBillActivity.shareLinkText = "。详细请点击链接查看：" + viewUrl;
                SendBillActivity.shareUrl = viewUrl;
                SendBillActivity.shareContent = orderContent.toString();
                SendBillActivity.sharePassword = "查看密码：" + genPassword;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as showSaleOrder but with a purchase heading and no payment-status handling.
     */
    public void showPurchaseOrder(ServerResponse response) {
        StringBuffer orderContent = new StringBuffer();
        JSONObject respData = response.getData();
        try {
            if (respData.getBoolean(ServerResponse.SUCCESS_KEY)) {

                JSONObject data = respData.getJSONObject("Data");

                String genLink = data.getString("GenLink");

                String genPassword = data.getString("GenPassword");

                String busiAmt = data.getString("BusiAmt");

                String busiNo = data.getString("BusiNo");

                String busiDate = data.getString("BusiDate");

                String viewUrl = data.getString("ViewUrl");

                busiDate = StringUtils.formatDate(busiDate);
                orderContent.append("【" + AppSession.getInstance().getCompanyName() + "电子单据】");
                orderContent.append("进货单编号：" + busiNo + ",业务日期: " + busiDate);
                orderContent.append(",单据总金额： ￥" + StringUtils.formatAmount(busiAmt));
                billContentView.setText(orderContent.toString() + "。详细请点击链接查看：");
                linkView.setText(viewUrl);
                passwordView.setText(" 查看密码：" + genPassword);

                SendBillActivity.genLink = genLink;
                SendBillActivity.shareLinkText = "。详细请点击链接查看：" + viewUrl;
                SendBillActivity.shareUrl = viewUrl;
                SendBillActivity.shareContent = orderContent.toString();
                SendBillActivity.sharePassword = "查看密码：" + genPassword;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to showPurchaseOrder except for the document label in the heading.
     */
    public void showPurchaseReturn(ServerResponse response) {
        StringBuffer orderContent = new StringBuffer();
        JSONObject respData = response.getData();
        try {
            if (respData.getBoolean(ServerResponse.SUCCESS_KEY)) {

                JSONObject data = respData.getJSONObject("Data");

                String genLink = data.getString("GenLink");

                String genPassword = data.getString("GenPassword");

                String busiAmt = data.getString("BusiAmt");

                String busiNo = data.getString("BusiNo");

                String busiDate = data.getString("BusiDate");

                String viewUrl = data.getString("ViewUrl");

                busiDate = StringUtils.formatDate(busiDate);
                orderContent.append("【" + AppSession.getInstance().getCompanyName() + "电子单据】");
                orderContent.append("进货退货单编号：" + busiNo + ",业务日期: " + busiDate);
                orderContent.append(",单据总金额： ￥" + StringUtils.formatAmount(busiAmt));
                billContentView.setText(orderContent.toString() + "。详细请点击链接查看：");
                linkView.setText(viewUrl);
                passwordView.setText(" 查看密码：" + genPassword);

                SendBillActivity.genLink = genLink;
                SendBillActivity.shareLinkText = "。详细请点击链接查看：" + viewUrl;
                SendBillActivity.shareUrl = viewUrl;
                SendBillActivity.shareContent = orderContent.toString();
                SendBillActivity.sharePassword = "查看密码：" + genPassword;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to showPurchaseOrder except for the sales-return label in the heading.
     */
    public void showSaleReturn(ServerResponse response) {
        StringBuffer orderContent = new StringBuffer();
        JSONObject respData = response.getData();
        try {
            if (respData.getBoolean(ServerResponse.SUCCESS_KEY)) {

                JSONObject data = respData.getJSONObject("Data");

                String genLink = data.getString("GenLink");

                String genPassword = data.getString("GenPassword");

                String busiAmt = data.getString("BusiAmt");

                String busiNo = data.getString("BusiNo");

                String busiDate = data.getString("BusiDate");

                String viewUrl = data.getString("ViewUrl");

                busiDate = StringUtils.formatDate(busiDate);
                orderContent.append("【" + AppSession.getInstance().getCompanyName() + "电子单据】");
                orderContent.append("销售退货单编号：" + busiNo + ",业务日期: " + busiDate);
                orderContent.append(",单据总金额： ￥" + StringUtils.formatAmount(busiAmt));
                billContentView.setText(orderContent.toString() + "。详细请点击链接查看：");
                linkView.setText(viewUrl);
                passwordView.setText(" 查看密码：" + genPassword);

                SendBillActivity.genLink = genLink;
                SendBillActivity.shareLinkText = "。详细请点击链接查看：" + viewUrl;
                SendBillActivity.shareUrl = viewUrl;
                SendBillActivity.shareContent = orderContent.toString();
                SendBillActivity.sharePassword = "查看密码：" + genPassword;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ServerResponse messages are processed; anything else is ignored. The success flag is
     * checked here to set serverOk and again inside each show method before it reads the data.
     */
    @Override
    public void handle(Object msg, MessageType type) {
        try {
            if (msg instanceof ServerResponse) {
                ServerResponse r = (ServerResponse) msg;
                // If the success key is missing, getBoolean throws and the catch below only prints
                // it, leaving serverOk and the views unchanged.
                if (r.getData().getBoolean(
                        ServerResponse.SUCCESS_KEY)) {
                    serverOk = true;
                    if (BillRequester.STATEMENT.equals(r.getAction())) {
                        // Uses the same isoverduepay extra as initData, so the text matches the
                        // kind of statement that was requested.
                        if(getIntent().getBooleanExtra("isoverduepay",false)){
                            showOverdueStatement(r);
                        }else{
                            showStatement(r);
                        }
                    } else if (BillRequester.SALE_ORDER.equals(r
                            .getAction())) {
                        showSaleOrder(r);
                    } else if (BillRequester.SALE_RETURN.equals(r
                            .getAction())) {
                        showSaleReturn(r);
                    } else if (BillRequester.PURCHASE_ORDER.equals(r
                            .getAction())) {
                        showPurchaseOrder(r);
                    } else if (BillRequester.PURCHASE_RETURN.equals(r
                            .getAction())) {
                        showPurchaseReturn(r);
                    }
                } else {
                    // On failure the content view shows a fixed error, sharing is disabled, and
                    // the server's message is sent on as a dialog request.
                    serverOk = false;
                    billContentView.setText("获取服务器数据失败！");
                    sendMessageToActivity(r.getData()
                                    .getString(ServerResponse.MSG_KEY),
                            MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Dispatches by view id: the remark checkbox toggles the remark box, and the link view
        // opens the stored link.
        switch (v.getId()) {
            case R.id.add_remark:
                toggleRemark();
                break;
            case R.id.link:
                // Uses the static genLink, so before any response arrives it holds whatever the
                // field held earlier.
                Uri uri = Uri.parse(genLink);
                LogUtil.log("SendBillActivity", "------" + genLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Started through baseAct, the host activity reference provided by BaseActivity,
                // with an ACTION_VIEW intent for the parsed address.
                this.baseAct.startActivity(intent);
                break;
        }
    }

    /* (non-Javadoc)
     * @see com.obbedor.app.core.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be set before initViews looks up views, and initViews
        // must run before initData uses them.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.send_bill);
        initViews();
        initData();
    }

    /* (non-Javadoc)
     * @see com.obbedor.app.core.activity.BaseActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Stops ShareSDK for this context before the base class tears the activity down.
        ShareSDK.stopSDK(this);
        super.onDestroy();
    }

    /**
     * Handed to the title bar through setShareHandler. Each message it receives should carry a
     * "msg" string in its data bundle, which becomes the alert text.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the bundle lacks "msg", message is null and the alert is built with null text.
            Bundle b = msg.getData();
            String message = b.getString("msg");
            // The progress bar is closed at once, before the delayed alert is shown.
            sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
            // The alert appears 2 seconds later, posted to this handler, so the UI thread is not
            // held while it waits.
            postDelayed(() -> SendBillActivity.this.alert(message, "确定",
                    new ConfirmClickListener(this)), 2000);
        }
    }

    /**
     * 标题栏的分享：取到链接后弹出分享方式
     */
    static class ShareClickListener implements View.OnClickListener {
        /**
         * Keeps a strong reference to the activity so onClick can read serverOk and reach its
         * title bar.
         */
        SendBillActivity activity;

        ShareClickListener(SendBillActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Sharing is allowed only after handle has processed a successful response; otherwise
            // the user sees the same fixed failure text as in handle.
            if (activity.serverOk) {
                activity.titleBar.showSharePopup();
            } else {
                activity.alert("获取服务器数据失败！");
            }
        }
    }

    /**
     * 分享结果提示的“确定”
     */
    static class ConfirmClickListener implements DialogInterface.OnClickListener {
        MessageHandler handler;

        ConfirmClickListener(MessageHandler handler) {
            this.handler = handler;
        }

        /**
         * Only dismisses the alert; confirming a share result starts nothing else.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
