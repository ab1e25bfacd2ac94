/*
 * Shows the serial-number state choices "全部", "启用" and "停用", ticks the one passed in the Id extra,
 * and returns the tapped choice. A tap puts the choice's Id ("" for "全部", "1" for "启用", "0" for
 * "停用") and its Name into the result with code 30, then closes.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class SNOpenStateSelectActivity extends BaseActivity implements View.OnClickListener{

	private TitleBarView titleBar = null;

	private String selectedId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sn_open_state_select);
		initView();
	}

	private void initView()
	{
		this.selectedId = this.getIntent().getStringExtra("Id");
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("序列号状态");
		
		showSelection();
		findViewById(R.id.all_ll).setOnClickListener(this);
		findViewById(R.id.open_ll).setOnClickListener(this);
		findViewById(R.id.stop_ll).setOnClickListener(this);
	}
	
	private void  showSelection(){
		// An Id other than empty, "1" or "0" ticks no row.
		if(StringUtils.isEmpty(selectedId))
		{
			((ImageView)findViewById(R.id.all_select)).setVisibility(View.VISIBLE);
		}
		else if("1".equals(selectedId))
		{
			((ImageView)findViewById(R.id.open_select_img)).setVisibility(View.VISIBLE);
		}
		else if("0".equals(selectedId))
		{
			((ImageView)findViewById(R.id.stop_select_img)).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.all_ll:
			intent.putExtra("Id", "");
			intent.putExtra("Name", "全部");
			break;
		case R.id.open_ll:
			intent.putExtra("Id", "1");
			intent.putExtra("Name", "启用");
			break;
		case R.id.stop_ll:
			intent.putExtra("Id", "0");
			intent.putExtra("Name", "停用");
			break;
		default:
			break;
		}
		// Any other view still returns code 30, but with no extras.
		setResult(30, intent);
		finish();
	}
}
