/*
 * Builds one list row as a horizontal scroller. It holds a content panel as wide as the screen,
 * with a delete button 3/13 of the screen wide to its right, so swiping left reveals the button.
 * On release the row snaps fully open or closed by comparing the scroll offset with half the
 * button width. isShowRight tracks the open state: showRight sets it, and the scroll listener
 * clears it once the offset returns to zero. Touches go first to the listener, which may consume
 * them to close another row. Clicks on the content or icon go to onItemClick, and clicks on the
 * button go to onRemove.
 */
package com.alrelio.wemission.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.view.SnowHorizontalScrollView;

public class MessageListItemView extends LinearLayout implements View.OnTouchListener, View.OnClickListener {
	
	private ImageView iconView;
	private TextView nameView, lastTimeView, messageView, unReadCountView;
	private View messageLayoutView, removeView;
	private SnowHorizontalScrollView view;
	private MessageItem data;
	/**
	 * Stays true during the scroll back to the left, since only the scroll listener clears it, at
	 * offset 0.
	 */
	private boolean isShowRight;
	private MessageItemViewListener listener;
	private boolean result;
	private int screenWidth;
	private Context context;
	private int removeViewWidth;
	
	public MessageListItemView(Context context) {
		super(context);
		init(context);
	}
	
	public MessageListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	private void init(Context context) {
		this.context = context;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		
		setOrientation(LinearLayout.VERTICAL);
		view = (SnowHorizontalScrollView) LayoutInflater.from(context).inflate(R.layout.message_list_item, null);
		addView(view);
		view.setOnTouchListener(this);
		view.setOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				Log.i("MessageListAdapter", "" + view.getScrollX());
				// showLeft does not clear the flag itself; it drops only here, once the scroll
				// reaches the left edge.
				if (view.getScrollX() == 0) {
					isShowRight = false;
				}
			}
		});
		
		//content
		iconView = (ImageView) findViewById(R.id.icon);
		iconView.setOnClickListener(this);
		nameView = (TextView) findViewById(R.id.name);
		lastTimeView = (TextView) findViewById(R.id.last_time);
		messageView = (TextView) findViewById(R.id.message);
		unReadCountView = (TextView) findViewById(R.id.unread_count);
		messageLayoutView = findViewById(R.id.content);
		// Making the content panel exactly screen-wide keeps the delete button off-screen until
		// the row is swiped.
		messageLayoutView.getLayoutParams().width = screenWidth;
		messageLayoutView.setOnTouchListener(this);
		messageLayoutView.setOnClickListener(this);
		
		
		removeView = findViewById(R.id.remove);
		// Divides before multiplying: on a 1080 px screen, 1080 / 13 = 83, times 3 gives 249 px.
		removeViewWidth = screenWidth / 13 * 3;
		removeView.getLayoutParams().width = removeViewWidth;
		removeView.setOnClickListener(this);
	}
	
	public void setMessageItemViewListener(MessageItemViewListener messageItemViewListener) {
		listener = messageItemViewListener;
	}
	
	public void setData(MessageItem data) {
		this.data = data;
		SnowMediaUtil.loadIcon(data.icon, 1, data.gender, iconView, false);
		nameView.setText(data.user);
		// time is a double and is truncated to long before formatting.
		lastTimeView.setText(SnowUtil.formatDate((long)data.time));
		String message = "";
		// Types 0 and 4 show the text content and types 1 and 2 show a localized label. Any other
		// type leaves the preview empty.
		switch (data.contentType) {
		case 0:
			message = data.content;
			break;
		case 1:
			message = context.getString(R.string.photos);
			break;
		case 2:
			message = context.getString(R.string.voice);
			break;
		case 4:
			message = data.content;
			break;
		default:
			break;
		}
		messageView.setText(FaceConversionUtil.getInstace().getExpressionString(context, message + ""));
		unReadCountView.setText(data.unreadCount + "");
		// The badge is hidden only for a count of exactly zero.
		if (data.unreadCount == 0) {
			unReadCountView.setVisibility(GONE);
		} else {
			unReadCountView.setVisibility(VISIBLE);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouch(View v, MotionEvent event) {
		if (listener != null) {
			// If the listener returns true, it has just closed an open row, and the event stops
			// here so this row does not also move.
			result = listener.onTouch(v, event);
			if (result) {
				return result;
			}
		}
		// Only the scroller snaps. Touches on the content panel return false so its click still
		// fires.
		if (v.equals(view)) {
			// on release, snap to whichever side the row is nearer to
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// With removeViewWidth 249 the threshold is 124: releasing at scrollX 130 opens
				// the row and at 100 closes it.
				if (view.getScrollX() < removeViewWidth / 2) {
					showLeft();
				} else {
					showRight();
				}
			} else {
				// Down and move events return false so the scroller's own touch handling carries
				// out the drag.
				return false;
			}
			// Consuming the release stops the scroller's own release handling, leaving only the
			// snap.
			return true;
		}
		
		return false;
	}
	
	public void showLeft() {
		// Posted to the view's message queue, so the scroll runs after the current event has been
		// handled.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.fullScroll(View.FOCUS_LEFT);
			}
		});
	}
	
	public void showRight() {
		isShowRight = true;
		view.post(new Runnable() {
			@Override
			public void run() {
				view.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}
	
	public boolean isShowRight() {
		return isShowRight;
	}

	@Override
	public void onClick(View v) {
		// Without a listener, clicks do nothing. The icon and the content panel both lead to
		// onItemClick.
		if (listener != null) {
			switch (v.getId()) {
			case R.id.content:
			case R.id.icon:
				Log.i("MessageListItemView", "onMessageItemClick");
				listener.onItemClick(this, data);
				break;
			case R.id.remove:
				Log.i("MessageListItemView", "onRemoveClick");
				listener.onRemove(this, data);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Callbacks from a row; the adapter implements all four. A true return from onTouch consumes
	 * the event.
	 */
	public interface MessageItemViewListener {
		public void onItemClick(MessageListItemView view, MessageItem data);
		public void onRemove(MessageListItemView view, MessageItem data);
		public void onIconClick(MessageListItemView view, MessageItem data);
		public boolean onTouch(View v, MotionEvent event);
	}
}
