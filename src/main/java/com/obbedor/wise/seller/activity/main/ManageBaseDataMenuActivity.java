/*
 * Builds a base-data menu screen whose branch section depends on the user's role, plus a left
 * sliding menu showing the service label, account type, company name, red-dot hints, an optional
 * activity entry and an offline-data badge. onCreate sets the layout and then runs initMenuViews,
 * which must come after setContentView because every step looks views up. The badge is refreshed
 * every 500 ms by OfflineCountTask, which posts refreshOfflineCount to the UI thread. The timer
 * stops in onDestroy, or when the task finds the activity finishing. The nested listener classes
 * hold the activity and act on its sliding menu.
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
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.views.MainTopNoSearchBarView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageBaseDataMenuActivity extends BaseActivity
{
	/**
	 * 离线数据量
	 */
	TextView offlineCountView = null;
	
	/**
	 * 顶部栏视图
	 */
	MainTopNoSearchBarView topBarView = null;
	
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
		// Role 1 titles the section 门店管理 and shows branch_menu. Role 0 titles it 仓库管理 and hides
		// branch_menu. Any other role hides both the title and the ll_branch_warehouse block.
		if(1 == PermissionUtil.getRole())
		{
			((TextView)findViewById(R.id.branch_title)).setText("门店管理");
			findViewById(R.id.branch_menu).setVisibility(View.VISIBLE);
		}
		else if(PermissionUtil.getRole() == 0)
		{
			((TextView)findViewById(R.id.branch_title)).setText("仓库管理");
			findViewById(R.id.branch_menu).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.branch_title).setVisibility(View.GONE);
			findViewById(R.id.ll_branch_warehouse).setVisibility(View.GONE);
		}
		
		topBarView = (MainTopNoSearchBarView)this.findViewById(R.id.top);

		// menuroot must be set here, before any later lookup in the sliding menu, including the
		// lookups done by refreshOfflineCount.
		slidingMenu = initMainSlidingMenu(R.layout.main_sliding_menu, SlidingMenu.LEFT);
		menuroot= slidingMenu.getMenu();
		
		findViewById(R.id.ll_first).setOnClickListener(new MenuToggleListener(this));
		
		//联系客服
		if(StringUtils.isEmpty(AppSession.getInstance().getServiceCode()))
			((TextView)menuroot.findViewById(R.id.main_sliding_menu_service_text)).setText("专属客服");
		else
			((TextView)menuroot.findViewById(R.id.main_sliding_menu_service_text)).setText("联系客服");
		
		menuroot.findViewById(R.id.main_sliding_menu_setting)
				.setOnClickListener(new SettingClickListener(this));
		
		// Assigned before the timer is scheduled, because the first tick runs with no delay and
		// its posted refresh writes to this view.
		offlineCountView = (TextView) menuroot.findViewById(R.id.data_num);
		offlineCountTimer.schedule(offlineCountTask, 0, 500);
		
		try{
			((ImageView)findViewById(R.id.logo)).setImageBitmap(ToastUtil.getLogoBitmap(this));
		}catch(Exception ex){ex.printStackTrace();}
		
		TextView tvAccountType = (TextView)menuroot.findViewById(R.id.account_type);
		
		// Demo label when the username equals the show_username string resource. Otherwise 试用 for
		// a non-formal account whose role is not 2. In every other case the label is hidden.
		if(AppSession.getInstance().getUsername().equals(getResources().getString(R.string.show_username)))
			tvAccountType.setText("演示账户");
		else if(!AppSession.getInstance().isFormal() && 2 != PermissionUtil.getRole()){
			tvAccountType.setText("试用");
		}
		else
			tvAccountType.setVisibility(View.GONE);
		
		// Fills the badge and time at once instead of waiting for the first posted timer refresh.
		refreshOfflineCount();
		
		String CompanyName = AppSession.getInstance().getCompanyName();
		
		// Only role 1 appends the branch; e.g. company A and branch B give A(B).
		if(1 == PermissionUtil.getRole())
			CompanyName = CompanyName+"("+AppSession.getInstance().getBranchName()+")";
		
		((TextView)menuroot.findViewById(R.id.sliding_username)).setText(CompanyName);
		
		// The key carries the static suffix, so each suffix value keeps its own flag;
		// SettingClickListener sets it to false.
		if(PermissionUtil.getBoolean(this, "IsShowedRedDotSlideMenuSetting"+suffix, false))
			menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
		else
			menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
		refreshActivityMenu();
	}
	
	/**
	 * 更新离线数据量
	 */
	final void refreshOfflineCount()
	{
		// Badge rules: 0 or less hides it; 1 to 9 uses one_num_bg; 10 to 99 uses more_num_bg; 100
		// or more uses more_num_bg with the count text replaced, so 150 shows 99+.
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
		// The time label is rewritten on every call, so with the timer it changes every 500 ms.
		TextView time = (TextView) menuroot.findViewById(R.id.success_time);
		time.setText(ToastUtil.getNowTime());
	}
	
	/**
	 * 刷新活动信息
	 */
	public void refreshActivityMenu()
	{
		try {
			
			// The entry is made visible before the stored JSON is parsed. A parse failure is
			// therefore only logged and leaves the entry shown with its previous title. The title
			// comes from the ActivityTitle field.
			if(PermissionUtil.getBoolean(this, "IsShowActivitySlideMenu", false))
			{
				menuroot.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.VISIBLE);
				String ActivitySlideMenu = PermissionUtil.getString(this, "ActivitySlideMenuData");
				JSONObject ActivitySlideMenuJO = new JSONObject(ActivitySlideMenu);
				TextView secondInviteTextTitleView = (TextView) menuroot.findViewById(R.id.main_sliding_menu_invite_texttitle);
				
				String ActivityTitle = PermissionUtil.getString(ActivitySlideMenuJO, "ActivityTitle");
				secondInviteTextTitleView.setText(ActivityTitle);
				
				if(PermissionUtil.getBoolean(this, "IsShowedRedDotSlideMenuInvite"+suffix, false))
					menuroot.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.VISIBLE);
				else
					menuroot.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
			}else
			{
				menuroot.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.GONE);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_data_menu);

		initMenuViews();
	}

	@Override
	public void onDestroy()
	{
		// Stops the 500 ms refresh before the activity is torn down.
		offlineCountTimer.cancel();
		super.onDestroy();
	}

	/**
	 * 每500毫秒在界面线程刷新侧滑菜单的离线数据量；界面关闭后停止
	 */
	static class OfflineCountTask extends TimerTask {
		ManageBaseDataMenuActivity activity;

		OfflineCountTask(ManageBaseDataMenuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Runs on the timer thread. When the activity is finishing, it cancels the shared
			// timer and skips the refresh. Otherwise the refresh is posted to the UI thread,
			// because views may only be touched there.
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
	 * 左上角：打开/收起侧滑菜单
	 */
	static class MenuToggleListener implements View.OnClickListener {
		ManageBaseDataMenuActivity activity;

		MenuToggleListener(ManageBaseDataMenuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/**
	 * 侧滑菜单的“设置”
	 */
	static class SettingClickListener implements View.OnClickListener {
		ManageBaseDataMenuActivity activity;

		SettingClickListener(ManageBaseDataMenuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Clearing the stored flag keeps the dot hidden on later setups, hiding the view
			// updates the open menu now, and the settings screen is opened through an intent
			// action.
			PermissionUtil.putBoolean(activity, "IsShowedRedDotSlideMenuSetting" + suffix, false);
			activity.menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
			activity.startActivity(new Intent(IntentActions.SETTINGS));
		}
	}
}
