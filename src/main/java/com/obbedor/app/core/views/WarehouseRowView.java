/*
 * Holds one warehouse's opening count, price and amount and keeps them consistent while the user
 * types. Count and price feed a shared watcher that writes the amount; the amount's own watcher
 * writes the price back only while the amount field has focus. The calculating flag is shared by
 * both watchers and by setData so that text written by code does not start another calculation.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

/**
 * The opening stock of a product in one warehouse: count, price and amount. Typing the count or
 * the price gives the amount (count × price); typing the amount with a count gives the price.
 */
public class WarehouseRowView extends LinearLayout {
	/**
	 * Identity fields start as "" and change only through setData; the getters return them as
	 * given.
	 */
	private String branchId = "";
	private String warehouseId = "";
	private String branchName = "";
	private String warehouseName = "";
	private EditText countEdit;
	private EditText priceEdit;
	private EditText moneyEdit;
	/**
	 * True while code writes into an edit; setText runs the watchers at once, inside the call, so
	 * they see the flag and return.
	 */
	private boolean calculating = false;

	public WarehouseRowView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.warehouse_row_view, this, true);
		countEdit = (EditText) findViewById(R.id.init_count);
		priceEdit = (EditText) findViewById(R.id.init_price);
		moneyEdit = (EditText) findViewById(R.id.init_money);
		TextWatcher amountWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (calculating)
					return;
				// With either field empty the amount is left as it was, not cleared.
				if (StringUtils.isEmpty(getInitCount()) || StringUtils.isEmpty(getInitPrice()))
					return;
				calculating = true;
				// Count "10" and price "2.5" give 25, formatted by formatMoney; setting the amount
				// runs its watcher, which returns on the flag.
				moneyEdit.setText(StringUtils.formatMoney("" + StringUtils.multiply(getInitCount(), getInitPrice())));
				calculating = false;
			}
		};
		countEdit.addTextChangedListener(amountWatcher);
		priceEdit.addTextChangedListener(amountWatcher);
		moneyEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (calculating || !moneyEdit.hasFocus() || StringUtils.toDouble(getInitCount()) == 0)
					return;
				calculating = true;
				// Amount "30" with count "4" gives 7.5, formatted by formatPrice.
				priceEdit.setText(StringUtils.formatPrice("" + StringUtils.divide(getInitMoney(), getInitCount())));
				calculating = false;
			}
		});
	}

	public void setData(String branchId, String warehouseId, String branchName, String warehouseName,
			String initCount, String initPrice, String initMoney) {
		this.branchId = branchId;
		this.warehouseId = warehouseId;
		this.branchName = branchName;
		this.warehouseName = warehouseName;
		// An empty branch name shows only the warehouse name, otherwise "branch - warehouse".
		String title = StringUtils.isEmpty(branchName) ? warehouseName : branchName + " - " + warehouseName;
		((TextView) findViewById(R.id.warehouse_name)).setText(title);
		// Loaded values are shown exactly as given, with no amount or price derived from them.
		calculating = true;
		countEdit.setText(initCount);
		priceEdit.setText(initPrice);
		moneyEdit.setText(initMoney);
		calculating = false;
	}

	/**
	 * Only the count; price and amount keep their own state.
	 */
	public void setInitCountEnabled(boolean enabled) {
		countEdit.setEnabled(enabled);
	}

	public void setFormEnabled(boolean enabled) {
		countEdit.setEnabled(enabled);
		priceEdit.setEnabled(enabled);
		moneyEdit.setEnabled(enabled);
	}

	/**
	 * A stopped warehouse: marked, and its values can no longer be changed.
	 */
	public void markStopped() {
		findViewById(R.id.stop_mark).setVisibility(View.VISIBLE);
		// The mark stays visible if setFormEnabled(true) is called later.
		setFormEnabled(false);
	}

	public String getBranchId() {
		return branchId;
	}

	public String getWarehouseId() {
		return warehouseId;
	}

	public String getBranchName() {
		return branchName;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	public String getInitCount() {
		// Trimmed, so the watchers read " 5 " as "5".
		return countEdit.getText().toString().trim();
	}

	public String getInitPrice() {
		return priceEdit.getText().toString().trim();
	}

	public String getInitMoney() {
		return moneyEdit.getText().toString().trim();
	}
}
