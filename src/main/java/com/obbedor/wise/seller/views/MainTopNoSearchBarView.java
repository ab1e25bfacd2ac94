/*
 * A title bar without search: the XML constructor inflates its layout and fills the title from the
 * "label" attribute, and setSysDataView swaps the sliding button for the system-state view.
 */
package com.obbedor.wise.seller.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.views.AttrReader;
import com.obbedor.wise.seller.R;

public class MainTopNoSearchBarView extends RelativeLayout {
	private Context context;
	private Activity activity;
	
	public MainTopNoSearchBarView(Context context) {
		super(context);
	}
	
	public MainTopNoSearchBarView(Context context, AttributeSet attrs){		
		super(context, attrs);	
		this.context = context;
		// Requires an Activity context; any other context throws ClassCastException here.
		activity = (Activity) this.context;
		LayoutInflater.from(context).inflate(R.layout.mian_top_no_search_bar, this, true);
		// The styled attributes are recycled at once; the label is read from the raw attribute set
		// instead.
		context.obtainStyledAttributes(attrs,
                R.styleable.Form).recycle();
		String labelStr = AttrReader.getString(attrs, "label");
        TextView txtView = (TextView) findViewById(R.id.title);
        txtView.setText(labelStr);
	}
    /**
     * 设置默认中部位置为数据操作View
     * @param isVis
     */
    public void setSysDataView(boolean isVis){
        // True hides the sliding button and shows the system-state view; false does the opposite.
        if(isVis){
            findViewById(R.id.btnSliding).setVisibility(GONE);
            findViewById(R.id.main_top_sys_state).setVisibility(VISIBLE);
        }else{
            findViewById(R.id.btnSliding).setVisibility(VISIBLE);
            findViewById(R.id.main_top_sys_state).setVisibility(GONE);
        }
    }
}
