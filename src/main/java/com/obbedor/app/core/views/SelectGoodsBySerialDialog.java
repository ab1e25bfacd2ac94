package com.obbedor.app.core.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.android.NotOpenWarehouseSaleCaptureActivity;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.wise.seller.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When a scanned serial number belongs to several products, this dialog lists them to pick one.
 * A product whose serial was already picked is marked and cannot be picked again. Picking one
 * hands its index to the scan screen (setSelected); closing goes on scanning.
 */
public class SelectGoodsBySerialDialog extends Dialog {
	private final NotOpenWarehouseSaleCaptureActivity activity;
	private JSONArray productList = new JSONArray();
	private boolean[] selected = new boolean[0];

	private SelectGoodsBySerialDialog(NotOpenWarehouseSaleCaptureActivity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_goods_by_serial_dialog);
		setCanceledOnTouchOutside(false);
		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				SelectGoodsBySerialDialog.this.activity.continueScan();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				SelectGoodsBySerialDialog.this.activity.continueScan();
			}
		});
	}

	public static SelectGoodsBySerialDialog newInstance(NotOpenWarehouseSaleCaptureActivity activity) {
		return new SelectGoodsBySerialDialog(activity);
	}

	/**
	 * The products of the scanned serial (each with its ProductId and the SNList holding it).
	 */
	public void setProductList(JSONArray productList) {
		this.productList = productList;
		selected = new boolean[productList.length()];
		LinearLayout container = (LinearLayout) findViewById(R.id.goods_list);
		container.removeAllViews();
		for (int i = 0; i < productList.length(); i++) {
			JSONObject product = productList.optJSONObject(i);
			if (product == null)
				continue;
			selected[i] = isPicked(product);
			View row = LayoutInflater.from(getContext()).inflate(R.layout.select_goods_by_serial_item, container, false);
			((TextView) row.findViewById(R.id.goods_name)).setText(PermissionUtil.getJsonString(product, "ProductName"));
			((TextView) row.findViewById(R.id.goods_code)).setText(
					PermissionUtil.getJsonString(product, "ProductCode") + "  " + PermissionUtil.getJsonString(product, "ProductForm"));
			row.findViewById(R.id.goods_selected).setVisibility(selected[i] ? View.VISIBLE : View.GONE);
			row.setEnabled(!selected[i]);
			final int index = i;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					activity.setSelected(index);
				}
			});
			container.addView(row);
		}
	}

	/** Whether one of the product's serials is already among the picked ones. */
	private boolean isPicked(JSONObject product) {
		JSONArray serials = product.optJSONArray("SNList");
		if (serials == null)
			return false;
		for (int j = 0; j < serials.length(); j++) {
			JSONObject serial = serials.optJSONObject(j);
			if (serial == null)
				continue;
			try {
				JSONObject picked = new JSONObject().put("SerialId", serial.optString("SerialId"))
						.put("ProductId", product.optString("ProductId"));
				if (activity.checkSNisSelected(picked))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * How many of the listed products have their serial picked already.
	 */
	public int getSelectedCount() {
		int count = 0;
		for (boolean b : selected) {
			if (b)
				count++;
		}
		return count;
	}
}
