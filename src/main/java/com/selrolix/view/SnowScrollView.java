/*
 * ScrollView with a pull-down refresh header above its content and a load-more footer below it.
 * Touch moves change the header's top margin between hidden (minus the header height) and shown.
 * On release, a margin animation either reveals the header and calls onRefresh, or hides it again.
 * Scrolling to the exact bottom calls onLoadMore. The listener must answer with refreshComplete or
 * LoadMoreComplete, because status stays REFRESHING_STATUS until then and blocks new pulls and
 * loads.
 */
package com.selrolix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alrelio.wemission.R;

public class SnowScrollView extends ScrollView {


	protected FrameLayout contentLy;

	private FrameLayout refreshViewLy, loadMoreViewLy;

	private View contentView;

	private RefreshLoadingView refreshView;
	private LoadMoreView loadMoreView;

	/**
	 * True while a margin animation runs; touch handling then skips all header logic.
	 */
	private boolean isAnimation;

	private static final int NORMAL_STATUS = 3, REFRESHING_STATUS = 2, RELEASE_TO_REFRESH_STATUS = 1,
			PULL_TO_REFRESH_STATUS = 0;

	private static final int REFRESH_MODE = 0, LOADMORE_MODE = 1;

	private int status = NORMAL_STATUS, mode = REFRESH_MODE;

	private OnRefreshAndLoadMoreListener onRefreshAndLoadMoreListener;

	/**
	 * Minus the header height: the top margin at which the header is fully hidden.
	 */
	private final float defautlTopMargin;

	/**
	 * -1000 marks that no previous touch position is known.
	 */
	private float lastTouchY = -1000, needRefreshDeltaY, needLoadMoreDeltaY;

	private int lastScrollY;

	private boolean isEnableLoadMore = true;

