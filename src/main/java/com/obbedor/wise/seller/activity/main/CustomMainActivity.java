/*
 * Runs the seller app's home screen. On create and on restart it sends a set of server queries,
 * and handle() routes each reply to the sales summary, configuration flags, red dots and badges.
 * The quick-menu list is rebuilt each time the in/out state reply succeeds: entries are filtered
 * by menu id, account type and admin status, then filled from the local_menu table with a
 * parent-group header, badge, icon and add button. A sliding side menu shows the user name and an
 * offline-data count, which a timer refreshes every 500 ms on the UI thread until the activity
 * finishes or is destroyed. Back closes the side menu first; otherwise a second press within two
 * seconds clears the database and ends the process.
 */
package com.obbedor.wise.seller.activity.main;

import com.obbedor.app.core.common.IntentActions;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.MobilePayService;
import com.obbedor.wise.seller.views.MainTopBarView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Much of the state used here (menu ids, unread counts, red-dot flags, slidingMenu, menuroot,
 * suffix, state) is inherited from BaseActivity. This class reads and writes that state through
 * the request/reply cycle in handle().
 */
public class CustomMainActivity extends BaseActivity {

    /**
     * Offline-data badge inside the side menu. It is looked up only after initSlideMenu assigns
     * menuroot, and refreshOfflineDataCount writes to it from the timer.
     */
    TextView offlineCountView = null;
    /**
     * Sends the sales-summary and last-money-record queries, whose replies handle() matches by the
     * actions ACT_Main_QuerySaleForMain and ACT_Main_QueryLastMoneyRecord.
     */
    BorrowInService quickMenuLoader = null;
    /**
     * Stays true until the first ACT_QUERY_SOB_STATE reply, so the sync prompt in handleSobState
     * is considered at most once per activity instance.
     */
    private boolean firstLoad = true;
    MainTopBarView topBar = null;
    /**
     * The four sales-summary views hold the integer part of the amount, the decimal part with its
     * dot, the unit, and the sale count. The decimal and unit views are hidden when the summary
     * query fails.
     */
    private TextView salesIntegerView = null;
    private TextView salesDecimalView = null;
    private TextView salesUnitView = null;
    private TextView salesCountView = null;

