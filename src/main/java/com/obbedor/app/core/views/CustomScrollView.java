package com.obbedor.app.core.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position on touch events and posts a message to ScrollHandler
 * after the finger is lifted.
 */
public class CustomScrollView extends ScrollView
{
	ScrollListener scrollListener ;
	Handler handler = new ScrollHandler(this);
	
	int scrollY ;
	
	public CustomScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface ScrollListener
	{
		public void onScrollChanged(int scrollY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Reported before super handles the event, so the value is the position before this
		// event's scroll.
		if (scrollListener != null)
		{
			scrollY = this.getScrollY();
			scrollListener.onScrollChanged(scrollY);
		} 
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// Reporting from touch stops at release, so the 20 ms delayed message hands over to
			// ScrollHandler.
			handler.sendMessageDelayed(handler.obtainMessage(), 20);
			break;
		}
		
		// Super's result is kept, so normal scrolling behavior is unchanged.
		return super.onTouchEvent(ev);
	}
	
	public void setOnScrollListener(ScrollListener l) {
		this.scrollListener = l;
	}

	/**
	 * After the finger is lifted the view may still be flinging: while the position keeps
	 * changing it is reported again every 20 ms, until it rests. A fling moves the view once a
	 * display frame (16.7 ms at 60 Hz), so each poll spans a frame.
	 */
	static class ScrollHandler extends Handler {
		CustomScrollView view;

		ScrollHandler(CustomScrollView view) {
			super(Looper.getMainLooper());
			this.view = view;
		}

		@Override
		public void handleMessage(Message msg) {
			int y = view.getScrollY();
			if (y != view.scrollY) {
				view.scrollY = y;
				if (view.scrollListener != null)
					view.scrollListener.onScrollChanged(y);
				sendMessageDelayed(obtainMessage(), 20);
			}
		}
	}
}
