package com.obbedor.app.core.views;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

import org.json.JSONObject;

/**
 * The dialog that shows a scanned product: its name, code, spec, unit and barcode (or the serial
 * number scanned), with price, count and total to fill in before "继续扫描" or "完成". The
 * screens set the listeners of btn_continue_scan, btn_done, sn_btn and close_btn themselves.
 * Price times count gives the total; a typed total gives the price back.
 */
public class ContinueScanDialog extends Dialog {

	private TextView nameView;
	private TextView codeView;
	private TextView formView;
	private TextView unitView;
	private TextView barCodeView;
	private TextView storeLabelView;
	private TextView storeCountView;
	private TextView lowerPriceView;
	private TextView snCountView;
	private EditText priceEdit;
	private EditText countEdit;
	private EditText totalEdit;
	private Button continueButton;

	private int checkSalePrice = 0;
	private String priceType = "";
	private boolean calculating = false;

	private ContinueScanDialog(Activity activity) {
		super(activity, R.style.dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.continue_scan_dialog);
		setCanceledOnTouchOutside(false);
		initViews();
	}

	public static ContinueScanDialog create(Activity activity) {
		return new ContinueScanDialog(activity);
	}

	public static ContinueScanDialog newInstance(Activity activity) {
		return new ContinueScanDialog(activity);
	}

