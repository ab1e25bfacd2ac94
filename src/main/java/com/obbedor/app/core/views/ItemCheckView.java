package com.obbedor.app.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * A row with a name and a check mark, e.g. a field chosen for printing.
 */
public class ItemCheckView extends LinearLayout {

	public ItemCheckView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.item_check_view, this, true);
	}

	public void setLabel(String label) {
		((TextView) findViewById(R.id.item_name)).setText(label);
	}

	public void setNameSelected(boolean selected) {
		((ImageView) findViewById(R.id.item_check)).setImageResource(selected ? R.drawable.class_check : R.drawable.class_uncheck);
	}
}
