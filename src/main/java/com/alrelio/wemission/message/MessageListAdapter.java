/*
 * Binds each MessageItem to a swipeable MessageListItemView and acts as the listener for every row
 * it creates. It remembers each row it builds, so a tap, touch or data refresh can first close any
 * row whose delete button is swiped open. Only when no row is open does a tap open the chat
 * screen. Removing a row deletes it in SnowDatabase and then reloads the shared list in place.
 */
package com.alrelio.wemission.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.message.chat.ChatActivity;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.view.WeMissionListView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListAdapter extends BaseAdapter implements MessageListItemView.MessageItemViewListener {
	
	private List<MessageItem> datas;
	private Activity activity;
	/**
	 * Views are only ever added, never removed, so the callbacks can find an open row anywhere
	 * among the rows created so far.
	 */
	private Set<MessageListItemView> messageListItemViews;
	private WeMissionListView listView;
	
	@SuppressLint("InflateParams")
	public MessageListAdapter(Activity activity, List<MessageItem> datas, WeMissionListView listView) {
		this.datas = datas;
		this.activity = activity;
		messageListItemViews = new HashSet<MessageListItemView>();
		this.listView = listView; 
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageListItemView messageListItemView;
		// Recycled views are only rebound. Only new views get this adapter as listener and join
		// the set.
		if (convertView == null) {
			if (convertView == null) {
				convertView = new MessageListItemView(activity);
				((MessageListItemView)convertView).setMessageItemViewListener(this);
				messageListItemViews.add((MessageListItemView)convertView);
			}
		}
		messageListItemView = (MessageListItemView) convertView;
		messageListItemView.setData(datas.get(position));
		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		// Closes only the first open row found, then stops.
		for (MessageListItemView messageListItemView : messageListItemViews) {
			if (messageListItemView.isShowRight()) {
				messageListItemView.showLeft();
				break;
			}
		}
	}

	@Override
	public void onItemClick(MessageListItemView view, MessageItem data) {
		// A tap while any row is open only closes that row and does not start the chat screen.
		for (MessageListItemView messageListItemView : messageListItemViews) {
			if (messageListItemView.isShowRight()) {
				messageListItemView.showLeft();
				return;
			}
		}
		
		// The whole MessageItem goes as the "chatObject" extra, which works because it is
		// Serializable.
		activity.startActivity(new Intent(activity, ChatActivity.class).putExtra("chatObject", data));
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
	}

	@Override
	public void onRemove(MessageListItemView view, MessageItem data) {
		// Deletes by chatObjectID and reloads the shared list. The adapter's notifyDataSetChanged
		// also closes an open row before the list view is told.
		SnowDatabase.deleteMessage(5, data.chatObjectID);
		datas.clear();
		datas.addAll(SnowDatabase.queryMessage());
		notifyDataSetChanged();
		listView.notifyDataSetChanged();
	}

	@Override
	public void onIconClick(MessageListItemView view, MessageItem data) {
		// Sends only the chatObjectID as the "userID" extra.
		activity.startActivity(new Intent(activity, UserDetailActivity.class).putExtra("userID", data.chatObjectID));
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true tells the row to consume the touch, so a touch made while a row is open
		// only closes that row.
		for (MessageListItemView messageListItemView : messageListItemViews) {
			if (messageListItemView.isShowRight()) {
				messageListItemView.showLeft();
				return true;
			}
		}
		return false;
	}

}
