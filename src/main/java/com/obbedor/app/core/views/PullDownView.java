package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that is refreshed by pulling it down from its top and pages on with its footer ("点击加载
 * 更多", or scrolling to the end). The list is made here: callers use getListView().
 */
public class PullDownView extends LinearLayout {

	public interface OnPullDownListener {
		void onRefresh();

		void onLoadMore();
	}

	/** The pull header's size; its height is above 0 while the header shows (pulled or refreshing). */
	public LinearLayout.LayoutParams headerParams;

	private TextView headerView;
	private ListView listView;
	private TextView footerView;
	private OnPullDownListener listener;
	private boolean refreshing = false;
	private boolean loadMoreEnabled = true;
	private boolean loadingMore = false;
	private float downY = -1;
	private int refreshHeight;

	public PullDownView(Context context) {
		super(context);
		init(context);
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		refreshHeight = (int) (50 * getResources().getDisplayMetrics().density);

		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setText("下拉刷新");
		headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		addView(headerView, headerParams);

		listView = new ListView(context);
		listView.setId(View.generateViewId());
		addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		footerView = new TextView(context);
		footerView.setGravity(Gravity.CENTER);
		int padding = refreshHeight / 4;
		footerView.setPadding(padding, padding, padding, padding);
		footerView.setText("点击加载更多");
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		listView.addFooterView(footerView, null, false);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 1
						&& view.getLastVisiblePosition() == view.getCount() - 1)
					loadMore();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onListTouch(event);
			}
		});
	}

	private boolean isListAtTop() {
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	/**
	 * Pulling the list down at its top opens the header; letting go past refreshHeight refreshes.
	 */
	private boolean onListTouch(MotionEvent event) {
		if (refreshing || listener == null)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = isListAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0 && isListAtTop())
				downY = event.getY();
			if (downY >= 0) {
				int height = (int) ((event.getY() - downY) / 2);
				if (height > 0) {
					// the pull takes the move from the list: its pending press (and long press) is cancelled
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancel);
					cancel.recycle();
					headerParams.height = Math.min(height, refreshHeight * 2);
					headerView.setText(headerParams.height >= refreshHeight ? "松开刷新" : "下拉刷新");
					headerView.setLayoutParams(headerParams);
					return true;
				}
				if (headerParams.height > 0) {
					headerParams.height = 0;
					headerView.setLayoutParams(headerParams);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (headerParams.height >= refreshHeight) {
				refreshing = true;
				headerParams.height = refreshHeight;
				headerView.setText("正在刷新...");
				headerView.setLayoutParams(headerParams);
				listener.onRefresh();
				return true;
			} else if (headerParams.height > 0) {
				headerParams.height = 0;
				headerView.setLayoutParams(headerParams);
				return true;
			}
			break;
		}
		return false;
	}

	private void loadMore() {
		// a hidden footer means there is no next page: scrolling to the end asks for none
		if (loadingMore || !loadMoreEnabled || listener == null || footerView.getVisibility() != View.VISIBLE)
			return;
		loadingMore = true;
		footerView.setText("正在加载...");
		listener.onLoadMore();
	}

	public ListView getListView() {
		return listView;
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		this.listener = listener;
	}

	/**
	 * state 1: the first load, 2: a refresh, 3: loading the next page.
	 */
	public void setLoadState(boolean first, int state) {
		if (state == 2) {
			refreshing = true;
			headerView.setText("正在刷新...");
		} else if (loadMoreEnabled) {
			footerView.setText("正在加载...");
			footerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the header and shows the footer again with its "more" text (unless paging is off).
	 */
	public void finishLoading() {
		refreshing = false;
		loadingMore = false;
		headerParams.height = 0;
		headerView.setText("下拉刷新");
		headerView.setLayoutParams(headerParams);
		footerView.setText("点击加载更多");
		if (loadMoreEnabled)
			footerView.setVisibility(View.VISIBLE);
	}

	public void notifyLoadComplete() {
		finishLoading();
	}

	/**
	 * Hides the footer until a load with more to come shows it again (finishLoading).
	 */
	public void hiddenFooterView() {
		footerView.setVisibility(View.GONE);
	}

	/**
	 * No paging any more: the footer goes away for good.
	 */
	public void disableFooterView() {
		loadMoreEnabled = false;
		footerView.setVisibility(View.GONE);
	}

	public void disableLoadMore() {
		disableFooterView();
	}
}
