/*
 * Shows three serial-number state choices, with a check image on the one matching the Id extra. A
 * tap returns that choice's Id ("" for all, "0" or "1") and its Name with result code 66, then
 * finishes.
 */
package com.obbedor.wise.seller.activity.goods.sn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class SNStateSelectActivity extends BaseActivity implements View.OnClickListener {

	private String TAG = "SNStateSelectActivity";
	
	private String stateId = "";
	private TitleBarView titleBar = null;
	
	private void initViews() {
		
		stateId = getIntent().getStringExtra("Id");
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("\u5e8f\u5217\u53f7\u72b6\u6001");
		
		// A null or empty Id marks "all", "1" marks not_in, and any other value, "0" included,
		// marks in.
		if(StringUtils.isEmpty(stateId)){
			((ImageView)findViewById(R.id.all_select)).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.not_in)).setVisibility(View.INVISIBLE);
			((ImageView)findViewById(R.id.in)).setVisibility(View.INVISIBLE);
		}else if("1".equals(stateId)){
			((ImageView)findViewById(R.id.not_in)).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.all_select)).setVisibility(View.INVISIBLE);
			((ImageView)findViewById(R.id.in)).setVisibility(View.INVISIBLE);
		}else{
			((ImageView)findViewById(R.id.not_in)).setVisibility(View.INVISIBLE);
			((ImageView)findViewById(R.id.all_select)).setVisibility(View.INVISIBLE);
			((ImageView)findViewById(R.id.in)).setVisibility(View.VISIBLE);
		}
		// Only these three rows get this listener, so every click reaching onClick sends an Id and
		// a Name.
		findViewById(R.id.ll_all).setOnClickListener(this);
		findViewById(R.id.ll_in).setOnClickListener(this);
		findViewById(R.id.ll_not_in).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent tData = new Intent();
		
		switch (v.getId()) {
		case R.id.ll_all:
			tData.putExtra("Id", "");
			tData.putExtra("Name", "\u5168\u90e8");
			break;
		case R.id.ll_in:
			tData.putExtra("Id", "0");
			tData.putExtra("Name", "\u5728\u5e93");
			break;
		case R.id.ll_not_in:
			tData.putExtra("Id", "1");
			tData.putExtra("Name", "\u5df2\u51fa\u5e93");
			break;
		}
		
		// Code 66 is returned whichever row was tapped. The caller tells the rows apart by Id.
		this.setResult(66, tData);
		finish();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.sn_state_select);
		initViews();
	}
	
	
}
