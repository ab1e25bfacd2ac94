/*
 * Shows swipeable help pages in a ViewPager with a row of dot indicators and leaves through a
 * start button on the last page. initViews builds three or four pages depending on the user type.
 * It must run before initIndicators, which sizes the indicator array from pages. Page changes
 * reach updateIndicator through onPageSelected; it moves the focused dot and hides the dot row on
 * the last page. The start button calls startMainActivity, which launches the main flow only when
 * the IS_FIRST extra was true and closes this screen in either case.
 */
package com.obbedor.wise.seller.activity.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.adapter.ViewPagerAdapter;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private ViewPager helpPager;
	private List pages;
	private ViewPagerAdapter pagerAdapter;
	private ImageView[] indicators;
	private int currentPage;
	/**
	 * Intent extra key read in initViews; when the extra is absent it counts as false, and the
	 * start button then only closes this screen.
	 */
	public static String isFirstExtra = "IS_FIRST";
	boolean isFirstLaunch;
	
	int initialPage = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate runs, so the base class already sees false during its own
		// onCreate.
		mustLogin = false;
		super.onCreate(savedInstanceState);
		try {			
			setContentView(R.layout.help);
			initViews();
			initIndicators();
		} catch (Exception e) {
		}
	}

	private void initViews() {
		isFirstLaunch = this.getIntent().getBooleanExtra(isFirstExtra, false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		pages = new ArrayList<View>();

		pages.add(mInflater.inflate(R.layout.help1, null));
		pages.add(mInflater.inflate(R.layout.help2, null));

		View lastView;
		// 用户类型为0或1时多显示一页引导
		if(PermissionUtil.getUserType()==0||1 == PermissionUtil.getUserType()){
			pages.add(mInflater.inflate(R.layout.help3, null));
			lastView = mInflater.inflate(R.layout.help4, null);
			findViewById(R.id.dot4).setVisibility(View.VISIBLE);
		}else{
			lastView = mInflater.inflate(R.layout.help4, null);
			((ImageView)lastView.findViewById(R.id.iv_endImage)).setImageResource(R.drawable.help3);
		}
		pages.add(lastView);
		
		((ImageView)lastView.findViewById(R.id.iv_start)).setOnClickListener(new StartClickListener(this));

		pagerAdapter = new ViewPagerAdapter(pages, this);
		helpPager = (ViewPager) findViewById(R.id.helpPager);
		helpPager.setAdapter(pagerAdapter);
		helpPager.setOnPageChangeListener(this);
	}

	private void initIndicators() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.ll);
		// Takes the first pages.size() children of the ll layout as dots, so ll must hold at least
		// that many ImageViews; with four pages the fourth is dot4.
		indicators = new ImageView[pages.size()];
		for (int i = 0; i < pages.size(); i++) {
			indicators[i] = (ImageView) layout.getChildAt(i);
			indicators[i].setImageResource(R.drawable.page_indicator);
		}
		currentPage = 0;
		indicators[currentPage].setImageResource(R.drawable.page_indicator_focused);
	}

	private void updateIndicator(int selected) {
		// Ignores out-of-range positions and the page already focused. Example with four pages:
		// selecting 3 focuses dot 3 and unfocuses the old dot, and because 3 >= 3 the row is
		// hidden.
		if (selected < 0 || selected > pages.size() - 1 || currentPage == selected)
			return;
		indicators[selected].setImageResource(R.drawable.page_indicator_focused);;
		indicators[currentPage].setImageResource(R.drawable.page_indicator);
		currentPage = selected;
		//判断显示指示器或者进入app的图片
		if(currentPage >= pages.size()-1)
			findViewById(R.id.ll).setVisibility(View.GONE);
		else
			findViewById(R.id.ll).setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		LogUtil.debug("onPageScrolled", arg0+":"+arg1+":"+arg2);
	}

	@Override
	public void onPageSelected(int arg0) {
		updateIndicator(arg0);
	}
	final void startMainActivity() {
		if (isFirstLaunch) {
			Intent intent = new Intent();
			JSONObject userJson = null;
			try {
				// The last-logged-in local user, if one exists, is put into the session; with
				// none, login state 1 is set instead. Every path, including a JSON error, launches
				// ACTION_LAUNCH.
				userJson = DbConfig.querySingle("select * from sys_local_user where is_last_login = 1", null);
				if (userJson == null) {
					AppSession.getInstance().setLoginState(1);
					intent.setAction(IntentActions.ACTION_LAUNCH);
				} else {
					AppSession.getInstance().setUserData(userJson);
					intent.setAction(IntentActions.ACTION_LAUNCH);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				intent.setAction(IntentActions.ACTION_LAUNCH);
			}
			startActivity(intent);
		}
		// Closes the guide whether or not the main flow was started.
		this.finish();
	}

	/**
	 * 最后一页的“开始使用”
	 */
	static class StartClickListener implements View.OnClickListener {
		HelpActivity activity;

		StartClickListener(HelpActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startMainActivity();
		}
	}
}
