/*
 * Lets the user pick one bill type to filter by and returns that choice to the calling screen. It
 * reads the current type code from the "Id" extra, shows only the rows the user may view, and
 * marks the row that matches the current code. A tap on any row sends the matching "Id" and "Name"
 * back with result code 30 and closes the screen. The codes written in onClick match those read in
 * showSelectedIcon, so passing a returned Id back in marks the same row.
 */
package com.obbedor.wise.seller.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class OverallBillTypeSelectActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Looked up once in initView; only its title is set here.
	 */
	private TitleBarView titleBar = null;
	/**
	 * Current filter code; an empty value stands for the "all" row.
	 */
	private String billTypeId = "";

	private void initView()
	{
		// Same key that onClick writes back, so the caller can hand in the last result unchanged.
		billTypeId = getIntent().getStringExtra("Id");
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("筛选单据");

		// The "all" row is not permission-gated, so at least one row can always be tapped.
		findViewById(R.id.all_ll).setOnClickListener(this);
		//销售
		if(PermissionUtil.hasPermission(saleMenuId, PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.sale_ll).setOnClickListener(this);
		else
			findViewById(R.id.sale_ll).setVisibility(View.GONE);
		// Each row follows the same pattern: with view permission it gets this activity as its
		// click listener, otherwise it is removed from the layout with GONE.
		if(PermissionUtil.hasPermission(saleOrderMenuId, PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.sale_order_ll).setOnClickListener(this);
		else
			findViewById(R.id.sale_order_ll).setVisibility(View.GONE);
		if(PermissionUtil.hasPermission(saleReturnMenuId, PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.sale_return_ll).setOnClickListener(this);
		else
			findViewById(R.id.sale_return_ll).setVisibility(View.GONE);
		//进货
		if(PermissionUtil.hasPermission(buyMenuId, PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.buy_ll).setOnClickListener(this);
		else
			findViewById(R.id.buy_ll).setVisibility(View.GONE);
		if(PermissionUtil.hasPermission(buyOrderMenuId, PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.buy_order_ll).setOnClickListener(this);
		else
			findViewById(R.id.buy_order_ll).setVisibility(View.GONE);
		if(PermissionUtil.hasPermission(buyReturnMenuId, PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.buy_return_ll).setOnClickListener(this);
		else
			findViewById(R.id.buy_return_ll).setVisibility(View.GONE);
		//库存
		if(PermissionUtil.hasPermission(inv_menu_id, PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.inventory_ll).setOnClickListener(this);
		else
			findViewById(R.id.inventory_ll).setVisibility(View.GONE);
		if(PermissionUtil.hasPermission("100302", PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.transfer_ll).setOnClickListener(this);
		else
			findViewById(R.id.transfer_ll).setVisibility(View.GONE);
		//出入库
		if(PermissionUtil.hasPermission(inMenuId, PermissionUtil.VIEW_PERMISSION) && IsOpenIO != 0)
			findViewById(R.id.in_ll).setOnClickListener(this);
		else
			findViewById(R.id.in_ll).setVisibility(View.GONE);
		// Like the in row above, the out row needs both view permission and a nonzero IsOpenIO, so
		// turning that flag off hides both rows even for users who hold the permission.
		if(PermissionUtil.hasPermission(outMenuId, PermissionUtil.VIEW_PERMISSION) && IsOpenIO != 0)
			findViewById(R.id.out_ll).setOnClickListener(this);
		else
			findViewById(R.id.out_ll).setVisibility(View.GONE);
		//账务
		if(PermissionUtil.hasPermission("110101", PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.income_and_pay_ll).setOnClickListener(this);
		else
			findViewById(R.id.income_and_pay_ll).setVisibility(View.GONE);
		if(PermissionUtil.hasPermission(receiveMenuId, PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.receive_ll).setOnClickListener(this);
		else
			findViewById(R.id.receive_ll).setVisibility(View.GONE);
		if(PermissionUtil.hasPermission(payMenuId, PermissionUtil.VIEW_PERMISSION))
			findViewById(R.id.pay_ll).setOnClickListener(this);
		else
			findViewById(R.id.pay_ll).setVisibility(View.GONE);

		// this edition has no in/out, transfer or order bills
		if(2 == PermissionUtil.getEdition()){
			// These run after every permission check, so in edition 2 they hide the rows even when
			// the permission would have shown them.
			findViewById(R.id.in_ll).setVisibility(View.GONE);
			findViewById(R.id.out_ll).setVisibility(View.GONE);
			findViewById(R.id.transfer_ll).setVisibility(View.GONE);
			findViewById(R.id.buy_order_ll).setVisibility(View.GONE);
			findViewById(R.id.sale_order_ll).setVisibility(View.GONE);
		}
		// Must run after billTypeId is read at the top of this method, or no row would be marked.
		showSelectedIcon();
	}

	/**
	 * The if-else chain makes at most one check icon visible, and a code that matches none of the
	 * listed values marks no row. For example, "18" shows receive_select_img.
	 */
	private void showSelectedIcon(){
		if(StringUtils.isEmpty(billTypeId))
			((ImageView)findViewById(R.id.all_select)).setVisibility(View.VISIBLE);
		else if("1".equals(billTypeId))
			((ImageView)findViewById(R.id.sale_select_img)).setVisibility(View.VISIBLE);
		else if("11".equals(billTypeId))
			((ImageView)findViewById(R.id.sale_order_select_img)).setVisibility(View.VISIBLE);
		else if("2".equals(billTypeId))
			((ImageView)findViewById(R.id.sale_return_select_img)).setVisibility(View.VISIBLE);
		else if("3".equals(billTypeId))
			((ImageView)findViewById(R.id.buy_select_img)).setVisibility(View.VISIBLE);
		else if("33".equals(billTypeId))
			((ImageView)findViewById(R.id.buy_order_select_img)).setVisibility(View.VISIBLE);
		else if("4".equals(billTypeId))
			((ImageView)findViewById(R.id.buy_return_select_img)).setVisibility(View.VISIBLE);
		else if("5".equals(billTypeId))
			((ImageView)findViewById(R.id.inventory_select_img)).setVisibility(View.VISIBLE);
		else if("7".equals(billTypeId))
			((ImageView)findViewById(R.id.transfer_select_img)).setVisibility(View.VISIBLE);
		else if("12".equals(billTypeId))
			((ImageView)findViewById(R.id.in_select_img)).setVisibility(View.VISIBLE);
		else if("13".equals(billTypeId))
			((ImageView)findViewById(R.id.out_select_img)).setVisibility(View.VISIBLE);
		else if("14".equals(billTypeId))
			((ImageView)findViewById(R.id.income_and_pay_select_img)).setVisibility(View.VISIBLE);
		else if("18".equals(billTypeId))
			((ImageView)findViewById(R.id.receive_select_img)).setVisibility(View.VISIBLE);
		else if("16".equals(billTypeId))
			((ImageView)findViewById(R.id.pay_select_img)).setVisibility(View.VISIBLE);

	}



	/**
	 * Every click listener set in initView points at a view handled by a case here. Each case
	 * pairs a code with a display name, for example receive_ll gives Id "18" and Name "收款单".
	 */
	@Override
	public void onClick(View v) {
		Intent it = new Intent();
		switch (v.getId()){
			case R.id.all_ll:
				it.putExtra("Id", "");
				it.putExtra("Name", "全部");
				break;
			case R.id.sale_ll:
				it.putExtra("Id", "1");
				it.putExtra("Name", "销售单");
				break;
			case R.id.in_ll:
				it.putExtra("Id", "12");
				it.putExtra("Name", "入库单");
				break;
			case R.id.out_ll:
				it.putExtra("Id", "13");
				it.putExtra("Name", "出库单");
				break;
			case R.id.sale_order_ll:
				it.putExtra("Id", "11");
				it.putExtra("Name", "销售订单");
				break;
			case R.id.sale_return_ll:
				it.putExtra("Id", "2");
				it.putExtra("Name", "销售退货单");
				break;
			case R.id.buy_order_ll:
				it.putExtra("Id", "33");
				it.putExtra("Name", "进货订单");
				break;
			case R.id.buy_ll:
				it.putExtra("Id", "3");
				it.putExtra("Name", "进货单");
				break;
			case R.id.buy_return_ll:
				it.putExtra("Id", "4");
				it.putExtra("Name", "进货退货单");
				break;
			case R.id.inventory_ll:
				it.putExtra("Id", "5");
				it.putExtra("Name", "盘点单");
				break;
			case R.id.transfer_ll:
				it.putExtra("Id", "7");
				it.putExtra("Name", "调拨单");
				break;
			case R.id.income_and_pay_ll:
				it.putExtra("Id", "14");
				it.putExtra("Name", "日常收支单");
				break;
			case R.id.receive_ll:
				it.putExtra("Id", "18");
				it.putExtra("Name", "收款单");
				break;
			case R.id.pay_ll:
				it.putExtra("Id", "16");
				it.putExtra("Name", "付款单");
				break;
		}
		// Result code 30 is set on every path, including "all", which returns an empty Id. The
		// caller has to check for that code, not RESULT_OK.
		this.setResult(30,it);
		// The result is set before finish, so the caller receives it.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout has to be inflated before initView, because every findViewById there depends
		// on it.
		setContentView(R.layout.overall_search_bill_type_select);

		initView();
	}


}
