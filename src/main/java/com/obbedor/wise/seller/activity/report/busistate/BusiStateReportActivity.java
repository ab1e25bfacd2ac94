/*
 * Lets the user choose the period for a business-state report and then opens the report's detail
 * screen. The day, month and year tabs set reportType and reset the shared calendar to now through
 * updateDate. updateDate marks the chosen tab and formats dateText for that period. The date popup
 * instead edits calendar and hands it back through BusiStateClickListener. Head-office users of
 * type 1 can also pick a branch on a result screen. Opening the popup shows a gray cover;
 * dismissPopup fades the cover and BusiStateHandler then closes both after the same 200 ms.
 */
package com.obbedor.wise.seller.activity.report.busistate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.DatePopupWindow;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import android.os.Message;

/**
 * 经营状况报告--主页面
 */
public class BusiStateReportActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * The chosen report moment. updateDate replaces it, the popup is given it, and getTimeMillis
	 * moves it to the bounds of its month.
	 */
	Calendar calendar = Calendar.getInstance();
	
	/**
	 * Null until the date row is first tapped, so the back key and cover taps check it before
	 * closing anything.
	 */
	DatePopupWindow datePopup = null;
	ImageView grayBg = null;
    /**
     * 搜索分公司
     */
    private MenuView branchView = null;
	/**
	 * Empty means all branches. It is filled from the branch picker's result, together with sobId
	 * and branchName.
	 */
	private String branchId = "";
    private String sobId = "";
	private String branchName = "全部";
	
	private int reportType = 1;  // 统计种类  0日  1月 2 年
	/**
	 * The chosen period, formatted with the active tab's pattern, and sent as both StartDate and
	 * EndDate.
	 */
	String dateText = "";
	/**
	 * Starts from the session and is replaced by the branch picker's ContactLogo.
	 */
	String contactLogo = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busi_state_report);
		initView();
	}
	
	private void initView(){
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("经营状况报告");

		grayBg = (ImageView) findViewById(R.id.gray_bg);
		grayBg.setOnClickListener(this);
	    branchView = (MenuView) findViewById(R.id.branch);
	    //只有总部才显示门店选择
	    if ((PermissionUtil.getUserType() == 1 && AppSession.getInstance().isHeadOffice())){
	    	findViewById(R.id.branch_ll).setVisibility(View.VISIBLE);
	    	findViewById(R.id.line_top).setVisibility(View.GONE);

	    } else {
	    	findViewById(R.id.branch_ll).setVisibility(View.GONE);
	    	findViewById(R.id.line_top).setVisibility(View.VISIBLE);

	    }

	    branchView.setTips(branchName, getResources().getColor(R.color.form_value));
	    branchView.setOnClickListener(this);
		findViewById(R.id.date).setOnClickListener(this);
		findViewById(R.id.month).setOnClickListener(this);
		findViewById(R.id.year).setOnClickListener(this);
		
		findViewById(R.id.select_date).setOnClickListener(this);
		findViewById(R.id.detail).setOnClickListener(this);
		
		// Month is the default tab, so the first display is the current month as yyyy-MM.
		updateDate(calendar);
		contactLogo = AppSession.getInstance().getContactLogo();
	}
	
	/**
	 * Created when the field is initialised, before onCreate, so dismissPopup always finds a
	 * handler.
	 */
	Handler handler = new BusiStateHandler(this);
	
	private void updateDate(Calendar cal){
		LinearLayout date_layout = (LinearLayout)findViewById(R.id.date);
		LinearLayout month_layout = (LinearLayout)findViewById(R.id.month);
		LinearLayout year_layout = (LinearLayout)findViewById(R.id.year);
		
		TextView date_tv = (TextView)findViewById(R.id.dateTv);
		TextView month_tv = (TextView)findViewById(R.id.monthTv);
		TextView year_tv = (TextView)findViewById(R.id.yearTv);
		MenuView select_date = (MenuView) findViewById(R.id.select_date);
		
		// Keeps the passed calendar object itself, so a fresh instance from a tab click replaces
		// any earlier popup choice.
		calendar = cal;
		Date now = new Date(calendar.getTimeInMillis());
		
		// Each case colors only the chosen tab and formats the same instant with a coarser
		// pattern: one moment gives yyyy-MM-dd, yyyy-MM or yyyy. Any other reportType leaves the
		// views and dateText unchanged.
		switch(reportType){
		case 0:
			date_layout.setBackgroundResource(R.drawable.blue_circle);
			month_layout.setBackgroundResource(R.drawable.login_bottom_btn_bg_n);
			year_layout.setBackgroundResource(R.drawable.login_bottom_btn_bg_n);
			
			date_tv.setTextColor(getResources().getColor(R.color.white));
			month_tv.setTextColor(getResources().getColor(R.color.black));
			year_tv.setTextColor(getResources().getColor(R.color.black));
			SimpleDateFormat sdf_DAY = new SimpleDateFormat("yyyy-MM-dd");
			dateText = sdf_DAY.format(now);
			select_date.setTips(dateText, getResources().getColor(R.color.form_value));
			break;
		case 1:
			date_layout.setBackgroundResource(R.drawable.login_bottom_btn_bg_n);
			month_layout.setBackgroundResource(R.drawable.blue_circle);
			year_layout.setBackgroundResource(R.drawable.login_bottom_btn_bg_n);
			
			date_tv.setTextColor(getResources().getColor(R.color.black));
			month_tv.setTextColor(getResources().getColor(R.color.white));
			year_tv.setTextColor(getResources().getColor(R.color.black));
			SimpleDateFormat sdf_MM = new SimpleDateFormat("yyyy-MM");
			dateText = sdf_MM.format(now);
			select_date.setTips(dateText, getResources().getColor(R.color.form_value));
			break;
		case 2:
			date_layout.setBackgroundResource(R.drawable.login_bottom_btn_bg_n);
			month_layout.setBackgroundResource(R.drawable.login_bottom_btn_bg_n);
			year_layout.setBackgroundResource(R.drawable.blue_circle);
			
			date_tv.setTextColor(getResources().getColor(R.color.black));
			month_tv.setTextColor(getResources().getColor(R.color.black));
			year_tv.setTextColor(getResources().getColor(R.color.white));
			SimpleDateFormat sdf_Y = new SimpleDateFormat("yyyy");
			dateText = sdf_Y.format(now);
			select_date.setTips(dateText, getResources().getColor(R.color.form_value));
			break;
		}
	}
	
	/**
	 * Only fades the cover. Callers handle visibility: VISIBLE is set before fading in, and the
	 * handler sets GONE after fading out.
	 */
	private void animateGrayBg(boolean isShow){
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alpa;
		if(isShow)
			alpa = new AlphaAnimation(0.0f, 1.0f);
		else
			alpa = new AlphaAnimation(1.0f, 0.0f);
		alpa.setDuration(200);
		set.addAnimation(alpa);
		grayBg.startAnimation(set);
	}
	
	final void dismissPopup(){
		animateGrayBg(false);
		// The delay equals the 200 ms fade, so the popup and cover are removed once the cover has
		// faded.
		handler.sendEmptyMessageDelayed(1, 200);
	}
	
	/**
	 * 用于从其它界面返回后ActivityResult的对象回调
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        // A cancelled picker returns no data, so the branch stays as it was.
        if (data == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
		switch (requestCode)
		{
			case 2:
				// Request code 2 is the one the branch row uses to start the picker, and result
				// code 2 marks an actual pick.
				if (resultCode == 2){
					branchId = PermissionUtil.getExtra(data, "Id");
					branchName = PermissionUtil.getExtra(data, "Name");
					// An empty Id means every branch was chosen, so the label goes back to 全部
					// whatever Name held.
					if(StringUtils.isEmpty(branchId))
					{
						branchName = "全部";
					}
					sobId = PermissionUtil.getExtra(data, "SOBId");
					contactLogo = PermissionUtil.getExtra(data, "ContactLogo");
					branchView.setTips(branchName, getResources().getColor(R.color.form_value));
				}
				break;
			default:
				break;
		}
    super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Turns calendar and reportType into the start or end of the period in milliseconds. A day
     * report gives the calendar's own instant for both bounds.
     */
    private long getTimeMillis(boolean isStart){
    	long timeMillis = 0;

    	if(isStart){
    		if(reportType == 0){
    			timeMillis = calendar.getTimeInMillis();
    		}else if(reportType == 1){
    			// c is calendar itself, so these sets move the shared calendar to the first day of
    			// its month at 00:00:00.000.
    			Calendar c = calendar;
    			int firstDaysIndex = calendar.getActualMinimum(Calendar.DATE);
    			c.set(Calendar.DATE, firstDaysIndex);
    			c.set(Calendar.HOUR_OF_DAY, 0);
    			c.set(Calendar.MINUTE, 0);
    			c.set(Calendar.SECOND, 0);
    			c.set(Calendar.MILLISECOND, 0);
    			timeMillis = c.getTimeInMillis();
    		}else{
    			timeMillis = ToastUtil.getStartOfYear(calendar.get(Calendar.YEAR));
    		}
    	}else{
    		if(reportType == 0){
    			timeMillis = calendar.getTimeInMillis();
    		}else if(reportType == 1){
    			Calendar c = calendar;
    			// For a 30-day month, DATE becomes 30 at 23:59:59.999, so the range spans the
    			// whole month.
    			int lastDaysIndex = calendar.getActualMaximum(Calendar.DATE);
    			c.set(Calendar.DATE, lastDaysIndex);
    			c.set(Calendar.HOUR_OF_DAY, 23);
    			c.set(Calendar.MINUTE, 59);
    			c.set(Calendar.SECOND, 59);
    			c.set(Calendar.MILLISECOND, 999);
    			timeMillis = c.getTimeInMillis();
    		}else{
    			timeMillis = ToastUtil.getEndOfYear(calendar.get(Calendar.YEAR));
    		}
    	}
    	return timeMillis;
    }
	
	private View.OnClickListener createClickListener(){
		return new BusiStateClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// Tab clicks start from the present moment, not from the popup's last pick.
		Calendar c = Calendar.getInstance();
		
		switch (v.getId()) {
		case R.id.date:
			reportType = 0;  // 天
			updateDate(c);
			break;
		case R.id.month:
			reportType = 1;  // 月
			updateDate(c);
			break;
		case R.id.year:
			reportType = 2;  // 年
			updateDate(c);
			break;
		case R.id.select_date:
			// The popup receives reportType and the shared calendar, the one
			// BusiStateClickListener later reads back.
			datePopup = new DatePopupWindow(this, createClickListener(), reportType, calendar);
			datePopup.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
			grayBg.setVisibility(View.VISIBLE);
			animateGrayBg(true);
			break;
		case R.id.branch:
			Intent i = new Intent();
            i.putExtra("Id", branchId);
            i.putExtra("Name", branchName);
			i.putExtra("ActionType", "1");
			i.setAction(IntentActions.SELECT_BRANCH);
			// Code 2 is read back in onActivityResult.
			startActivityForResult(i, 2);
			break;
		case R.id.detail:
			Intent intent = new Intent();
			intent.setAction(IntentActions.BUSI_STATE_REPORT_DETAIL);
			intent.putExtra("StartDate", dateText);
			intent.putExtra("BranchId", branchId);
			intent.putExtra("SOBId", sobId);
			// Users who cannot pick a branch report under the session's own branch name.
			if ((PermissionUtil.getUserType() == 1 && AppSession.getInstance().isHeadOffice())){
				intent.putExtra("BranchName", branchName);
			}else{
				intent.putExtra("BranchName", AppSession.getInstance().getBranchName());
			}
			intent.putExtra("EndDate", dateText);
			intent.putExtra("ReportType", reportType);
			intent.putExtra("ContactLogo", contactLogo);
			
			// For a month report these calls leave calendar on the month's last day.
			long s = getTimeMillis(true);
			long e = getTimeMillis(false);
			intent.putExtra("StartTimeInMilli", s);
			intent.putExtra("EndTimeInMilli", e);
			startActivity(intent);
			break;
		case R.id.gray_bg:
			if(datePopup != null && datePopup.isShowing())
				dismissPopup();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the popup is showing, back closes it with the fade instead of leaving the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK && datePopup != null && datePopup.isShowing()){
			dismissPopup();
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}

	/** Message 1, sent once the gray cover has faded: closes the date popup and takes the cover away. */
	static class BusiStateHandler extends Handler {
		final BusiStateReportActivity activity;

		BusiStateHandler(BusiStateReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 1)
				return;
			if (activity.datePopup != null)
				activity.datePopup.dismiss();
			activity.grayBg.setVisibility(View.GONE);
		}
	}

	/** The date popup's buttons: 确定 takes the picked date (the popup set it on calendar), both close it. */
	static class BusiStateClickListener implements View.OnClickListener {
		final BusiStateReportActivity activity;

		BusiStateClickListener(BusiStateReportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Other buttons skip updateDate, so the tab texts keep the previous period.
			if (v.getId() == R.id.date_popup_ok)
				activity.updateDate(activity.calendar);
			activity.dismissPopup();
		}
	}
}
