/*
 * Shows a footer for loading more data that switches between a loading state and a no-more-data
 * state. loadding shows the progress views with dark text, noMoreData hides them with gray text,
 * and isNoMoreData reports which of the two states was set last.
 */
package com.selrolix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.view.SnowLine;

/**
 * <p>
 * 加载更多控件，包含加载的动画以及文字
 * 
 */
public class LoadMoreView extends LinearLayout {

	protected TextView titleView;
	private View progressBar;
	private SnowLine cloudyView;
	
	protected int darkGrayColor;
	protected int grayColor;

	public LoadMoreView(Context context) {
		this(context, null);
	}

	public LoadMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.loadmore_layout, this);
		titleView = (TextView) findViewById(R.id.title);
		progressBar = findViewById(R.id.progress);
		cloudyView = (SnowLine) findViewById(R.id.cloudy);
		// Making the footer clickable lets it take taps itself, so they do not pass to the views
		// behind it.
		setClickable(true);
		darkGrayColor = context.getResources().getColor(R.color.drak_gray_color);
		grayColor = context.getResources().getColor(R.color.gray_color);
	}

	/**
	 * 显示正在加载
	 */
	public void loadding() {
		// Calling this after noMoreData undoes each change it made: the color, the text and both
		// progress views.
		titleView.setTextColor(darkGrayColor);
		titleView.setText(getResources().getString(R.string.load_more_data));
		progressBar.setVisibility(View.VISIBLE);
		cloudyView.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示加载结束
	 */
	public void noMoreData() {
		titleView.setTextColor(grayColor);
		titleView.setText(getResources().getString(R.string.no_more_data));
		progressBar.setVisibility(View.INVISIBLE);
		cloudyView.setVisibility(View.INVISIBLE);
	}

	
	/**
	 * 当前无数据
	 */
	public boolean isNoMoreData(){
		// Read from the progress bar, which only noMoreData hides, so a subclass may change the text.
		return progressBar.getVisibility() == View.INVISIBLE;
	}
	
}