    boolean exitPrompted = false; //是否在退出的时候提示
    boolean menuLoaded = false; //快捷菜单是否加载
    /**
     * Sends the pay-end state query, which is used only for account type 2.
     */
    private MobilePayService payStateLoader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place when the base class's
        // onCreate runs.
        mustLogin = true;
        super.onCreate(savedInstanceState);
        payStateLoader = new MobilePayService(this);
        // For account type 2 only, the cached pay-end state is read first, defaulting to 1 when
        // nothing is stored under the user id plus PayEndStatus. A fresh query is then sent, and
        // its reply overwrites payEndState in handle().
        if(2 == PermissionUtil.getAccountType())
        {
            payEndState = PermissionUtil.getInt(this,AppSession.getInstance().getUserId() + "PayEndStatus",1);
            try {
                payStateLoader.queryPayEndState(JoyinWiseApplication.salePayUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setContentView(R.layout.custom_main_activity);

        // These lookups need the layout set just above; before setContentView, findViewById would
        // find nothing.
        salesIntegerView = (TextView)findViewById(R.id.tv_xiaoshou_first);
        salesDecimalView = (TextView)findViewById(R.id.tv_xiaoshou_second);
        salesUnitView = (TextView)findViewById(R.id.tv_xiaoshou_third);
        salesCountView = (TextView)findViewById(R.id.tv_sale_count);

        // Both calls are keyed by the device id: one requests the activity list, whose reply
        // drives the red dots in handle(), and the other uploads device info.
        AppRecommendService appRecommendService = new AppRecommendService(this);
        String deviceId = ToastUtil.getDeviceId((Context)this);
        try{
            appRecommendService.queryActivityList(deviceId);
            appRecommendService.uploadDeviceInfo(deviceId);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // The sales block is made visible only with view permission on the sale menu; otherwise it
        // keeps its layout visibility.
        if (PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PERMISSION_VIEW)) {
            findViewById(R.id.ll_sale).setVisibility(View.VISIBLE);
        }
        topBar = (MainTopBarView) findViewById(R.id.top);
        topBar.setTitle("首页");


        //是否允许全平台查询
        if(PermissionUtil.getOverallSearchScope().length() > 0) {
            // Three cases are possible. A non-empty overall search scope enables overall search
            // and leaves the barcode button as it is. View permission on 120101 or 120102 enables
            // search but hides the barcode. Otherwise both are off.
            topBar.setOverallSearch(true);
        } else if (PermissionUtil.hasPermission("120101",PermissionUtil.PERMISSION_VIEW) || PermissionUtil.hasPermission("120102",PermissionUtil.PERMISSION_VIEW)) {
            topBar.setOverallSearch(true);
            topBar.setBarcodeVisiable(false);
        } else {
            topBar.setOverallSearch(false);
            topBar.setBarcodeVisiable(false);
        }

        // A successful reply fills the four sales views; a failed one shows the no-data text
        // instead.
        quickMenuLoader = new BorrowInService(this);
        try {
            quickMenuLoader.querySaleForMain();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //初始化侧边栏菜单
        initSlideMenu();

        // menuroot is assigned only inside initSlideMenu, so this lookup must follow that call.
        // initSlideMenu in turn uses topBar, which is why topBar is found first.
        offlineCountView = (TextView) menuroot.findViewById(R.id.data_num);
        // The first run is immediate (delay 0), then it repeats every 500 ms. It must come after
        // offlineCountView is set, because the task writes to that view. Field initializers create
        // refreshTimer and refreshTask before onCreate runs.
        refreshTimer.schedule(refreshTask, 0,500); // enable refresh service

        queryConfigs();
    }

    /**
     * Sends three configuration queries: serial number management, price decimal places and the
     * in/out state. A successful in/out reply triggers loadQuickMenus, so each call here leads to
     * a rebuild of the quick-menu list.
     */
    final void queryConfigs() {
        //是否开启了商品序列号管理
        queryIsOpenSn();

        //获取价格小数位数配置项
        queryDecimalNum();
        queryIOState();
    }

    /**
     * 侧边栏初始化
     */
    private void initSlideMenu() {
        // Creates the left sliding menu and keeps its root view; every other side-menu lookup in
        // this class goes through menuroot.
        slidingMenu = initMainSlidingMenu(R.layout.custom_main_sliding_menu, SlidingMenu.LEFT);
        menuroot = slidingMenu.getMenu();

        findViewById(R.id.ll_first).setOnClickListener(new MenuToggleListener(this));

        //联系客服
        if(StringUtils.isNotEmpty(AppSession.getInstance().getExclusiveService()))
        {
            // The label text depends on whether an exclusive service contact is set in the
            // session.
            TextView serviceText = (TextView)menuroot.findViewById(R.id.main_sliding_menu_service_text);
            serviceText.setText("专属客服");
        }
        else
        {
            TextView serviceText = (TextView)menuroot.findViewById(R.id.main_sliding_menu_service_text);
            serviceText.setText("联系客服");
        }
        menuroot.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(new SettingClickListener(this));
        // A view keeps only one click listener, so this MenuToggleListener replaces the
        // one set above.
        findViewById(R.id.ll_first).setOnClickListener(new MenuToggleListener(this));

        String userName = AppSession.getInstance().getUserName();

        // For account type 1, the account name is added in parentheses: user "A" with account "B"
        // shows "A(B)".
        if(PermissionUtil.getAccountType() == 1)
        {
            userName += ("("+AppSession.getInstance().getAccountName() + ")");
        }

        // 设置用户名
        ((TextView) menuroot.findViewById(R.id.sliding_username)).setText(userName);

        // Both red dots are restored from flags stored per suffix. The activity-list reply in
        // handle() rewrites the same flags and repeats this display logic.
        if (PermissionUtil.getBoolean(this, "IsShowedRedDotMain"+suffix, false))
            topBar.setRedDotVisibility(true);
        else
            topBar.setRedDotVisibility(false);

        if (PermissionUtil.getBoolean(this, "IsShowedRedDotSlideMenu"+suffix, false))
            menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
        else
            menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
    }

    /**
     * Called from onStart and every 500 ms from RefreshTimerTask on the UI thread. A count of 0 or
     * less hides the badge; 1 to 9 uses the single-digit background; 10 to 99 uses the wider one;
     * 100 or more uses the wider one with the text 99+ (150 shows 99+). It also updates the last
     * sync time text.
     */
    final void refreshOfflineDataCount() {
        int count = DBHelper.getOffLineDataCountExLogs();

        offlineCountView.setText(count + "");
        if (count <= 0) {
            offlineCountView.setVisibility(View.GONE);
        } else if (count > 0 && count < 10) {
            offlineCountView.setVisibility(View.VISIBLE);
            offlineCountView.setBackgroundResource(R.drawable.one_num_bg);
        } else if (count >= 10 && count < 100) {
            offlineCountView.setVisibility(View.VISIBLE);
            offlineCountView.setBackgroundResource(R.drawable.more_num_bg);
        } else {
            offlineCountView.setVisibility(View.VISIBLE);
            offlineCountView.setBackgroundResource(R.drawable.more_num_bg);
            offlineCountView.setText("99+");
        }

        ((TextView) menuroot.findViewById(R.id.success_time)).setText(ToastUtil.getLastSyncTime());
    }

    /**
     * Parent menu name of the previous quick-menu entry, used to add a group header only when the
     * parent changes. It persists between builds, and onRestart clears it before queryConfigs
     * triggers a rebuild.
     */
    private String lastParentMenuName = "";

    /**
     * View of the quick-menu entry whose MenuType is 3. refreshReceivePayRedDot toggles its red
     * dot and does nothing while this is null.
     */
    private View receivePayMenuView = null;

    /**
     * Rebuilds the quick-menu list from the session's menu array. Entries are expected to be
     * grouped by parent: a header is added whenever the parent name changes, so a parent appearing
     * in two separate runs gets two headers.
     */
    private void loadQuickMenus() {
        JSONArray sparcesMenus = AppSession.getInstance().getQuickMenus();

        LinearLayout menuList = (LinearLayout) this.findViewById(R.id.quick_menu_list);

        // Clearing first makes each rebuild replace the list instead of appending to it.
        menuList.removeAllViews();
        JSONObject menuData;

        try {
            int count = sparcesMenus.length();

            for (int i = 0; i < count; i++) {
                String menuId = sparcesMenus.getJSONObject(i).getString("MenuId");

                // Three tests must all pass. First, the id must be on the list; && binds tighter
                // than ||, so 130101, like 100200, passes only for admins. Second, 100306, 100100,
                // 100200 and clearanceMenuId are dropped for account type 2. Third,
                // clearanceMenuId is dropped when clearance is disabled. Example: 100306 fails for
                // account type 2 and passes for type 1. clearanceMenuId appears at all only if it
                // equals a listed id.
                if (("100100".equals(menuId)
                        || ("100200".equals(menuId) && AppSession.getInstance().isAdmin())

                        || "100101".equals(menuId)
                        || "100102".equals(menuId)
                        || "100201".equals(menuId)
                        || "100202".equals(menuId)

                        || "100305".equals(menuId)
                        || "100306".equals(menuId)

                        || "100307".equals(menuId)
                        || "100308".equals(menuId)

                        || "110101".equals(menuId)
                        || "110102".equals(menuId)
                        || "110201".equals(menuId)
                        || "110202".equals(menuId)

                        || "110203".equals(menuId) // 资金流水

                        || "110204".equals(menuId)
                        || "120101".equals(menuId)
                        || "120102".equals(menuId)

                        || "140101".equals(menuId)
                        || "140104".equals(menuId)
                        || "140201".equals(menuId)

                        || "130102".equals(menuId)
                        || "130103".equals(menuId)
                        || "130101".equals(menuId)
                        && AppSession.getInstance().isAdmin()
                        || "130201".equals(menuId)
                        || "130202".equals(menuId)
                        || "130203".equals(menuId)

                        || "100301".equals(menuId)
                        || "100302".equals(menuId)
                        || "110205".equals(menuId)
                )
                        && (!("100306".equals(menuId)
                        || "100100".equals(menuId)
                        || "100200".equals(menuId)
                        || clearanceMenuId.equals(menuId)
                )
                        || PermissionUtil.getAccountType() != 2
                )
                        && !(!AppSession.getInstance().isClearanceEnabled() && clearanceMenuId.equals(menuId))
                )
                {
                    // One join reads the entry's details and its parent's name. Single quotes in
                    // the id are doubled so the id stays one SQL string literal.
                    menuData = DbConfig.queryForJson("select a.MenuId,a.MenuName,a.MenuIcon,a.MenuType,a.MenuDetail,a.ListAct,a.NewAct,a.CanAdd,b.MenuName ParentMenuName from local_menu a left join local_menu b on a.ParentId=b.MenuId where a.MenuId = '" + menuId.replace("'", "''") + "'", null);

                    String parentMenuName = menuData.getString("ParentMenuName");

                    // A header is added for the first entry of a build (empty last name) and
                    // whenever the parent changes.
                    if (StringUtils.isEmpty(lastParentMenuName) || !lastParentMenuName.equals(parentMenuName)) {
                        View menuHeader = getLayoutInflater().inflate(R.layout.main_menu_header, null);
                        TextView headText = (TextView) menuHeader.findViewById(R.id.Head_Name);
                        headText.setText(parentMenuName);
                        menuList.addView(menuHeader);
                    }
                    lastParentMenuName = parentMenuName;
                    final int menuType = menuData.getInt("MenuType");
                    final String menuName = menuData.getString("MenuName");
                    final String listAct = menuData.getString("ListAct");
                    final String newAct = menuData.getString("NewAct");

                    View menuView = getLayoutInflater().inflate(R.layout.main_quick_menu, null);

                    //如果当前为收付款项
                    if(3 == menuType)
                        receivePayMenuView = menuView;

                    // Unread badge for the out and in menus, using counts from the last in/out
                    // reply. Counts over 99 show 99+, so 120 shows "99+" and 7 shows "7". Other
                    // entries, and zero counts, hide the badge.
                    TextView tvNotReadCount = (TextView) menuView.findViewById(R.id.data_num);
                    if (outMenuId.equals(menuId) && out_not_read > 0) {
                        tvNotReadCount.setVisibility(View.VISIBLE);
                        if (out_not_read > 99) {
                            tvNotReadCount.setText("99+");
                            tvNotReadCount.setBackgroundResource(R.drawable.more_num_bg);
                        } else {
                            tvNotReadCount.setBackgroundResource(R.drawable.one_num_bg);
                            tvNotReadCount.setText(out_not_read + "");
                        }
                    } else if (inMenuId.equals(menuId) && in_not_read > 0) {
                        tvNotReadCount.setVisibility(View.VISIBLE);
                        if (in_not_read > 99) {
                            tvNotReadCount.setText("99+");
                            tvNotReadCount.setBackgroundResource(R.drawable.more_num_bg);
                        } else {
                            tvNotReadCount.setBackgroundResource(R.drawable.one_num_bg);
                            tvNotReadCount.setText(in_not_read + "");
                        }
                    } else {
                        tvNotReadCount.setVisibility(View.GONE);
                    }

                    // MenuIcon is a number that ToastUtil.getMenuIconRes maps to a drawable
                    // resource.
                    ImageView menuIcon = (ImageView) menuView.findViewById(R.id.quick_menu_icon);

                    int icon = menuData.getInt("MenuIcon");
                    int resId = ToastUtil.getMenuIconRes(icon);
                    menuIcon.setImageResource(resId);
                    ((TextView) menuView.findViewById(R.id.quick_menu_title)).setText(menuName);

                    // Keeps the content text views of the sale, funds-flow and purchase entries so
                    // the last-money-record reply can write into them. That reply makes them
                    // visible even when the MenuDetail check below hid them.
                    if(saleMenuId.equals(menuId)){ //销售单
                        recentSaleView = (TextView) menuView.findViewById(R.id.quick_menu_content);
                    } else if("110203".equals(menuId)) { //资金流水
                        recentFundsView = (TextView) menuView.findViewById(R.id.quick_menu_content);
                    } else if(buyMenuId.equals(menuId)){ //进货单
                        recentBuyView = (TextView) menuView.findViewById(R.id.quick_menu_content);
                    }

                    if (StringUtils.isNotEmpty(menuData.getString("MenuDetail"))) {

                        ((TextView) menuView.findViewById(R.id.quick_menu_content)).setText(menuData
                                .getString("MenuDetail"));
                    } else {
                        menuView.findViewById(R.id.quick_menu_content).setVisibility(View.GONE);
                    }

                    // The add button needs CanAdd non-zero plus at least one of the add, edit,
                    // save or submit permissions on that menu.
                    if (menuData.getInt("CanAdd") != 0
                            && (PermissionUtil.hasPermission(menuId, PermissionUtil.PERMISSION_ADD)
                            || PermissionUtil.hasPermission(menuId, PermissionUtil.PERMISSION_EDIT)
                            || PermissionUtil.hasPermission(menuId, PermissionUtil.PERMISSION_SAVE)
                            || PermissionUtil.hasPermission(menuId, PermissionUtil.PERMISSION_SUBMIT))) {

                        menuView.findViewById(R.id.quick_menu_add).setVisibility(View.VISIBLE);
                        menuView.findViewById(R.id.quick_menu_add_btn).setOnClickListener(new QuickMenuAddListener(this, newAct, menuId, menuType));
                    } else {
                        menuView.findViewById(R.id.quick_menu_add).setVisibility(View.GONE);
                    }
                    // Tapping the row opens the list screen named by ListAct.
                    menuView.findViewById(R.id.quick_menu_main).setOnClickListener(new QuickMenuClickListener(this, listAct, menuId, menuType));

                    menuList.addView(menuView);
                }

            }
        } catch (Exception e) {
        }

        // These calls sit after the try block, so they run even when an entry throws; the loop
        // then stops early, keeping only the entries added before it. The receive-pay query goes
        // last, after receivePayMenuView is known, because its reply redraws that view's red dot.
        this.queryLastRecord();
        menuLoaded = true;
        quereyReceivePayState();
    }

    /**
     * Queries the last money record for the session's company; the reply fills the recent sale,
     * purchase and funds-flow texts.
     */
    private void queryLastRecord() {
        try {
            quickMenuLoader.queryLastMoneyRecord(AppSession.getInstance().getCompanyId());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Exit takes two presses. The first call shows a toast and asks exitHandler to clear
     * exitPrompted after 2000 ms. A second call within that window clears the database, sends the
     * user to the home screen, finishes each activity in activityList and ends the process.
     */
    public void confirmExit() {
        if (!exitPrompted) {
            exitPrompted = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            DBHelper.clearDB();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            for (int i = 0; i < activityList.size(); i++) {
                ((Activity) activityList.get(i)).finish();
            }
            System.exit(0);
            isLogin = false;
        }
    }

    /**
     * Delayed messages sent here reach ExitMessageHandler, which resets exitPrompted.
     */
    Handler exitHandler = new ExitMessageHandler(this);

    // 延时消息到达后重置退出提示
    private static class ExitMessageHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while a delayed message is still
         * queued; in that case the message is ignored.
         */
        private final WeakReference<CustomMainActivity> mActivity;

        public ExitMessageHandler(CustomMainActivity activity) {
            mActivity = new WeakReference<CustomMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            CustomMainActivity mainAct = mActivity.get();
            if (mainAct != null) {
                mainAct.exitPrompted = false;
            }
        }
    }

    /**
     * Stores the state from the reply's data. Only on the first reply for this instance, the sync
     * dialog is shown, and only when LoginActivity.login_flag is false, sync prompting is enabled
     * and no data has been synced yet.
     */
    public void handleSobState(ServerResponse sr) throws JSONException {
        JSONObject jObj = sr.getData();
        state = jObj.getInt(ServerResponse.DATA);
        if (firstLoad) {
            firstLoad = false;

            if (!LoginActivity.login_flag && JoyinWiseApplication.isSyncPromptEnabled() && !ToastUtil.hasSyncedData()) {
                showSynDataDialog();
            }
        }
    }

    //最近销售额view
    private TextView recentSaleView = null;
    //最近一笔资金流水
    private TextView recentFundsView = null;
    //最近采购额view
    private TextView recentBuyView = null;

    /**
     * 显示收付款未读红点
     */
    public void refreshReceivePayRedDot() {
        // The red dot shows only when all three conditions hold: the user has not closed it in
        // preferences, an overdue receive-pay item was reported, and receive-pay reminders are
        // enabled in the session. If any is false, the dot is hidden.
        if (receivePayMenuView != null) {
            boolean canShowRedDot = !PermissionUtil.getBoolean(baseContext, AppConstants.RECEIVE_PAY_RED_DOT_CLOSED, false);
            if (canShowRedDot && hasNoReadReceivePay)
                canShowRedDot = true;
            else
                canShowRedDot = false;
            if (canShowRedDot && AppSession.getInstance().isReceivePayRemindEnabled())
                canShowRedDot = true;
            else
                canShowRedDot = false;
            View tempView = receivePayMenuView.findViewById(R.id.im_no_read_red_dot);
            if (canShowRedDot)
                tempView.setVisibility(View.VISIBLE);
            else
                tempView.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches every server reply. Successful replies are matched by action name; a failed reply
     * affects only the sales summary. A JSONException skips the rest of that reply and is printed,
     * but super.handle still runs for every object.
     */
    @Override
    public void handle(Object obj, MessageType msgType) {
        try {
            if (obj instanceof ServerResponse) {
                ServerResponse sr = (ServerResponse) obj;
                JSONObject jsonResult = sr.getData();

                if (jsonResult.getBoolean(ServerResponse.IS_SUCCESS)) {
                    if (ActionConstants.ACT_QUERY_SOB_STATE.equals(sr.getAction())) {
                        this.handleSobState(sr);
                    } else if ("ACT_Config_Sn".equals(sr.getAction())) {
                        JSONObject jo = sr.getData();

                        // Defaults to 0 when ConfigValue is missing or unreadable, which turns
                        // serial numbers off. Values other than 0 and 1 leave isOpenSn unchanged.
                        int configVal = 0;
                        //配置信息
                        try {
                            configVal = jo.getJSONObject("Data").getInt("ConfigValue");
                        } catch (Exception e) {
                        }

                        if (configVal == 0) {
                            isOpenSn = false;
                        } else if (configVal == 1) {
                            isOpenSn = true;
                        }
                    } else if (ActionConstants.ACT_RESET_STATE.equals(sr.getAction())) {
                        // A reset reply forces the state to 1, both here and in the session.
                        state = 1;
                        AppSession.getInstance().setState(state);
                    } else if ("ACT_Main_QuerySaleForMain".equals(sr.getAction())) {

                        JSONObject jo = sr.getData();
                        JSONObject jRes = jo.getJSONObject(ServerResponse.DATA);

                        // The decimal and unit views are shown again because an earlier failed
                        // reply may have hidden them.
                        salesDecimalView.setVisibility(View.VISIBLE);
                        salesUnitView.setVisibility(View.VISIBLE);


                        String SalesAmt = jRes.getString("SalesMoney");
                        String SalesCount = jRes.getString("SalesItems");

                        SalesAmt = StringUtils.formatMoney(SalesAmt);

                        // The formatted amount is split at its first dot: for 1234.50, the integer
                        // view gets 1234 and the decimal view gets .50, dot included. This expects
                        // formatMoney to return text containing a dot.
                        salesIntegerView.setText(SalesAmt.substring(0,SalesAmt.indexOf(".")));
                        salesDecimalView.setText(SalesAmt.substring(SalesAmt.indexOf(".")));
                        salesCountView.setText(SalesCount + "笔");

                    } else if ("ACT_SysConfig_PriceDecimalDigits".equals(sr.getAction())) {
                        JSONObject jObject = sr.getData();
                        int ConfigValue = jObject.getJSONObject("Data").getInt("ConfigValue");
                        // Values below 2 are raised to 2, so 0 becomes 2 and 4 stays 4.
                        if(ConfigValue >= 2)
                        {
                            MoneyDecimalDigits = ConfigValue;
                        }
                        else
                        {
                            MoneyDecimalDigits = 2;
                        }
                    } else if (ActionConstants.ACT_QUERY_IO_STATE.equals(sr.getAction())) {

                        // Parse errors here are swallowed, leaving any field not yet reached at
                        // its old value. loadQuickMenus runs either way, so the badges use
                        // whatever counts are stored.
                        try {
                            JSONObject resJson = sr.getData();
                            resJson = resJson.getJSONObject(ServerResponse.DATA);
                            IsOpenIO = resJson.getInt("IsOpenIO");

                            JSONObject OutJson = resJson.getJSONObject("IOOut");
                            out_not_read = OutJson.getInt("Count");
                            last_read_out_list_time = OutJson.getString("LastDate");

                            JSONObject InJson = resJson.getJSONObject("IOIn");
                            in_not_read = InJson.getInt("Count");
                            last_read_in_list_time = InJson.getString("LastDate");

                            // hasNoReadIO is true when either count is non-zero; for example, out
                            // 0 and in 3 gives true.
                            if (out_not_read == 0 && in_not_read == 0) { // all read or not
                                hasNoReadIO = false;
                            } else {
                                hasNoReadIO = true;
                            }

                        } catch (Exception exception) {
                        }

                        loadQuickMenus();
                    } else if ("ACT_Main_QueryLastMoneyRecord".equals(sr.getAction())) { //最近新增单据信息
                        JSONObject mBean = sr.getData().getJSONObject(ServerResponse.DATA);
                        // Each text is updated only if loadQuickMenus captured its view and the
                        // reply has the matching key; a missing key leaves the text as it was.
                        if (recentSaleView != null && mBean.has("SaleAmt")) {
                            String recentSaleAmt = StringUtils.formatAmount(mBean.getString("SaleAmt"));
                            recentSaleView.setText("最近新增销售" + recentSaleAmt);
                            recentSaleView.setVisibility(View.VISIBLE);
                        }
                        if (recentBuyView != null && mBean.has("BuyAmt")) {
                            String recentBuyAmt = StringUtils.formatAmount(mBean.getString("BuyAmt"));
                            recentBuyView.setText("最近新增进货" + recentBuyAmt);
                            recentBuyView.setVisibility(View.VISIBLE);
                        }
                        if (recentFundsView != null && mBean.has("FundsFlow")) {
                            JSONObject recentFund = mBean.getJSONObject("FundsFlow");
                            String recentFundName = recentFund.getString("BusiName");
                            String lastAmt = StringUtils.formatAmount(recentFund.getString("LastAmt"));
                            recentFundsView.setText("最近一笔:" + recentFundName + lastAmt);
                            recentFundsView.setVisibility(View.VISIBLE);
                        }
                    } else if ("SystemConfig.GetActivityList".equals(sr.getAction())) { //活动红点提示
                        JSONObject mBean = sr.getData();
                        JSONObject resJson = mBean.getJSONObject(ServerResponse.DATA);
                        JSONArray dataList = resJson.getJSONArray("Data");

                        // Only the first activity is checked, with its id plus suffix compared to
                        // the stored ActivityId. A new id turns on the slide-menu, main and
                        // app-recommend red dots; the same id turns off only the main one. The id
                        // is then stored, and both visible dots are redrawn from the flags.
                        if (dataList != null && dataList.length() > 0) {
                            final JSONObject json = dataList.getJSONObject(0);

                            String activityId = PermissionUtil.getJsonString(json, "ActivityId");

                            activityId +=suffix;
                            //如果是新活动
                            if (!activityId.equals(PermissionUtil.getString(this, "ActivityId"))) {
                                PermissionUtil.putBoolean(this, "IsShowedRedDotSlideMenu"+suffix, true);
                                PermissionUtil.putBoolean(this, "IsShowedRedDotMain"+suffix, true);
                                PermissionUtil.putBoolean(this, "IsShowedRedDotAppRecommend"+suffix, true);
                            } else {
                                PermissionUtil.putBoolean(this, "IsShowedRedDotMain"+suffix, false);
                            }
                            PermissionUtil.putString(this, "ActivityId", activityId);

                            if (PermissionUtil.getBoolean(this, "IsShowedRedDotMain"+suffix, false))
                                topBar.setRedDotVisibility(true);
                            else
                                topBar.setRedDotVisibility(false);

                            if (PermissionUtil.getBoolean(this, "IsShowedRedDotSlideMenu"+suffix, false))
                                menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
                            else
                                menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
                        }
                    } else if (MobilePayService.ACT_QUERY_PAY_END_STATE.equals(sr.getAction())) {
                        JSONObject mBean = sr.getData();
                        mBean = mBean.getJSONObject("Data");
                        payEndDate = mBean.getString("PayEndDate");
                        payEndState = mBean.getInt("PayEndState");
                        PermissionUtil.putInt(this, AppSession.getInstance().getUserId() + "PayEndDate", payEndState);
                    } else if (ActionConstants.ACT_QUERY_RECEIVE_PAY_STATE.equals(sr.getAction())){ //是否有过期收款又没收款的
                        JSONObject jObject = sr.getData();
                        // IsOverDue sets hasNoReadReceivePay, and the red dot is redrawn at once.
                        hasNoReadReceivePay = jObject.getJSONObject(ServerResponse.DATA).getBoolean("IsOverDue");
                        refreshReceivePayRedDot();
                    }
                } else {
                    // A failed sales-summary reply hides the decimal and unit views and shows the
                    // no-data message in both texts. Other failed replies are not handled here.
                    if ("ACT_Main_QuerySaleForMain".equals(sr.getAction())) {
                        salesDecimalView.setVisibility(View.GONE);
                        salesUnitView.setVisibility(View.GONE);
                        salesIntegerView.setText("暂无数据");
                        salesCountView.setText("暂无数据");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.handle(obj, msgType);
    }


    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on each return to the screen, so the logo, account label and note follow
        // the current session.
        Bitmap bitmap = ToastUtil.getLogoBitmap(this);
        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.setImageBitmap(bitmap);

        // The demo login, matched against the show_username string, shows the demo label. A
        // non-formal account that is not type 2 shows the trial label. Otherwise the label is
        // hidden.
        TextView accountType = (TextView) menuroot.findViewById(R.id.account_type);
        //演示账号显示"演示账户"
        if (AppSession.getInstance().getLoginName().equals(getResources().getString(R.string.show_username))) {
            accountType.setText("演示账户");
        } else if (!AppSession.getInstance().isFormal() && 2 != PermissionUtil.getAccountType()) {
            accountType.setText("试用");
        } else {
            accountType.setVisibility(View.GONE);
        }

        // The note block is only ever made visible here, never hidden again, so it stays shown
        // once a note has been set.
        if (StringUtils.isNotEmpty(AppSession.getInstance().getNote())) {
            findViewById(R.id.ll_note).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.note)).setText(AppSession.getInstance().getNote());
        }

        // The state is requested on every start, but only the first reply can trigger the sync
        // prompt (see firstLoad).
        querySOBState();

        refreshOfflineDataCount();
    }

    /**
     * Back closes an open side menu and consumes the key; otherwise it calls confirmExit and
     * returns false. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
                flag = true;
            } else {
                this.confirmExit();
                flag = false;
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    /**
     * Runs before onStart when the activity returns from the stopped state. It refreshes the sales
     * summary, and resetting lastParentMenuName before queryConfigs lets the rebuilt quick-menu
     * list start with a header.
     */
    @Override
    protected void onRestart() {
        try {
            quickMenuLoader.querySaleForMain();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        lastParentMenuName = "";
        queryConfigs();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This does nothing until the quick menus are built, because receivePayMenuView is still
        // null before then.
        refreshReceivePayRedDot(); //显示收付款未读标识
    }

    @Override
    public void onDestroy() {
        // Stops the 500 ms refresh; otherwise the Timer thread would keep running and keep the
        // activity referenced through refreshTask.
        refreshTimer.cancel();
        super.onDestroy();
    }

    /**
     * Created with each activity instance, so each instance has its own Timer thread.
     */
    Timer refreshTimer = new Timer();

    /**
     * RefreshTimerTask holds a strong reference to this activity until the timer is cancelled.
     */
    TimerTask refreshTask = new RefreshTimerTask(this);

    private Button actionButton = null;

    private int pageNumber = 1;
    private int pageSize = 1;

    /**
     * 首页左上角：打开/收起侧滑菜单
     */
    static class MenuToggleListener implements View.OnClickListener {
        /**
         * Toggles the side menu; initSlideMenu attaches it to the top-left area of the home
         * screen.
         */
        CustomMainActivity activity;

        MenuToggleListener(CustomMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.slidingMenu.toggle();
        }
    }

    /**
     * 侧滑菜单的“设置”：清除设置的红点后打开设置
     */
    static class SettingClickListener implements View.OnClickListener {
        /**
         * The flag is cleared in preferences for the current suffix, not just on screen, so the
         * dot stays off the next time initSlideMenu reads it.
         */
        CustomMainActivity activity;

        SettingClickListener(CustomMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            PermissionUtil.putBoolean(activity, "IsShowedRedDotSlideMenu" + suffix, false);
            activity.menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
            activity.startActivity(new Intent(IntentActions.SETTINGS));
        }
    }

    /**
     * 快捷菜单的“新增”：打开新增界面
     */
    static class QuickMenuAddListener implements View.OnClickListener {
        CustomMainActivity activity;
        String newAct;
        String menuId;
        int menuType;

        QuickMenuAddListener(CustomMainActivity activity, String newAct, String menuId, int menuType) {
            this.activity = activity;
            this.newAct = newAct;
            this.menuId = menuId;
            this.menuType = menuType;
        }

        @Override
        public void onClick(View v) {
            // The add screen opens only when an action is configured and isCanDoBusi allows it;
            // otherwise the tap does nothing.
            if (StringUtils.isEmpty(newAct) || !activity.isCanDoBusi())
                return;
            activity.startActivity(new Intent(newAct));
        }
    }

    /**
     * 点击快捷菜单：打开列表界面
     */
    static class QuickMenuClickListener implements View.OnClickListener {
        CustomMainActivity activity;
        String listAct;
        String menuId;
        int menuType;

        QuickMenuClickListener(CustomMainActivity activity, String listAct, String menuId, int menuType) {
            this.activity = activity;
            this.listAct = listAct;
            this.menuId = menuId;
            this.menuType = menuType;
        }

        @Override
        public void onClick(View v) {
            // Unlike the add button, opening the list is not gated by isCanDoBusi; an empty
            // ListAct makes the tap do nothing.
            if (StringUtils.isEmpty(listAct))
                return;
            activity.startActivity(new Intent(listAct));
        }
    }

    /**
     * 每500毫秒在界面线程刷新侧滑菜单的离线数据数；界面关闭后停止。
     */
    static class RefreshTimerTask extends TimerTask {
        CustomMainActivity activity;

        RefreshTimerTask(CustomMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs on the timer thread. Cancelling here stops further runs even before onDestroy
            // is called; the current run still finishes, which is why it returns at once.
            if (activity.isFinishing()) {
                activity.refreshTimer.cancel();
                return;
            }
            // Views may be touched only on the UI thread, so the refresh is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.refreshOfflineDataCount();
                }
            });
        }
    }
}
