/*
 * Gives LoadMoreView a dark variant: it replaces the two inherited colors and recolors the title
 * and loading line at construction time, and it leaves the end-of-data text blank.
 */
package com.selrolix.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.view.SnowLine;

/**
 * <p>
 * 加载更多控件，包含加载的动画以及文字
 * 
 */
public class LightLoadMoreView extends LoadMoreView {

	public LightLoadMoreView(Context context) {
		this(context, null);
	}

	public LightLoadMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// These assignments overwrite the colors set by the parent constructor, so later loadding
		// and noMoreData calls use these values.
		darkGrayColor = getResources().getColor(R.color.light_background_color);
		grayColor = getResources().getColor(R.color.background_color);
		findViewById(R.id.wall_progress_ly).setBackgroundColor(Color.BLACK);
		((TextView) findViewById(R.id.title)).setTextColor(darkGrayColor);
		((SnowLine) findViewById(R.id.cloudy)).setSnowLineTextColor(darkGrayColor);
		((SnowLine) findViewById(R.id.cloudy)).setSnowLineIconColor(darkGrayColor);
		
	}

	
	@Override
	public void noMoreData() {
		super.noMoreData();
		// Clears the text after the parent sets it; isNoMoreData does not read the text.
		titleView.setText("");
	}
	
}
