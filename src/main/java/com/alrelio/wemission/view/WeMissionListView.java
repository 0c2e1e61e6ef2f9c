/*
 * Wraps an XListView together with a centred status panel, showing the list when the adapter has
 * rows and the panel when it is empty. Configuration calls pass straight through to the inner
 * list, and load-more support is fixed when that list is built. The panel can show a spinner, a
 * reload prompt or a no-data message through the setStatus methods, and a tap on it in the reload
 * state calls the listener's onRefresh. setAdapter must come before notifyDataSetChanged, and
 * setXListViewListener must come before a reload tap can do anything.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;

import me.maxwin.view.XListView;

public class WeMissionListView extends RelativeLayout implements
		View.OnClickListener {
	/**
	 * Read from the isEnabledLoadMore attribute and passed to the XListView constructor, so it takes
	 * effect only when the view is created.
	 */
	private boolean isEnabledLoadMore = true; // 是否可以加载更多列表数据

	/**
	 * The values are 1 for loading, 2 for reload and 3 for no data. It starts at 0, which no
	 * setter uses, so taps do nothing until a status is set.
	 */
	private int status; // 加载状态
	private LayoutInflater inflater; // 布局管理对象
	private TextView loadStatusView; // 加载状态文本
	private View noDataView; // 无数据布局
	private View progressView;

	private XListView xListView;
	private XListView.IXListViewListener listener;

	private BaseAdapter adapter;

	public WeMissionListView(Context context) {
		super(context);
		init(context);
	}

	public WeMissionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute is read before init because init builds the XListView with it.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.WeMissionListView);
		isEnabledLoadMore = typedArray.getBoolean(R.styleable.WeMissionListView_isEnabledLoadMore, true);
		typedArray.recycle();
		init(context);
	}

	public WeMissionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.WeMissionListView);
		isEnabledLoadMore = typedArray.getBoolean(R.styleable.WeMissionListView_isEnabledLoadMore, true);
		typedArray.recycle();
		init(context);
	}

	@SuppressLint("InflateParams")
	private void init(Context context) {
		setBackgroundColor(getResources().getColor(R.color.background_color));

		inflater = LayoutInflater.from(context);
		noDataView = inflater.inflate(R.layout.we_mission_list_view_no_data, null);
		loadStatusView = (TextView) noDataView.findViewById(R.id.loading_status);
		progressView = noDataView.findViewById(R.id.loading);

		// The panel is added before the list, so the list sits above it, and notifyDataSetChanged
		// shows only one of the two at a time.
		addView(noDataView);
		// addView gave the parentless inflated panel this RelativeLayout's default params, so the
		// cast holds; the params are then sized to content and centred.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) noDataView.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.addRule(CENTER_IN_PARENT);
		noDataView.setLayoutParams(params);
		noDataView.setOnClickListener(this);

		TextView wemission = (TextView)noDataView.findViewById(R.id.wemission);
		wemission.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);

		// Load-more mode is passed in at construction, so a later change to the attribute has no
		// effect on this list.
		xListView = new XListView(context, isEnabledLoadMore);
		xListView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		xListView.setVerticalScrollBarEnabled(false);
		xListView.setDivider(null);
		xListView.setDividerHeight(0);
		xListView.setBackgroundColor(getResources().getColor(R.color.background_color));
		addView(xListView);
	}

	public void setXListViewListener(XListView.IXListViewListener listener) {
		this.listener = listener;
		// The listener is also kept here so that a tap on the reload panel can call onRefresh on
		// the same listener.
		xListView.setXListViewListener(this.listener);
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		xListView.setAdapter(this.adapter);
		// This runs at once so the visible child matches the new adapter's row count straight
		// away.
		notifyDataSetChanged();
	}

	/**
	 * setAdapter must have run first. An empty adapter hides the list and shows the status panel,
	 * and any rows show the list and hide the panel.
	 */
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			xListView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			noDataView.setVisibility(View.GONE);
			xListView.setVisibility(View.VISIBLE);
		}
	}

	public void stopRefresh() {
		xListView.stopRefresh();
	}

	public void stopLoadMore() {
		xListView.stopLoadMore();
	}

	public void setNoMore() {
		xListView.setNoMore();
	}
	@Override
	public void onClick(View view) {
		// Only the reload state reacts; a tap during loading or no-data is ignored.
		if (listener != null && status == 2) {
			listener.onRefresh();
		}
	}
	
	public void setPullLoadEnable(boolean bool) {
		xListView.setPullLoadEnable(bool);
	}
	
	public void setPullRefreshEnable(boolean bool) {
		xListView.setPullRefreshEnable(bool);
	}
	
	public void addHeaderView(View view) {
		xListView.addHeaderView(view);
	}
	
	public void addFooterView(View view) {
		xListView.addFooterView(view);
	}
	public void setStatusLoading() {
		this.status = 1;
		progressView.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the text's space in the layout while the spinner shows.
		loadStatusView.setVisibility(View.INVISIBLE);
	}

	public void setStatusReload() {
		this.status = 2;

		loadStatusView.setText(R.string.click_reload);
		loadStatusView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.INVISIBLE);
	}

	public void setStatusNoData() {
		// No-data differs from reload only in its text and in ignoring taps.
		this.status = 3;
		loadStatusView.setText(R.string.no_data);
		loadStatusView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.INVISIBLE);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		xListView.setOnItemClickListener(onItemClickListener);
	}

	public void setSelection(int position) {
		xListView.setSelection(position);
	}
}
