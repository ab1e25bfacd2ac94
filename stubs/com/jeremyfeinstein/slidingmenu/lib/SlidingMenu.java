// Stand-in for the SlidingMenu library (no package is served): a small working sliding menu. It
// wraps the activity's views; showing the menu moves them aside to uncover the menu laid out
// behind, and a tap on the part of them still showing closes it again. It opens on a call
// (toggle/showMenu), not by swiping, and without animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** setMode: the menu is on the left, on the right, or on both sides. */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	/** attachToActivity: wrap the whole window, or only the content below the action bar. */
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	/** What shows: the left menu, the content, or the right (secondary) menu. */
	private static final int SHOW_LEFT = 0;
	private static final int SHOW_CONTENT = 1;
	private static final int SHOW_RIGHT = 2;

	private final FrameLayout behind;
	private final FrameLayout above;
	private View menu;
	private int mode = LEFT;
	private int showing = SHOW_CONTENT;
	private int behindOffset = 0;
	private int touchModeAbove;
	private boolean fadeEnabled;
	private float fadeDegree;
	private float behindScrollScale;
	private OnClosedListener closedListener;

	public interface OnClosedListener {
		void onClosed();
	}

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(INVISIBLE);
	}

	/**
	 * Moves the activity's views (the window's, or below the action bar's for SLIDING_CONTENT) into
	 * this menu and puts it in their place. They get the window background, so the menu behind
	 * does not show through them.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent;
		if (slideStyle == SLIDING_CONTENT) {
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
		} else {
			parent = (ViewGroup) activity.getWindow().getDecorView();
		}
		View content = parent.getChildAt(0);
		parent.removeView(content);
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		if (content.getBackground() == null && background != 0) {
			content.setBackgroundResource(background);
		}
		above.addView(content);
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, behind, false));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		menu = view;
		behind.addView(menu);
	}

	public View getMenu() {
		return menu;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Puts the menu on the left (true) or on the right (false) side. */
	public void setIsLeft(boolean isLeft) {
		setMode(isLeft ? LEFT : RIGHT);
	}

	/** How much of the content stays in sight while the menu shows, from a dimension resource. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getContext().getResources().getDimensionPixelSize(resId);
		place();
	}

	/** Kept: where a swipe may start. This stand-in opens on calls only. */
	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	/** Kept: fading and scrolling of the menu while it slides. This stand-in does not animate. */
	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return showing != SHOW_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return showing == SHOW_RIGHT;
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** Shows the menu on its side: the right one in RIGHT mode, else the left one. */
	public void showMenu() {
		show(mode == RIGHT ? SHOW_RIGHT : SHOW_LEFT);
	}

	/** Shows the right side's menu (the left one in LEFT mode, which has no other). */
	public void showSecondaryMenu(boolean animate) {
		show(mode == LEFT ? SHOW_LEFT : SHOW_RIGHT);
	}

	/** Hides the menu; the closed listener hears of it when the menu was showing. */
	public void showContent() {
		show(SHOW_CONTENT);
	}

	private void show(int what) {
		boolean wasOpen = isMenuShowing();
		showing = what;
		place();
		if (what == SHOW_CONTENT && wasOpen && closedListener != null) {
			closedListener.onClosed();
		}
	}

	/** The menu takes the width less behindOffset on its side; the content moves by that width. */
	private void place() {
		behind.setVisibility(showing == SHOW_CONTENT ? INVISIBLE : VISIBLE);
		behind.setPadding(showing == SHOW_RIGHT ? behindOffset : 0, 0, showing == SHOW_LEFT ? behindOffset : 0, 0);
		int menuWidth = Math.max(0, getWidth() - behindOffset);
		above.setTranslationX(showing == SHOW_LEFT ? menuWidth : showing == SHOW_RIGHT ? -menuWidth : 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		place();
	}

	/** While the menu shows, a touch on the content still in sight is this menu's: it closes it. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isMenuShowing() && onContent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isMenuShowing() && onContent(ev)) {
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean onContent(MotionEvent ev) {
		float x = ev.getX() - above.getTranslationX();
		return x >= 0 && x < above.getWidth();
	}
}
