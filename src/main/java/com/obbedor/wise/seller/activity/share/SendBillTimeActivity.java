/*
 * Lets the user pick the time range for a client bill, either everything (timeType 1) or a chosen
 * period (timeType 2), and then opens SendBillActivity with that range. onCreate finds the views
 * and fills them from the launching Intent's StartDate, whose value also bounds both date pickers.
 * The two radio images flip timeType and show or hide the period pickers. The create button
 * validates only in period mode and then calls goToSendBill, which forwards the caller's client
 * extras together with the chosen range.
 */
package com.obbedor.wise.seller.activity.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.util.Date;

public class SendBillTimeActivity extends BaseActivity implements View.OnClickListener{
	private TitleBarView titleBar = null;

	private ImageView selectAllImage = null; //全部时间
	private ImageView selectPeriodImage = null; //选择时间段

	private LinearLayout periodTimeLayout = null;
	private DropDownView startDate = null;
	private DropDownView endDate = null;

	private Button createBillButton = null;

	//1为全部，2为指定时间段
	private int timeType = 1;

	private void initViews(){
		titleBar = (TitleBarView)findViewById(R.id.titleBar);

		selectAllImage = (ImageView)findViewById(R.id.select_all_time);
		selectPeriodImage = (ImageView)findViewById(R.id.select_period_time);

		periodTimeLayout = (LinearLayout)findViewById(R.id.period_time_ll);
		startDate = (DropDownView)findViewById(R.id.start_date);
		endDate  = (DropDownView)findViewById(R.id.end_date);
		createBillButton = (Button)findViewById(R.id.create_web_bill_btn);

		selectPeriodImage.setOnClickListener(this);
		selectAllImage.setOnClickListener(this);
		createBillButton.setOnClickListener(this);
	}

	private  void initData(){
		titleBar.setTitle("发送账单");

		String startDateStr = StringUtils.toSafeString(getIntent().getStringExtra("StartDate"));
		// String.compareTo is lexicographic, so "<1" means the passed start sorts at or before the
		// earliest date, and the picker then shows the earliest date instead. This matches date
		// order only while both strings share one fixed-width format.
		if(startDateStr.compareTo(DateUtil.getEarliestDate())<1)
			startDate.setText(DateUtil.getEarliestDate());
		else
			startDate.setText(startDateStr);
		// The minimum is the passed value, not the text chosen above, so when the earliest date
		// was shown the bound can sit before it.
		startDate.setMinDate(startDateStr);

		//结束时间，默认为系统当天，最小创建日期从客户首次欠款记录中找
		endDate.setMinDate(startDateStr);
		endDate.setText(StringUtils.formatDate(new Date()));
	}

	private boolean validateInput(){
		boolean flag = false;

		String startTime = startDate.getText();
		String endTime = endDate.getText();
		String start = StringUtils.toSafeString(getIntent().getStringExtra("StartDate"));
		StringUtils.toSafeString(getIntent().getStringExtra("EndDate"));

		// Checks run in order and only the first failure is alerted. Equal start and end pass,
		// since the test is compareTo >= 1, which means start strictly after end.
		if (StringUtils.isEmpty(startTime)) {
			alert("请选择开始时间");
		} else if (StringUtils.isEmpty(endTime)) {
			alert("请选择结束时间");
		} else if (StringUtils.isNotEmpty(startTime)
				&& StringUtils.isNotEmpty(endTime)
				&& startTime.compareTo(endTime)>=1) {
			alert("开始时间不能大于结束时间");
		} else if (start.compareTo(startTime)>=1) {
			// Reached when the chosen start sorts before the caller's first debt date, which is
			// appended to the message.
			alert("开始时间不能低于第一次欠款时间"+start);
		} else {
			flag = true;
		}

		return flag;
	}

	public void goToSendBill(){
		String startTime = "";
		String endTime = "";

		String isClientSend = getIntent().getStringExtra("ClientName");
		String clientId = getIntent().getStringExtra("ClientId");

		// All-time mode forwards the caller's own range unchanged, while period mode takes the
		// picker texts already checked by validateInput.
		if(timeType==1) {
			startTime = getIntent().getStringExtra("StartDate");
			endTime = getIntent().getStringExtra("EndDate");
		}else if(timeType==2){
			startTime = startDate.getText();
			endTime = endDate.getText();
		}

		startTime = StringUtils.toSafeString(startTime);
		endTime = StringUtils.toSafeString(endTime);

		Intent intent = new Intent(this,SendBillActivity.class);
		intent.putExtra("StartDate",startTime);
		intent.putExtra("EndDate",endTime);
		intent.putExtra("ClientName",isClientSend);
		intent.putExtra("ClientId",clientId);
		// RadType passes the mode, 1 or 2, so the next screen receives both the range and how it
		// was chosen.
		intent.putExtra("RadType",timeType);
		intent.putExtra("ClientCode",getIntent().getStringExtra("ClientCode"));

		// classType names this screen as the one that started SendBillActivity.
		intent.putExtra("classType",SendBillTimeActivity.class.getName());
		intent.putExtra("isoverduepay",getIntent().getBooleanExtra("isoverduepay",false));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.select_all_time: //全部
				timeType = 1;
				selectAllImage.setImageDrawable(getResources().getDrawable(R.drawable.on));
				selectPeriodImage.setImageDrawable(getResources().getDrawable(R.drawable.off));

				periodTimeLayout.setVisibility(View.GONE);
				break;
			case R.id.select_period_time: //时间段
				timeType = 2;
				selectAllImage.setImageDrawable(getResources().getDrawable(R.drawable.off));
				selectPeriodImage.setImageDrawable(getResources().getDrawable(R.drawable.on));

				periodTimeLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.create_web_bill_btn: //创建链接
				boolean flag = true;
				// Only period mode is validated; all-time mode goes straight to goToSendBill.
				if(timeType==2){
					flag = validateInput();
				}

				if(flag) {
					goToSendBill();
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_bill_time);
		// initViews must run before initData, which writes to the title bar and pickers, and these
		// stay null until they are found.
		initViews();
		initData();
	}

}
