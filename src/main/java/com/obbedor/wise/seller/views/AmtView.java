/*
 * Shows a money amount split into an integer part, a decimal part and a currency symbol, each in
 * its own TextView from the amt_view layout, so the parts can be styled separately.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

public class AmtView extends LinearLayout {
	
	private Context context = null;
    private TextView beforePointView = null;
    private TextView afterPointView = null;
    private TextView symbolView = null;
    
	/**
	 * This constructor inflates nothing and leaves the three view fields null, so hideDecimal,
	 * setAmount and setAmtTextSize need the attribute constructor.
	 */
	public AmtView(Context c) {
		super(c);
		context = c;
	}
	
	public AmtView(Context c,AttributeSet attrs){
		super(c,attrs);
		context = c;
		LayoutInflater.from(context).inflate(R.layout.amt_view, this, true);
        beforePointView = (TextView)findViewById(R.id.amt_before_point);
        afterPointView = (TextView)findViewById(R.id.amt_after_point);
        symbolView = (TextView)findViewById(R.id.amt_symbol);
	}
	
	public void hideDecimal(){
		symbolView.setVisibility(View.GONE);
		afterPointView.setVisibility(View.GONE);
	}
	
	public void setAmount(String amount, int color) {
		findViewById(R.id.amt_symbol).setVisibility(View.VISIBLE);
		// The amount is split at the first point: "12.5" shows "12" and ".5", while "12", which
		// has no point, gets ".00" appended.
		if(amount.indexOf(".") > -1) {
			int indexOfPoint = amount.indexOf(".");
			beforePointView.setText(amount.substring(0, indexOfPoint));
			afterPointView.setText(amount.substring(indexOfPoint,amount.length()));
		}else {
			beforePointView.setText(""+amount);
			afterPointView.setText(".00");
		}
		
		symbolView.setTextColor(color);
		beforePointView.setTextColor(color);
		afterPointView.setTextColor(color);
	}

	/**
	 * Only the integer part is resized; the symbol and the decimal part keep their layout sizes.
	 */
	public void setAmtTextSize(int size){
		beforePointView.setTextSize(size);
	}
}
