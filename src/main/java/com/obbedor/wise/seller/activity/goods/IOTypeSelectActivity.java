/*
 * Lets the user pick a business-type filter from a list whose visible rows depend on the Type
 * extra, and returns the choice under a result code derived from that Type. setupView reads the Id
 * and Type extras, shows the rows for the type, marks the current Id and wires all eleven rows to
 * onClick. onClick maps the tapped row to an Id and a name, then picks the result code from type
 * before finishing.
 */
package com.obbedor.wise.seller.activity.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class IOTypeSelectActivity extends BaseActivity implements View.OnClickListener {
	private String tag = "IOTypeSelectActivity";
	private String selectedId = "";
	private TitleBarView titleBar = null;
	/**
	 * setupView overwrites this with the Type extra, which is null when the launcher omits it, so
	 * the default does not reach showItemsForType or onClick.
	 */
	private String type = "7";//默认库存调拨


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.io_type_select);
		setupView();
	}

	private void setupView() {
		this.selectedId = this.getIntent().getStringExtra("Id");
		// Id is the current selection to mark; Type chooses both the rows to show and the result
		// code.
		this.type = this.getIntent().getStringExtra("Type");

		this.titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		this.titleBar.setTitle("业务类型");

		this.showItemsForType();
		this.showSelectedMark();

		//设置监听
		this.findViewById(R.id.ll_all).setOnClickListener(this);
		// Every row gets a listener regardless of Type; which rows the user can reach depends only
		// on visibility from showItemsForType and the layout.
		this.findViewById(R.id.ll_zero).setOnClickListener(this);
		this.findViewById(R.id.ll_one).setOnClickListener(this);
		this.findViewById(R.id.ll_two).setOnClickListener(this);
		this.findViewById(R.id.ll_three).setOnClickListener(this);
		this.findViewById(R.id.ll_four).setOnClickListener(this);
		this.findViewById(R.id.ll_seven).setOnClickListener(this);
		this.findViewById(R.id.ll_eight).setOnClickListener(this);
		this.findViewById(R.id.ll_nine).setOnClickListener(this);
		this.findViewById(R.id.ll_ten).setOnClickListener(this);
		this.findViewById(R.id.ll_eleven).setOnClickListener(this);
	}

	private void showSelectedMark() {
		// The recognised Ids are empty (all), 0 to 4 and 7 to 11, the same set onClick returns;
		// any other Id sets no mark.
		if (StringUtils.isEmpty(selectedId)) {
			((ImageView) findViewById(R.id.all)).setVisibility(View.VISIBLE);
		} else if ("0".equals(selectedId)) {
			((ImageView) findViewById(R.id.zero)).setVisibility(View.VISIBLE);
		} else if ("1".equals(selectedId)) {
			((ImageView) findViewById(R.id.one)).setVisibility(View.VISIBLE);
		} else if ("2".equals(selectedId)) {
			((ImageView) findViewById(R.id.two)).setVisibility(View.VISIBLE);
		} else if ("3".equals(selectedId)) {
			((ImageView) findViewById(R.id.three)).setVisibility(View.VISIBLE);
		} else if ("4".equals(selectedId)) {
			((ImageView) findViewById(R.id.four)).setVisibility(View.VISIBLE);
		} else if ("7".equals(selectedId)) {
			((ImageView) findViewById(R.id.seven)).setVisibility(View.VISIBLE);
		} else if ("8".equals(selectedId)) {
			((ImageView) findViewById(R.id.eight)).setVisibility(View.VISIBLE);
		} else if ("9".equals(selectedId)) {
			((ImageView) findViewById(R.id.nine)).setVisibility(View.VISIBLE);
		} else if ("10".equals(selectedId)) {
			((ImageView) findViewById(R.id.ten)).setVisibility(View.VISIBLE);
		} else if ("11".equals(selectedId)) {
			((ImageView) findViewById(R.id.eleven)).setVisibility(View.VISIBLE);
		}
	}

	private void showItemsForType()
	{
		// Types "7" and "8" make rows one, four, seven, eight and eleven visible and relabel row
		// seven as the transfer-in form. Types "9" and "10" make rows two, three, seven, nine and
		// ten visible with the transfer-out label. Any other type, including null, changes no
		// visibility and keeps row seven's layout text.
		if ("7".equals(type)) {
			findViewById(R.id.ll_one).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_four).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_eleven).setVisibility(View.VISIBLE);

			findViewById(R.id.ll_eight).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_seven).setVisibility(View.VISIBLE);

			((TextView)findViewById(R.id.tv_seven)).setText("库存调拨-调入");
		} else if ("8".equals(type)) {
			findViewById(R.id.ll_one).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_four).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_eleven).setVisibility(View.VISIBLE);

			findViewById(R.id.ll_eight).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_seven).setVisibility(View.VISIBLE);

			((TextView)findViewById(R.id.tv_seven)).setText("库存调拨-调入");
		} else if ("9".equals(type)) {
			findViewById(R.id.ll_three).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_two).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_ten).setVisibility(View.VISIBLE);

			findViewById(R.id.ll_nine).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_seven).setVisibility(View.VISIBLE);

			((TextView)findViewById(R.id.tv_seven)).setText("库存调拨-调出");
		} else if ("10".equals(type)) {
			findViewById(R.id.ll_three).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_two).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_ten).setVisibility(View.VISIBLE);

			findViewById(R.id.ll_nine).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_seven).setVisibility(View.VISIBLE);

			((TextView)findViewById(R.id.tv_seven)).setText("库存调拨-调出");
		}
	}

	@Override
	public void onClick(View view) {
		Intent it = new Intent();
		switch(view.getId()){
			case R.id.ll_all:
				it.putExtra("Id", "");
				it.putExtra("Name", "全部");
				break;
			case R.id.ll_one:
				it.putExtra("Id", "1");
				it.putExtra("Name", "进货");
				break;
			case R.id.ll_two:
				it.putExtra("Id", "2");
				it.putExtra("Name", "进货退货");
				break;
			case R.id.ll_three:
				it.putExtra("Id", "3");
				it.putExtra("Name", "销售");
				break;
			case R.id.ll_zero:
				it.putExtra("Id", "0");
				it.putExtra("Name", "期初");
				break;
			case R.id.ll_four:
				it.putExtra("Id", "4");
				it.putExtra("Name", "销售退货");
				break;
			// The returned Name stays the plain 库存调拨 even when showItemsForType has relabelled the
			// row with its -调入 or -调出 suffix.
			case R.id.ll_seven:
				it.putExtra("Id", "7");
				it.putExtra("Name", "库存调拨");
				break;
			case R.id.ll_eight:
				it.putExtra("Id", "8");
				it.putExtra("Name", "借入");
				break;
			case R.id.ll_nine:
				it.putExtra("Id", "9");
				it.putExtra("Name", "借出");
				break;
			case R.id.ll_ten:
				it.putExtra("Id", "10");
				it.putExtra("Name", "借入归还");
				break;
			case R.id.ll_eleven:
				it.putExtra("Id", "11");
				it.putExtra("Name", "借出归还");
				break;
		}

		//区分用不同的code来返回值
		if ("7".equals(type)) {
			// Each code is 20 plus the type; for example, Type "9" finishes with code 29.
			setResult(27, it);
		} else if ("8".equals(type)) {
			setResult(28, it);
		} else if ("9".equals(type)) {
			setResult(29, it);
		} else if ("10".equals(type)) {
			setResult(30, it);
		}

		// When Type is none of "7" to "10", setResult is never called, so the launcher receives
		// the framework default of RESULT_CANCELED with no data.
		finish();
	}
}
