package com.obbedor.app.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

/**
 * One serial number with its remark. A row that can be edited shows an arrow; a deleted row is
 * only marked (the screens hide it and leave it out when saving).
 */
public class SnItemView extends LinearLayout {
	private TextView snView;
	private TextView remarkView;
	private boolean isDel = false;

	public SnItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.sn_item_view, this, true);
		snView = (TextView) findViewById(R.id.sn_no);
		remarkView = (TextView) findViewById(R.id.sn_remark);
	}

	public void setSn(String serialNo, String remark) {
		snView.setText(serialNo);
		remark = StringUtils.nullToEmpty(remark);
		if ("null".equals(remark))
			remark = "";
		remarkView.setText(remark);
		remarkView.setVisibility(StringUtils.isEmpty(remark) ? View.GONE : View.VISIBLE);
	}

	public void setSnInfo(String serialNo, String remark) {
		setSn(serialNo, remark);
	}

	public String getSnText() {
		return snView.getText().toString();
	}

	public String getRemarkText() {
		return remarkView.getText().toString();
	}

	public void setReadOnly(boolean readOnly) {
		findViewById(R.id.sn_arrow).setVisibility(readOnly ? View.GONE : View.VISIBLE);
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}

	public boolean getIsDel() {
		return isDel;
	}
}
