/*
 * Lets the user pick one income or expense category and hands the choice back to the calling
 * screen. initViews reads the current selection ("Id") and a direction filter ("Type") from the
 * launching intent. It then hides rows by direction, permission and feature settings, marks the
 * current choice with a tick icon, and routes each row's click to onClick. onClick returns the
 * chosen category's numeric code and display name with result code 30 and closes the screen; an
 * empty code stands for all categories.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class ReceivePaySelectActivity  extends BaseActivity implements View.OnClickListener {

	 private TitleBarView titleBar = null;
	 /**
	  * Direction filter from the intent: 0 shows both the income and expense groups, 1 only
	  * income, 2 only expense. It is 0 when the extra is absent.
	  */
	 private int type = 0;
	 /**
	  * Category code the caller currently has selected, as a string such as "3"; empty means all
	  * categories. It must use the same codes that onClick returns.
	  */
	 private String selectedId = "";//选择界面的id 
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive_pay_type_select);
		initViews();
	  }
	  
	  private void initViews(){
		  selectedId = getIntent().getStringExtra("Id");
		  type = getIntent().getIntExtra("Type", 0);
		  
		  titleBar = (TitleBarView)findViewById(R.id.titleBar);
		  titleBar.setTitle("收支项目");
		  // Runs after type is read, because the group visibility depends on it.
		  updateInOutVisibility();
		  
		  // Needs selectedId, so it must come after the intent reads above.
		  showSelectedIcon();
		
		  findViewById(R.id.all_ll).setOnClickListener(this);
		  findViewById(R.id.sale_ll).setOnClickListener(this);//销售收入
		  findViewById(R.id.buy_return_ll).setOnClickListener(this);//进货退货
		  findViewById(R.id.receive_ll).setOnClickListener(this);//收回欠款
		  findViewById(R.id.income_ll).setOnClickListener(this);//日常收入
		  findViewById(R.id.transfer_in_ll).setOnClickListener(this);//转入金额
		  findViewById(R.id.init_amt_ll).setOnClickListener(this);//期初余额
		  findViewById(R.id.buy_ll).setOnClickListener(this);//进货支出
		  findViewById(R.id.sale_return_ll).setOnClickListener(this);//销售退货
		  findViewById(R.id.pay_ll).setOnClickListener(this);//支付欠款
		  findViewById(R.id.cost_ll).setOnClickListener(this);//日常支出
		  findViewById(R.id.transfer_out_ll).setOnClickListener(this);//转出金额
		  findViewById(R.id.transfer_other_fee_ll).setOnClickListener(this);//调拨其他费用
		  
		  // Permission type 2 hides the transfer-other-fee row; its listener is still set above,
		  // but a GONE row cannot be tapped.
		  if(2 == PermissionUtil.getPermissionType())
		  {
			  findViewById(R.id.transfer_other_fee_ll).setVisibility(View.GONE);
		  }
		  // The freight row gets a click listener only when IsOpenIO is non-zero; at 0 the row is
		  // hidden and has no listener.
		  if(IsOpenIO == 0) //未开启进销存
		  {
			  findViewById(R.id.logistic_amt_ll).setVisibility(View.GONE);
		  }else{
			  findViewById(R.id.logistic_amt_ll).setVisibility(View.VISIBLE);
			  //运费支出 --20
			  findViewById(R.id.logistic_amt_ll).setOnClickListener(this);
		  }
		  
		  // When buying is disabled, both purchase rows are hidden. When it is enabled, they are
		  // registered again with the same listener, which replaces the one set above.
		  if(AppSession.getInstance().isBuyEnabled())
		  {
			  findViewById(R.id.buy_ll).setOnClickListener(this);//进货支出
			  findViewById(R.id.buy_return_ll).setOnClickListener(this);//进货退货
		  }else{
			  findViewById(R.id.buy_ll).setVisibility(View.GONE);//进货支出
			  findViewById(R.id.buy_return_ll).setVisibility(View.GONE);//进货退货
		  } 
	  }
	  
		/**
		 * Shows the tick for one row by matching selectedId against the codes onClick sends back;
		 * for example, "17" ticks the daily-expense row. An unrecognized code ticks nothing, and a
		 * code whose row is hidden ticks a row the user cannot see.
		 */
		private void showSelectedIcon(){
			if(StringUtils.isEmpty(selectedId))
			{
				((ImageView)findViewById(R.id.all_select)).setVisibility(View.VISIBLE);
			}else if("3".equals(selectedId)){
				((ImageView)findViewById(R.id.sale_select_img)).setVisibility(View.VISIBLE);
			}else if("2".equals(selectedId)){
				((ImageView)findViewById(R.id.buy_return_select_img)).setVisibility(View.VISIBLE);
			}else if("14".equals(selectedId)){
				((ImageView)findViewById(R.id.receive_select_img)).setVisibility(View.VISIBLE);
			}else if("16".equals(selectedId)){
				((ImageView)findViewById(R.id.income_select_img)).setVisibility(View.VISIBLE);
			}else if("18".equals(selectedId)){
				((ImageView)findViewById(R.id.transfer_in_select_img)).setVisibility(View.VISIBLE);
			}else if("0".equals(selectedId)){
				((ImageView)findViewById(R.id.init_amt_select_img)).setVisibility(View.VISIBLE);
			}else if("1".equals(selectedId)){
				((ImageView)findViewById(R.id.buy_select_img)).setVisibility(View.VISIBLE);
			}else if("4".equals(selectedId)){
				((ImageView)findViewById(R.id.sale_return_select_img)).setVisibility(View.VISIBLE);
			}else if("15".equals(selectedId)){
				((ImageView)findViewById(R.id.pay_select_img)).setVisibility(View.VISIBLE);
			}else if("17".equals(selectedId)){
				((ImageView)findViewById(R.id.cost_select_img)).setVisibility(View.VISIBLE);
			}else if("19".equals(selectedId)){
				((ImageView)findViewById(R.id.transfer_out_select_img)).setVisibility(View.VISIBLE);
			}else if("20".equals(selectedId)){
				((ImageView)findViewById(R.id.logistic_amt_select_img)).setVisibility(View.VISIBLE);
			}else if("21".equals(selectedId)){
				((ImageView)findViewById(R.id.transfer_other_fee_select_img)).setVisibility(View.VISIBLE);
			}
		}
	  
	  /**
	   * Shows or hides the whole income group and the whole expense group. A type other than 0, 1
	   * or 2 leaves both at their layout defaults.
	   */
	  private void updateInOutVisibility(){//更新收入和支出选项的可见性
		  if(type == 0)
		  {
			  findViewById(R.id.in_ll).setVisibility(View.VISIBLE);
			  findViewById(R.id.out_ll).setVisibility(View.VISIBLE);
		  }else if(1 == type){
			  findViewById(R.id.in_ll).setVisibility(View.VISIBLE);
			  findViewById(R.id.out_ll).setVisibility(View.GONE);
		  }else if(2 == type){
			  findViewById(R.id.in_ll).setVisibility(View.GONE);
			  findViewById(R.id.out_ll).setVisibility(View.VISIBLE);
		  }
	  }
	  
	  @Override
	public void onClick(View v) {
		 Intent intent = new Intent();
		 switch(v.getId())
		 {
		 case R.id.all_ll:
			 intent.putExtra("Id", "");
			 intent.putExtra("Name", "全部");
			 break;
		case R.id.sale_ll: //销售收入--3
			 intent.putExtra("Id", "3");
			 intent.putExtra("Name", "销售收入");
			break;
		case R.id.sale_return_ll: //销售退货--4
			 intent.putExtra("Id", "4");
			 intent.putExtra("Name", "销售退货");
			break;
		case R.id.buy_ll: //进货支出--1
			 intent.putExtra("Id", "1");
			 intent.putExtra("Name", "进货支出");
			break;
		case R.id.buy_return_ll: //进货退货--2
			 intent.putExtra("Id", "2");
			 intent.putExtra("Name", "进货退货");
			break;
		case R.id.receive_ll: //收回欠款--14
			intent.putExtra("Id", "14");
			 intent.putExtra("Name", "收回欠款");
			break;
		case R.id.pay_ll: //支付欠款--15
			 intent.putExtra("Id", "15");
			 intent.putExtra("Name", "支付欠款");
			break;
		case R.id.income_ll: //日常收入--16
			 intent.putExtra("Id", "16");
			 intent.putExtra("Name", "日常收入");
			break;
		case R.id.transfer_in_ll: //转入金额--18
			 intent.putExtra("Id", "18");
			 intent.putExtra("Name", "转入金额");
			break;
		case R.id.init_amt_ll: //期初余额--0
			 intent.putExtra("Id", "0");
			 intent.putExtra("Name", "期初余额");
			break;
		case R.id.cost_ll: //日常支出--17
			 intent.putExtra("Id", "17");
			 intent.putExtra("Name", "日常支出");
			break;
		case R.id.transfer_out_ll: //转出金额--19
			 intent.putExtra("Id", "19");
			 intent.putExtra("Name", "转出金额");
			break;
		case R.id.logistic_amt_ll://20 运费支出
			 intent.putExtra("Id", "20");
			 intent.putExtra("Name", "运费支出");
			 break;
		case R.id.transfer_other_fee_ll://21 调拨其他费用
			 intent.putExtra("Id", "21");
			 intent.putExtra("Name", "调拨其他费用");
			 break;
		 }
	
		 // Result code 30, not RESULT_OK, so the caller must check for 30 before it reads Id and
		 // Name.
		 setResult(30,intent);
		 finish();
	}
}
