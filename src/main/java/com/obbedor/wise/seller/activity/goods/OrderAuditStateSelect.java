/*
 * A picker for an order audit-state filter. It marks the row matching the incoming "Id" extra and,
 * when any row is tapped, returns that row's Id and Name with result code 107 and closes.
 */
package com.obbedor.wise.seller.activity.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class OrderAuditStateSelect extends BaseActivity implements View.OnClickListener {
	private TitleBarView titleBar = null;
	private String auditState = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_audit_state);
		this.initView();
	}

	private void initView(){
		this.auditState = this.getIntent().getStringExtra("Id");
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("选择审核状态");
		findViewById(R.id.none_audit).setOnClickListener(this);
		findViewById(R.id.already_audit).setOnClickListener(this);
		findViewById(R.id.all_audit).setOnClickListener(this);
		// The all row is "", the none row "0" and the already row "1"; a null or other id marks no
		// row.
		if("".equals(this.auditState)){
			((ImageView)findViewById(R.id.all_audit_select_img)).setVisibility(View.VISIBLE);
		}else if("0".equals(this.auditState)){
			((ImageView)findViewById(R.id.none_audit_select_img)).setVisibility(View.VISIBLE);
		}else if("1".equals(this.auditState)){
			((ImageView)findViewById(R.id.already_audit_select_img)).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent();
		// Each row maps to a fixed id and name pair; the caller gets it back in the "Id" and
		// "Name" extras.
		switch(v.getId()){
			case R.id.all_audit :
				it.putExtra("Id", "");
				it.putExtra("Name", "全部");
				break;
			case R.id.none_audit :
				it.putExtra("Id", "0");
				it.putExtra("Name", "未审核");
				break;
			case R.id.already_audit :
				it.putExtra("Id", "1");
				it.putExtra("Name", "已审核");
				break;
		}
		setResult(107, it);
		finish();
	}
}
