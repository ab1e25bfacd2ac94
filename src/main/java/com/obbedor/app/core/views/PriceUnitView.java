package com.obbedor.app.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

/**
 * The prices of one unit of a product: retail, wholesale, reference purchase and lowest sale
 * price, under the unit's name and its ratio to the main unit.
 */
public class PriceUnitView extends LinearLayout {
	private TextView unitNameView;
	private TextView unitTimeView;
	private FormEditText salePriceEdit;
	private FormEditText pfPriceEdit;
	private FormEditText costPriceEdit;
	private FormEditText lowSalePriceEdit;

	public PriceUnitView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.price_unit_view, this, true);
		unitNameView = (TextView) findViewById(R.id.unit_name);
		unitTimeView = (TextView) findViewById(R.id.unit_time);
		salePriceEdit = (FormEditText) findViewById(R.id.sale_price);
		pfPriceEdit = (FormEditText) findViewById(R.id.pf_price);
		costPriceEdit = (FormEditText) findViewById(R.id.cost_price);
		lowSalePriceEdit = (FormEditText) findViewById(R.id.low_sale_price);
	}

	public void setUnitName(String unitName) {
		unitNameView.setText(unitName);
	}

	/**
	 * The unit's size in main units, e.g. "12个".
	 */
	public void setUnitTime(String unitTime) {
		unitTimeView.setText("=" + unitTime);
	}

	public void setUnitTimeVisiable(boolean visible) {
		unitTimeView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setPrices(String salePrice, String pfPrice, String costPrice, String lowSalePrice) {
		salePriceEdit.setText(salePrice);
		pfPriceEdit.setText(pfPrice);
		costPriceEdit.setText(costPrice);
		lowSalePriceEdit.setText(lowSalePrice);
	}

	public void setSalePrice(String salePrice) {
		salePriceEdit.setText(salePrice);
	}

	public void setPFPrice(String pfPrice) {
		pfPriceEdit.setText(pfPrice);
	}

	public String getSalePrice() {
		return salePriceEdit.getText();
	}

	public String getPFPrice() {
		return pfPriceEdit.getText();
	}

	public String getCostPrice() {
		return costPriceEdit.getText();
	}

	public String getLowSalePrice() {
		return lowSalePriceEdit.getText();
	}

	/**
	 * false shows the prices as text; a price that was never given is then left out.
	 */
	public void setFormEnable(boolean enabled) {
		FormEditText[] edits = {salePriceEdit, pfPriceEdit, costPriceEdit, lowSalePriceEdit};
		for (FormEditText edit : edits) {
			edit.setEditMode(enabled, false);
			if (!enabled && StringUtils.isEmpty(edit.getText()))
				edit.setVisibility(View.GONE);
			else
				edit.setVisibility(View.VISIBLE);
		}
	}
}
