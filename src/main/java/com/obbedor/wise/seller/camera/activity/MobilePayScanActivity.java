/*
 * Runs the barcode payment scan on top of CaptureActivity's camera handling, and a decoded code
 * goes back to the caller at once with result code 999 under SCAN_RESULT. Back, the back key and
 * the switch link all leave through finishWithoutPay, which returns code 99 with IsPaySuccess
 * false and CodeType telling whether the user asked to switch. The share link asks billService to
 * share the sale named by the SaleId extra, and handle turns a successful share answer into a
 * SendBillActivity launch. Any failed answer shows the server's message.
 */
package com.obbedor.wise.seller.camera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleBillKeys;
import com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePayScanActivity extends CaptureActivity implements View.OnClickListener {

    private boolean codeTypeSwitched = false;
    private BorrowInService billService = null;
    private String mSaleId = "";
    /**
     * Reads the client and sale number from the response's DATA object. A missing key throws
     * JSONException, which handle catches and prints, so no screen opens.
     */
    private void sendBillForSale(ServerResponse m) throws JSONException {
        JSONObject a = m.getJson().getJSONObject(ServerResponse.DATA);

        Intent intent = new Intent(baseAct, SendBillActivity.class);
        intent.putExtra("BusiId", mSaleId);
        intent.putExtra("ClientName", a.getString(SaleBillKeys.CLIENT_NAME));
        intent.putExtra("ClientId", a.getString(SaleBillKeys.CLIENT_ID));
        intent.putExtra("SaleNo", a.getString(SaleBillKeys.SALE_NO));
        intent.putExtra("classType",SaleDetailActivity.class.getName());
        startActivity(intent);
    }

    final void finishWithoutPay() {
        Intent i = new Intent();
        i.putExtra("IsPaySuccess", false);
        // CodeType is 1 only after the switch link set codeTypeSwitched, else 0.
        i.putExtra("CodeType", codeTypeSwitched ? 1 : 0  );

        setResult(99, i);
        finish();
    }

    @Override
    public void packResult(Result rawResult, Bundle bundle) {
        // The parent plays the beep, marks activity on the inactivity timer and fills the bundle;
        // only the decoded text goes back from here.
        super.packResult(rawResult, bundle);

        Intent i = new Intent();
        i.putExtra("SCAN_RESULT", rawResult.getText());

        setResult(999, i);
        finish();
    }

    @Override
    public void handle(Object httpResult, MessageType messageType) {
        try {
            if(httpResult instanceof ServerResponse)
            {
                ServerResponse result = (ServerResponse)httpResult;
                JSONObject jsonObject;
                String errorDesc;

                // Every server answer is logged before its success flag is read.
                LogUtil.log("MobilePayActivity", result.getJson().toString());

                jsonObject = result.getJson();
                if (jsonObject.getBoolean(ServerResponse.IS_SUCCESS)) {
                    // A successful answer of any other action is ignored here.
                    if (BorrowInService.ACTION_SHARE_SALE.equals(result.getAction()))
                    {
                        sendBillForSale(result);
                    }
                } else {
                    errorDesc = jsonObject.getString(ServerResponse.MESSAGE);
                    alert(errorDesc, new ErrorAlertListener(this));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.tv_switch:
                // The flag must be set before finishWithoutPay so that CodeType comes back as 1.
                codeTypeSwitched = true;
                finishWithoutPay();
                break;
            case R.id.ll_back:
                finishWithoutPay();
                break;
            case R.id.ll_share:
                // Demo accounts (login_flag) may not share, so no request is sent.
                if (LoginActivity.login_flag)
                    ToastUtil.show(this, "当前为演示帐号，不能分享单据", Toast.LENGTH_LONG);
                else
                    try {
                        // mSaleId comes from the SaleId extra read in onCreate.
                        billService.shareSale(mSaleId,"","");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                break;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        // super.onCreate already sets the pay_capture layout and the camera views, so the buttons
        // below are looked up in that layout.
        super.onCreate(icicle);

        billService = new BorrowInService(this);
        mSaleId = getIntent().getStringExtra("SaleId");
        findViewById(R.id.tv_switch).setOnClickListener(this);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.ll_share).setOnClickListener(this);
        // The constant comes first so a missing AccountType, read as null, falls through to the
        // WeChat title.
        if("1".equals(getIntent().getStringExtra("AccountType")))
            ((TextView)findViewById(R.id.tv_title)).setText("条码支付(支付宝)");
        else
            ((TextView)findViewById(R.id.tv_title)).setText("条码支付(微信)");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the screen closes only through finishWithoutPay
        // with its 99 result.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finishWithoutPay();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The server's error message dialog: closing it leaves the scan screen open for another try. */
    static class ErrorAlertListener implements android.content.DialogInterface.OnClickListener {
        private final MobilePayScanActivity activity;

        ErrorAlertListener(MobilePayScanActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
