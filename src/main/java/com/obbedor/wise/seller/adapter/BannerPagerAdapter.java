/*
 * Serves a fixed list of prepared views as pages. instantiateItem adds the view at the position to
 * the container and returns that same view as the page's key, and destroyItem removes it again.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The pages of BannerView: one inflated banner view per page.
 */
public class BannerPagerAdapter extends PagerAdapter {
	private final List views;

	public BannerPagerAdapter(List views, Activity activity) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	/**
	 * Because the key is the view itself, a page matches only its own view, compared by identity.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = (View) views.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
