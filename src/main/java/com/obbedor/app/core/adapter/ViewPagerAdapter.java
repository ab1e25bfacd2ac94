/*
 * Pages a fixed list of ready-made Views. Each page is added to the pager's container when it is
 * needed and removed when it is released, and the View itself is the key the pager tracks.
 */
package com.obbedor.app.core.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager的页面：一个View列表
 */
public class ViewPagerAdapter extends PagerAdapter {
	private final List pages;

	public ViewPagerAdapter(List pages, Context context) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// An identity check is enough, because instantiateItem returns the very View it added.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = (View) pages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
