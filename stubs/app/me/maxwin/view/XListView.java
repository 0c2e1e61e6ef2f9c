/*
 * Stand-in for the XListView library (me.maxwin.view.XListView): a small replacement written from
 * the app's calls. A ListView with a pull-down refresh header and a load-more footer, built from the
 * app's layouts xlistview_header / xlistview_footer.
 */
package me.maxwin.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelio.wemission.R;

public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private FrameLayout header, footer;
	private View headerArrow, headerProgress, footerContent, footerProgress;
	private TextView headerHint, footerHint;
	private int headerHeight;
	private float visibleHeight;
	private float lastY = -1, downY = -1;
	private boolean refreshEnable = true, loadEnable, refreshing, loading, noMore, footerAdded;
	/** setNoMore was called while the app handles the current message (a page's answer). */
	private boolean noMoreThisTurn;
	private ListAdapter rows;
	private final DataSetObserver rowsChanged = new DataSetObserver() {
		@Override
		public void onChanged() {
			reloaded();
		}
	};
	private final Runnable turnEnded = new Runnable() {
		@Override
		public void run() {
			noMoreThisTurn = false;
		}
	};

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, true);
	}

	public XListView(Context context, boolean loadEnable) {
		super(context);
		init(context, loadEnable);
	}

	private void init(Context context, boolean loadEnable) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The header sits in a wrapper whose negative top padding leaves only visibleHeight showing.
		header = new FrameLayout(context);
		View headerView = inflater.inflate(R.layout.xlistview_header, header, false);
		header.addView(headerView);
		headerArrow = headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgress = headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = headerView.getLayoutParams().height;
		headerHeight = height > 0 ? height : headerView.getMeasuredHeight();
		setHeaderState(0);
		addHeaderView(header, null, false);

		footer = new FrameLayout(context);
		footerContent = inflater.inflate(R.layout.xlistview_footer, footer, false);
		footer.addView(footerContent);
		footerProgress = footerContent.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerContent.findViewById(R.id.xlistview_footer_hint_textview);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setPullLoadEnable(loadEnable);
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, after any footers the app added first.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer, null, false);
		}
		if (rows != null) {
			rows.unregisterDataSetObserver(rowsChanged);
		}
		rows = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(rowsChanged);
		}
		super.setAdapter(adapter);
		reloaded();
	}

	/**
	 * Rows that arrive while no load-more of this list is under way are the app's reload of the first
	 * page, which may have more pages again, unless that same answer already said there are no more.
	 */
	private void reloaded() {
		if (noMore && !loading && !noMoreThisTurn) {
			noMore = false;
			setFooterState(false);
		}
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnable = enable;
		if (!enable && !refreshing) {
			setHeaderState(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnable = enable;
		footerContent.setVisibility(enable ? VISIBLE : GONE);
		if (enable) {
			setFooterState(loading);
		}
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			setHeaderState(0);
		}
	}

	public void stopLoadMore() {
		loading = false;
		setFooterState(false);
	}

	public void setNoMore() {
		noMore = true;
		if (!noMoreThisTurn) {
			noMoreThisTurn = true;
			post(turnEnded);
		}
		stopLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = downY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (refreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (visibleHeight > 0 || dy > 0)) {
				setHeaderState(Math.max(0, visibleHeight + dy / 1.8f));
				setSelection(0);
			}
			break;
		default:
			if (visibleHeight > 0 && !refreshing) {
				if (refreshEnable && visibleHeight >= headerHeight && headerHeight > 0) {
					refreshing = true;
					noMore = false;
					setHeaderState(headerHeight);
					setFooterState(loading);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					// Letting go short of the full header height hides the header at once in this
					// stub, whereas the XListView library scrolls it back with a Scroller
					// animation.
					setHeaderState(0);
				}
			} else if (downY - ev.getRawY() > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& getLastVisiblePosition() == getCount() - 1) {
				// A swipe up of more than the touch slop at the last row starts a load in this
				// stub, whereas the XListView library loads only once the footer has been pulled
				// up past a set distance.
				startLoadMore();
			}
			lastY = downY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Coming to rest with the last row showing also starts a load here, which the XListView
		// library does not do without a pull-up.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private boolean canLoadMore() {
		return loadEnable && footerAdded && !loading && !noMore;
	}

	private void startLoadMore() {
		if (canLoadMore() && listener != null) {
			loading = true;
			setFooterState(true);
			listener.onLoadMore();
		}
	}

	/** Shows height pixels of the header; the hint and arrow follow the pull distance. */
	private void setHeaderState(float height) {
		visibleHeight = height;
		header.setPadding(0, (int) height - headerHeight, 0, 0);
		headerArrow.setVisibility(refreshing ? INVISIBLE : VISIBLE);
		headerProgress.setVisibility(refreshing ? VISIBLE : INVISIBLE);
		boolean ready = height > 0 && height >= headerHeight;
		headerArrow.setRotation(ready ? 180 : 0);
		headerHint.setText(refreshing ? R.string.xlistview_header_hint_loading
				: ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	private void setFooterState(boolean loading) {
		footerProgress.setVisibility(loading ? VISIBLE : GONE);
		footerHint.setVisibility(loading ? GONE : VISIBLE);
		footerHint.setText(noMore ? R.string.not_more_data : R.string.xlistview_footer_hint_normal);
	}
}
