/*
 * Footer that shows a centred status area in one of three states: no data, a spinner while
 * loading, or a tap-to-reload message. Callers switch between states with the setStatus methods. A
 * tap in the reload state moves the footer to loading, which in turn calls the registered
 * OnLoadingListener so it can start fetching.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;

/**
 * 自定义底部 View
 */
public class WeMissionFooterView extends RelativeLayout implements
		View.OnClickListener {

	/* 上下文对象 */
	private Context context;

	/* 数据加载回调对象 */
	private OnLoadingListener listener;

	/* 数据加载接结果显示文本 */
	private TextView loadStatusView;

	/* 数据加载 Progress */
	private View loadingProgress;

	/* 数据加载状态：0-无数据，1-正在加载，2-重新加载 */
	private int status;

	/**
	 * 自定义底部 View
	 * 
	 * @param context
	 *            上下文对象
	 */
	public WeMissionFooterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * 自定义底部 View
	 * 
	 * @param context
	 *            上下文对象
	 */
	public WeMissionFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 自定义底部 View
	 * 
	 * @param context
	 *            上下文对象
	 */
	public WeMissionFooterView(Context context) {
		super(context);
		init();
	}

	/**
	 * 初始化页面应用资源
	 */
	@SuppressLint("InflateParams")
	private void init() {
		// 获取上下文对象
		context = getContext();

		// 加载布局对象
		View view = LayoutInflater.from(context).inflate(
				R.layout.we_mission_list_view_no_data, null);
		addView(view);
		// addView gave the parentless inflated view this RelativeLayout's default params, which is
		// why the cast holds; the params are then shrunk to content size and centred.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		param.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.setLayoutParams(param);
		view.setOnClickListener(this);

		loadStatusView = (TextView) view.findViewById(R.id.loading_status);
		loadingProgress = view.findViewById(R.id.loading);
	}

	@Override
	public void onClick(View v) {
		// Taps do nothing unless the footer is in the reload state and a listener exists, so
		// repeated taps while loading start no second load.
		if (status == 2 && listener != null) {
			setStatusLoading();
		}
	}

	/**
	 * 设置数据加载回调对象
	 * 
	 * @param listener
	 *            数据加载回调对象
	 */
	public void setOnLoadingListener(OnLoadingListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置加载状态为 加载中
	 */
	public void setStatusLoading() {
		// The listener is called without a null check, so one must be set before this method is
		// called directly.
		this.status = 1;
		loadStatusView.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.VISIBLE);
		listener.onLoading();
	}

	/**
	 * 设置加载状态为 无数据
	 */
	public void setStatusNoData() {
		this.status = 0;
		loadStatusView.setText(R.string.no_data);
		loadingProgress.setVisibility(View.GONE);
		loadStatusView.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置加载状态为 重新加载
	 */
	public void setStatusReloading() {
		// Only this state makes a tap start loading again.
		this.status = 2;
		loadStatusView.setText(R.string.click_reload);
		loadingProgress.setVisibility(View.GONE);
		loadStatusView.setVisibility(View.VISIBLE);
	}

	/**
	 * 数据加载回调接口
	 */
	public interface OnLoadingListener {

		/**
		 * 开始加载数据时回调
		 */
		public void onLoading();
	}
}
