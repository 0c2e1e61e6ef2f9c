package com.alrelio.wemission.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that does not scroll: it is as tall as all its rows, so it can sit inside list rows and
 * headers.
 */
public class SnowGridView extends GridView {

	public SnowGridView(Context context) {
		super(context);
	}

	public SnowGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SnowGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec holds; AT_MOST lets the grid
		// grow to the height of all its rows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
