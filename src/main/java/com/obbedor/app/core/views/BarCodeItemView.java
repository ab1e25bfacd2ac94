package com.obbedor.app.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * The barcode of one unit of a product: the unit's name, the code, and a scan icon that fills the
 * code from the camera.
 */
public class BarCodeItemView extends LinearLayout {
	private TextView unitNameView;
	private EditText barCodeEdit;
	private ImageView barCodeImage;

	public BarCodeItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.bar_code_item_view, this, true);
		unitNameView = (TextView) findViewById(R.id.unit_name);
		barCodeEdit = (EditText) findViewById(R.id.bar_code);
		barCodeImage = (ImageView) findViewById(R.id.bar_code_img);
	}

	public void setUnitName(String unitName) {
		unitNameView.setText(unitName);
	}

	public void setBarCode(String barCode) {
		barCodeEdit.setText(barCode == null ? "" : barCode);
	}

	public String getBarCode() {
		return barCodeEdit.getText().toString().trim();
	}

	public ImageView getBarCodeImage() {
		return barCodeImage;
	}

	public void setBarCodeImageVisiable(boolean visible) {
		barCodeImage.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * false shows the code as text that cannot be edited.
	 */
	public void setFormEnable(boolean enabled) {
		barCodeEdit.setEnabled(enabled);
		barCodeEdit.setFocusable(enabled);
		barCodeEdit.setFocusableInTouchMode(enabled);
		barCodeEdit.setBackgroundResource(enabled ? android.R.drawable.edit_text : 0);
	}
}