	public SnowScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		// Inflating into this view gives the ScrollView its single child holding header, content
		// and footer. The header's layout params are later cast to LinearLayout.LayoutParams, so
		// the layout must place refresh_ly inside a LinearLayout.
		LayoutInflater.from(context).inflate(R.layout.pull_refresh_scroll_view, this, true);
		contentLy = (FrameLayout) findViewById(R.id.content_ly);
		refreshViewLy = (FrameLayout) findViewById(R.id.refresh_ly);
		loadMoreViewLy = (FrameLayout) findViewById(R.id.loadmore_ly);
		refreshView = new RefreshLoadingView(context);
		loadMoreView = new LoadMoreView(context);
		refreshViewLy.addView(refreshView);
		loadMoreViewLy.addView(loadMoreView);
		refreshView.normal();
		loadMoreView.loadding();
		needRefreshDeltaY = getResources().getDimension(R.dimen.need_refresh_delta);
		// The load-more threshold reuses the refresh dimension.
		needLoadMoreDeltaY = getResources().getDimension(R.dimen.need_refresh_delta);
		defautlTopMargin = -getResources().getDimension(R.dimen.refresh_view_height);
		setFadingEdgeLength(0);
	}

	public SnowScrollView(Context context) {
		this(context, null);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Acts only when the offset actually changed since the last callback.
		if (onRefreshAndLoadMoreListener != null && lastScrollY != getScrollY()) {
			// Bottom is reached when child height equals scroll offset plus viewport height; e.g.
			// child 1200, viewport 800, scrollY 400.
			// A load already running, or a no-more-data footer, starts none.
			if (getChildAt(0).getMeasuredHeight() == getScrollY() + getHeight() && isEnableLoadMore
					&& status != REFRESHING_STATUS && !loadMoreView.isNoMoreData()) {
				status = REFRESHING_STATUS;
				loadMoreView.loadding();
				onRefreshAndLoadMoreListener.onLoadMore(SnowScrollView.this);
			}
		}
		lastScrollY = getScrollY();
	}

	public SnowScrollView setOnRefreshAndLoadMoreListener(OnRefreshAndLoadMoreListener listener) {
		this.onRefreshAndLoadMoreListener = listener;
		return this;
	}

	public SnowScrollView setContentView(View view) {
		contentLy.addView(view);
		contentView = view;
		return this;
	}

	public View getContentView() {
		return contentView;
	}

	public void refreshComplete() {
		// Animates the header from shown (margin 0) back to hidden; status returns to
		// NORMAL_STATUS only when the animation ends.
		MaginAnimation maginAnim = new MaginAnimation(0, (int) defautlTopMargin, 300);
		isAnimation = true;
		maginAnim.startAnimation(refreshViewLy);
		maginAnim.setOnAnimationOverListener(new MaginAnimation.OnAnimationOverListener() {
			@Override
			public void onAnimationOver() {
				isAnimation = false;
				status = NORMAL_STATUS;
				refreshView.normal();
			}
		});
	}

	public void LoadMoreComplete(boolean have) {
		// Clears the busy status so a later bottom reach can load again. With have false the
		// footer shows no more data, which keeps onScrollChanged from loading again.
		status = NORMAL_STATUS;
		if (have)
			loadMoreView.loadding();
		else
			loadMoreView.noMoreData();
	}

	public void setLoadMoreEnabled(boolean enable) {
		isEnableLoadMore = enable;
		if (enable)
			loadMoreViewLy.setVisibility(View.VISIBLE);
		else
			loadMoreViewLy.setVisibility(View.GONE);
	}

	public boolean getLoadMoreEnabled() {
		return isEnableLoadMore;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent ev) {
		if (isAnimation)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			release(status);
			// Reset so the next move restarts tracking from its own position.
			lastTouchY = -1000;
			break;
		case MotionEvent.ACTION_MOVE:
			// The first move after a reset only records the position and applies no delta.
			if (-1000 == lastTouchY) {
				lastTouchY = ev.getY();
				return super.onTouchEvent(ev);
			}
			float lastY = lastTouchY;
			float nowY = ev.getY();
			// Positive when the finger moves up; a finger moving down 40 pixels gives -40.
			int deltaY = (int) (lastY - nowY);
			lastTouchY = nowY;
			if (deltaY < 0) {
				if (getScrollY() == 0 && status != REFRESHING_STATUS) {
					updateMode(REFRESH_MODE);
					// The header follows half the finger distance. For example, with a 60-pixel
					// header the margin starts at -60, and a 40-pixel pull gives -60 + 20 = -40.
					updateRefreshViewMargin(deltaY / 2);
					if (getRefreshViewTopMargin() >= needRefreshDeltaY) {
						status = RELEASE_TO_REFRESH_STATUS;
						refreshView.releaseToRefresh();
					} else {
						status = PULL_TO_REFRESH_STATUS;
						refreshView.pullToRefresh();
					}
					return super.onTouchEvent(ev);
				}
			} else {
				// Upward moves shrink the header only while a pull is in progress; otherwise they
				// just scroll.
				if (mode == REFRESH_MODE && status != REFRESHING_STATUS && status != NORMAL_STATUS) {
					updateMode(REFRESH_MODE);
					updateRefreshViewMargin(deltaY / 2);
					if (getRefreshViewTopMargin() > defautlTopMargin && getRefreshViewTopMargin() < needRefreshDeltaY) {
						status = PULL_TO_REFRESH_STATUS;
						refreshView.pullToRefresh();
					} else if (getRefreshViewTopMargin() == defautlTopMargin) {
						status = NORMAL_STATUS;
						refreshView.normal();
					}
					return super.onTouchEvent(ev);
				}
			}
		}
		return super.onTouchEvent(ev);
	}

	private void updateRefreshViewMargin(int deltaY) {
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) refreshViewLy.getLayoutParams();
		param.topMargin -= deltaY;
		// The clamp keeps the header from rising past fully hidden.
		if (param.topMargin <= defautlTopMargin)
			param.topMargin = (int) defautlTopMargin;
		refreshViewLy.setLayoutParams(param);
	}

	private void updateLoadMoreViewPadding(int deltaY) {
		int bottomPadding = getPaddingBottom() + deltaY;
		if (bottomPadding <= 0)
			bottomPadding = 0;
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomPadding);
	}

	private void updateMode(int mode) {
		this.mode = mode;
	}

	private int getRefreshViewTopMargin() {
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) refreshViewLy.getLayoutParams();
		return param.topMargin;
	}

	/**
	 * Mode picks which release handler runs; both handlers read the status field.
	 */
	private void release(int status) {
		if (mode == REFRESH_MODE) {
			refreshReleas();
		} else if (LOADMORE_MODE == mode && isEnableLoadMore) {
			loadMoreReleas();
		}
	}

	private void refreshReleas() {
		int toMagin = 0;
		// A release past the threshold animates to margin 0 and then refreshes, and a short pull
		// animates back to hidden. In the normal or refreshing status nothing happens.
		if (RELEASE_TO_REFRESH_STATUS == status) {
			toMagin = 0;
		} else if (status == PULL_TO_REFRESH_STATUS)
			toMagin = (int) defautlTopMargin;
		else
			return;
		MaginAnimation maginAnim = new MaginAnimation(getRefreshViewTopMargin(), toMagin, 300);
		isAnimation = true;
		maginAnim.startAnimation(refreshViewLy);
		maginAnim.setOnAnimationOverListener(new MaginAnimation.OnAnimationOverListener() {
			@Override
			public void onAnimationOver() {
				isAnimation = false;
				// Status is read again when the animation ends. With no listener, the shown header
				// is hidden again at once through refreshComplete.
				if (status == RELEASE_TO_REFRESH_STATUS) {
					if (onRefreshAndLoadMoreListener != null) {
						status = REFRESHING_STATUS;
						refreshView.refreshing();
						onRefreshAndLoadMoreListener.onRefresh(SnowScrollView.this);
					} else
						refreshComplete();
				} else if (status == PULL_TO_REFRESH_STATUS) {
					status = NORMAL_STATUS;
					refreshView.normal();
				}
			}
		});
	}

	private void loadMoreReleas() {
		// Bottom padding beyond the threshold starts a load; either way the padding is then reset
		// to 0.
		if (getPaddingBottom() > needLoadMoreDeltaY) {
			if (onRefreshAndLoadMoreListener != null) {
				status = REFRESHING_STATUS;
				loadMoreView.loadding();
				onRefreshAndLoadMoreListener.onLoadMore(SnowScrollView.this);
			}
		} else {
			status = NORMAL_STATUS;
			loadMoreView.loadding();
		}
		updateLoadMoreViewPadding(-getPaddingBottom());
	}

	public interface OnRefreshAndLoadMoreListener {
		public void onRefresh(SnowScrollView loadingView);

		public void onLoadMore(SnowScrollView loadingView);
	}

}
