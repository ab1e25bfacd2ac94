/*
 * Shows a purchase screen where the seller picks a user count and a subscription length, prices
 * that choice from fixed lookup tables, and submits an order. Taps on the plus, minus and year
 * buttons, and edits in the count field, all feed selectedUsers and selectedYears into loadPrice.
 * loadPrice returns the discounted price shown in allMoney and writes the list price into
 * allMoneyOrig. The buy button sends the count, the years and the shown price through
 * OrderService, and the submitting flag blocks repeat taps until handle clears it. onCreate must
 * bind views before initData, because pricing writes into those views.
 */
package com.obbedor.wise.seller.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.OrderService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button wired in bindViews, and as the receiver of server
 * replies through the handle override.
 */
public class ProductSelectActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView titleBar = null;
    private LinearLayout minusUserLayout = null;// 减按钮
    private LinearLayout plusUserLayout = null;// 添加用户数量
    EditText userNumInput = null;// 用户数量选择

    private LinearLayout oneYearLayout = null;// 一年
    private LinearLayout twoYearLayout = null;// 两年
    private LinearLayout threeYearLayout = null;// 三年
    private LinearLayout fiveYearLayout = null;// 五年
    /**
     * Shows the enabled or dimmed state of the minus button; only the minus_user case in onClick
     * changes it.
     */
    ImageView minusUserImg = null;
    /**
     * Shows the enabled or dimmed state of the plus button; only the plus_user case in onClick
     * changes it.
     */
    ImageView plusUserImg = null;
    private TextView allMoney = null;// 金额
    private TextView allMoneyOrig = null;// 原价金额
    private Button buyBtn = null;// 购买按钮

    /**
     * Subscription length in years. The buttons set it to 1, 2, 3 or 5, and it forms the year part
     * of each price key.
     */
    private int selectedYears = 1;
    /**
     * Current user count. Every handler re-reads it from userNumInput before a price lookup, so
     * the text field is what counts.
     */
    private int selectedUsers = 1;

    /**
     * Lower bound for the minus button. onCreate replaces this default with the session's user
     * count.
     */
    int minUsers = 1;
    /**
     * Upper bound for both the plus button and the watcher. It matches the highest user count
     * present in both price tables (20).
     */
    int maxUsers = 20;

    private OrderService orderService = null;

    /**
     * "360" equals the 1_User_1_Year_New_Price entry of the second table. Every lookup overwrites
     * it.
     */
    private String price = "360";// 默认为1人一年的价钱
    /**
     * loadPrice writes this field as a side effect whenever the list-price key exists; the value
     * is never returned.
     */
    private String origPrice = "360";// 默认为1人一年的原价

    /**
     * Set from a buy tap until handle finishes a ServerResponse; while it is true, further buy
     * taps do nothing.
     */
    private boolean submitting = false;


    /**
     * Built during field initialisation with this activity, but attached to the field only in
     * bindViews, after allMoney has been found.
     */
    TextWatcher userNumWatcher = new UserNumWatcher(this);

    // Looks up the discounted price for the given years and users; also shows the original price
    private String loadPrice(int years , int users){
        // Keys follow "<users>_User_<years>_Year_New_Price". For example, 3 users and 2 years give
        // "3_User_2_Year_New_Price", which reads "1950" from the second table.
        String key = users+"_User_"+years+"_Year_New_Price";
        String keyOrig = users+"_User_"+years+"_Year_Ori_Price";
        // Stays empty when the key is absent. Combinations outside the tables, such as 4 years or
        // 21 users, therefore return "" and blank the total.
        String price = "";
        try {
            JSONObject jsonObject = null;

            // The first table is used when getVersionType returns 1 and the second otherwise. Both
            // cover users 1 to 20 and years 1, 2, 3, 5 and 10, and the chosen string is parsed
            // again on every call.
            if (PermissionUtil.getVersionType() == 1 ){
                jsonObject =  new JSONObject("{\"1_User_1_Year_Ori_Price\":\"399\",\"1_User_1_Year_New_Price\":\"399\",\"1_User_2_Year_Ori_Price\":\"798\",\"1_User_2_Year_New_Price\":\"718\",\"1_User_3_Year_Ori_Price\":\"1197\",\"1_User_3_Year_New_Price\":\"1018\",\"1_User_5_Year_Ori_Price\":\"1995\",\"1_User_5_Year_New_Price\":\"1618\",\"1_User_10_Year_Ori_Price\":\"3990\",\"1_User_10_Year_New_Price\":\"3218\",\"2_User_1_Year_Ori_Price\":\"798\",\"2_User_1_Year_New_Price\":\"798\",\"2_User_2_Year_Ori_Price\":\"1596\",\"2_User_2_Year_New_Price\":\"1418\",\"2_User_3_Year_Ori_Price\":\"2394\",\"2_User_3_Year_New_Price\":\"2118\",\"2_User_5_Year_Ori_Price\":\"3990\",\"2_User_5_Year_New_Price\":\"3218\",\"2_User_10_Year_Ori_Price\":\"7980\",\"2_User_10_Year_New_Price\":\"6318\",\"3_User_1_Year_Ori_Price\":\"1197\",\"3_User_1_Year_New_Price\":\"1197\",\"3_User_2_Year_Ori_Price\":\"2394\",\"3_User_2_Year_New_Price\":\"2118\",\"3_User_3_Year_Ori_Price\":\"3591\",\"3_User_3_Year_New_Price\":\"3218\",\"3_User_5_Year_Ori_Price\":\"5985\",\"3_User_5_Year_New_Price\":\"4718\",\"3_User_10_Year_Ori_Price\":\"11970\",\"3_User_10_Year_New_Price\":\"9518\",\"4_User_1_Year_Ori_Price\":\"1596\",\"4_User_1_Year_New_Price\":\"1596\",\"4_User_2_Year_Ori_Price\":\"3192\",\"4_User_2_Year_New_Price\":\"2818\",\"4_User_3_Year_Ori_Price\":\"4788\",\"4_User_3_Year_New_Price\":\"4318\",\"4_User_5_Year_Ori_Price\":\"7980\",\"4_User_5_Year_New_Price\":\"6318\",\"4_User_10_Year_Ori_Price\":\"15960\",\"4_User_10_Year_New_Price\":\"12718\",\"5_User_1_Year_Ori_Price\":\"1995\",\"5_User_1_Year_New_Price\":\"1995\",\"5_User_2_Year_Ori_Price\":\"3990\",\"5_User_2_Year_New_Price\":\"3618\",\"5_User_3_Year_Ori_Price\":\"5985\",\"5_User_3_Year_New_Price\":\"5318\",\"5_User_5_Year_Ori_Price\":\"9975\",\"5_User_5_Year_New_Price\":\"7918\",\"5_User_10_Year_Ori_Price\":\"19950\",\"5_User_10_Year_New_Price\":\"15918\",\"6_User_1_Year_Ori_Price\":\"2394\",\"6_User_1_Year_New_Price\":\"2394\",\"6_User_2_Year_Ori_Price\":\"4788\",\"6_User_2_Year_New_Price\":\"4318\",\"6_User_3_Year_Ori_Price\":\"7182\",\"6_User_3_Year_New_Price\":\"6518\",\"6_User_5_Year_Ori_Price\":\"11970\",\"6_User_5_Year_New_Price\":\"9518\",\"6_User_10_Year_Ori_Price\":\"23940\",\"6_User_10_Year_New_Price\":\"19118\",\"7_User_1_Year_Ori_Price\":\"2793\",\"7_User_1_Year_New_Price\":\"2793\",\"7_User_2_Year_Ori_Price\":\"5586\",\"7_User_2_Year_New_Price\":\"5018\",\"7_User_3_Year_Ori_Price\":\"8379\",\"7_User_3_Year_New_Price\":\"7518\",\"7_User_5_Year_Ori_Price\":\"13965\",\"7_User_5_Year_New_Price\":\"11118\",\"7_User_10_Year_Ori_Price\":\"27930\",\"7_User_10_Year_New_Price\":\"22318\",\"8_User_1_Year_Ori_Price\":\"3192\",\"8_User_1_Year_New_Price\":\"3192\",\"8_User_2_Year_Ori_Price\":\"6384\",\"8_User_2_Year_New_Price\":\"5718\",\"8_User_3_Year_Ori_Price\":\"9576\",\"8_User_3_Year_New_Price\":\"8618\",\"8_User_5_Year_Ori_Price\":\"15960\",\"8_User_5_Year_New_Price\":\"12718\",\"8_User_10_Year_Ori_Price\":\"31920\",\"8_User_10_Year_New_Price\":\"25518\",\"9_User_1_Year_Ori_Price\":\"3591\",\"9_User_1_Year_New_Price\":\"3591\",\"9_User_2_Year_Ori_Price\":\"7182\",\"9_User_2_Year_New_Price\":\"6418\",\"9_User_3_Year_Ori_Price\":\"10773\",\"9_User_3_Year_New_Price\":\"9718\",\"9_User_5_Year_Ori_Price\":\"17955\",\"9_User_5_Year_New_Price\":\"14318\",\"9_User_10_Year_Ori_Price\":\"35910\",\"9_User_10_Year_New_Price\":\"28718\",\"10_User_1_Year_Ori_Price\":\"3990\",\"10_User_1_Year_New_Price\":\"3990\",\"10_User_2_Year_Ori_Price\":\"7980\",\"10_User_2_Year_New_Price\":\"7118\",\"10_User_3_Year_Ori_Price\":\"11970\",\"10_User_3_Year_New_Price\":\"10718\",\"10_User_5_Year_Ori_Price\":\"19950\",\"10_User_5_Year_New_Price\":\"15918\",\"10_User_10_Year_Ori_Price\":\"39900\",\"10_User_10_Year_New_Price\":\"31918\",\"11_User_1_Year_Ori_Price\":\"4389\",\"11_User_1_Year_New_Price\":\"4389\",\"11_User_2_Year_Ori_Price\":\"8778\",\"11_User_2_Year_New_Price\":\"7818\",\"11_User_3_Year_Ori_Price\":\"13167\",\"11_User_3_Year_New_Price\":\"11818\",\"11_User_5_Year_Ori_Price\":\"21945\",\"11_User_5_Year_New_Price\":\"17518\",\"11_User_10_Year_Ori_Price\":\"43890\",\"11_User_10_Year_New_Price\":\"35118\",\"12_User_1_Year_Ori_Price\":\"4788\",\"12_User_1_Year_New_Price\":\"4788\",\"12_User_2_Year_Ori_Price\":\"9576\",\"12_User_2_Year_New_Price\":\"8618\",\"12_User_3_Year_Ori_Price\":\"14364\",\"12_User_3_Year_New_Price\":\"12918\",\"12_User_5_Year_Ori_Price\":\"23940\",\"12_User_5_Year_New_Price\":\"19118\",\"12_User_10_Year_Ori_Price\":\"47880\",\"12_User_10_Year_New_Price\":\"38318\",\"13_User_1_Year_Ori_Price\":\"5187\",\"13_User_1_Year_New_Price\":\"5187\",\"13_User_2_Year_Ori_Price\":\"10374\",\"13_User_2_Year_New_Price\":\"9318\",\"13_User_3_Year_Ori_Price\":\"15561\",\"13_User_3_Year_New_Price\":\"14018\",\"13_User_5_Year_Ori_Price\":\"25935\",\"13_User_5_Year_New_Price\":\"20718\",\"13_User_10_Year_Ori_Price\":\"51870\",\"13_User_10_Year_New_Price\":\"41518\",\"14_User_1_Year_Ori_Price\":\"5586\",\"14_User_1_Year_New_Price\":\"5586\",\"14_User_2_Year_Ori_Price\":\"11172\",\"14_User_2_Year_New_Price\":\"9918\",\"14_User_3_Year_Ori_Price\":\"16758\",\"14_User_3_Year_New_Price\":\"15018\",\"14_User_5_Year_Ori_Price\":\"27930\",\"14_User_5_Year_New_Price\":\"22318\",\"14_User_10_Year_Ori_Price\":\"55860\",\"14_User_10_Year_New_Price\":\"44718\",\"15_User_1_Year_Ori_Price\":\"5985\",\"15_User_1_Year_New_Price\":\"5985\",\"15_User_2_Year_Ori_Price\":\"11970\",\"15_User_2_Year_New_Price\":\"10718\",\"15_User_3_Year_Ori_Price\":\"17955\",\"15_User_3_Year_New_Price\":\"16118\",\"15_User_5_Year_Ori_Price\":\"29925\",\"15_User_5_Year_New_Price\":\"23918\",\"15_User_10_Year_Ori_Price\":\"59850\",\"15_User_10_Year_New_Price\":\"47918\",\"16_User_1_Year_Ori_Price\":\"6384\",\"16_User_1_Year_New_Price\":\"6384\",\"16_User_2_Year_Ori_Price\":\"12768\",\"16_User_2_Year_New_Price\":\"11518\",\"16_User_3_Year_Ori_Price\":\"19152\",\"16_User_3_Year_New_Price\":\"17218\",\"16_User_5_Year_Ori_Price\":\"31920\",\"16_User_5_Year_New_Price\":\"25518\",\"16_User_10_Year_Ori_Price\":\"63840\",\"16_User_10_Year_New_Price\":\"51018\",\"17_User_1_Year_Ori_Price\":\"6783\",\"17_User_1_Year_New_Price\":\"6783\",\"17_User_2_Year_Ori_Price\":\"13566\",\"17_User_2_Year_New_Price\":\"12218\",\"17_User_3_Year_Ori_Price\":\"20349\",\"17_User_3_Year_New_Price\":\"18318\",\"17_User_5_Year_Ori_Price\":\"33915\",\"17_User_5_Year_New_Price\":\"27118\",\"17_User_10_Year_Ori_Price\":\"67830\",\"17_User_10_Year_New_Price\":\"54218\",\"18_User_1_Year_Ori_Price\":\"7182\",\"18_User_1_Year_New_Price\":\"7182\",\"18_User_2_Year_Ori_Price\":\"14364\",\"18_User_2_Year_New_Price\":\"12918\",\"18_User_3_Year_Ori_Price\":\"21546\",\"18_User_3_Year_New_Price\":\"19318\",\"18_User_5_Year_Ori_Price\":\"35910\",\"18_User_5_Year_New_Price\":\"28718\",\"18_User_10_Year_Ori_Price\":\"71820\",\"18_User_10_Year_New_Price\":\"57518\",\"19_User_1_Year_Ori_Price\":\"7581\",\"19_User_1_Year_New_Price\":\"7581\",\"19_User_2_Year_Ori_Price\":\"15162\",\"19_User_2_Year_New_Price\":\"13618\",\"19_User_3_Year_Ori_Price\":\"22743\",\"19_User_3_Year_New_Price\":\"20518\",\"19_User_5_Year_Ori_Price\":\"37905\",\"19_User_5_Year_New_Price\":\"30318\",\"19_User_10_Year_Ori_Price\":\"75810\",\"19_User_10_Year_New_Price\":\"60618\",\"20_User_1_Year_Ori_Price\":\"7980\",\"20_User_1_Year_New_Price\":\"7980\",\"20_User_2_Year_Ori_Price\":\"15960\",\"20_User_2_Year_New_Price\":\"14318\",\"20_User_3_Year_Ori_Price\":\"23940\",\"20_User_3_Year_New_Price\":\"21618\",\"20_User_5_Year_Ori_Price\":\"39900\",\"20_User_5_Year_New_Price\":\"31918\",\"20_User_10_Year_Ori_Price\":\"79800\",\"20_User_10_Year_New_Price\":\"63818\"}");
            }else {
                // Second table; its single-user, one-year entries equal the defaults of the price
                // and origPrice fields.
                jsonObject = new JSONObject("{\"1_User_1_Year_Ori_Price\":\"360\",\"1_User_1_Year_New_Price\":\"360\",\"1_User_2_Year_Ori_Price\":\"720\",\"1_User_2_Year_New_Price\":\"650\",\"1_User_3_Year_Ori_Price\":\"1080\",\"1_User_3_Year_New_Price\":\"968\",\"1_User_5_Year_Ori_Price\":\"1800\",\"1_User_5_Year_New_Price\":\"1458\",\"1_User_10_Year_Ori_Price\":\"3600\",\"1_User_10_Year_New_Price\":\"2888\",\"2_User_1_Year_Ori_Price\":\"720\",\"2_User_1_Year_New_Price\":\"720\",\"2_User_2_Year_Ori_Price\":\"1440\",\"2_User_2_Year_New_Price\":\"1298\",\"2_User_3_Year_Ori_Price\":\"2160\",\"2_User_3_Year_New_Price\":\"1958\",\"2_User_5_Year_Ori_Price\":\"3600\",\"2_User_5_Year_New_Price\":\"2888\",\"2_User_10_Year_Ori_Price\":\"7200\",\"2_User_10_Year_New_Price\":\"5768\",\"3_User_1_Year_Ori_Price\":\"1080\",\"3_User_1_Year_New_Price\":\"1080\",\"3_User_2_Year_Ori_Price\":\"2160\",\"3_User_2_Year_New_Price\":\"1950\",\"3_User_3_Year_Ori_Price\":\"3240\",\"3_User_3_Year_New_Price\":\"2918\",\"3_User_5_Year_Ori_Price\":\"5400\",\"3_User_5_Year_New_Price\":\"4328\",\"3_User_10_Year_Ori_Price\":\"10800\",\"3_User_10_Year_New_Price\":\"8658\",\"4_User_1_Year_Ori_Price\":\"1440\",\"4_User_1_Year_New_Price\":\"1440\",\"4_User_2_Year_Ori_Price\":\"2880\",\"4_User_2_Year_New_Price\":\"2598\",\"4_User_3_Year_Ori_Price\":\"4320\",\"4_User_3_Year_New_Price\":\"3888\",\"4_User_5_Year_Ori_Price\":\"7200\",\"4_User_5_Year_New_Price\":\"5768\",\"4_User_10_Year_Ori_Price\":\"14400\",\"4_User_10_Year_New_Price\":\"11520\",\"5_User_1_Year_Ori_Price\":\"1800\",\"5_User_1_Year_New_Price\":\"1800\",\"5_User_2_Year_Ori_Price\":\"3600\",\"5_User_2_Year_New_Price\":\"3250\",\"5_User_3_Year_Ori_Price\":\"5400\",\"5_User_3_Year_New_Price\":\"4868\",\"5_User_5_Year_Ori_Price\":\"9000\",\"5_User_5_Year_New_Price\":\"7208\",\"5_User_10_Year_Ori_Price\":\"18000\",\"5_User_10_Year_New_Price\":\"14398\",\"6_User_1_Year_Ori_Price\":\"2160\",\"6_User_1_Year_New_Price\":\"2160\",\"6_User_2_Year_Ori_Price\":\"4320\",\"6_User_2_Year_New_Price\":\"3888\",\"6_User_3_Year_Ori_Price\":\"6480\",\"6_User_3_Year_New_Price\":\"5838\",\"6_User_5_Year_Ori_Price\":\"10800\",\"6_User_5_Year_New_Price\":\"8658\",\"6_User_10_Year_Ori_Price\":\"21600\",\"6_User_10_Year_New_Price\":\"17288\",\"7_User_1_Year_Ori_Price\":\"2520\",\"7_User_1_Year_New_Price\":\"2520\",\"7_User_2_Year_Ori_Price\":\"5040\",\"7_User_2_Year_New_Price\":\"4536\",\"7_User_3_Year_Ori_Price\":\"7560\",\"7_User_3_Year_New_Price\":\"6798\",\"7_User_5_Year_Ori_Price\":\"12600\",\"7_User_5_Year_New_Price\":\"10088\",\"7_User_10_Year_Ori_Price\":\"25200\",\"7_User_10_Year_New_Price\":\"20168\",\"8_User_1_Year_Ori_Price\":\"2880\",\"8_User_1_Year_New_Price\":\"2880\",\"8_User_2_Year_Ori_Price\":\"5760\",\"8_User_2_Year_New_Price\":\"5188\",\"8_User_3_Year_Ori_Price\":\"8640\",\"8_User_3_Year_New_Price\":\"7778\",\"8_User_5_Year_Ori_Price\":\"14400\",\"8_User_5_Year_New_Price\":\"11520\",\"8_User_10_Year_Ori_Price\":\"28800\",\"8_User_10_Year_New_Price\":\"23058\",\"9_User_1_Year_Ori_Price\":\"3240\",\"9_User_1_Year_New_Price\":\"3240\",\"9_User_2_Year_Ori_Price\":\"6480\",\"9_User_2_Year_New_Price\":\"5858\",\"9_User_3_Year_Ori_Price\":\"9720\",\"9_User_3_Year_New_Price\":\"8728\",\"9_User_5_Year_Ori_Price\":\"16200\",\"9_User_5_Year_New_Price\":\"12968\",\"9_User_10_Year_Ori_Price\":\"32400\",\"9_User_10_Year_New_Price\":\"25928\",\"10_User_1_Year_Ori_Price\":\"3600\",\"10_User_1_Year_New_Price\":\"3600\",\"10_User_2_Year_Ori_Price\":\"7200\",\"10_User_2_Year_New_Price\":\"6480\",\"10_User_3_Year_Ori_Price\":\"10800\",\"10_User_3_Year_New_Price\":\"9718\",\"10_User_5_Year_Ori_Price\":\"18000\",\"10_User_5_Year_New_Price\":\"14398\",\"10_User_10_Year_Ori_Price\":\"36000\",\"10_User_10_Year_New_Price\":\"#REF!\",\"11_User_1_Year_Ori_Price\":\"3960\",\"11_User_1_Year_New_Price\":\"3960\",\"11_User_2_Year_Ori_Price\":\"7920\",\"11_User_2_Year_New_Price\":\"7188\",\"11_User_3_Year_Ori_Price\":\"11880\",\"11_User_3_Year_New_Price\":\"10688\",\"11_User_5_Year_Ori_Price\":\"19800\",\"11_User_5_Year_New_Price\":\"15888\",\"11_User_10_Year_Ori_Price\":\"39600\",\"11_User_10_Year_New_Price\":\"31688\",\"12_User_1_Year_Ori_Price\":\"4320\",\"12_User_1_Year_New_Price\":\"4320\",\"12_User_2_Year_Ori_Price\":\"8640\",\"12_User_2_Year_New_Price\":\"7788\",\"12_User_3_Year_Ori_Price\":\"12960\",\"12_User_3_Year_New_Price\":\"11688\",\"12_User_5_Year_Ori_Price\":\"21600\",\"12_User_5_Year_New_Price\":\"17288\",\"12_User_10_Year_Ori_Price\":\"43200\",\"12_User_10_Year_New_Price\":\"34588\",\"13_User_1_Year_Ori_Price\":\"4680\",\"13_User_1_Year_New_Price\":\"4680\",\"13_User_2_Year_Ori_Price\":\"9360\",\"13_User_2_Year_New_Price\":\"8488\",\"13_User_3_Year_Ori_Price\":\"14040\",\"13_User_3_Year_New_Price\":\"12688\",\"13_User_5_Year_Ori_Price\":\"23400\",\"13_User_5_Year_New_Price\":\"18788\",\"13_User_10_Year_Ori_Price\":\"46800\",\"13_User_10_Year_New_Price\":\"37388\",\"14_User_1_Year_Ori_Price\":\"5040\",\"14_User_1_Year_New_Price\":\"5040\",\"14_User_2_Year_Ori_Price\":\"10080\",\"14_User_2_Year_New_Price\":\"9088\",\"14_User_3_Year_Ori_Price\":\"15120\",\"14_User_3_Year_New_Price\":\"13688\",\"14_User_5_Year_Ori_Price\":\"25200\",\"14_User_5_Year_New_Price\":\"20188\",\"14_User_10_Year_Ori_Price\":\"50400\",\"14_User_10_Year_New_Price\":\"40388\",\"15_User_1_Year_Ori_Price\":\"5400\",\"15_User_1_Year_New_Price\":\"5400\",\"15_User_2_Year_Ori_Price\":\"10800\",\"15_User_2_Year_New_Price\":\"9788\",\"15_User_3_Year_Ori_Price\":\"16200\",\"15_User_3_Year_New_Price\":\"14588\",\"15_User_5_Year_Ori_Price\":\"27000\",\"15_User_5_Year_New_Price\":\"21688\",\"15_User_10_Year_Ori_Price\":\"54000\",\"15_User_10_Year_New_Price\":\"43188\",\"16_User_1_Year_Ori_Price\":\"5760\",\"16_User_1_Year_New_Price\":\"5760\",\"16_User_2_Year_Ori_Price\":\"11520\",\"16_User_2_Year_New_Price\":\"10388\",\"16_User_3_Year_Ori_Price\":\"17280\",\"16_User_3_Year_New_Price\":\"15588\",\"16_User_5_Year_Ori_Price\":\"28800\",\"16_User_5_Year_New_Price\":\"23088\",\"16_User_10_Year_Ori_Price\":\"57600\",\"16_User_10_Year_New_Price\":\"46088\",\"17_User_1_Year_Ori_Price\":\"6120\",\"17_User_1_Year_New_Price\":\"6120\",\"17_User_2_Year_Ori_Price\":\"12240\",\"17_User_2_Year_New_Price\":\"11088\",\"17_User_3_Year_Ori_Price\":\"18360\",\"17_User_3_Year_New_Price\":\"16588\",\"17_User_5_Year_Ori_Price\":\"30600\",\"17_User_5_Year_New_Price\":\"24588\",\"17_User_10_Year_Ori_Price\":\"61200\",\"17_User_10_Year_New_Price\":\"48988\",\"18_User_1_Year_Ori_Price\":\"6480\",\"18_User_1_Year_New_Price\":\"6480\",\"18_User_2_Year_Ori_Price\":\"12960\",\"18_User_2_Year_New_Price\":\"11688\",\"18_User_3_Year_Ori_Price\":\"19440\",\"18_User_3_Year_New_Price\":\"17588\",\"18_User_5_Year_Ori_Price\":\"32400\",\"18_User_5_Year_New_Price\":\"25988\",\"18_User_10_Year_Ori_Price\":\"64800\",\"18_User_10_Year_New_Price\":\"51888\",\"19_User_1_Year_Ori_Price\":\"6840\",\"19_User_1_Year_New_Price\":\"6840\",\"19_User_2_Year_Ori_Price\":\"13680\",\"19_User_2_Year_New_Price\":\"12388\",\"19_User_3_Year_Ori_Price\":\"20520\",\"19_User_3_Year_New_Price\":\"18588\",\"19_User_5_Year_Ori_Price\":\"34200\",\"19_User_5_Year_New_Price\":\"27388\",\"19_User_10_Year_Ori_Price\":\"68400\",\"19_User_10_Year_New_Price\":\"54788\",\"20_User_1_Year_Ori_Price\":\"7200\",\"20_User_1_Year_New_Price\":\"7200\",\"20_User_2_Year_Ori_Price\":\"14400\",\"20_User_2_Year_New_Price\":\"12988\",\"20_User_3_Year_Ori_Price\":\"21600\",\"20_User_3_Year_New_Price\":\"19588\",\"20_User_5_Year_Ori_Price\":\"36000\",\"20_User_5_Year_New_Price\":\"28888\",\"20_User_10_Year_Ori_Price\":\"72000\",\"20_User_10_Year_New_Price\":\"57688\"}");
            }

            // has() guards getString, which would throw JSONException for a missing key.
            if (jsonObject.has(key)){
                price = jsonObject.getString(key);
            }
            // The list price goes straight into the field and onto allMoneyOrig, so this view must
            // already be bound. When the key is missing, both keep their previous values.
            if (jsonObject.has(keyOrig)){
                origPrice = jsonObject.getString(keyOrig);
                allMoneyOrig.setText(origPrice);
            }

        }catch (JSONException e){
            // A parse failure is only logged; the method then returns whatever the local price
            // holds, normally "".
            e.printStackTrace();
        }
        // The local price shadows the field of the same name, so callers must assign the result
        // themselves, as every caller here does.
        return price;
    }

    /**
     * Finds each view by id and routes all taps to onClick. The watcher is attached last, so every
     * later setText on the count field triggers pricing through it.
     */
    private void bindViews() {
        titleBar = (TitleBarView) findViewById(R.id.titleBar);

        minusUserLayout = (LinearLayout) findViewById(R.id.minus_user);
        plusUserLayout = (LinearLayout) findViewById(R.id.plus_user);
        userNumInput = (EditText) findViewById(R.id.user_num);

        oneYearLayout = (LinearLayout) findViewById(R.id.one_year);
        twoYearLayout = (LinearLayout) findViewById(R.id.two_year);
        threeYearLayout = (LinearLayout) findViewById(R.id.three_year);
        fiveYearLayout = (LinearLayout) findViewById(R.id.five_year);

        allMoney = (TextView) findViewById(R.id.all_money);
        allMoneyOrig = (TextView) findViewById(R.id.all_money_orig);
        buyBtn = (Button) findViewById(R.id.buy_btn);

        minusUserImg = (ImageView) findViewById(R.id.minus_user_Img);
        plusUserImg = (ImageView) findViewById(R.id.plus_user_Img);

        // The two count buttons, the four year buttons and the buy button all share one listener,
        // and onClick tells them apart by view id.
        minusUserLayout.setOnClickListener(this);
        plusUserLayout.setOnClickListener(this);

        oneYearLayout.setOnClickListener(this);
        twoYearLayout.setOnClickListener(this);
        threeYearLayout.setOnClickListener(this);
        fiveYearLayout.setOnClickListener(this);

        buyBtn.setOnClickListener(this);

        userNumInput.addTextChangedListener(userNumWatcher);
    }

    /**
     * Runs after bindViews. Putting the session's user count into the field already fires the
     * watcher, which prices any non-empty text. The count is then read back and priced again for
     * the default one year.
     */
    private void initData() {
        titleBar.setTitle("购买确认");
        orderService = new OrderService(this);
        userNumInput.setText(AppSession.getInstance().getUserNum());
        // For example, a session count of "3" with selectedYears 1 looks up
        // "3_User_1_Year_New_Price", giving "1080" from the second table.
        selectedUsers = StringUtils.toInt(userNumInput.getText().toString());
        price = loadPrice(selectedYears,selectedUsers);
        allMoney.setText(price);
    }

    /**
     * Paints the chosen year button with circle_blue and the other three with circle_white. Any
     * value other than 1, 2, 3 or 5 leaves every background as it was.
     */
    private void updateYearButtons() {
        switch (selectedYears) {
            case 1:
                oneYearLayout
                        .setBackgroundResource(R.drawable.circle_blue);
                twoYearLayout
                        .setBackgroundResource(R.drawable.circle_white);
                threeYearLayout.setBackgroundResource(R.drawable.circle_white);
                fiveYearLayout
                        .setBackgroundResource(R.drawable.circle_white);
                break;
            case 2:
                oneYearLayout
                        .setBackgroundResource(R.drawable.circle_white);
                twoYearLayout
                        .setBackgroundResource(R.drawable.circle_blue);
                threeYearLayout.setBackgroundResource(R.drawable.circle_white);
                fiveYearLayout
                        .setBackgroundResource(R.drawable.circle_white);
                break;
            case 3:
                oneYearLayout
                        .setBackgroundResource(R.drawable.circle_white);
                twoYearLayout
                        .setBackgroundResource(R.drawable.circle_white);
                threeYearLayout.setBackgroundResource(R.drawable.circle_blue);
                fiveYearLayout
                        .setBackgroundResource(R.drawable.circle_white);
                break;
            case 5:
                oneYearLayout
                        .setBackgroundResource(R.drawable.circle_white);
                twoYearLayout
                        .setBackgroundResource(R.drawable.circle_white);
                threeYearLayout.setBackgroundResource(R.drawable.circle_white);
                fiveYearLayout
                        .setBackgroundResource(R.drawable.circle_blue);
                break;
            default:
                break;
        }
    }

    /**
     * Only ServerResponse data is acted on. A STATUS of "1" opens ProductOrderActivity with the
     * DATA fields. Any other status shows MSG, or Message when MSG is absent, and a reply without
     * STATUS shows Message.
     */
    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if (data instanceof ServerResponse) {
                JSONObject jsonObject = ((ServerResponse) data).getJson();
                // STATUS is compared as the string "1", so the server must send it as text for the
                // order screen to open.
                if (jsonObject.has("STATUS")) {// 响应正确
                    String dataStatus = jsonObject.getString("STATUS");
                    if ("1".equals(dataStatus)) {
                        JSONObject jsonObject2 = jsonObject
                                .getJSONObject("DATA");
                        // Each getString on DATA throws JSONException if its key is missing. The
                        // outer catch only logs that, and no screen opens.
                        Intent it = new Intent();
                        it.setClass(ProductSelectActivity.this,
                                ProductOrderActivity.class);
                        it.putExtra("userName",
                                jsonObject2.getString("userName"));
                        it.putExtra("proYears",
                                jsonObject2.getString("proYears"));
                        it.putExtra("proSum", jsonObject2.getString("proSum"));
                        it.putExtra("userNum", jsonObject2.getString("userNum"));
                        it.putExtra("ContactCode",
                                jsonObject2.getString("ContactCode"));

                        it.putExtra("order_id", jsonObject2.getString("order_id"));
                        it.putExtra("order_No", jsonObject2.getString("order_No"));
                        it.putExtra("endtime",jsonObject2.getString("endtime"));
                        // piList is optional and travels as the array's JSON text rather than as a
                        // parsed list.
                        if(jsonObject2.has("piList")){
                            it.putExtra("piList",jsonObject2.getJSONArray("piList").toString());
                        }

                        // This screen stays on the back stack beneath the order screen, since
                        // nothing here finishes it.
                        startActivity(it);
                    } else if (jsonObject.has("MSG")) {
                        alert(jsonObject.getString("MSG"));
                    } else if (jsonObject.has("Message")) {
                        alert(jsonObject.getString("Message"));
                    }
                } else {
                    alert(jsonObject.getString("Message"));
                }
                // Clearing the flag here lets the buy button send again, whether the order was
                // created or the server refused it.
                submitting = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every case that changes the count or the years ends the same way: it re-reads the count from
     * the field, looks up the price and writes it to allMoney.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.minus_user:
                // Read before the empty-field fallback below. An empty field therefore still gives
                // "" here, then becomes minUsers and falls into the at-minimum branch.
                String strCount = userNumInput.getText().toString();
                if (StringUtils.isEmpty(strCount)){
                    userNumInput.setText(""+minUsers);
                }

                // At the minimum, only the minus image is dimmed. Otherwise the count drops by
                // one; for example, "5" becomes "4" when minUsers is 3.
                if ( String.valueOf(minUsers).equals(userNumInput.getText().toString())) {
                    minusUserImg.setBackgroundResource(R.drawable.short_btn_false);
                } else {
                    // This setText fires the watcher, which already reprices. The lines after the
                    // branch then price the same count a second time.
                    userNumInput.setText("" + (StringUtils.toInt(strCount)-1));
                    if (userNumInput.getText().toString().equals("1")) {
                        minusUserImg
                                .setBackgroundResource(R.drawable.short_btn_false);
                    } else {
                        minusUserImg
                                .setBackgroundResource(R.drawable.short_btn_true);
                    }
                }
                // Reading back from the field, rather than reusing strCount, picks up the
                // empty-field fallback and the decrement alike.
                selectedUsers = StringUtils.toInt(userNumInput.getText().toString());
                price = loadPrice(selectedYears , selectedUsers);
                allMoney.setText(price);
                break;
            case R.id.plus_user:
                // Same shape as the minus case, mirrored against maxUsers.
                String strCountP = userNumInput.getText().toString();
                if (StringUtils.isEmpty(strCountP)){
                    userNumInput.setText(""+minUsers);
                }
                // At maxUsers, the plus image is dimmed and nothing else changes. For example,
                // "19" becomes "20" and the image switches to plus_btn_false at once.
                if ( (""+maxUsers).equals(userNumInput.getText().toString())) {
                    plusUserImg.setBackgroundResource(R.drawable.plus_btn_false);
                } else {
                    // Built from strCountP, which was read before the empty fallback. An empty
                    // field therefore becomes minUsers above, compares unequal to maxUsers, and is
                    // then overwritten here with toInt of "".
                    userNumInput.setText("" + (StringUtils.toInt(strCountP)+1));
                    if (userNumInput.getText().toString().equals(""+maxUsers)) {
                        plusUserImg
                                .setBackgroundResource(R.drawable.plus_btn_false);
                    } else {
                        plusUserImg
                                .setBackgroundResource(R.drawable.plus_btn_true);
                    }
                }
                selectedUsers = StringUtils.toInt(userNumInput.getText().toString());
                price = loadPrice(selectedYears , selectedUsers);
                allMoney.setText(price);
                break;
            // Each year case sets selectedYears, restyles the four buttons, then reprices with the
            // current count from the field. For example, 2 users and five years look up
            // "2_User_5_Year_New_Price", which is "2888" in the second table.
            case R.id.one_year:
                selectedYears = 1;
                // Restyling happens before pricing, so the highlight changes even when the lookup
                // returns "" and blanks the total.
                updateYearButtons();
                selectedUsers = StringUtils.toInt(userNumInput.getText().toString());
                price = loadPrice(selectedYears , selectedUsers);
                allMoney.setText(price);
                break;
            case R.id.two_year:
                selectedYears = 2;
                updateYearButtons();
                selectedUsers = StringUtils.toInt(userNumInput.getText().toString());
                price = loadPrice(selectedYears , selectedUsers);
                allMoney.setText(price);
                break;
            case R.id.three_year:
                selectedYears = 3;
                updateYearButtons();
                selectedUsers = StringUtils.toInt(userNumInput.getText().toString());
                price = loadPrice(selectedYears , selectedUsers);
                allMoney.setText(price);
                break;
            case R.id.five_year:
                selectedYears = 5;
                updateYearButtons();
                selectedUsers = StringUtils.toInt(userNumInput.getText().toString());
                price = loadPrice(selectedYears , selectedUsers);
                allMoney.setText(price);
                break;
            // The submitting check comes first, so only the first tap before handle clears the
            // flag sends an order.
            case R.id.buy_btn:
                // Guards against submitting the order twice while a request is pending
                if (!submitting) {
                    submitting = true;
                    try {
                        // Sends the raw field text as the user count, the years as a string, and
                        // the price text now shown in allMoney. The amount ordered is therefore
                        // whatever the last lookup displayed.
                        orderService.createOrder(AppSession.getInstance().getUserId(),
                                AppSession.getInstance().getContactCode(), userNumInput
                                        .getText().toString(), selectedYears
                                        + "", allMoney.getText().toString(),
                                getString(R.string.order_url));
                    } catch (JSONException e) {
                        // A JSONException from building the request is only logged here.
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets mustLogin to false before the base onCreate runs. It then reads the session's user
     * count as minUsers, shows the allowed range, binds the views and loads the first price, in
     * that order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mustLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_select);
        // Integer.parseInt throws NumberFormatException when the session count is empty or not a
        // number, which stops the screen from opening.
        minUsers = Integer.parseInt(AppSession.getInstance().getUserNum());
        TextView tv_pay_tip = (TextView) findViewById(R.id.tv_pay_tip);
        // For a session count of 3, the tip shows the range 3-20.
        tv_pay_tip.setText("您可以选择的用户数量为"+minUsers+"-"+maxUsers);
        // Must precede initData, which writes into allMoney and, through loadPrice, into
        // allMoneyOrig.
        bindViews();
        initData();
    }

    /** The user count typed by hand: kept within minUsers..maxUsers, and the price follows it. */
    static class UserNumWatcher implements TextWatcher {
        /**
         * Held explicitly because the class is static. Every field the watcher reads or writes
         * belongs to this activity.
         */
        private final ProductSelectActivity activity;

        UserNumWatcher(ProductSelectActivity activity) {
            this.activity = activity;
        }

        /**
         * Both the before and during hooks are empty; pricing waits until the edit is complete, in
         * afterTextChanged.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs for typing and for every setText on the count field, including those made by
         * onClick and initData.
         */
        @Override
        public void afterTextChanged(android.text.Editable s) {
            // Skips empty text, so clearing the field leaves the previous price shown. It also
            // skips any call made before allMoney is bound.
            if (StringUtils.isEmpty(s.toString()) || activity.allMoney == null)
                return;
            int users = StringUtils.toInt(s.toString());
            // A value above the maximum is replaced with maxUsers. The replace fires this method
            // again, and that nested call prices the clamped count; for example, typing "25" ends
            // with "20" priced.
            if (users > activity.maxUsers) {
                s.replace(0, s.length(), "" + activity.maxUsers);
                return;
            }
            // Counts up to maxUsers are stored and priced as typed, with the year part taken from
            // the activity's current selection.
            activity.selectedUsers = users;
            activity.price = activity.loadPrice(activity.selectedYears, users);
            activity.allMoney.setText(activity.price);
        }
    }
}
