/*
 * Runs the home screen: it shows sales and gross profit figures, a per-user list of quick menu
 * rows stored in the local database, a sliding side menu, red-dot hints and a first-use guide.
 * Server replies arrive through handle, which dispatches on the reply's action string and updates
 * shared fields such as the sync state, the in/out unread counts and the decimal digits. The
 * in/out state reply rebuilds the quick menu list from the database, and so do the pin and delete
 * listeners. The static listener and helper classes each hold a back reference to the activity and
 * change its edit, guide and exit fields. A timer polls the global syncing flag every 500 ms and
 * refreshes the side menu header when a sync ends; onDestroy cancels it.
 */
package com.obbedor.wise.seller.activity.main;

import com.obbedor.app.core.common.IntentActions;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.LogUtil;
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
import com.obbedor.wise.seller.activity.setting.SettingActivity;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.LocalDataService;
import com.obbedor.wise.seller.service.MobilePayService;
import com.obbedor.wise.seller.views.MainBottomBarView;
import com.obbedor.wise.seller.views.MainTopBarView;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Unread offline record badge inside the side menu; onCreate assigns it only after
     * setupSlidingMenu has built the menu, and it must be set before refreshHeaderInfo first runs.
     */
    TextView offlineCountText = null;
    /**
     * Created in onCreate before setupSlidingMenu and queryAllStates; requestMenuConfig and the
     * main-data queries rely on it being non-null, so no quick menu rebuild may happen before that
     * point.
     */
    BorrowInService mainDataService = null;
    /**
     * Cleared by the first state reply, so the sync prompt is considered at most once per activity
     * instance.
     */
    private boolean isFirstStart = true;
    MainTopBarView topBar = null;

    private TextView grossProfitFirstText = null;
    private TextView grossProfitSecondText = null;
    private TextView grossProfitThirdText = null;
    private TextView salesFirstText = null;
    private TextView salesSecondText = null;
    private TextView salesThirdText = null;
    private TextView saleCountText = null;
    
    /**
     * Removed from the quick menu list when a state reply reports a nonzero sync state; the
     * removal is skipped while this is null.
     */
    View quickMenuPlaceholder = null;
    /**
     * Set true at the end of every loadQuickMenuFromDb run, including a run that caught a
     * JSONException.
     */
    boolean quickMenuLoaded = false;
    /**
     * Sends the pay end date query for role 2 accounts; the reply comes back through handle under
     * MobilePayService.ACTION_PAY_END_DATE.
     */
    private MobilePayService payStateHelper = null;
    /**
     * Last type 3 row inflated in the current list; refreshReceivePayRedDot toggles its red dot
     * and skips it while null.
     */
    private View receivePayMenuView = null;

    /**
     * The timer thread that runs SyncRefreshTask; the task object is built with the activity but
     * is only scheduled in onCreate.
     */
    Timer refreshTimer = new Timer();
    TimerTask refreshTask = new SyncRefreshTask(this);

    /**
     * The guide's next button; it is assigned only when the guide is shown, and
     * TipNextClickListener is its only user.
     */
    Button tipNextButton = null;

    /**
     * Number of guide pages; onCreate sets 3 for role 2 and 2 for other roles before the first
     * click.
     */
    int tipTotalSteps = 3;
    /**
     * The 1-based guide page being shown; each next click increments it, and the guide closes once
     * it passes tipTotalSteps.
     */
    int tipCurrentStep = 1;

    /**
     * True while one quick menu row shows its pin and delete buttons; the long-click listener sets
     * it together with editingMenuView, and cancelQuickMenuEdit, pin and delete clear both.
     */
    boolean quickMenuEditing = false;
    /**
     * The row in edit mode; cancelQuickMenuEdit dereferences it, so it must be non-null whenever
     * quickMenuEditing is true.
     */
    View editingMenuView = null;

    /**
     * Detail text views of the sale, buy and funds quick menus, captured while rows are built and
     * filled later by the last money record reply; each stays null while its menu is absent from
     * the list.
     */
    private TextView saleHintText = null;
    private TextView buyHintText = null;
    private TextView fundsHintText = null;

    /**
     * Uses the main looper, so the two-second reset of backPressedOnce runs on the UI thread.
     */
    Handler exitHandler = new ExitHandler(this);

	/* 初始化快捷菜单相关配置 */

    private void loadQuickMenus(JSONArray quickMenus){
        // Rebuilds the list from scratch: all rows are removed, then one row is inflated per JSON
        // object in array order, which the query has already sorted newest UpdateDate first.
        LinearLayout quickMenuList = (LinearLayout) findViewById(R.id.quick_menu_list);
        quickMenuList.removeAllViews();

        try {
            int len = quickMenus.length();
            for(int i=0;i<len;i++)
            {
                JSONObject jsonObject = quickMenus.getJSONObject(i);
                String id = jsonObject.getString("Id");
                String menuId = jsonObject.getString("MenuId");

                LogUtil.debug("MainActivity", id);

                // The inherited IsOpenIO is 0 when inventory in/out is off; the in and out menus
                // are then left out of the list.
                if(IsOpenIO == 0 && (outMenuId.equals(menuId) || inMenuId.equals(menuId)))
                {
                    //不启用进销存时，不显示进出货结构
                    continue;
                }
                // The clear-data menu is left out for role 2 and for sessions without clear-data
                // rights.
                if(clearanceMenuId.equals(menuId)){//清空数据的快捷菜单，在特定情况下不展示
                    if(2 == PermissionUtil.getUserRole() || !AppSession.getInstance().canClearData()){
                        continue;
                    }
                }

                int menuType = jsonObject.getInt("MenuType");
                String menuName = jsonObject.getString("MenuName");
                String listActName = jsonObject.getString("ListAct");
                String newActName = jsonObject.getString("NewAct");

                // Each row inflates its own layout with no parent, so every view lookup below
                // stays inside that row.
                View view = getLayoutInflater().inflate(R.layout.main_quick_menu,null);
                // Type 3 marks the receive-pay menu; when several rows have this type, the last
                // one built is kept.
                if(menuType == 3){
                    receivePayMenuView = view;
                }

                TextView num = ((TextView) view.findViewById(R.id.data_num));
                // Unread badge for the out or in menu: a count of 7 shows as 7 on the small
                // background, 150 shows as 99+ on the wide one, and a count of 0 or any other menu
                // hides the badge.
                if(outMenuId.equals(menuId) && out_not_read > 0)
                {
                    num.setVisibility(View.VISIBLE);
                    if(out_not_read > 99)
                    {
                        num.setText("99+");
                        num.setBackgroundResource(R.drawable.more_num_bg);
                    }
                    else
                    {
                        num.setBackgroundResource(R.drawable.one_num_bg);
                        num.setText(out_not_read+"");
                    }
                }
                else if(inMenuId.equals(menuId) && in_not_read > 0)
                {
                    num.setVisibility(View.VISIBLE);
                    if(in_not_read > 99)
                    {
                        num.setText("99+");
                        num.setBackgroundResource(R.drawable.more_num_bg);
                    }
                    else
                    {
                        num.setBackgroundResource(R.drawable.one_num_bg);
                        num.setText(in_not_read+"");
                    }
                }
                else{
                    num.setVisibility(View.GONE);
                }

                ImageView menuIcon = ((ImageView) view.findViewById(R.id.quick_menu_icon));
                // The numeric MenuIcon code is mapped to a drawable resource by
                // ToastUtil.getMenuIcon.
                int icon = ToastUtil.getMenuIcon(jsonObject.getInt("MenuIcon"));
                menuIcon.setImageResource(icon);
                ((TextView)view.findViewById(R.id.quick_menu_title)).setText(menuName);

                // Menu 110203 is matched by a literal id, while sale and buy are matched through
                // inherited id fields.
                if(saleMenuId.equals(menuId)){
                    saleHintText = ((TextView)view.findViewById(R.id.quick_menu_content));
                }else if("110203".equals(menuId)){
                    fundsHintText = ((TextView)view.findViewById(R.id.quick_menu_content));
                }else if(buyMenuId.equals(menuId)){
                    buyHintText = ((TextView)view.findViewById(R.id.quick_menu_content));
                }

                // An empty MenuDetail hides the detail line instead of leaving a blank line.
                if(StringUtils.isNotEmpty(jsonObject.getString("MenuDetail"))) {
                    ((TextView) view.findViewById(R.id.quick_menu_content)).setText(jsonObject.getString("MenuDetail"));
                }
                else
                {
                    view.findViewById(R.id.quick_menu_content).setVisibility(View.GONE);
                }
                // CanAdd 0 hides the add area and registers no listener; otherwise the listener is
                // set even when role 2 hides the area for menu 140302.
                int canAdd = jsonObject.getInt("CanAdd");
                if(canAdd == 0)
                {
                    view.findViewById(R.id.quick_menu_add).setVisibility(View.GONE);
                }
                else
                {
                    if(2 == PermissionUtil.getUserRole() && "140302".equals(menuId)){//收银员隐藏该快捷菜单的新增按钮
                        view.findViewById(R.id.quick_menu_add).setVisibility(View.GONE);
                    }else {
                        view.findViewById(R.id.quick_menu_add).setVisibility(View.VISIBLE);
                    }

                    view.findViewById(R.id.quick_menu_add_btn).setOnClickListener(new QuickMenuAddListener(MainActivity.this,newActName,menuId,menuType));
                }

                // A row click opens the screen named by ListAct unless a row is being edited.
                view.findViewById(R.id.quick_menu_main).setOnClickListener(new QuickMenuClickListener(MainActivity.this,listActName,menuId,menuType));//快捷菜单的点击事件

                // The count is taken from the whole array, rows skipped above included.
                if(quickMenus.length()>1){//快捷菜单的数量大于1的时候才允许用户编辑、删除快捷菜单
                    view.findViewById(R.id.quick_menu_main).setOnLongClickListener(new QuickMenuLongClickListener(MainActivity.this, view));//快捷菜单的长按事件，用于用户自定义快捷键
                    view.findViewById(R.id.quick_menu_top).setOnClickListener(new QuickMenuTopClickListener(MainActivity.this, id));
                    view.findViewById(R.id.quick_menu_delete_btn).setOnClickListener(new QuickMenuDeleteClickListener(MainActivity.this, id));
                }

                quickMenuList.addView(view);
            }
        } catch (Exception e) {

        }

        // Runs even when parsing stopped early on an exception, so the menu config query is sent
        // on every rebuild.
        requestMenuConfig();
    }

    /**
     * Sends the SN, decimal digits, in/out and receive-pay state queries; their replies arrive
     * later through handle, so nothing here waits on their results.
     */
    final void queryAllStates(){
        queryIsOpenSn();
        queryDecimalNum();
        queryIOState();
        quereyReceivePayState();
    }

	/* 初始化侧滑菜单栏 */
    private void setupSlidingMenu() {

        AppConstants.menuEnabled = false;
        // Builds the left sliding menu. menuroot must be set here before any other method looks up
        // views in it, which is why onCreate calls this before reading offlineCountText.
        slidingMenu = initMainSlidingMenu(R.layout.main_sliding_menu, SlidingMenu.LEFT);
        menuroot = slidingMenu.getMenu();

        // When the configured server string equals a fixed value, the home label is marked as a
        // test environment.
        if("192.168.70.113".equals(getResources().getString(R.string.http_server_ip)))
        {
            ((TextView)menuroot.findViewById(R.id.tv_home_txt)).setText("首页(测试环境)");
        }

        String tel = AppSession.getInstance().getServiceTel();

        // A non-empty service phone in the session picks the first of the two service label
        // wordings.
        if(StringUtils.isNotEmpty(tel))
        {
            ((TextView)menuroot.findViewById(R.id.main_sliding_menu_service_text)).setText("专属客服");
        }
        else
        {
            ((TextView)menuroot.findViewById(R.id.main_sliding_menu_service_text)).setText("联系客服");
        }

        menuroot.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(new SettingClickListener(MainActivity.this));
        findViewById(R.id.ll_first).setOnClickListener(new MenuToggleListener(MainActivity.this));

        //快捷菜单新增
        findViewById(R.id.add_quick_menu).setOnClickListener(new AddQuickMenuListener(MainActivity.this));

        String username = AppSession.getInstance().getUserName();
        // Role 1 gets the nickname appended, so user name U with nickname N becomes U(N).
        if(1 == PermissionUtil.getUserRole()){//老板用户展示昵称
            username += "("+AppSession.getInstance().getNickName()+")";
        }
        ((TextView)menuroot.findViewById(R.id.sliding_username)).setText(username);
    }

    /**
     * Updates the side menu header: the offline record badge, the last sync time and then the SOB
     * state query. onStart calls it, and so does the timer task on the UI thread after a sync
     * ends.
     */
    final void refreshHeaderInfo(){
        int dataCount = DBHelper.getOffLineDataCountExLogs();
        LogUtil.debug("Main","ac"+dataCount);
        offlineCountText.setText(dataCount+"");
        // Badge rule: 0 or less hides it; 1 to 9 uses the small background; 10 to 99 uses the wide
        // one; 100 or more shows 99+ on the wide one, so 120 becomes 99+.
        if(dataCount<=0)
        {
            offlineCountText.setVisibility(View.GONE);
        }
        else if(dataCount >0 && dataCount <10)
        {
            offlineCountText.setVisibility(View.VISIBLE);
            offlineCountText.setBackgroundResource(R.drawable.one_num_bg);
        }
        else if(dataCount>=10 && dataCount<100)
        {
            offlineCountText.setVisibility(View.VISIBLE);
            offlineCountText.setBackgroundResource(R.drawable.more_num_bg);
        }
        else{
            offlineCountText.setVisibility(View.VISIBLE);
            offlineCountText.setBackgroundResource(R.drawable.more_num_bg);
            offlineCountText.setText("99+");
        }

        TextView success_time_txt = ((TextView)menuroot.findViewById(R.id.success_time));
        success_time_txt.setText(ToastUtil.getLastSyncTime());

        querySOBState();
    }
	/* 从本地数据库中将快捷菜单展示出来 */
    final void loadQuickMenuFromDb(){
        // Reads this user's quick menus joined with their menu definitions, seeds default rows on
        // first use, then hands the rows to loadQuickMenus.
        String userId = AppSession.getInstance().getUserId();
        // A menuId with no matching local_menu row gives a NULL MenuName, which fails the <> ''
        // test in SQL, so such rows are dropped along with empty names.
        String sql = "select a.id as Id,b.menuName as MenuName,a.MenuId as MenuId,b.menuIcon as MenuIcon,b.menuDetail as MenuDetail,b.ListAct as ListAct,b.NewAct as NewAct,b.CanAdd as CanAdd,b.MenuType as MenuType from local_user_quickmenu a left join local_menu b on a.menuId = b.menuId where a.userid='"+ userId +"' and MenuName <> '' order by a.updateDate desc";
        JSONArray quickMenus = null;

        // For role 2, rows with menu 180101 are deleted for every user id before the query, so a
        // cashier never lists that menu.
        if(2 == PermissionUtil.getUserRole()){//收银员用户，删除180101快捷选项
            String sql2 = "delete from local_user_quickMenu where menuId = '180101'";
            DbConfig.execSql(sql2);
        }

        try {
            quickMenus = DbConfig.querySql(sql,null);
            if(quickMenus.length()>0) {//本地数据库中存在的快捷选项>0
                // On first use, non-cashiers with existing rows get 180101 added at offset 5 so it
                // sorts near the top; the flag is then cleared and the list read again so the new
                // row is included.
                if(PermissionUtil.getPrefBoolean(MainActivity.this,"IsFirstUse",true) && 2 != PermissionUtil.getUserRole()){
                    //收银员不添加180101快捷选项
                    String id = UUID.randomUUID().toString();
                    String sql2 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id+"','"+userId+"','180101','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),5),18)+"')";
                    DbConfig.execSql(sql2);

                    PermissionUtil.savePrefBoolean(MainActivity.this,"IsFirstUse",false);
                    quickMenus = DbConfig.querySql(sql,null);
                }
                loadQuickMenus(quickMenus);
            }else{//用户的本地快捷选项为0项时，程序会默认帮助用户生成快捷选项
                // No rows at all: defaults are seeded by role, each with a descending date offset
                // so the first entry added is listed first. Role 2 gets six menus at offsets 5
                // down to 0; others get five at offsets 5, 3, 2, 1 and 0.
                List<String> sqls = new LinkedList<String>();
                if(2 == PermissionUtil.getUserRole()){//收银员的默认快捷选项
                    String id1 = UUID.randomUUID().toString();
                    String sql1 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id1+"','"+userId+"','140101','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),5),18)+"')";

                    String id2 = UUID.randomUUID().toString();
                    String sql2 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id2+"','"+userId+"','120101','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),4),18)+"')";

                    String id3 = UUID.randomUUID().toString();
                    String sql3 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id3+"','"+userId+"','120102','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),3),18)+"')";

                    String id4 = UUID.randomUUID().toString();
                    String sql4 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id4+"','"+userId+"','100101','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),2),18)+"')";

                    String id5 = UUID.randomUUID().toString();
                    String sql5 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id5+"','"+userId+"','100305','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),1),18)+"')";

                    String id6 = UUID.randomUUID().toString();
                    String sql6 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id6+"','"+userId+"','110203','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),0),18)+"')";

                    sqls.add(sql1);
                    sqls.add(sql2);
                    sqls.add(sql3);
                    sqls.add(sql4);
                    sqls.add(sql5);
                    sqls.add(sql6);
                }else {//非收银员的默认快捷选项
                    String id1 = UUID.randomUUID().toString();
                    String sql1 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id1+"','"+userId+"','180101','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),5),18)+"')";

                    String id2 = UUID.randomUUID().toString();
                    String sql2 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id2+"','"+userId+"','100101','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),3),18)+"')";

                    String id3 = UUID.randomUUID().toString();
                    String sql3 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id3+"','"+userId+"','100305','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),2),18)+"')";

                    String id4 = UUID.randomUUID().toString();
                    String sql4 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id4+"','"+userId+"','110203','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),1),18)+"')";

                    String id5 = UUID.randomUUID().toString();
                    String sql5 = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('"+id5+"','"+userId+"','140101','"+ StringUtils.formatDateTime(DateUtil.offsetDate(new Date(),0),18)+"')";

                    sqls.add(sql1);
                    sqls.add(sql2);
                    sqls.add(sql3);
                    sqls.add(sql4);
                    sqls.add(sql5);

                }
                // Cleared here, so a later run that finds rows does not add 180101 a second time.
                PermissionUtil.savePrefBoolean(MainActivity.this,"IsFirstUse", false);
                // A failed batch is only printed; the list is read again regardless and may then
                // be empty, in which case no rows are shown.
                try {
                    DbConfig.execSqlBatch(sqls);
                }catch (Exception e){
                    e.printStackTrace();
                }
                quickMenus = DbConfig.querySql(sql,null);
                loadQuickMenus(quickMenus);
            }
            // The rebuilt menus show their default texts: their hint lines are asked for again.
            new LocalDataService(MainActivity.this).queryLocalData(ToastUtil.getRequestUri((Context) this));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set even when a JSONException stopped the load.
        quickMenuLoaded = true;
    }

    /**
     * Asks the server for the menu configuration with an empty argument; a JSONException while
     * building the request is printed and ignored.
     */
    private void requestMenuConfig(){
        try {
            mainDataService.queryMenuConfig("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* 取消快捷菜单编辑状态（取消快捷键自定义） */
    final void cancelQuickMenuEdit(){
        // Leaves edit mode by restoring the add area and arrow and hiding pin and delete. Callers
        // check quickMenuEditing first, because editingMenuView is dereferenced here and must be
        // non-null.
        quickMenuEditing = false;
        editingMenuView.findViewById(R.id.quick_menu_add).setVisibility(View.VISIBLE);
        editingMenuView.findViewById(R.id.quick_menu_arrow).setVisibility(View.VISIBLE);
        editingMenuView.findViewById(R.id.quick_menu_top).setVisibility(View.GONE);
        editingMenuView.findViewById(R.id.quick_menu_delete).setVisibility(View.GONE);
        editingMenuView = null;
    }

    /**
     * 刷新侧滑菜单中的邀请有礼按钮（是否展示+活动名称）
     */
    public void refreshInviteMenu(){
        // The invite row shows only when the stored flag is set; its title comes from the JSON
        // saved by the GetMenuActivity reply, and its dot from the suffixed invite flag. A
        // JSONException from the stored text leaves the row visible with its previous title.
        try{
            if(PermissionUtil.getPrefBoolean(MainActivity.this,"IsShowActivitySlideMenu",false)){
                menuroot.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.VISIBLE);
                String strData = PermissionUtil.getPrefString(MainActivity.this,"ActivitySlideMenuData");
                JSONObject jsonObject = new JSONObject(strData);
                String ActivityTitle = PermissionUtil.getJsonString(jsonObject,"ActivityTitle");
                ((TextView)menuroot.findViewById(R.id.main_sliding_menu_invite_texttitle)).setText(ActivityTitle);
                // 活动
                boolean IsShowedRedDotMain = PermissionUtil.getPrefBoolean(MainActivity.this,"IsShowedRedDotSlideMenuInvite"+suffix,false);
                if(IsShowedRedDotMain){
                    menuroot.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.VISIBLE);
                }
                else{
                    menuroot.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
                }
            }else{
                menuroot.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.GONE);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* 获取登录状态结果的处理方法 */
    public void handleResponseState(ServerResponse response) throws JSONException {
        // Reads the sync state from the reply data; -1 means the server has none and the session's
        // stored state is used instead, so -1 with a session state of 1 gives 1.
        state = response.getResponse().getInt(ServerResponse.KEY_DATA);
        if(isFirstStart){
            isFirstStart = false;
            // On the first reply only, the sync prompt is shown when the user did not just log in,
            // the app flag is set and data is not yet synced.
            if(!LoginActivity.login_flag && JoyinWiseApplication.getAppFlag() && !ToastUtil.isDataSynced())
            {
                this.showSynDataDialog();
            }
        }

        if(state == -1){
            state = AppSession.getInstance().getSyncState();
        }

        // Any nonzero state removes the placeholder row.
        if(state != 0){
            if(quickMenuPlaceholder != null){
                ((LinearLayout) findViewById(R.id.quick_menu_list)).removeView(quickMenuPlaceholder);
            }
        }

        // Writes back the resolved state so the next -1 reply falls back to it.
        AppSession.getInstance().setSyncState(state);
    }

    boolean backPressedOnce = false;

    /* 点击两次退出该工具，只有第一次点击的时候弹出提示信息，并且在提示信息过期之前可以生效 */
    public void exitApp(){
        // The first press arms backPressedOnce and posts a reset to ExitHandler after 2000 ms; a
        // second press within that window exits.
        if (backPressedOnce == false) {
            backPressedOnce = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();

            exitHandler.sendEmptyMessageDelayed(0, 2000);//重置标志位

        } else {
            // Exit path: clears the database, brings the home screen forward, finishes every
            // activity in the inherited activity list and ends the process.
            DBHelper.clearDB();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            for(int i =0;i<activityList.size();i++){
                ((Activity) activityList.get(i)).finish();
            }
            System.exit(0);

            isLogin = false;
        }
    }

    /**
     * Always sets the bottom bar's receive-pay icon flag to true. The quick menu dot shows only
     * when the overdue flag is set, the read flag in preferences is false and the session has
     * receive-pay permission.
     */
    public void refreshReceivePayRedDot(){
        ((MainBottomBarView)findViewById(R.id.main_bottom)).setNoReadIconForReceivePay(true);

        if(receivePayMenuView!=null){
            boolean VisibilityFlag = this.hasNoReadReceivePay && !PermissionUtil.getPrefBoolean(baseContext, AppConstants.RECEIVE_PAY_READ_FLAG,false) && AppSession.getInstance().hasReceivePayPermission();
            if(VisibilityFlag){
                receivePayMenuView.findViewById(R.id.im_no_read_red_dot).setVisibility(View.VISIBLE);
            }else{
                receivePayMenuView.findViewById(R.id.im_no_read_red_dot).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches each server reply by its action string. Successful replies update fields and
     * views; of the failed replies, only the sales query is acted on, and it then shows no-data
     * text. A JSONException anywhere is printed, and super.handle runs afterwards except after the
     * early return in the in/out branch.
     */
    @Override
    public void handle(Object response, MessageType messageType) {
        try {

            if (response instanceof ServerResponse) {
                ServerResponse sr = (ServerResponse) response;

                if (sr.getResponse().getBoolean(ServerResponse.KEY_SUCCESS)) {

                    if (ActionConstants.ACTION_STATE.equals(sr.getAction())) {
                        handleResponseState(sr);
                    } else if ("ACT_Config_Sn".equals(sr.getAction())) {
                        JSONObject jsonObject = sr.getResponse();
                        int ConfigValue = 0;
                        try {
                            JSONObject Data = jsonObject.getJSONObject("Data");
                            ConfigValue = Data.getInt("ConfigValue");
                        } catch (Exception e) {
                        }
                        if (ConfigValue == 0) {
                            isOpenSn = false;
                        } else if (ConfigValue == 1) {
                            isOpenSn = true;
                        }
                    } else if (ActionConstants.ACTION_SYNC_STATE.equals(sr.getAction())) {
                        // A sync state reply marks the account as synced with state 1, both here
                        // and in the session.
                        state = 1;
                        AppSession.getInstance().setSyncState(state);
                    } else if ("ACT_Main_QuerySaleForMain".equals(sr.getAction())) {
                        LogUtil.info("MainActivity", sr.getResponse().toString());
                        JSONObject Data = sr.getResponse().getJSONObject(ServerResponse.KEY_DATA);

                        grossProfitSecondText.setVisibility(View.VISIBLE);
                        grossProfitThirdText.setVisibility(View.VISIBLE);
                        salesSecondText.setVisibility(View.VISIBLE);
                        salesThirdText.setVisibility(View.VISIBLE);
                        // Each amount is split at its decimal point into the whole and fraction
                        // views, so 1234.50 shows 1234 and .50; the third views are only made
                        // visible.
                        String SalesGrossProfit = StringUtils.formatDecimal(Data.getString("SalesGrossProfit"));
                        String SalesMoney = StringUtils.formatDecimal(Data.getString("SalesMoney"));
                        String SalesItems = Data.getString("SalesItems");
                        grossProfitFirstText.setText(SalesGrossProfit.substring(0,SalesGrossProfit.indexOf(".")));
                        grossProfitSecondText.setText(SalesGrossProfit.substring(SalesGrossProfit.indexOf(".")));
                        salesFirstText.setText(SalesMoney.substring(0,SalesMoney.indexOf(".")));
                        salesSecondText.setText(SalesMoney.substring(SalesMoney.indexOf(".")));
                        saleCountText.setText(SalesItems + "笔");

                    } else if ("ACT_SysConfig_PriceDecimalDigits".equals(sr.getAction())) {
                        // Digits below 2 are raised to 2, so 1 becomes 2 while 4 stays 4.
                        int digits = sr.getResponse().getJSONObject("Data").getInt("ConfigValue");
                        if (digits >= 2) {
                            MoneyDecimalDigits = digits;
                        } else {
                            MoneyDecimalDigits = 2;
                        }
                    } else if (ActionConstants.ACTION_IO_STATE.equals(sr.getAction())) {
                        JSONObject Data = sr.getResponse().getJSONObject(ServerResponse.KEY_DATA);
                        IsOpenIO = Data.getInt("IsOpenIO");

                        // With in/out off, the list is rebuilt without those menus and the bottom
                        // unread icon is cleared; returning here skips super.handle.
                        if (IsOpenIO == 0) {
                            this.loadQuickMenuFromDb();
                            ((MainBottomBarView)findViewById(R.id.main_bottom)).setNoReadIcon(false);
                            return;
                        }


                        // Unread counts and last read dates for outgoing and incoming records;
                        // hasNoReadIO is false only when both counts are 0.
                        JSONObject OutDataItem = Data.getJSONObject("IOOut");
                        out_not_read = OutDataItem.getInt("Count");
                        last_read_out_list_time = OutDataItem.getString("LastDate");

                        JSONObject InDataItem = Data.getJSONObject("IOIn");
                        in_not_read = InDataItem.getInt("Count");
                        last_read_in_list_time = InDataItem.getString("LastDate");

                        if (out_not_read == 0 && in_not_read == 0)
                            hasNoReadIO = false;
                        else
                            hasNoReadIO = true;

                        // Rebuilt after the counts are read, so the badges show the new values.
                        this.loadQuickMenuFromDb();
                        ((MainBottomBarView)findViewById(R.id.main_bottom)).setNoReadIcon(true);

                    } else if ("ACT_Main_QueryLastMoneyRecord".equals(sr.getAction())) {
                        JSONObject lastMoneyRecordTxts = sr.getResponse().getJSONObject(ServerResponse.KEY_DATA);

                        // Each hint is written only when its view exists in the current list and
                        // the reply carries its key.
                        if(saleHintText !=null && lastMoneyRecordTxts.has("SaleAmt")){

                            saleHintText.setText("最近新增销售" + StringUtils.formatMoney(lastMoneyRecordTxts.getString("SaleAmt")));
                            saleHintText.setVisibility(View.VISIBLE);

                        }

                        if(buyHintText !=null && lastMoneyRecordTxts.has("BuyAmt")){

                            buyHintText.setText("最近新增进货" + StringUtils.formatMoney(lastMoneyRecordTxts.getString("BuyAmt")));
                            buyHintText.setVisibility(View.VISIBLE);

                        }

                        if(fundsHintText !=null && lastMoneyRecordTxts.has("FundsFlow")){

                            JSONObject item = lastMoneyRecordTxts.getJSONObject("FundsFlow");
                            // The funds hint joins the business name and the formatted last amount
                            // from the nested FundsFlow object.
                            fundsHintText.setText("最近一笔:" + item.getString("BusiName") + StringUtils.formatMoney(item.getString("LastAmt")));
                            fundsHintText.setVisibility(View.VISIBLE);

                        }
                    } else if ("SystemConfig.GetActivityList".equals(sr.getAction())) {
                        JSONObject jsonObject = sr.getResponse();
                        // Only the first activity in the list is checked. Its suffixed id is
                        // compared with the stored one: a new id sets the setting, main and
                        // recommend dot flags, while the same id clears only the main flag. The id
                        // is then stored, and both visible dots are set from the flags.
                        JSONArray jsonArray = jsonObject.getJSONObject(ServerResponse.KEY_DATA).getJSONArray("Data");
                        if(jsonArray!=null && jsonArray.length()>0){
                            String newActivityId = PermissionUtil.getJsonString(jsonArray.getJSONObject(0), "ActivityId")+suffix;
                            if(!newActivityId.equals(PermissionUtil.getPrefString(MainActivity.this,"ActivityId"+suffix))){//最新的活动id与用户上次已经查看过的活动不同，需要显示小红点
                                PermissionUtil.savePrefBoolean(this, "IsShowedRedDotSlideMenuSetting"+suffix, true);
                                PermissionUtil.savePrefBoolean(MainActivity.this, "IsShowedRedDotMain"+suffix, true);

                                PermissionUtil.savePrefBoolean(this, "IsShowedRedDotAppRecommend"+suffix, true);

                            }else{//不显示
                                PermissionUtil.savePrefBoolean(MainActivity.this, "IsShowedRedDotMain"+suffix, false);
                            }
                            PermissionUtil.savePrefString(MainActivity.this,"ActivityId"+suffix,newActivityId);//记录当前活动id

                            //判断要不要显示小红点
                            boolean IsShowedRedDotMain = PermissionUtil.getPrefBoolean(MainActivity.this,"IsShowedRedDotMain"+suffix,false);

                            if(IsShowedRedDotMain){
                                topBar.setRedDotVisibility(true);
                            }else{
                                topBar.setRedDotVisibility(false);
                            }

                            IsShowedRedDotMain = PermissionUtil.getPrefBoolean(MainActivity.this,"IsShowedRedDotSlideMenuSetting"+suffix,false);
                            if(IsShowedRedDotMain){
                                menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
                            }else{
                                menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
                            }

                        }
                    } else if ("CheckVersionBusiness.GetMenuActivity".equals(sr.getAction())) {
                        JSONObject jsonObject = sr.getResponse();
                        // When data is present, the invite row flag is turned on and the JSON is
                        // stored. If the store call returns true, a new invite id sets the invite
                        // and main dot flags; if it returns false, the row flag is turned off.
                        // Missing or null data turns it off as well.
                        if (jsonObject.has(ServerResponse.KEY_DATA)) {
                            JSONObject jsonData = jsonObject.getJSONObject(ServerResponse.KEY_DATA);
                            if (jsonData != null) {
                                PermissionUtil.savePrefBoolean(MainActivity.this, "IsShowActivitySlideMenu", true);
                                boolean isChange = PermissionUtil.savePrefString(MainActivity.this, "ActivitySlideMenuData", jsonData.toString());
                                if (isChange) {
                                    // Once the menu data is stored the row stays; a new invite id
                                    // turns on both the invite dot and the top bar dot.
                                    String newActivityId = PermissionUtil.getJsonString(jsonData, "ActivityId")+suffix;
                                    if(!newActivityId.equals(PermissionUtil.getPrefString(MainActivity.this,"InviteActivityId"+suffix))) {//最新的活动id与用户上次已经查看过的活动不同，需要显示小红点
                                        PermissionUtil.savePrefBoolean(MainActivity.this, "IsShowedRedDotSlideMenuInvite"+suffix, true);//展示有改变
                                        PermissionUtil.savePrefBoolean(MainActivity.this, "IsShowedRedDotMain"+suffix, true);
                                    }
                                    PermissionUtil.savePrefString(MainActivity.this,"InviteActivityId"+suffix,newActivityId);//记录当前活动id
                                } else {
                                    PermissionUtil.savePrefBoolean(MainActivity.this, "IsShowActivitySlideMenu", false);
                                }

                                boolean IsShowedRedDotMain = PermissionUtil.getPrefBoolean(MainActivity.this,"IsShowedRedDotMain"+suffix,false);
                                //判断要不要显示小红点
                                if(IsShowedRedDotMain){
                                    topBar.setRedDotVisibility(true);
                                }else{
                                    topBar.setRedDotVisibility(false);
                                }
                                refreshInviteMenu();
                            } else {
                                PermissionUtil.savePrefBoolean(this, "IsShowActivitySlideMenu", false);
                            }
                        } else {
                            PermissionUtil.savePrefBoolean(this, "IsShowActivitySlideMenu", false);
                        }
                    }else if(MobilePayService.ACTION_PAY_END_DATE.equals(sr.getAction())){
                        // Keeps the pay end date and state, and saves the state in preferences
                        // under a key built from the account id.
                        if(sr.getResponse().has("Data")){
                            JSONObject jsonObject = sr.getResponse().getJSONObject("Data");
                            payEndDate = jsonObject.getString("PayEndDate");
                            payEndState = jsonObject.getInt("PayEndState");
                            PermissionUtil.savePrefInt(this,AppSession.getInstance().getAccountId() +"PayEndDate",payEndState);
                        }
                    }else if(ActionConstants.ACTION_RECEIVE_PAY_STATE.equals(sr.getAction())){
                        LogUtil.info("ddd",sr.getResponse().toString());
                        // IsOverDue sets the receive-pay unread flag that refreshReceivePayRedDot
                        // reads.
                        hasNoReadReceivePay = sr.getResponse().getJSONObject(ServerResponse.KEY_DATA).getBoolean("IsOverDue");
                        refreshReceivePayRedDot();
                    }

                } else {

                    // A failed sales query hides the fraction views and shows no-data text in all
                    // three figures.
                    if ("ACT_Main_QuerySaleForMain".equals(sr.getAction())) {
                        grossProfitSecondText.setVisibility(View.GONE);
                        grossProfitThirdText.setVisibility(View.GONE);
                        salesSecondText.setVisibility(View.GONE);
                        salesThirdText.setVisibility(View.GONE);
                        grossProfitFirstText.setText("暂无数据");
                        salesFirstText.setText("暂无数据");
                        saleCountText.setText("暂无数据");

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.handle(response, messageType);
    }

    /**
     * Builds the screen in a fixed order: mustLogin before super.onCreate, the layout before the
     * view lookups, mainDataService before any menu rebuild, and the sliding menu before
     * offlineCountText and the timer, since refreshHeaderInfo reads both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mustLogin = true;
        super.onCreate(savedInstanceState);
        payStateHelper = new MobilePayService(MainActivity.this);
        // Role 2 first loads the cached pay end state, default 1, then asks the server for a fresh
        // one.
        if(2 == PermissionUtil.getUserRole()){//收银员用户，查询付费到期状态
            payEndState = PermissionUtil.getPrefInt(MainActivity.this,AppSession.getInstance().getAccountId() + "PayEndStatus",1);
            try {
                payStateHelper.queryPayEnd(JoyinWiseApplication.salePayUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setContentView(R.layout.main_activity);


        grossProfitFirstText = (TextView)findViewById(R.id.tv_maoli_first);
        grossProfitSecondText = (TextView)findViewById(R.id.tv_maoli_second);
        grossProfitThirdText = (TextView)findViewById(R.id.tv_maoli_third);
        salesFirstText = (TextView)findViewById(R.id.tv_xiaoshou_first);
        salesSecondText = (TextView)findViewById(R.id.tv_xiaoshou_second);
        salesThirdText = (TextView)findViewById(R.id.tv_xiaoshou_third);
        saleCountText = (TextView)findViewById(R.id.tv_sale_count);
        topBar = (MainTopBarView) findViewById(R.id.top);
        topBar.setTitle("首页");
        topBar.setOverallSearch(true);

        // Is_show marks a demo account: an alert is shown, and fixed sample figures replace the
        // main-data query.
        boolean is_show = getIntent().getBooleanExtra("Is_show", false);//界面跳转时传入的值

        if (is_show) {
            alert("你当前使用的是演示账户，如您对我们的应用感兴趣，请尽快注册账号进行试用！演示账号下次登录将重置数据");
        }

        final AppRecommendService appRecommendService = new AppRecommendService(MainActivity.this);
        final LocalDataService localDataService = new LocalDataService(MainActivity.this);
        String uri = ToastUtil.getRequestUri((Context) this);
        try {
            appRecommendService.queryRecommendMenu(uri);
            appRecommendService.queryRecommendContent(uri);
            localDataService.queryLocalData(uri);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mainDataService = new BorrowInService(MainActivity.this);
        if(is_show){
            grossProfitSecondText.setVisibility(View.VISIBLE);
            grossProfitThirdText.setVisibility(View.VISIBLE);
            salesSecondText.setVisibility(View.VISIBLE);
            salesThirdText.setVisibility(View.VISIBLE);
            grossProfitFirstText.setText("888.");
            grossProfitSecondText.setText("88");
            // Sample sales figures are split like real ones: 8888.88 shows 8888 and .88.
            salesFirstText.setText("8888.88".substring(0,"8888.88".indexOf(".")));//xxx.xx
            salesSecondText.setText("8888.88".substring("8888.88".indexOf(".")));
            saleCountText.setText("66笔");
        }else{
            try {
                mainDataService.queryMainData();//查询主页的信息
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        setupSlidingMenu();//初始化侧滑菜单栏

        this.queryAllStates();

        offlineCountText = ((TextView) menuroot.findViewById(R.id.data_num));

        // The first run is immediate, then one runs every 500 ms until onDestroy or the task
        // cancels the timer.
        refreshTimer.schedule(refreshTask,0,500);

        // The guide shows only until it is marked as seen; role 2 gets three pages and other roles
        // get two.
        if(!ToastUtil.isGuideShown()){
            findViewById(R.id.tip).setVisibility(View.VISIBLE);
            tipNextButton = (Button)findViewById(R.id.btn_tip);
            if(2 == PermissionUtil.getUserRole()){
                tipTotalSteps = 3;
                tipNextButton.setText("下一步(1/3)");
            }else {
                tipTotalSteps = 2;
                tipNextButton.setText("下一步(1/2)");
            }
            LogUtil.debug("MainActivity", "" + tipCurrentStep);

            tipNextButton.setOnClickListener(new TipNextClickListener(MainActivity.this));
        }

        //侧滑栏的设置选项
        SharedPreferences settings = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        // Each display setting is read only when its suffixed key exists; otherwise the inherited
        // value stays.
        if (settings.contains(SettingActivity.justWifiLoadPictureKey+suffix)) {
            isJustWifi = settings.getBoolean(SettingActivity.justWifiLoadPictureKey+suffix, false);
        }

        if (settings.contains(SettingActivity.hideListProductPictureKey+suffix)) {
            isHidePicture = settings.getBoolean(SettingActivity.hideListProductPictureKey+suffix, false);
        }

        // Restores the top bar and setting dots from stored flags, so they show before any new
        // activity reply arrives.
        boolean IsShowedRedDotMain = PermissionUtil.getPrefBoolean(MainActivity.this,"IsShowedRedDotMain"+suffix,false);
        topBar.setRedDotVisibility(IsShowedRedDotMain);
        IsShowedRedDotMain = PermissionUtil.getPrefBoolean(MainActivity.this,"IsShowedRedDotSlideMenuSetting"+suffix,false);
        if(IsShowedRedDotMain){
            menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
        }else{
            menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
        }

        refreshInviteMenu();

    }

    /**
     * Back closes the sliding menu first, then leaves quick menu edit mode, and only after that
     * goes through exitApp; the first two cases report the key as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//如果是返回键
            if (slidingMenu.isMenuShowing()) {
                //如果侧滑菜单展示，直接侧滑菜单侧滑收回
                slidingMenu.toggle();
            } else if(quickMenuEditing){//快捷菜单处于编辑状态，取消快捷菜单编辑状态
                this.cancelQuickMenuEdit();
            } else {//退出应用
                exitApp();
                return false;
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * On return, when the user did not just log in, the main data and logo are refreshed; the SN,
     * digits and in/out states are queried again, and the receive-pay dot is redrawn from the
     * current flag.
     */
    @Override
    protected void onRestart() {
        if(!LoginActivity.login_flag){
            try {
                mainDataService.queryMainData();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                ImageView logoImg = (ImageView)findViewById(R.id.logo);
                logoImg.setImageBitmap(ToastUtil.getLogoBitmap(MainActivity.this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        queryIsOpenSn();
        queryDecimalNum();
        queryIOState();
        refreshReceivePayRedDot();
        super.onRestart();
    }

    /**
     * Stops the refresh timer so no further task runs against this activity.
     */
    @Override
    public void onDestroy() {
        refreshTimer.cancel();
        super.onDestroy();
    }

    /**
     * Refreshes the logo, the account type label and the header each time the screen becomes
     * visible. The label shows the demo text for the demo login name, is hidden for official users
     * and role 2, and otherwise shows the trial text.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            ImageView logoImg = (ImageView)findViewById(R.id.logo);
            logoImg.setImageBitmap(ToastUtil.getLogoBitmap(MainActivity.this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView accHelp = ((TextView) menuroot.findViewById(R.id.account_type));
        if(AppSession.getInstance().getLoginName().equals(getResources().getString(R.string.show_username))){
            accHelp.setText("演示账户");
        }else {
            if(AppSession.getInstance().isOfficialUser() || 2 == PermissionUtil.getUserRole()){//正式用户和收银员不显示试用标志
                accHelp.setVisibility(View.GONE);
            }else{
                accHelp.setText("试用");
            }
        }

        querySOBState();
        this.refreshHeaderInfo();
    }

    /**
     * 每500毫秒检查一次：后台同步结束时刷新侧滑菜单的离线数据数和同步时间；界面关闭后停止。
     */
    static class SyncRefreshTask extends TimerTask {
        MainActivity activity;
        /**
         * The syncing flag from the previous tick; a change from true to false is what triggers a
         * refresh.
         */
        boolean wasSyncing = false;

        SyncRefreshTask(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the timer thread, so the header update is posted to the UI thread. Ticks reading
         * true then false refresh once; ticks reading false then false do nothing.
         */
        @Override
        public void run() {
            // Once the activity is finishing, the whole timer is cancelled, which ends this task.
            if (activity.isFinishing()) {
                activity.refreshTimer.cancel();
                return;
            }
            boolean syncing = AppConstants.isSyncing;
            if (wasSyncing && !syncing) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.refreshHeaderInfo();
                    }
                });
            }
            wasSyncing = syncing;
        }
    }

    /**
     * 两秒内未再按返回键，重置退出标志
     */
    static class ExitHandler extends Handler {
        MainActivity activity;

        ExitHandler(MainActivity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message clears the flag; exitApp sends one 2000 ms after the first press.
            activity.backPressedOnce = false;
        }
    }

    /**
     * 快捷菜单的“新增”：打开新增界面
     */
    static class QuickMenuAddListener implements View.OnClickListener {
        MainActivity activity;
        String newActName;
        String menuId;
        int menuType;

        QuickMenuAddListener(MainActivity activity, String newActName, String menuId, int menuType) {
            this.activity = activity;
            this.newActName = newActName;
            this.menuId = menuId;
            this.menuType = menuType;
        }

        @Override
        public void onClick(View v) {
            // A tap during edit mode only leaves edit mode.
            if (activity.quickMenuEditing) {
                activity.cancelQuickMenuEdit();
                return;
            }
            // Nothing opens when there is no new-screen name or the inherited business check
            // fails.
            if (StringUtils.isEmpty(newActName) || !activity.isCanDoBusi())
                return;
            // the supplier menu (120102) shares the client menu's screens, which open as a supplier's by operateParam
            activity.startActivity(new Intent(newActName).putExtra("operateParam", "120102".equals(menuId) ? "Supplier" : null));
        }
    }

    /**
     * 点击快捷菜单：打开列表界面（编辑状态下先取消编辑）
     */
    static class QuickMenuClickListener implements View.OnClickListener {
        MainActivity activity;
        String listActName;
        String menuId;
        int menuType;

        QuickMenuClickListener(MainActivity activity, String listActName, String menuId, int menuType) {
            this.activity = activity;
            this.listActName = listActName;
            this.menuId = menuId;
            this.menuType = menuType;
        }

        @Override
        public void onClick(View v) {
            if (activity.quickMenuEditing) {
                activity.cancelQuickMenuEdit();
                return;
            }
            // Unlike the add button, no business rights check is made before the list opens.
            if (StringUtils.isEmpty(listActName))
                return;
            activity.startActivity(new Intent(listActName).putExtra("operateParam", "120102".equals(menuId) ? "Supplier" : null));
        }
    }

    /**
     * 长按快捷菜单：进入编辑状态，显示置顶和删除按钮
     */
    static class QuickMenuLongClickListener implements View.OnLongClickListener {
        MainActivity activity;
        View menuView;

        QuickMenuLongClickListener(MainActivity activity, View menuView) {
            this.activity = activity;
            this.menuView = menuView;
        }

        @Override
        public boolean onLongClick(View v) {
            // Only one row is in edit mode at a time; any previous row is restored first.
            if (activity.quickMenuEditing && activity.editingMenuView != null) {
                activity.cancelQuickMenuEdit();
            }
            activity.quickMenuEditing = true;
            activity.editingMenuView = menuView;
            menuView.findViewById(R.id.quick_menu_add).setVisibility(View.GONE);
            menuView.findViewById(R.id.quick_menu_arrow).setVisibility(View.GONE);
            menuView.findViewById(R.id.quick_menu_top).setVisibility(View.VISIBLE);
            menuView.findViewById(R.id.quick_menu_delete).setVisibility(View.VISIBLE);
            // Returning true consumes the long press so no click follows it.
            return true;
        }
    }

    /**
     * 置顶快捷菜单：列表按UpdateDate倒序，置顶的取比默认菜单更晚的时间
     */
    static class QuickMenuTopClickListener implements View.OnClickListener {
        MainActivity activity;
        String id;

        QuickMenuTopClickListener(MainActivity activity, String id) {
            this.activity = activity;
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // Offset 6 is later than every seeded default offset (0 to 5), so under the UpdateDate
            // descending order this row is listed first.
            String updateDate = StringUtils.formatDateTime(DateUtil.offsetDate(new Date(), 6), 18);
            DbConfig.execSql("update local_user_quickmenu set UpdateDate = ? where id = ?", new Object[]{updateDate, id});
            // Edit state is cleared without restoring the row, because the rebuild replaces every
            // row view.
            activity.quickMenuEditing = false;
            activity.editingMenuView = null;
            activity.loadQuickMenuFromDb();
        }
    }

    /**
     * 删除快捷菜单
     */
    static class QuickMenuDeleteClickListener implements View.OnClickListener {
        MainActivity activity;
        String id;

        QuickMenuDeleteClickListener(MainActivity activity, String id) {
            this.activity = activity;
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // Removes the row by id with a bound parameter; the same state reset and rebuild as
            // pinning follow.
            DbConfig.execSql("delete from local_user_quickmenu where id = ?", new Object[]{id});
            activity.quickMenuEditing = false;
            activity.editingMenuView = null;
            activity.loadQuickMenuFromDb();
        }
    }

    /**
     * 侧滑菜单的“设置”：清除设置的红点后打开设置
     */
    static class SettingClickListener implements View.OnClickListener {
        MainActivity activity;

        SettingClickListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Clears the stored flag and hides the dot before settings opens, so the dot stays
            // hidden on return.
            PermissionUtil.savePrefBoolean(activity, "IsShowedRedDotSlideMenuSetting" + suffix, false);
            activity.menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
            activity.startActivity(new Intent(IntentActions.SETTINGS));
        }
    }

    /**
     * 首页左上角：打开/收起侧滑菜单
     */
    static class MenuToggleListener implements View.OnClickListener {
        MainActivity activity;

        MenuToggleListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.slidingMenu.toggle();
        }
    }

    /**
     * 添加快捷菜单
     */
    static class AddQuickMenuListener implements View.OnClickListener {
        MainActivity activity;

        AddQuickMenuListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Edit mode is left before the manage screen opens.
            if (activity.quickMenuEditing) {
                activity.cancelQuickMenuEdit();
            }
            activity.startActivity(new Intent(IntentActions.MANAGE_QUICK_MENU));
        }
    }

    /**
     * 新手引导的“下一步”：走完最后一步后关闭引导，并记下该用户已看过
     */
    static class TipNextClickListener implements View.OnClickListener {
        MainActivity activity;

        TipNextClickListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // With two pages, the count starts at 1. One click gives 2 and shows (2/2); the next
            // gives 3, which is past 2, so the guide hides and IsShowTip is set to 0 for the login
            // name.
            activity.tipCurrentStep++;
            if (activity.tipCurrentStep > activity.tipTotalSteps) {
                activity.findViewById(R.id.tip).setVisibility(View.GONE);
                DbConfig.execSql("update sys_local_user set IsShowTip = 0 where login_name = ?",
                        new Object[]{AppSession.getInstance().getLoginName()});
            } else {
                activity.tipNextButton.setText("下一步(" + activity.tipCurrentStep + "/" + activity.tipTotalSteps + ")");
            }
        }
    }
}