	/**
	 * Finds the views and ties price, count and total together. Calling it again only finds them
	 * again.
	 */
	public void initViews() {
		if (priceEdit != null)
			return;
		nameView = (TextView) findViewById(R.id.product_name);
		codeView = (TextView) findViewById(R.id.product_code);
		formView = (TextView) findViewById(R.id.product_form);
		unitView = (TextView) findViewById(R.id.product_unit);
		barCodeView = (TextView) findViewById(R.id.product_barcode);
		storeLabelView = (TextView) findViewById(R.id.store_label);
		storeCountView = (TextView) findViewById(R.id.store_count);
		lowerPriceView = (TextView) findViewById(R.id.lower_price);
		snCountView = (TextView) findViewById(R.id.sn_count);
		priceEdit = (EditText) findViewById(R.id.et_price);
		countEdit = (EditText) findViewById(R.id.et_count);
		totalEdit = (EditText) findViewById(R.id.et_total);
		continueButton = (Button) findViewById(R.id.btn_continue_scan);
		priceEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateTotal();
			}
		});
		countEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateTotal();
			}
		});
		totalEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updatePrice();
			}
		});
	}

	private void updateTotal() {
		if (calculating)
			return;
		calculating = true;
		double total = StringUtils.multiply(StringUtils.toDouble(getPrice()), StringUtils.toDouble(getCount()));
		totalEdit.setText(StringUtils.formatAmount("" + total));
		calculating = false;
	}

	private void updatePrice() {
		if (calculating || !totalEdit.hasFocus())
			return;
		double count = StringUtils.toDouble(getCount());
		if (count == 0)
			return;
		calculating = true;
		priceEdit.setText(StringUtils.formatAmount("" + StringUtils.divide(StringUtils.toDouble(getTotal()), count)));
		calculating = false;
	}

	/**
	 * 0: a product is added with price, count and total; any other mode only shows the product.
	 */
	public void setMode(int mode) {
		int visibility = mode == 0 ? View.VISIBLE : View.GONE;
		findViewById(R.id.ll_price).setVisibility(visibility);
		findViewById(R.id.ll_count).setVisibility(visibility);
		findViewById(R.id.ll_total).setVisibility(visibility);
	}

	public void setType(int type) {
		setMode(type);
	}

	/**
	 * 1 shows the product's lowest sale price under the price, for the screens that check it.
	 */
	public void setCheckSalePrice(int checkSalePrice) {
		this.checkSalePrice = checkSalePrice;
	}

	public void setEditable(boolean editable) {
		priceEdit.setEnabled(editable);
		countEdit.setEnabled(editable);
		totalEdit.setEnabled(editable);
	}

	/**
	 * Shows the product's name, code, spec and unit (the current unit's, for a unit that is not
	 * the main one).
	 */
	private void showProduct(JSONObject product, String code) {
		boolean mainUnit = !"0".equals(PermissionUtil.getJsonString(product, "IsMain"));
		nameView.setText(PermissionUtil.getJsonString(product, "ProductName"));
		codeView.setText("编号：" + PermissionUtil.getJsonString(product, "ProductCode"));
		formView.setText("规格：" + StringUtils.toDisplayText(PermissionUtil.getJsonString(product, "ProductForm")));
		unitView.setText("单位：" + PermissionUtil.getJsonString(product, mainUnit ? "UnitName" : "curUnitName"));
		barCodeView.setText("条码：" + StringUtils.nullToEmpty(code));
		String lowerPrice = PermissionUtil.getJsonString(product, "LowerPrice");
		if (checkSalePrice == 1 && StringUtils.isNotEmpty(lowerPrice)) {
			lowerPriceView.setText("最低售价：" + StringUtils.formatAmount(lowerPrice));
			lowerPriceView.setVisibility(View.VISIBLE);
		} else {
			lowerPriceView.setVisibility(View.GONE);
		}
		findViewById(R.id.ll_sn).setVisibility(
				"1".equals(PermissionUtil.getJsonString(product, "SNManage")) ? View.VISIBLE : View.GONE);
		snCountView.setText("0");
		continueButton.setVisibility(View.VISIBLE);
	}

	private void startValues(String price) {
		calculating = true;
		priceEdit.setText(StringUtils.isEmpty(price) ? "" : StringUtils.formatAmount(price));
		countEdit.setText("1");
		calculating = false;
		updateTotal();
		countEdit.requestFocus();
		countEdit.selectAll();
	}

	/**
	 * A product scanned for a sale: the last price to this client (price type 3) when there is
	 * one, else the retail (1) or wholesale (2) price.
	 */
	public void bindProduct(JSONObject product, boolean isRetail, String barCode) {
		showProduct(product, barCode);
		String nearPrice = PermissionUtil.getJsonString(product, "NearPrice");
		String price;
		if (StringUtils.isNotEmpty(nearPrice)) {
			priceType = "3";
			price = nearPrice;
		} else if (isRetail) {
			priceType = "1";
			price = PermissionUtil.getJsonString(product, "SalePrice");
		} else {
			priceType = "2";
			price = PermissionUtil.getJsonString(product, "PFPrice");
		}
		startValues(price);
	}

	public void setProduct(JSONObject product, boolean isRetail, String barCode) {
		bindProduct(product, isRetail, barCode);
	}

	/**
	 * A product scanned for a purchase, at its purchase price.
	 */
	public void setProduct(JSONObject product, String barCode) {
		showProduct(product, barCode);
		priceType = "";
		startValues(PermissionUtil.getJsonString(product, "BuyPrice"));
	}

	/**
	 * A serial number scanned for a product: one piece, at the purchase price when isPurchase,
	 * else at the retail price.
	 */
	public void bind(String serialNo, JSONObject product, boolean isPurchase) {
		showProduct(product, "");
		barCodeView.setText("序列号：" + StringUtils.nullToEmpty(serialNo));
		findViewById(R.id.ll_sn).setVisibility(View.GONE);
		priceType = isPurchase ? "" : "1";
		startValues(PermissionUtil.getJsonString(product, isPurchase ? "BuyPrice" : "SalePrice"));
		countEdit.setEnabled(false);
	}

	public void setProductInfo(String serialNo, JSONObject product, boolean isPurchase) {
		bind(serialNo, product, isPurchase);
	}

	public void setPrice(String price) {
		priceEdit.setText(StringUtils.nullToEmpty(price));
	}

	public void setBuyPrice(String price) {
		setPrice(price);
	}

	public void setStoreVisible() {
		findViewById(R.id.ll_store).setVisibility(View.VISIBLE);
	}

	public void setStockVisible() {
		setStoreVisible();
	}

	public void setStoreLabel(String label) {
		storeLabelView.setText(label);
	}

	public void setStoreCount(String count) {
		storeCountView.setText(StringUtils.toDisplayText(count));
	}

	/**
	 * The serial numbers picked for the product: their number is the count.
	 */
	public void setSnCount(String count) {
		snCountView.setText(count);
		countEdit.setText(count);
	}

	public void setSNCount(String count) {
		setSnCount(count);
	}

	public void showSnInput() {
		findViewById(R.id.ll_sn).setVisibility(View.VISIBLE);
	}

	/**
	 * Only "完成" is left, for the last of the pieces to scan.
	 */
	public void setDoneOnly() {
		continueButton.setVisibility(View.GONE);
	}

	/**
	 * Called when the scanned serial is the last one needed: scanning on is then no longer
	 * offered, so only "完成" stays.
	 */
	public void showContinueButton() {
		setDoneOnly();
	}

	public String getPrice() {
		return priceEdit.getText().toString().trim();
	}

	public String getCount() {
		return countEdit.getText().toString().trim();
	}

	public String getTotal() {
		return totalEdit.getText().toString().trim();
	}

	/**
	 * "1" retail, "2" wholesale, "3" last price to the client; "" for a purchase.
	 */
	public String getPriceType() {
		return priceType;
	}
}
