/*
 * Finishes paying an existing sale that arrives as JSON text in the "SaleDetail" intent extra. The
 * screen fills its form from that sale, lets the user change the settlement account and amount,
 * and saves through BorrowInService. Server replies come back in handle(), sorted by action name.
 * A successful save either returns result 100 at once or, for account types 1 and 2, starts a
 * payment activity with request code 9, whose answer onActivityResult turns into a server pay
 * call, another payment screen or the final result. A Timer started in onCreate checks payPending
 * every 500 ms and stops the waiting page after a minute, while credit and overdue reminders can
 * pause the save until the user confirms.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.PayPopupWindow;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.MobilePayService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContinuePayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created only in handle(), after a successful mobile-pay save when no pay record is
     * remembered. It stays null otherwise, and both pay-record checks treat null the same as a
     * paid popup.
     */
    PayPopupWindow payPopup;

    /**
     * Saves the sale and records trade numbers; its replies reach handle() because it is built
     * with this activity.
     */
    BorrowInService saleBiz = null;

    private TitleBarView titleBar = null;

    /**
     * Set from the sale JSON in loadSaleDetail and sent with every save and every payment intent.
     */
    String saleId = "";

    /**
     * Overwritten by the config reply in handle(); read only when a non-mobile account is picked
     * in onActivityResult.
     */
    private boolean autoFillReceAmt = true;// 实收金额自动填充为应收金额
    /**
     * Stays null if the SaleDetail extra is not valid JSON.
     */
    JSONObject saleDetail = null;
    DropDownView accountView = null;

    private MobilePayService payService = null;
    private AppRecommendService configService = null;
    private ActionConstants commonBusiness = null;
    /**
     * Holds "HasPayRecore" and "PayRecordType", which let later sales skip the pay popup and reuse
     * the payment route of the last successful payment.
     */
    SharedPreferences prefs = null;

    /**
     * Comes from the sale, then from the account picker. Types 1 and 2 are the mobile-pay types
     * named in the WeChat/Alipay toasts, and they lock the amount field and route the saved sale
     * to a payment screen.
     */
    int accountType = 0;

    /**
     * True starts the "MobilePayAction" screen and false the IntentActions.PAY_ACTION screen; set
     * by the popup and by a CodeType switch in onActivityResult.
     */
    boolean useMobilePay = false;

    /**
     * Returns "" when the key is absent, and also when getString throws, after printing the error.
     * For example, a sale without "AccountIsStop" yields "", so loadSaleDetail does not preselect
     * its account.
     */
    private String getStringOrEmpty(JSONObject jsb, String key){
        String record = "";
        try {
            if (jsb.has(key))
                record = jsb.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * These five fields are filled by the QUERY_ACCOUNT_PERIOD reply. Until it arrives, empty
     * creditLimit and accountPeriodDate switch off both reminders, and the "0" amounts add nothing
     * to the remaining debt in saveSale.
     */
    private boolean hasOverdue = false;
    private String accountPeriodDate = "";
    private String creditLimit = "";
    private String receiveAmt = "0";
    private String lastAccountPeriodAmt = "0";


    /**
     * Picks one of two payment screens, both under request code 9 so their answers return to
     * onActivityResult. With isFromRecord the stored PayRecordType decides (1 chooses PAY_ACTION
     * with the amount; any other value chooses MobilePayAction without it); otherwise useMobilePay
     * decides.
     */
    final void startPay(boolean isFromRecord){
        if(isFromRecord){
            // A missing entry counts as 1, the PAY_ACTION route.
            if (1 == prefs.getInt("PayRecordType", 1)) {
                Intent mobilePayIntent = new Intent();
                mobilePayIntent.setAction(IntentActions.PAY_ACTION);
                mobilePayIntent.putExtra("SaleId", saleId);
                mobilePayIntent.putExtra("AccountType", "" + accountType);
                mobilePayIntent.putExtra("BusinessType", "1");
                // The amount is read from the realAmt field at the moment the screen is launched.
                mobilePayIntent.putExtra("Amount", ((FormEditText)findViewById(R.id.realAmt)).getText());

                startActivityForResult(mobilePayIntent, 9);
            } else {
                Intent mobilePayIntent = new Intent(
                        "com.obbedor.wise.seller.action.MobilePayAction");
                mobilePayIntent.putExtra("AccountType", "" + accountType);
                mobilePayIntent.putExtra("SaleId", saleId);

                startActivityForResult(mobilePayIntent, 9);
            }
        }else {
            if (useMobilePay) {
                Intent mobilePayIntent = new Intent(
                        "com.obbedor.wise.seller.action.MobilePayAction");
                mobilePayIntent.putExtra("AccountType", "" + accountType);
                mobilePayIntent.putExtra("SaleId", saleId);

                startActivityForResult(mobilePayIntent, 9);
            } else {
                Intent mobilePayIntent = new Intent();
                mobilePayIntent.setAction(IntentActions.PAY_ACTION);
                mobilePayIntent.putExtra("SaleId", saleId);
                mobilePayIntent.putExtra("AccountType", "" + accountType);
                mobilePayIntent.putExtra("BusinessType", "1");
                mobilePayIntent.putExtra("Amount", ((FormEditText)findViewById(R.id.realAmt)).getText());

                startActivityForResult(mobilePayIntent, 9);
            }
        }
    }

    /**
     * Must run before loadSaleDetail, which uses accountView, saleDetail and commonBusiness. The
     * services take this activity so their replies come back through handle().
     */
    private void initViews() {
        saleBiz = new BorrowInService(this);
        payService = new MobilePayService(this);
        configService = new AppRecommendService(this);
        commonBusiness = new ActionConstants(this);

        try {
            // The answer arrives in handle() as
            // "SystemConfig.SysConfigValueAutoCompleteSaleReceAmt" and sets autoFillReceAmt.
            configService.queryConfig("AutoCompleteSaleReceAmt");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        prefs = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("继续支付");

        accountView = (DropDownView) findViewById(R.id.account);
        accountView.setOnClickListener(this);

        try {
            // The caller passes the whole sale as JSON text; loadSaleDetail reads every form value
            // from this object.
            saleDetail = new JSONObject(getIntent().getStringExtra("SaleDetail"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The finish button runs validatePayAmount, the only entry into saving apart from the
        // reminder dialogs.
        titleBar.setRightFirstButton(R.drawable.title_finish_btn, new FinishClickListener(this), "完成");
    }

    /**
     * Applies three gates in order: the FieldValidator rules (account and amount both required),
     * then a positive amount for account types 1 and 2, then an overpay confirmation. saveSale
     * runs only when all pass or the user accepts the overpay. Example: receivable 100 and amount
     * 120 show the confirm dialog, and its OK calls saveSale.
     */
    final void validatePayAmount() throws JSONException {
        JSONArray validateJsonArray = new JSONArray();
        validateJsonArray
                .put(new JSONObject()
                        .put(FieldValidator.KEY_NAME, "结算账户")
                        .put(FieldValidator.KEY_REQUIRED, true)
                        .put(FieldValidator.KEY_VALUE, accountView.getSelectValue())
                        .put(FieldValidator.KEY_TYPE,
                                2));
        validateJsonArray
                .put(new JSONObject().put(FieldValidator.KEY_NAME, "实收金额")
                        .put(FieldValidator.KEY_REQUIRED, true)
                        .put(FieldValidator.KEY_VALUE, ((FormEditText)findViewById(R.id.realAmt)).getText())
                        .put(FieldValidator.KEY_LIMIT, 10));

        JSONObject res = FieldValidator.validate(validateJsonArray);
        // On failure the validator's message is shown and nothing is saved.
        if (!res.getBoolean(FieldValidator.KEY_SUCCESS)) {
            ToastUtil.show(this, res.getString(FieldValidator.KEY_MESSAGE), Toast.LENGTH_LONG);
        } else if (StringUtils.toDouble(((FormEditText)findViewById(R.id.realAmt)).getText()) <= 0 && (2 == accountType || 1 == accountType)) {
            ToastUtil.show(baseContext, "微信/支付宝支付时，实收金额应大于0", Toast.LENGTH_LONG);
        } else {
            double fareceAmt = StringUtils
                    .toDouble(((FormEditText)findViewById(R.id.fareceAmt)).getText().toString());
            // The return after confirm leaves saving to ConfirmOverpayListener.
            if (StringUtils.toDouble(((FormEditText)findViewById(R.id.realAmt)).getText()) > fareceAmt) {
                confirm("实收金额已大于总计金额,确认保存?", new ConfirmOverpayListener(ContinuePayActivity.this));
                return;
            }

            saveSale();
        }
    }

    /**
     * Clears both no-remind flags, so a choice ticked in an earlier dialog is not carried over.
     * The remaining debt is receivable plus last period debt minus the amount paid. Example: 100 +
     * 50 − 30 = 120; with creditLimit "100", credit enabled and no mark stored, the credit
     * reminder opens instead of saving.
     */
    final void saveSale() {
        try {
            markRemindShown = false;
            markOverdueRemindShown = false;
            final String realPayAmt = ((FormEditText)findViewById(R.id.realAmt)).getText();
            final String customerName = saleDetail.getString(ProductKeys.CUSTOMER_NAME);


            double remainAmount = StringUtils.toDouble(((FormEditText)findViewById(R.id.fareceAmt)).getText().toString())
                    + StringUtils.toDouble(lastAccountPeriodAmt)
                    - StringUtils.toDouble(realPayAmt);

            if(StringUtils.isNotEmpty(creditLimit) && StringUtils.isNotEmpty(accountPeriodDate)) {
                // The mark key is session prefix + customer name + period date. handle() sets it
                // after a successful save, so this reminder is skipped for the rest of that
                // customer's period.
                if (AppSession.getInstance().isCreditEnabled() && !PermissionUtil.isMarked(baseContext, AppSession.getInstance().getPrefix() + customerName + accountPeriodDate, false)
                        && remainAmount > 0 && remainAmount > StringUtils.toDouble(creditLimit)) {
                    reminderDialog = initDialogLocation("友情提醒",
                            "客户\"" + customerName + "\"欠款已超出其信用额度，是否继续开单？",
                            "当前账期不再提醒",
                            "取消",
                            "继续开单",
                            false,
                            new CreditCancelListener(ContinuePayActivity.this),
                            new CreditContinueListener(ContinuePayActivity.this),
                            new CreditNoRemindListener(ContinuePayActivity.this));
                    reminderDialog.show();
                    // Saving now depends on the dialog; its continue button saves directly,
                    // without reaching the overdue check below.
                    return;
                }
            }
            // The "_HasOverdue" suffix keeps the overdue mark apart from the credit mark for the
            // same customer and period.
            if (remainAmount > 0 && hasOverdue && AppSession.getInstance().isCreditEnabled() && StringUtils.isNotEmpty(accountPeriodDate) && !PermissionUtil
                    .isMarked(baseContext,AppSession.getInstance().getPrefix() + customerName + accountPeriodDate + "_HasOverdue",false)){
                reminderDialog = initDialogLocation("友情提醒",
                        "客户\"" + customerName + "\"往期欠款逾期未还，是否继续开单？？",
                        "当前账期不再提醒", "取消", "继续开单", false, new OverdueCancelListener(ContinuePayActivity.this),
                        new OverdueContinueListener(ContinuePayActivity.this), new OverdueNoRemindListener(ContinuePayActivity.this));
                reminderDialog.show();
                return;
            }

            // The reply arrives in handle() as BorrowInService.SAVE_SALE_ACTION.
            saleBiz.save(saleId, accountView.getSelectValue(),realPayAmt, accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills the form from saleDetail and starts the account period query whose reply fills the
     * credit fields used by saveSale. getString and getJSONArray throw JSONException when the
     * customer name or product list is missing, which ends the rest of the fill.
     */
    public void loadSaleDetail() throws JSONException {
        accountType = StringUtils.toInt(getStringOrEmpty(saleDetail, ProductKeys.ACCOUNT_TYPE));
        // When both checks hold, the alert is shown, the account type falls back to 0 and the
        // sale's account is not preselected.
        if(PermissionUtil.getPayState() == 2 && 3 == payEndState){
            alert("您的移动支付功能已经到期，不能继续使用。请选择其它结算方式进行结算。");
            accountType = 0;
        }else {
            // The sale's account is preselected only when "AccountIsStop" is exactly "0"; a
            // missing key gives "" and leaves the field empty.
            if ("0".equals(getStringOrEmpty(saleDetail, "AccountIsStop"))) {
                String accountId = getStringOrEmpty(saleDetail, ProductKeys.ACCOUNT_ID);
                String accountName = getStringOrEmpty(saleDetail, ProductKeys.ACCOUNT_NAME);
                accountView.setSelectedValue(accountId, accountName);
            }
        }
        commonBusiness.queryAccountPeriod(saleDetail.getString(ProductKeys.CUSTOMER_NAME));
        JSONArray pdArray = saleDetail.getJSONArray(ProductKeys.PRODUCT_LIST);

        ((TextView)findViewById(R.id.tv_sale_no)).setText(getStringOrEmpty(saleDetail, ProductKeys.SALE_NO));
        saleId = getStringOrEmpty(saleDetail, ProductKeys.SALE_ID);

        ((TextView)findViewById(R.id.tv_sale_total)).setText("共计" + pdArray.length() + "件商品" + "    合计" + StringUtils.formatAmount(getStringOrEmpty(saleDetail, ProductKeys.TOTAL_AMOUNT)) + "元");

    // A missing other fee shows as an empty field.
    String otherFee;
    if(saleDetail.has(ProductKeys.OTHER_FEE))
        otherFee = saleDetail.getString(ProductKeys.OTHER_FEE);
    else
        otherFee = "";
    ((FormEditText) findViewById(R.id.otherFee)).setText(otherFee);
    ((FormEditText) findViewById(R.id.fareceAmt)).setText(getStringOrEmpty(saleDetail, ProductKeys.RECEIVE_AMT));
    ((FormEditText) findViewById(R.id.realAmt)).setText(getStringOrEmpty(saleDetail, ProductKeys.REAL_AMT));

    // Amount editing follows the account type, as onActivityResult does after a new account is
    // picked.
    if(1 == accountType || 2 == accountType)
        ((FormEditText) findViewById(R.id.realAmt)).setEditMode(false, true);
    else
        ((FormEditText) findViewById(R.id.realAmt)).setEditMode(true, true);

    FormEditText discount = ((FormEditText) findViewById(R.id.discount));
    // A missing discount type means 0, a rate; any other value shows the discount amount.
    int discountType = 0;
    if (saleDetail.has(ProductKeys.DISCOUNT_TYPE))
        discountType = saleDetail.getInt(ProductKeys.DISCOUNT_TYPE);
    if (discountType == 0) {
        discount.setLabel("折扣率");
        // Example: rate "95" is shown as "95%".
        discount.setText(getStringOrEmpty(saleDetail, ProductKeys.DISCOUNT_RATE) + "%");
    }else {
        discount.setLabel("折扣额");
        discount.setText(StringUtils.formatMoney(getStringOrEmpty(saleDetail, ProductKeys.DISCOUNT_AMOUNT)));
    }
}

    @Override
    public void handle(Object result, MessageType messageType) {
        try {
            if (result instanceof ServerResponse) {
                ServerResponse response = (ServerResponse) result;
                if (response.getBody().getBoolean(ServerResponse.SUCCESS)) {
                    if (response.getAction().equals(BorrowInService.SAVE_SALE_ACTION)) {
                        ToastUtil.show(baseContext, "保存销售单信息成功", Toast.LENGTH_LONG);

                            // For mobile types the sale is already saved at this point; the
                            // payment is still to be made.
                            if (1 == accountType || 2 == accountType) {
                                // A non-positive amount stops here with a toast, leaving the saved
                                // sale unpaid and the screen open.
                                if (StringUtils.toDouble(((FormEditText)findViewById(R.id.realAmt)).getText()) <= 0) {
                                    ToastUtil.show(baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
                                    return;
                                } else {
                                    // The no-remind choices are written only now, after the save
                                    // succeeded, with the same keys saveSale reads.
                                    if (markRemindShown)
                                        PermissionUtil.setMarked(baseContext, AppSession.getInstance().getPrefix() +saleDetail.getString(ProductKeys.CUSTOMER_NAME)+accountPeriodDate, true);
                                    if(markOverdueRemindShown)
                                        PermissionUtil.setMarked(baseContext,AppSession.getInstance().getPrefix() + saleDetail.getString(ProductKeys.CUSTOMER_NAME)+accountPeriodDate+"_HasOverdue",true);
                                    // After any successful payment has set this flag, the popup is
                                    // skipped and startPay(true) reuses the remembered route.
                                    if (prefs.getBoolean("HasPayRecore", false)) {
                                        startPay(true);

                                    } else {
                                        try {
                                            // PopupPayListener sets useMobilePay from the tapped
                                            // button and calls startPay(false). The background
                                            // dims to 0.5 here, and onKeyDown restores it to 1
                                            // when back closes the popup.
                                            payPopup = new PayPopupWindow(ContinuePayActivity.this, new PopupPayListener(ContinuePayActivity.this), "" + accountType,
                                                    ((FormEditText) findViewById(R.id.realAmt)).getText());
                                            payPopup.showAtLocation((View) ContinuePayActivity.this.findViewById(R.id.rl_main),
                                                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
                                            setBackgroundAlpha(0.5f);
                                        } catch (Exception e) {
                                        }
                                    }
                                    return;
                                }
                            }else{
                                if (markRemindShown)
                                    PermissionUtil.setMarked(baseContext, AppSession.getInstance().getPrefix() +saleDetail.getString(ProductKeys.CUSTOMER_NAME)+accountPeriodDate, true);
                                if(markOverdueRemindShown)
                                    PermissionUtil.setMarked(baseContext,AppSession.getInstance().getPrefix() + saleDetail.getString(ProductKeys.CUSTOMER_NAME)+accountPeriodDate+"_HasOverdue",true);
                                Intent intent = new Intent();
                                intent.putExtra("AccountType", accountType);
                                intent.putExtra("IsPaySuccess", true);
                                intent.putExtra("AccountName", accountView.getText());
                                intent.putExtra("RealPayAmt", ((FormEditText)findViewById(R.id.realAmt)).getText());

                                setResult(100, intent);
                                finish();

                                // Stops the timer thread, so the pay task does not keep running
                                // after the screen closes.
                                timer.cancel();
                            }
                    } else if(MobilePayService.QUERY_PAY_STATUS.equals(response.getAction())){//查询交易结果
                        JSONObject data = response.getBody().getJSONObject("Data");

                        payPending = false;
                        findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
                        // A missing TradeStatus or status 2 opens PAY_ACTION again with the
                        // WaitUrl, under request 9, instead of finishing.
                        if (!data.has("TradeStatus") || 2 == data.getInt("TradeStatus")) {
                            String wateUrl = data.getString("WaitUrl");

                            Intent mobilePayIntent = new Intent();
                            mobilePayIntent.setAction(IntentActions.PAY_ACTION);
                            mobilePayIntent.putExtra("WaitUrl",wateUrl);

                            startActivityForResult(mobilePayIntent, 9);
                        }else{
                            // Only -1 counts as failure; any other status records the trade number
                            // and time on the sale.
                            if (-1 != data.getInt("TradeStatus")) {
                                saleBiz.updatePayRecord(saleId, data.getString("TradeNo"), data
                                        .getString("TradeTime"));
                                ToastUtil.show(baseContext, "支付成功", Toast.LENGTH_LONG);

                                // Stores route 2, so the next startPay(true) opens
                                // MobilePayAction.
                                if ((null != payPopup && payPopup.isPaid()) || null == payPopup) {
                                    prefs.edit().putBoolean("HasPayRecore", true).commit();
                                    prefs.edit().putInt("PayRecordType", 2).commit();
                                }
                            } else {
                                ToastUtil.show(baseContext, "支付失败", Toast.LENGTH_LONG);
                            }

                            Intent intent = new Intent();
                            intent.putExtra("AccountType", accountType);
                            intent.putExtra("AccountName", accountView.getText());
                            intent.putExtra("RealPayAmt", ((FormEditText)findViewById(R.id.realAmt)).getText());
                            // The caller receives true for every status except -1.
                            intent.putExtra("IsPaySuccess", -1 != data.getInt("TradeStatus"));
                            setResult(100, intent);
                            finish();

                            timer.cancel();
                        }
                    }else if("SystemConfig.SysConfigValueAutoCompleteSaleReceAmt".equals(response.getAction())){
                        JSONObject res = response.getBody().getJSONObject("Data");
                        // Only ConfigValue 1 turns auto-fill on; any other value turns it off.
                        autoFillReceAmt = 1 != res.getInt("ConfigValue") ? false : true;
                    }else if(ActionConstants.QUERY_ACCOUNT_PERIOD.equals(response.getAction())){
                        // Keys missing from the reply keep their earlier values.
                        JSONObject data = response.getBody().getJSONObject("Data");
                        if(data.has("ReceiveAmt"))
                            receiveAmt = data.getString("ReceiveAmt");
                        if(data.has("AccountPeriodDate"))
                            accountPeriodDate = data.getString("AccountPeriodDate");
                        if(data.has("LastAccountPeriodAmt"))
                            lastAccountPeriodAmt = data.getString("LastAccountPeriodAmt");
                        if(data.has("HasOverdue"))
                            hasOverdue = data.getBoolean("HasOverdue");
                        if(data.has("CreditLimit"))
                            creditLimit = data.getString("CreditLimit");
                    }
                } else if(MobilePayService.QUERY_PAY_STATUS.equals(response.getAction())){
                findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
                    payPending = false;
                    alert(response.getBody().getString(ServerResponse.MESSAGE),new AlertCloseListener(ContinuePayActivity.this));
                } else {
                    // Every other failed reply shows the server message in a dialog.
                    sendMessageToActivity(response.getBody().getString(ServerResponse.MESSAGE),
                            MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A null result intent is ignored in every case. Request 2 is the account picker from onClick.
     * Request 9 covers the payment screens: 999 carries a scanned code, and 99 either switches
     * route or reports the outcome.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent result) {
        if (null != result) {
            if (2 == requestCode) {
                String id = result.getStringExtra("Id");
                // The picker returns the type as a string; toInt converts it.
                accountType = StringUtils.toInt(result.getStringExtra("AccountType"));
                accountView.setSelectedValue(id, result.getStringExtra("Name"));
                // Example: receivable "88.00" with a mobile account copies "88.00" into the amount
                // and locks it.
                if(1 == accountType || 2 == accountType) {
                    ((FormEditText)findViewById(R.id.realAmt)).setText(((FormEditText)findViewById(R.id.fareceAmt)).getText());
                    ((FormEditText)findViewById(R.id.realAmt)).setEditMode(false, true);
                }else {
                    ((FormEditText)findViewById(R.id.realAmt)).setEditMode(true, true);

                    // With auto-fill off the amount is cleared, so validation forces the user to
                    // enter it.
                    if (autoFillReceAmt) {
                        ((FormEditText)findViewById(R.id.realAmt)).setText(((FormEditText)findViewById(R.id.fareceAmt)).getText());
                    } else {
                        ((FormEditText)findViewById(R.id.realAmt)).setText("");
                    }
                }
            } else if (requestCode == 9 && resultCode == 999) {
                // The scanned code goes to the server pay call. payPending stays true, and the
                // waiting page stays up, until a pay status reply, the timer's one-minute limit or
                // a confirmed back press.
                String sid = result.getStringExtra("SCAN_RESULT");
                try {
                    payPending = true;
                    findViewById(R.id.rl_wating_page).setVisibility(View.VISIBLE);
                    String tradeAmt = StringUtils.formatTradeAmount(((FormEditText)findViewById(R.id.realAmt)).getText());
                    // Type 1 sends "alipay"; any other type sends "wxpay".
                    payService.pay(JoyinWiseApplication.salePayUrl, tradeAmt,saleId, 1 == accountType ? "alipay" : "wxpay", "1", sid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (9 == requestCode && 99 == resultCode) {
                // CodeType 2 switches to MobilePayAction and 1 to PAY_ACTION; any other value,
                // including the default 0 when absent, is a final outcome.
                int codeType = result.getIntExtra("CodeType", 0);
                if (2 == codeType) { // 改为使用移动支付
                    useMobilePay = true;
                    Intent mobilePayIntent = new Intent(
                            "com.obbedor.wise.seller.action.MobilePayAction");
                    mobilePayIntent.putExtra("AccountType", "" + accountType);
                    mobilePayIntent.putExtra("SaleId", saleId);

                    startActivityForResult(mobilePayIntent, 9);
                }else if (1 == codeType){ // 改为使用传统方式
                    Intent mobilePayIntent = new Intent();
                    useMobilePay = false;
                    mobilePayIntent.setAction(IntentActions.PAY_ACTION);
                    mobilePayIntent.putExtra("SaleId", saleId);
                    mobilePayIntent.putExtra("AccountType", "" + accountType);
                    mobilePayIntent.putExtra("BusinessType", "1");
                    mobilePayIntent.putExtra("Amount", ((FormEditText)findViewById(R.id.realAmt)).getText());

                    startActivityForResult(mobilePayIntent, 9);
                }else {
                    // A missing IsPaySuccess counts as a failed payment.
                    boolean isPaySuccess = false;
                    if(result.hasExtra("IsPaySuccess"))
                        isPaySuccess = result.getBooleanExtra("IsPaySuccess", false);

                    if(isPaySuccess) {
                        try {
                            saleBiz.updatePayRecord(saleId, result.getStringExtra("TradeNo"), result.getStringExtra("TradeTime"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ToastUtil.show(baseContext, "支付成功", Toast.LENGTH_LONG);

                        if ((null != payPopup && payPopup.isPaid()) || null == payPopup) {
                            prefs.edit().putBoolean("HasPayRecore", true).commit();
                            // Remembers the route just used, 2 for MobilePayAction and 1 for
                            // PAY_ACTION, for startPay(true).
                            prefs.edit().putInt("PayRecordType",  useMobilePay ? 2 : 1).commit();
                        }
                    }else {
                        ToastUtil.show(baseContext, "支付失败", Toast.LENGTH_LONG);
                    }

                    Intent intent = new Intent();
                    intent.putExtra("AccountType", accountType);
                    intent.putExtra("AccountName", accountView.getText());
                    intent.putExtra("RealPayAmt", ((FormEditText)findViewById(R.id.realAmt)).getText());
                    intent.putExtra("IsPaySuccess", isPaySuccess);

                    setResult(100, intent);
                    finish();

                    timer.cancel();
                }
            }
        }
    }

    @Override
    public void onClick(View item) {
        switch (item.getId()) {
            case R.id.account:{
                Intent intent = new Intent();
                intent.putExtra("SelectedId", accountView
                        .getSelectValue());
                intent.putExtra("SelectType", "1");
                intent.putExtra("BranchId", AppSession
                        .getInstance().getBranchId());
                intent.putExtra("ActionType", "2");
                intent.putExtra("ClassType",
                        IntentActions.ACCOUNT_CLASS);
                intent.putExtra("IsSale",
                        true);
                intent.setAction(IntentActions.ACCOUNT_SELECT_ACTION);
                // Tells the picker whether the same payEndState condition that loadSaleDetail
                // checks holds.
                intent.putExtra("IsPayEndDate", 3 == payEndState);
                startActivityForResult(intent, 2);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Read by PayStatusTimerTask on the timer thread and set on the UI thread.
     */
    boolean payPending = false;
    Timer timer = new Timer();
    TimerTask timerTask = new PayStatusTimerTask(ContinuePayActivity.this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.continue_pay);

        // Runs from the start, every 500 ms; the task does nothing while payPending is false.
        timer.schedule(timerTask, 0, 500);

        initViews();

        try {
            loadSaleDetail();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling a Timer that was already cancelled before finish has no further effect.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Set by the no-remind check boxes, cleared by saveSale and the cancel buttons, and read in
     * handle() after a successful save.
     */
    boolean markRemindShown = false;
    boolean markOverdueRemindShown = false;
    /**
     * The reminder now showing; the dialog listeners dismiss it through this field.
     */
    Dialog reminderDialog = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the pay popup shows, back closes it instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && payPopup != null && payPopup.isShowing()) {
            payPopup.dismiss();
            setBackgroundAlpha(1f);
        } else if (payPending) {
            confirm("尚未获取到支付状态，返回后您可在销售历史中查询。确定返回？",new ReturnConfirmListener(ContinuePayActivity.this));
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /** "完成": checks the account and the amount, then saves the payment. */
    static class FinishClickListener implements View.OnClickListener {
        private final ContinuePayActivity activity;

        FinishClickListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            try {
                activity.validatePayAmount();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** "实收金额已大于总计金额,确认保存?" OK: saves the overpayment. */
    static class ConfirmOverpayListener implements android.content.DialogInterface.OnClickListener {
        private final ContinuePayActivity activity;

        ConfirmOverpayListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            activity.saveSale();
        }
    }

    /** The reminder's "取消": closes it and saves nothing. */
    static class CreditCancelListener implements View.OnClickListener {
        private final ContinuePayActivity activity;

        CreditCancelListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // A box ticked before cancelling is forgotten.
            activity.markRemindShown = false;
            activity.reminderDialog.dismiss();
        }
    }

    /** The credit reminder's "继续开单": saves the payment although the credit limit is passed. */
    static class CreditContinueListener implements View.OnClickListener {
        private final ContinuePayActivity activity;

        CreditContinueListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Saves directly, so the overdue reminder in saveSale is never reached from here.
            activity.reminderDialog.dismiss();
            try {
                activity.saleBiz.save(activity.saleId, activity.accountView.getSelectValue(),
                        ((FormEditText) activity.findViewById(R.id.realAmt)).getText(), activity.accountType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** "当前账期不再提醒": remembered once the save succeeds (the check box's tag holds its state). */
    static class CreditNoRemindListener implements View.OnClickListener {
        private final ContinuePayActivity activity;

        CreditNoRemindListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Only a Boolean.TRUE tag counts; a null or any other tag clears the choice.
            activity.markRemindShown = Boolean.TRUE.equals(v.getTag());
        }
    }

    /** The overdue reminder's "取消". */
    static class OverdueCancelListener implements View.OnClickListener {
        private final ContinuePayActivity activity;

        OverdueCancelListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Forgets a ticked box when the overdue reminder is cancelled.
            activity.markOverdueRemindShown = false;
            activity.reminderDialog.dismiss();
        }
    }

    /** The overdue reminder's "继续开单". */
    static class OverdueContinueListener implements View.OnClickListener {
        private final ContinuePayActivity activity;

        OverdueContinueListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.reminderDialog.dismiss();
            try {
                // Saves directly with the same arguments saveSale uses for its final save.
                activity.saleBiz.save(activity.saleId, activity.accountView.getSelectValue(),
                        ((FormEditText) activity.findViewById(R.id.realAmt)).getText(), activity.accountType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The overdue reminder's "当前账期不再提醒". */
    static class OverdueNoRemindListener implements View.OnClickListener {
        private final ContinuePayActivity activity;

        OverdueNoRemindListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Same tag rule as the credit reminder's box.
            activity.markOverdueRemindShown = Boolean.TRUE.equals(v.getTag());
        }
    }

    /** The pay popup's choice: the customer scans a code (pay_qrcode) or the customer's code is scanned (pay_scan). */
    static class PopupPayListener implements View.OnClickListener {
        private final ContinuePayActivity activity;

        PopupPayListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // pay_scan chooses MobilePayAction; any other button chooses PAY_ACTION.
            activity.useMobilePay = v.getId() == R.id.pay_scan;
            // Passing false makes useMobilePay decide the route, not the stored PayRecordType.
            activity.startPay(false);
        }
    }

    /** OK on a failed pay answer: leaves the screen unpaid. */
    static class AlertCloseListener implements android.content.DialogInterface.OnClickListener {
        private final ContinuePayActivity activity;

        AlertCloseListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            Intent intent = new Intent();
            // Unlike the other results, this one carries no account type, account name or amount.
            intent.putExtra("IsPaySuccess", false);
            activity.setResult(100, intent);
            // The timer is stopped before finishing, as on every other exit.
            activity.timer.cancel();
            activity.finish();
        }
    }

    /**
     * Every half second: a payment that waits longer than a minute for its status stops waiting
     * (the waiting page closes; the sale can be looked up in the sale list later).
     */
    static class PayStatusTimerTask extends TimerTask {
        private final ContinuePayActivity activity;
        /**
         * Counts 500 ms ticks while a payment is pending; a tick with payPending false resets the
         * count, so each wait starts from zero.
         */
        private int waited = 0;

        PayStatusTimerTask(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (!activity.payPending) {
                waited = 0;
                return;
            }
            // 120 ticks of 500 ms make the one-minute limit.
            if (++waited < 120)
                return;
            waited = 0;
            // run() executes on the Timer thread, so the view change is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.payPending = false;
                    activity.findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
                    ToastUtil.show(activity, "尚未获取到支付状态，可在销售历史中查询", Toast.LENGTH_LONG);
                }
            });
        }
    }

    /** "尚未获取到支付状态…确定返回？" OK: leaves without the pay status. */
    static class ReturnConfirmListener implements android.content.DialogInterface.OnClickListener {
        private final ContinuePayActivity activity;

        ReturnConfirmListener(ContinuePayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            // Clearing payPending keeps the timer task from acting during the finish.
            activity.payPending = false;
            activity.timer.cancel();
            activity.finish();
        }
    }
}
