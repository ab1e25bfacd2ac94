package com.obbedor.app.core.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

/**
 * The choice of how to take a payment, rising from the bottom: show the receiving code to the
 * customer (pay_qrcode) or scan the customer's payment code (pay_scan). The chosen button is
 * handed to the screen's listener and the popup closes; "记住我的选择" (pay_remember) says whether
 * the choice is kept for the next sales. Closing it brings the dimmed screen back.
 */
public class PayPopupWindow extends PopupWindow {
	private final CheckBox rememberBox;

	public PayPopupWindow(final Activity activity, final View.OnClickListener listener, String accountType, String amount) {
		super(LayoutInflater.from(activity).inflate(R.layout.pay_popup_window, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		setBackgroundDrawable(new ColorDrawable(0));
		View view = getContentView();
		((TextView) view.findViewById(R.id.pay_amount)).setText("收款金额：￥" + StringUtils.formatMoney(amount));
		rememberBox = (CheckBox) view.findViewById(R.id.pay_remember);
		View.OnClickListener choice = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);
				dismiss();
			}
		};
		view.findViewById(R.id.pay_qrcode).setOnClickListener(choice);
		view.findViewById(R.id.pay_scan).setOnClickListener(choice);
		view.findViewById(R.id.pay_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (activity instanceof BaseActivity)
					((BaseActivity) activity).setBackgroundAlpha(1f);
			}
		});
	}

	public boolean isRememberChecked() {
		return rememberBox.isChecked();
	}

	/**
	 * Whether the way of payment chosen here is to be kept for the next sales.
	 */
	public boolean isPaid() {
		return rememberBox.isChecked();
	}
}
