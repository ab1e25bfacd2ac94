/*
 * Lets the user choose a repayment-period status filter (all, normal or overdue) and returns it to
 * the caller. onCreate ticks the option that matches the incoming "Type" extra. onClick ticks the
 * tapped option, returns its code and label with result code 1, and closes the screen.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

//选择账期状态Activity
public class SelectAccountTypeActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout allLayout,normalLayout,overdueLayout;
	private TitleBarView titleBar;
	
	/**
	 * Tick icons, one per row; at most one is visible at a time.
	 */
	private ImageView allCheck,normalCheck,overdueCheck;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_account_type);
		
		allLayout = (RelativeLayout)this.findViewById(R.id.rl_all);
		normalLayout = (RelativeLayout)this.findViewById(R.id.rl_normal);
		overdueLayout = (RelativeLayout)this.findViewById(R.id.rl_overdue);
		
		allLayout.setOnClickListener(this);
		normalLayout.setOnClickListener(this);
		overdueLayout.setOnClickListener(this);
		
		allCheck = (ImageView)this.findViewById(R.id.iv_all_check);
		normalCheck = (ImageView)this.findViewById(R.id.iv_normal_check);
		overdueCheck = (ImageView)this.findViewById(R.id.iv_overdue_check);
		
		titleBar = (TitleBarView) this.findViewById(R.id.titleBar);	
		titleBar.setTitle("选择账期状态");
		
		// Codes are "" for all, "0" for normal and "1" for overdue; any other value leaves every
		// tick hidden. The caller must pass this extra.
		String type = getIntent().getStringExtra("Type");
		if(type.equals(""))
		{
			allCheck.setVisibility(View.VISIBLE);
		}else if(type.equals("0"))
		{
			normalCheck.setVisibility(View.VISIBLE);
		}else if(type.equals("1"))
		{
			overdueCheck.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Each case returns a code that onCreate recognizes, so relaunching with the returned Type
		// ticks the same row. The tick changes just before finish closes the screen.
		switch (v.getId()) {
			case R.id.rl_all:
				allCheck.setVisibility(View.VISIBLE);
				normalCheck.setVisibility(View.GONE);
				overdueCheck.setVisibility(View.GONE);
				
				intent.putExtra("Type", "");
				intent.putExtra("TypeStr", "全部");
				// Result code 1 rather than RESULT_OK; the caller must check for this value.
				setResult(1, intent);
				finish();
				break;
			case R.id.rl_normal:
				allCheck.setVisibility(View.GONE);
				normalCheck.setVisibility(View.VISIBLE);
				overdueCheck.setVisibility(View.GONE);
				
				intent.putExtra("Type", "0");
				intent.putExtra("TypeStr", "正常");
				setResult(1, intent);
				finish();
				break;
			case R.id.rl_overdue:
				allCheck.setVisibility(View.GONE);
				normalCheck.setVisibility(View.GONE);
				overdueCheck.setVisibility(View.VISIBLE);
				
				intent.putExtra("Type", "1");
				intent.putExtra("TypeStr", "逾期未还");
				setResult(1, intent);
				finish();
				break;
		}
	}
}
