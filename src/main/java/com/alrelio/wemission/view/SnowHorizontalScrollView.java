/*
 * Horizontal scroll view that forwards every scroll offset change to one settable listener; the
 * old and new offsets are not passed on, so the listener has to read them from the view.
 */
package com.alrelio.wemission.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports each scroll change to a listener.
 */
public class SnowHorizontalScrollView extends HorizontalScrollView {

	private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

	public SnowHorizontalScrollView(Context context) {
		super(context);
	}

	public SnowHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SnowHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener onScrollChangedListener) {
		this.onScrollChangedListener = onScrollChangedListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// There is no listener until one is set, and setting null turns the callback off again.
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged();
		}
	}
}
