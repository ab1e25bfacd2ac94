/*
 * Builds the goods-management menu screen: a top bar titled 慧管货, menu entries whose visibility
 * depends on role and on server settings, and a left sliding menu with an offline-data badge.
 * initMenuViews wires the views, starts the 500 ms badge refresh, and fires queryIOState,
 * queryIsOpenSn and a BorrowInService load. Successful ServerResponse replies come back through
 * handle, which picks a branch by action name to update the in/out entries and unread counts, the
 * sn entry, or the sale and buy summaries. onRestart repeats the two queries so these states
 * refresh on return from another screen, and onDestroy stops the timer.
 */
package com.obbedor.wise.seller.activity.main;

import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.views.MainBottomBarView;
import com.obbedor.wise.seller.views.MainTopBarView;
import com.obbedor.wise.seller.views.SecondMenuItemView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageGoodsMenuActivity extends BaseActivity
{
	/**
	 * 抽屉的视图
	 */
	View slidingMenuView = null;
	
	/**
	 * 数据加载器
	 */
	BorrowInService dataLoader = null;
	
	/**
	 * 离线数据量
	 */
	TextView offlineCountView = null;
	
	/**
	 * 顶部栏视图
	 */
	MainTopBarView topBarView = null;
	
	/**
	 * 离线数据量更新定时器
	 */
	Timer offlineCountTimer = new Timer();
	
	/**
	 * 离线数据量更新定时任务
	 */
	TimerTask offlineCountTask = new OfflineCountTask(this);
	
	/**
	 * 初始化菜单项视图
	 */
	private void initMenuViews()
	{
		((MainBottomBarView)findViewById(R.id.bottom_bar)).setNoReadIconForReceivePay(true);
		
		// The loader receives this activity; its load is started by loadSlideMenuData, after the
		// sliding menu views exist.
		dataLoader = new BorrowInService(this);
		
		topBarView = (MainTopBarView)this.findViewById(R.id.top);
		topBarView.setTitle("慧管货");
		topBarView.setOverallSearch(false);
		
		slidingMenu = initMainSlidingMenu(R.layout.main_sliding_menu, SlidingMenu.LEFT);
		slidingMenuView= slidingMenu.getMenu();
		
		//联系客服
		if(StringUtils.isEmpty(AppSession.getInstance().getServiceCode()))
			((TextView)slidingMenuView.findViewById(R.id.main_sliding_menu_service_text)).setText("专属客服");
		else
			((TextView)slidingMenuView.findViewById(R.id.main_sliding_menu_service_text)).setText("联系客服");
		
		slidingMenuView.findViewById(R.id.main_sliding_menu_setting)
				.setOnClickListener(new SettingClickListener(this));
		
		findViewById(R.id.ll_first).setOnClickListener(new MenuToggleListener(this));
		
		offlineCountView = (TextView) slidingMenuView.findViewById(R.id.data_num);
		// Assigned before scheduling, because the first tick fires with no delay and its posted
		// refresh writes to this view.
		offlineCountTimer.schedule(offlineCountTask, 0, 500);
		
		try{
			((ImageView)findViewById(R.id.logo)).setImageBitmap(ToastUtil.getLogoBitmap(this));
		}catch(Exception ex){ex.printStackTrace();}
		
		TextView tvAccountType = (TextView)slidingMenuView.findViewById(R.id.account_type);
		
		// Demo label when the username matches the show_username resource. Otherwise 试用 for
		// non-formal accounts outside role 2. In every other case the label is hidden.
		if(AppSession.getInstance().getUsername().equals(getResources().getString(R.string.show_username)))
			tvAccountType.setText("演示账户");
		else if(!AppSession.getInstance().isFormal() && 2 != PermissionUtil.getRole()){
			tvAccountType.setText("试用");
		}
		else
			tvAccountType.setVisibility(View.GONE);
		
		refreshOfflineCount();
		
		// The requests are sent only after the views their replies update have been looked up; the
		// results land in handle.
		queryIOState();
		queryIsOpenSn();
		loadSlideMenuData();
		
		String CompanyName = AppSession.getInstance().getCompanyName();
		
		if(1 == PermissionUtil.getRole())
			CompanyName = CompanyName+"("+AppSession.getInstance().getBranchName()+")";
		
		((TextView)slidingMenuView.findViewById(R.id.sliding_username)).setText(CompanyName);
		
		// Role 2 overrides this dot to hidden further down, so that call must stay after this one.
		boolean isShowRedDot = PermissionUtil.getBoolean(this, "IsShowedRedDotMain"+suffix, false);
		topBarView.setRedDotVisibility(isShowRedDot);
		
		if(PermissionUtil.getBoolean(this, "IsShowedRedDotSlideMenuSetting"+suffix, false))
			slidingMenuView.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
		else
			slidingMenuView.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
		
		// Role 2 hides the transfer, sn, sale-order and buy-order entries. sn_menu's visibility is
		// set again whenever an ACT_Config_Sn reply reaches handle.
		if(2 == PermissionUtil.getRole()){
			findViewById(R.id.transfer_menu).setVisibility(View.GONE);
			findViewById(R.id.sn_menu).setVisibility(View.GONE);
			findViewById(R.id.sale_order_menu).setVisibility(View.GONE);
			findViewById(R.id.buy_order_menu).setVisibility(View.GONE);
			
			topBarView.setRedDotVisibility(false);
		}
		refreshActivityMenu();
	}
	
	/**
	 * 加载菜单数据
	 */
	private void loadSlideMenuData()
	{
		// A JSONException from the loader is only logged, so menu setup carries on.
		try {
			dataLoader.load("");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新离线数据量
	 */
	final void refreshOfflineCount()
	{
		// Thresholds: 0 or less hides the badge; 1 to 9 uses one_num_bg; 10 to 99 uses
		// more_num_bg; 100 or more uses more_num_bg with the text 99+, so 230 shows 99+. The
		// success time is rewritten on each call.
		int dataCount = DBHelper.getOffLineDataCount();
		offlineCountView.setText(""+dataCount);

		if(dataCount <= 0)
			offlineCountView.setVisibility(View.GONE);
		else if(dataCount > 0 && dataCount < 10)
		{
			offlineCountView.setVisibility(View.VISIBLE);
			offlineCountView.setBackgroundResource(R.drawable.one_num_bg);
		}
		else if(dataCount >= 10 && dataCount < 100)
		{
			offlineCountView.setVisibility(View.VISIBLE);
			offlineCountView.setBackgroundResource(R.drawable.more_num_bg);
		}
		else{
			offlineCountView.setVisibility(View.VISIBLE);
			offlineCountView.setBackgroundResource(R.drawable.more_num_bg);
			offlineCountView.setText("99+");
		}
		
		TextView time = (TextView) slidingMenuView.findViewById(R.id.success_time);
		time.setText(ToastUtil.getNowTime());
	}
	
	/**
	 * 刷新活动信息
	 */
	public void refreshActivityMenu()
	{
		try {
			if(PermissionUtil.getBoolean(this, "IsShowActivitySlideMenu", false))
			{
				// Shown before parsing, so a bad ActivitySlideMenuData string is only logged and
				// leaves the entry visible with its previous title.
				slidingMenuView.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.VISIBLE);
				String ActivitySlideMenu = PermissionUtil.getString(this, "ActivitySlideMenuData");
				JSONObject ActivitySlideMenuJO = new JSONObject(ActivitySlideMenu);
				TextView secondInviteTextTitleView = (TextView) slidingMenuView.findViewById(R.id.main_sliding_menu_invite_texttitle);
				
				String ActivityTitle = PermissionUtil.getString(ActivitySlideMenuJO, "ActivityTitle");
				secondInviteTextTitleView.setText(ActivityTitle);
				
				if(PermissionUtil.getBoolean(this, "IsShowedRedDotSlideMenuInvite"+suffix, false))
					slidingMenuView.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.VISIBLE);
				else
					slidingMenuView.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
			}else
			{
				slidingMenuView.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle(Object msg, MessageType what)
	{
		try 
		{
			// Only successful ServerResponse objects are examined. A missing or non-boolean
			// success key throws a JSONException, which is logged, and the message still goes to
			// super.handle.
			if(msg instanceof ServerResponse)
			{
				ServerResponse sr = (ServerResponse)msg;
				if(sr.getJson().getBoolean(ServerResponse.SUCCESS_KEY))
				{
					if(ActionConstants.IO_STATE_ACTION.equals(sr.getAction()))
					{
						JSONObject data = sr.getJson().getJSONObject(ServerResponse.DATA_KEY);
						// IsOpenIO 0 turns off the bottom bar's unread icon, hides both in/out
						// entries and returns early, so super.handle is not called for that reply.
						// Any other value reads both counts and last dates into the shared fields.
						IsOpenIO = data.getInt("IsOpenIO");
						if(IsOpenIO==0){
							((MainBottomBarView)findViewById(R.id.bottom_bar)).setNoReadIcon(false);
							findViewById(R.id.out_menu).setVisibility(View.GONE);
							findViewById(R.id.in_menu).setVisibility(View.GONE);
							return;
						}else{
							JSONObject out = data.getJSONObject("IOOut");
							out_not_read = out.getInt("Count");
							last_read_out_list_time = out.getString("LastDate");
							JSONObject in = data.getJSONObject("IOIn");
							in_not_read = in.getInt("Count");
							last_read_in_list_time = in.getString("LastDate");
							
							// Example: an out Count of 0 and an in Count of 3 give hasNoReadIO
							// true, and show 3 on in_menu and 0 on out_menu.
							if(out_not_read == 0 && in_not_read == 0)
								hasNoReadIO = false;
							else
								hasNoReadIO = true;
							
							((MainBottomBarView)findViewById(R.id.bottom_bar)).setNoReadIcon(true);
							((SecondMenuItemView)findViewById(R.id.out_menu)).setNoReadCount(out_not_read);
							((SecondMenuItemView)findViewById(R.id.in_menu)).setNoReadCount(in_not_read);
						}
					}
					else if("ACT_Config_Sn".equals(sr.getAction()))
					{
						// ConfigValue 0 clears isOpenSn and 1 sets it. Any other value leaves the
						// previous state, which then decides sn_menu's visibility.
						int casConfig = sr.getJson().getJSONObject("Data").getInt("ConfigValue");
						if(casConfig==0)
							isOpenSn = false;
						else if(casConfig==1)
							isOpenSn = true;
						
						if(!isOpenSn)
							findViewById(R.id.sn_menu).setVisibility(View.GONE);
						else
							findViewById(R.id.sn_menu).setVisibility(View.VISIBLE);
					}
					else if("ACT_Main_QueryLastMoneyRecord".equals(sr.getAction()))
					{
						JSONObject data = sr.getJson().getJSONObject(ServerResponse.DATA_KEY);
						// Each amount is optional; only keys present in Data update their entry,
						// formatted by StringUtils.formatMoney.
						if(data.has("SaleAmt"))
							((SecondMenuItemView)findViewById(R.id.sale_menu)).setContent("最近新增销售"+ StringUtils.formatMoney(data.getString("SaleAmt")));
						if(data.has("BuyAmt"))
							((SecondMenuItemView)findViewById(R.id.buy_menu)).setContent("最近新增进货"+StringUtils.formatMoney(data.getString("BuyAmt")));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Every message reaches the base handler after local handling, except the IsOpenIO 0 reply
		// that returns above.
		super.handle(msg, what);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_menu);

		initMenuViews();
	}
	
	@Override 
    protected void onRestart()
    {   
        // Re-queried before the base onRestart, so the in/out counts and the sn entry reflect
        // changes made on other screens.
        queryIOState();
        queryIsOpenSn();
        
        super.onRestart();
    }

	@Override
	public void onDestroy()
	{
		// Stops the 500 ms refresh before teardown.
		offlineCountTimer.cancel();
		super.onDestroy();
	}

	/**
	 * 每500毫秒在界面线程刷新侧滑菜单的离线数据量；界面关闭后停止
	 */
	static class OfflineCountTask extends TimerTask {
		ManageGoodsMenuActivity activity;

		OfflineCountTask(ManageGoodsMenuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Runs on the timer thread. A finishing activity cancels the timer and skips the work;
			// otherwise the refresh is posted to the UI thread, since views can only change there.
			if (activity.isFinishing()) {
				activity.offlineCountTimer.cancel();
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.refreshOfflineCount();
				}
			});
		}
	}

	/**
	 * 侧滑菜单的“设置”
	 */
	static class SettingClickListener implements View.OnClickListener {
		ManageGoodsMenuActivity activity;

		SettingClickListener(ManageGoodsMenuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Clears the persisted flag so the dot stays off on later setups, hides the dot now,
			// then opens settings by intent action.
			PermissionUtil.putBoolean(activity, "IsShowedRedDotSlideMenuSetting" + suffix, false);
			activity.slidingMenuView.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
			activity.startActivity(new Intent(IntentActions.SETTINGS));
		}
	}

	/**
	 * 左上角：打开/收起侧滑菜单
	 */
	static class MenuToggleListener implements View.OnClickListener {
		ManageGoodsMenuActivity activity;

		MenuToggleListener(ManageGoodsMenuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}
}
