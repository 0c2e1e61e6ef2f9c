/*
 * A ScrollView that reports scroll changes, and reaching the top or bottom, to one
 * OnSclollListener; OnScrollAdapter gives empty defaults so a listener overrides only what it
 * needs.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class SnowScrollView extends ScrollView {

	private int lastScrollY;
	private OnSclollListener onSclollListener;

	public SnowScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SnowScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SnowScrollView(Context context) {
		super(context);
	}

	public void setOnScrollListener(OnSclollListener listener) {
		onSclollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onSclollListener != null) {
			// Calls whose vertical offset equals the last one recorded are not passed on.
			if (lastScrollY != getScrollY()) {
				onSclollListener.onScrollChanged(this, l, t, oldl, oldt);
				// The bottom is reached when the offset plus the visible height equals the child's
				// height: a 2000 px child in an 800 px view is at the bottom at offset 1200. The
				// bottom test comes first, so top is reported only when the two differ.
				if (getChildAt(0).getMeasuredHeight() == getScrollY() + getHeight()) {
					onSclollListener.onScrollToBottom(this);
				} else if (getScrollY() == 0) {
					onSclollListener.onScrollToTop(this);
				}
			}
		}
		// Recorded on every change, with or without a listener, so the test above always compares
		// against the previous call.
		lastScrollY = getScrollY();
	}

	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.i("SnowScrollView", "onToutchEvent");
		return super.onTouchEvent(ev);
	}

	public interface OnSclollListener {

		void onScrollChanged(View view, int l, int t, int oldl, int oldt);

		void onScrollToBottom(View view);

		void onScrollToTop(View view);

	}

	public static class OnScrollAdapter implements OnSclollListener {

		@Override
		public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
		}

		@Override
		public void onScrollToBottom(View view) {
		}

		@Override
		public void onScrollToTop(View view) {
		}

	}

}
