/*
 * Shows one notice row, with a title, a date and a new-marker, from first_notice_row_view. When a
 * link is given, tapping the row opens it with an ACTION_VIEW intent through the view's stored
 * context.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

public class FirstNoticeRowView extends LinearLayout {
	Context context = null;
	
	
	/**
	 * This constructor inflates nothing, so setNotice can find its views only when the row was
	 * built with the attribute constructor.
	 */
	public FirstNoticeRowView(Context c) {
		super(c);
		context = c;
	} 
	
	public FirstNoticeRowView(Context c,AttributeSet attrs){
		super(c,attrs);
		context = c;
		LayoutInflater.from(context).inflate(R.layout.first_notice_row_view, this, true);
	}
	
	public void setNotice(String title,String date, boolean isNew,String urlAddress)
    {	
    	TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
    	TextView txtDate = (TextView) findViewById(R.id.txtDate);
    	txtTitle.setText(title);
    	txtDate.setText(date);
    	
    	if(isNew){
    		findViewById(R.id.btnIsNew).setVisibility(View.VISIBLE);
    	}
    	else{
    		// INVISIBLE rather than GONE keeps the marker's space in the layout whether or not the
    		// notice is new.
    		findViewById(R.id.btnIsNew).setVisibility(View.INVISIBLE);
    	}
    	
    	// An empty url sets no listener, but it also does not clear one set by an earlier call.
    	if(StringUtils.isNotEmpty(urlAddress)){
	    	setOnClickListener(new NoticeClickListener(this,urlAddress));
    	}
    }

	/**
	 * Opens the notice's link in the browser.
	 */
	static class NoticeClickListener implements View.OnClickListener {
		FirstNoticeRowView view;
		String url;

		NoticeClickListener(FirstNoticeRowView view, String url) {
			this.view = view;
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			view.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
}
