/*
 * Lays out a form row with a label, a tips text, a mandatory marker, an arrow and a divider line.
 * The code-only constructor shows the line, hides the marker and sets the tips container's
 * margins. The layout constructor reads the mustinput, showline and label attributes instead.
 * getText and setText act on the tips view, not the label, and setEditable ties the arrow,
 * clickability and marker to one flag.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.R;

public class MenuView extends RelativeLayout {
	TextView labelView = null;

	TextView tipsView = null;

	ImageView mustInputView = null;
	
	private LinearLayout arrowLayout = null;

	private Context context;
	private AttributeSet attrs;

	public MenuView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.form_menu, this, true);
		labelView = (TextView) findViewById(R.id.txtLabel);
		mustInputView = (ImageView) findViewById(R.id.mustInput);
		arrowLayout = (LinearLayout) findViewById(R.id.arrow_ll);
		//the text tips
		tipsView = (TextView) findViewById(R.id.txt_tips);
		
		// INVISIBLE keeps the marker's space, so the label does not shift when it appears.
		mustInputView.setVisibility(View.INVISIBLE);
		LinearLayout firstLine = (LinearLayout) findViewById(R.id.line);
		firstLine.setVisibility(View.VISIBLE);
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.txt_tips_rl);
		// The cast requires the tips container's parent to be a LinearLayout; margins are in
		// pixels.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl.getLayoutParams();
		params.setMargins(5, 0, 12, 0);
		rl.setLayoutParams(params);
	}

	public MenuView(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		this.context = context;
		this.attrs = attributeset;
		LayoutInflater.from(context).inflate(R.layout.form_menu, this, true);
		labelView = (TextView) findViewById(R.id.txtLabel);
		mustInputView = (ImageView) findViewById(R.id.mustInput);
		arrowLayout = (LinearLayout) findViewById(R.id.arrow_ll);
		tipsView = (TextView) findViewById(R.id.txt_tips);
		context.obtainStyledAttributes(attributeset,
				com.obbedor.wise.seller.R.styleable.Form).recycle();

		// Marker hidden unless the attribute is true; the line below is shown unless showline is
		// false.
		Boolean mustinput = AttrReader.getBoolean(attributeset, "mustinput",
				false);
		if (mustinput) {
			mustInputView.setVisibility(View.VISIBLE);
		} else {
			mustInputView.setVisibility(View.INVISIBLE);
		}
		
		LinearLayout firstLine = (LinearLayout) findViewById(R.id.line);
		Boolean showline = AttrReader.getBoolean(attributeset, "showline",
				true);
		if (showline) {
			firstLine.setVisibility(View.VISIBLE);
		} else {
			firstLine.setVisibility(View.GONE);
		}

		String label = AttrReader.getString(attributeset, "label");
		labelView.setText(label);
	}

	public void setMainBackgroundColor() {
		LinearLayout main_ll = (LinearLayout)findViewById(R.id.main_ll);
		// Colour is read through the static activity held in BaseActivity, so one must be set
		// before this call.
		main_ll.setBackgroundColor(BaseActivity.baseAct.getResources().getColor(R.color.list_item_label));
	}
	
	
	public void setTips(String changedTips, int visiableColor) {
		// Every call makes the tips visible; nothing in this class hides them again.
		tipsView.setVisibility(View.VISIBLE);
		tipsView.setText(changedTips);
		tipsView.setTextColor(visiableColor);
	}
	public void setArrowVisible(boolean isVisible) {
		if (isVisible)
			arrowLayout.setVisibility(View.VISIBLE);
		else
			arrowLayout.setVisibility(View.GONE);
	}
	
	public void setLabelState(boolean isShowError, boolean isRedColor) {
		// With isShowError true but isRedColor false the marker keeps its current visibility.
		if (isShowError) {
			if (isRedColor) {
				mustInputView.setVisibility(View.VISIBLE);
			}
			labelView.setTextColor(getResources().getColor(R.color.form_label));
		} else {
			// Clearing the error always hides the marker, even for a row that is mandatory.
			mustInputView.setVisibility(View.INVISIBLE);
			labelView.setTextColor(getResources().getColor(R.color.detail_label));
		}
	}
	
	public String getText() {
		return tipsView.getText().toString();
	}
	
	public void setLabel(String txt) {
		labelView.setText(txt);
	}
	
	public void setLineVisiable(int visibility) {
		// Takes a View visibility constant such as View.GONE.
		LinearLayout line = (LinearLayout)findViewById(R.id.line);
		line.setVisibility(visibility);
	}
	
	public void setText(String txt) {
		tipsView.setText(txt);
	}

	/** The form screens' name for setTips. */
	public void setTip(String changedTips, int visiableColor) {
		setTips(changedTips, visiableColor);
	}

	/**
	 * A row that can be opened shows its arrow and takes clicks; a read-only one neither. The
	 * second flag marks the row as one that must be filled.
	 */
	public void setEditable(boolean editable, boolean isMustInput) {
		setArrowVisible(editable);
		setClickable(editable);
		// INVISIBLE rather than GONE keeps the label in place as the row toggles.
		mustInputView.setVisibility(editable && isMustInput ? View.VISIBLE : View.INVISIBLE);
	}
}
