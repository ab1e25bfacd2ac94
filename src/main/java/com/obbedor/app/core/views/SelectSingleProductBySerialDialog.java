package com.obbedor.app.core.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

import org.json.JSONObject;

/**
 * The product of a scanned serial number, to confirm before it is taken: name, code, spec, the
 * serial and the price. The screen sets the listeners of close_btn, btn_continue_scan and
 * btn_done.
 */
public class SelectSingleProductBySerialDialog extends Dialog {

	private SelectSingleProductBySerialDialog(Activity activity) {
		super(activity, R.style.dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_single_product_by_serial_dialog);
		setCanceledOnTouchOutside(false);
	}

	public static SelectSingleProductBySerialDialog newInstance(Activity activity) {
		return new SelectSingleProductBySerialDialog(activity);
	}

	/**
	 * @param isSale shows the sale price, else the purchase price
	 */
	public void setData(JSONObject product, String serialNo, boolean isSale) {
		((TextView) findViewById(R.id.product_name)).setText(PermissionUtil.getJsonString(product, "ProductName"));
		((TextView) findViewById(R.id.product_code)).setText("编号：" + PermissionUtil.getJsonString(product, "ProductCode"));
		((TextView) findViewById(R.id.product_form)).setText("规格：" + StringUtils.toDisplayText(PermissionUtil.getJsonString(product, "ProductForm")));
		((TextView) findViewById(R.id.product_sn)).setText("序列号：" + StringUtils.nullToEmpty(serialNo));
		String price = PermissionUtil.getJsonString(product, isSale ? "SalePrice" : "BuyPrice");
		((TextView) findViewById(R.id.product_price)).setText((isSale ? "售价：" : "进价：") + StringUtils.formatAmount(price));
	}
}
