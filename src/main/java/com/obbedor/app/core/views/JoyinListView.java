/*
 * Pairs a list with a no-data panel, both inflated from one layout, and forwards adapter,
 * listener, selection and selector calls to the list. setNoData switches which of the two is
 * shown, so callers decide when the list counts as empty.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obbedor.wise.seller.R;

public class JoyinListView extends RelativeLayout {

	ListView listView = null;
	
	LinearLayout noDataLayout = null;	

	public JoyinListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		context.obtainStyledAttributes(attrs,
				com.obbedor.wise.seller.R.styleable.Form).recycle();
		
		LayoutInflater.from(context).inflate(R.layout.joyin_list_view, this,
				true);
		listView = (ListView) findViewById(R.id.lstJoyin);
		noDataLayout = (LinearLayout) findViewById(R.id.llNoDataRoot);
	}
	
	public int getCount()
	{
		// Item count held by the list, taken from its adapter; 0 before an adapter is set.
		return listView.getCount();
	}

	public void setAdapter(ListAdapter list) {
		listView.setAdapter(list);
	}

	public void setNoData(boolean noData) {
		// Exactly one of the two views is visible; GONE frees the hidden one's space.
		if (noData) {
			listView.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener lis) {
		listView.setOnItemClickListener(lis);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener lis) {
		listView.setOnItemLongClickListener(lis);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
		listView.setOnScrollListener(scrollListener);
	}

	public void setSelection(int lastSelectPosition) {
		// Takes an adapter position; the list scrolls so that row is shown.
		listView.setSelection(lastSelectPosition);
	}
	
	public void setSelector(int resId) {
		listView.setSelector(resId);
	}
}
