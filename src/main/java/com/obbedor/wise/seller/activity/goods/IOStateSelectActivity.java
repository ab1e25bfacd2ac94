/*
 * Lets the user pick a stock-in or stock-out state filter and returns it to the launching screen.
 * The IsIn extra, true by default, decides which of the two panels in the layout is shown, which
 * panel's four rows get onClick as their listener, and which check marks showSelectedMark can set.
 * onClick writes the chosen Id and display name into an Intent and finishes with result code 30.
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

public class IOStateSelectActivity extends BaseActivity implements
		View.OnClickListener {
	private TitleBarView titleBar = null;
	private String selectedId = "";
	private boolean isIn = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.io_state_select);
		setupView();
	}

	private void setupView() {
		selectedId = getIntent().getStringExtra("Id");
		// IsIn is read before any view work because the title, the visible panel, the listeners
		// and the check marks all branch on it.
		isIn = getIntent().getBooleanExtra("IsIn", true);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);

		if (isIn) {
			titleBar.setTitle("入库状态");
			findViewById(R.id.in_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.out_ll).setVisibility(View.GONE);

			// Only this panel's rows get listeners; the rows of the other panel get none.
			findViewById(R.id.all_ll_in).setOnClickListener(this);
			findViewById(R.id.not_in_ll).setOnClickListener(this);
			findViewById(R.id.partial_in_ll).setOnClickListener(this);
			findViewById(R.id.all_in_ll).setOnClickListener(this);
		} else {
			titleBar.setTitle("出库状态");
			findViewById(R.id.out_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.in_ll).setVisibility(View.GONE);

			findViewById(R.id.all_ll_out).setOnClickListener(this);
			findViewById(R.id.not_out_ll).setOnClickListener(this);
			findViewById(R.id.partial_out_ll).setOnClickListener(this);
			findViewById(R.id.all_out_ll).setOnClickListener(this);
		}

		this.showSelectedMark();
	}

	private void showSelectedMark() {
		if (isIn) {
			// Both directions use the same Id coding: empty for all, "1" for none done, "2" for
			// partial and "0" for fully done. An Id outside these sets no mark.
			if (StringUtils.isEmpty(selectedId)) {
				((ImageView) findViewById(R.id.all_select_in)).setVisibility(View.VISIBLE);
			} else if ("1".equals(selectedId)) {
				((ImageView) findViewById(R.id.not_in_select_img)).setVisibility(View.VISIBLE);
			} else if ("0".equals(selectedId)) {
				((ImageView) findViewById(R.id.all_in_select_img)).setVisibility(View.VISIBLE);
			} else if ("2".equals(selectedId)) {
				((ImageView) findViewById(R.id.partial_in_select_img)).setVisibility(View.VISIBLE);
			}
		} else {
			if (StringUtils.isEmpty(selectedId)) {
				((ImageView) findViewById(R.id.all_select_out)).setVisibility(View.VISIBLE);
			} else if ("1".equals(selectedId)) {
				((ImageView) findViewById(R.id.not_out_select_img)).setVisibility(View.VISIBLE);
			} else if ("0".equals(selectedId)) {
				((ImageView) findViewById(R.id.all_out_select_img)).setVisibility(View.VISIBLE);
			} else if ("2".equals(selectedId)) {
				((ImageView) findViewById(R.id.partial_out_select_img)).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		Intent it = new Intent();
		// These Ids and names match the coding in showSelectedMark, so passing a returned Id back
		// in as the Id extra marks the same row again.
		switch(view.getId()){
			case R.id.all_ll_in:
				it.putExtra("Id", "");
				it.putExtra("Name", "全部");
				break;
			case R.id.not_in_ll:
				it.putExtra("Id", "1");
				it.putExtra("Name", "未入库");
				break;
			case R.id.partial_in_ll:
				it.putExtra("Id", "2");
				it.putExtra("Name", "部分入库");
				break;
			case R.id.all_in_ll:
				it.putExtra("Id", "0");
				it.putExtra("Name", "全部入库");
				break;
			case R.id.all_ll_out:
				it.putExtra("Id", "");
				it.putExtra("Name", "全部");
				break;
			case R.id.not_out_ll:
				it.putExtra("Id", "1");
				it.putExtra("Name", "未出库");
				break;
			case R.id.partial_out_ll:
				it.putExtra("Id", "2");
				it.putExtra("Name", "部分出库");
				break;
			case R.id.all_out_ll:
				it.putExtra("Id", "0");
				it.putExtra("Name", "全部出库");
				break;
		}
		
		// The result carries only Id and Name and no direction, so the direction is whatever IsIn
		// the screen was launched with.
		setResult(30, it);
		finish();
	}
}
