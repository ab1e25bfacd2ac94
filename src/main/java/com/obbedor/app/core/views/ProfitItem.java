/*
 * Fills a report row with a label, an amount and a bar whose width is a share of the screen.
 * setItemWithPercent shows the percent text and plain amount and picks bar drawables by
 * importance. setItem instead shows the amount through an AmtView and draws the bar only on
 * request. Only the context-only constructor inflates the row layout, and both setters look up its
 * views on every call.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.views.AmtView;

public class ProfitItem extends RelativeLayout {

	private Context context = null;

	public ProfitItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

	}
	
	public ProfitItem(Context context) {
		super(context);

		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.profit_item, this,
				true);
	}

	public void setItemWithPercent(String label, String percent, String amt,boolean isImportant,boolean isShowBar,boolean isRed) {
		TextView labelView = (TextView) findViewById(R.id.label);
		TextView percentView = (TextView) findViewById(R.id.percent);
		TextView amtView = (TextView) findViewById(R.id.amt);
		ImageView percent_img = (ImageView) findViewById(R.id.percent_img);

		labelView.setText(label);

		double curPct = 0;
		if (StringUtils.isNotEmpty(percent)) {
			// percent is a fraction, so "0.25" means a quarter; empty or null leaves 0.
			curPct = StringUtils.toDouble(percent);
		}
		// The fraction is multiplied by 100 before formatting, so 0.25 shows as 25 plus a percent
		// sign.
		percentView.setText(StringUtils.formatNumber(""+StringUtils.multiply(curPct,100))+"%");
		amtView.setText(StringUtils.formatAmount(amt));

		int width = ToastUtil.getScreenWidth(BaseActivity.baseAct);
		RelativeLayout.LayoutParams layoutPara = (LayoutParams) percent_img.getLayoutParams();
		// Width is (screen width - 50) times the fraction, truncated: a 1080-pixel screen and 0.25
		// give 257 pixels.
		layoutPara.width = (int) ((width-50)*curPct);
		percent_img.setLayoutParams(layoutPara);
		if(isImportant){
			// Only exactly 1.00 picks the first drawable; any other share, including 0, uses the
			// second.
			if(curPct == 1.00){
				percent_img.setBackgroundResource(R.drawable.blue_bar);
			}else{
				percent_img.setBackgroundResource(R.drawable.blue_bar_left_round);
			}
		}else{
			if(curPct == 1.00){
				percent_img.setBackgroundResource(R.drawable.orange_bg);
			}else{
				percent_img.setBackgroundResource(R.drawable.yellow_bar_left_round);
			}
		}
		
		LinearLayout line = (LinearLayout) findViewById(R.id.first_line);
		// isShowBar controls the first_line divider here: true hides it.
		if(isShowBar){
			line.setVisibility(View.GONE);
		}else{
			line.setVisibility(View.VISIBLE);
		}
		
		// Hides the percent text and bar container; no branch here shows them again, so a reused
		// row keeps them hidden.
		if(isRed){
			percentView.setVisibility(View.GONE);
			findViewById(R.id.percent_img_ll).setVisibility(View.GONE);
		}
	}
	
	public void setItem(String label, String percent, String amt,boolean isShowBar) {
		TextView labelView = (TextView) findViewById(R.id.label);
		labelView.setTextColor(getResources().getColor(R.color.report_state_nametext));
		
		TextView percentView = (TextView) findViewById(R.id.percent);
		percentView.setVisibility(View.GONE);
		TextView amtView = (TextView) findViewById(R.id.amt);
		
		AmtView amtValueView = (AmtView) findViewById(R.id.account_amt);
		amtValueView.setAmtTextSize(18);
		amtValueView.setVisibility(View.VISIBLE);
		// The AmtView replaces the plain amount text in this variant, and the divider below is
		// always hidden.
		amtView.setVisibility(View.GONE);
		ImageView percent_img = (ImageView) findViewById(R.id.percent_img);

		labelView.setText(label);

		LinearLayout line = (LinearLayout) findViewById(R.id.first_line);
		line.setVisibility(View.GONE);
			
		double curPct = 0;
		if (StringUtils.isNotEmpty(percent)) {
			curPct = StringUtils.toDouble(percent);
		}
		amtValueView.setAmount(amt,getResources().getColor(R.color.text_color_two));

		RelativeLayout rl =  (RelativeLayout)findViewById(R.id.percent_img_ll);
		// The bar follows the same width and full-bar rules as setItemWithPercent, always with the
		// important-row drawables.
		if(isShowBar)
		{
			rl.setVisibility(View.VISIBLE);
			int width = ToastUtil.getScreenWidth(BaseActivity.baseAct);
			RelativeLayout.LayoutParams layoutPara = (LayoutParams) percent_img.getLayoutParams();
			layoutPara.width = (int) ((width-50)*curPct);
			percent_img.setLayoutParams(layoutPara);
			if(curPct == 1.00){
				percent_img.setBackgroundResource(R.drawable.blue_bar);
			}else{
				percent_img.setBackgroundResource(R.drawable.blue_bar_left_round);
			}
		}
		else {
			rl.setVisibility(View.GONE);
		}
	}
}
