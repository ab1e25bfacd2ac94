/*
 * Lets the user pick a sale-type filter (empty for all, "0" or "1") and sends the choice back to
 * the launching screen. setupView reads the current Id extra, wires the three rows to onClick and
 * marks the current choice. onClick packs the chosen Id and its display name into an Intent and
 * finishes.
 */
package com.obbedor.wise.seller.activity.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class BillTypeSelectActivity extends BaseActivity implements
		View.OnClickListener {
	private TitleBarView titleBar = null;
	private String selectedId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_type_select);
		setupView();
	}

	private void setupView() {
		selectedId = getIntent().getStringExtra("Id");

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("销售类型");

		findViewById(R.id.all_ll).setOnClickListener(this);
		findViewById(R.id.sale_ll).setOnClickListener(this);
		findViewById(R.id.pf_ll).setOnClickListener(this);

		this.showSelectedMark();
	}

	private void showSelectedMark() {
		// An empty Id marks the "all" row, and an Id other than "0" or "1" marks no row.
		if (StringUtils.isEmpty(selectedId)) {
			((ImageView) findViewById(R.id.all_select)).setVisibility(View.VISIBLE);
		} else if ("0".equals(selectedId)) {
			((ImageView) findViewById(R.id.sale_select_img)).setVisibility(View.VISIBLE);
		} else if ("1".equals(selectedId)) {
			((ImageView) findViewById(R.id.pf_select_img)).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		Intent it = new Intent();
		switch(view.getId()){
			case R.id.all_ll:
				it.putExtra("Id", "");
				it.putExtra("Name", "全部");
				break;
			case R.id.sale_ll:
				it.putExtra("Id", "0");
				it.putExtra("Name", "零售");
				break;
			case R.id.pf_ll:
				it.putExtra("Id", "1");
				it.putExtra("Name", "批发");
				break;
		}
		
		// The result code is 30 rather than RESULT_OK, so whoever reads the result must test for
		// 30.
		setResult(30, it);
		finish();
	}
}
