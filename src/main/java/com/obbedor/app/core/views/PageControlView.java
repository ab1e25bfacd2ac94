/*
 * Holds settings for a page indicator: a current index that starts at -1, three drawable resource
 * ids, and an end-of-pages listener. Each resource id is 0 until set, and its getter then returns
 * a default drawable, so passing 0 to a setter restores the default.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obbedor.wise.seller.R;

public class PageControlView extends LinearLayout {
	/**
	 * 当前页索引
	 */
	private int currentIndex = -1;
	
	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * Stored by setOnPageEndListener; the interface declares no methods.
	 */
	OnPageEndListener pageEndListener = null;
	
	/**
	 * 构造方法
	 * @param context 上下文
	 * @param attrs 设置
	 */
	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}
	
	public PageControlView(Context context) {
		super(context);
		setContext(context);
	}
	
	/**
	 * 初始化方法
	 * @param context 上下文
	 */
	private void setContext(Context context) {
		this.context = context;
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	/**
	 * Zero means unset; the getters below substitute default drawables.
	 */
	int layoutBgRes = 0;
	int focusedRes = 0;
	int indicatorRes = 0;
	
	public int getFacusedRes() {
		return focusedRes == 0 ? R.drawable.page_indicator_focused : focusedRes;
	}
	
	public int getIndicatorRes() {
		return indicatorRes == 0 ? R.drawable.page_indicator : indicatorRes;
	}
	
	public int getLlbgRes() {
		return layoutBgRes == 0 ? R.drawable.page_select_bg : layoutBgRes;
	}
	
	public interface OnPageEndListener {
	}
	
	public void setFacusedRes(int focusedRes) {
		this.focusedRes = focusedRes;
	}
	
	public void setIndicatorRes(int indicatorRes) {
		this.indicatorRes = indicatorRes;
	}
	
	public void setLlbgRes(int layoutBgRes) {
		this.layoutBgRes = layoutBgRes;
	}
	
	public void setOnPageEndListener(OnPageEndListener onPageEndListener) {
		pageEndListener = onPageEndListener;
	}
}
