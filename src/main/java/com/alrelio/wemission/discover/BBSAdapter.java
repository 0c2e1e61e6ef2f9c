/*
 * Turns each TopicGroup in a list owned by the caller into a row showing an icon, a name, and the
 * total and today's topic counts, and opens TopicListActivity for the tapped group. getView
 * inflates a row only when no recycled view is given, and caches its four child views in a Tag.
 * bindData then fills those views and records the row's current group in the same Tag, which
 * onClick reads back. The adapter itself is the click listener for every row.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.protocol.TopicGroup;

import java.util.List;

public class BBSAdapter extends BaseAdapter implements View.OnClickListener{

	
	private LayoutInflater inflater;
	
	/**
	 * Not copied: the adapter reads the caller's list, so the caller must notify after changing
	 * it.
	 */
	private List<TopicGroup> datas = null;
	private Activity activity;
	
	public BBSAdapter(Activity activity, List<TopicGroup> datas){
		this.activity = activity;
		this.datas = datas;
		
		inflater = LayoutInflater.from(activity);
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
		
		// Recycled rows keep their Tag and click listener, so only new rows pay for inflation and
		// view lookups.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.topic_group_item, null);
			convertView.setTag(new Tag(findViews(convertView), null));
			
			convertView.setOnClickListener(this);
		}
		
		bindData(convertView, datas.get(position));
		return convertView;
	}
	
	private void bindData(View convertView, TopicGroup topicGroup){
		Tag tag = (Tag) convertView.getTag();
		View[] views = tag.views;
		
		ImageView iconView = (ImageView) views[0];
		SnowMediaUtil.loadImage(topicGroup.TopicGroupIcon, 1, iconView, true);
		
		TextView topicGroupNameView = (TextView) views[1];
		topicGroupNameView.setText(topicGroup.TopicGroupName);

		TextView topicCountView = (TextView) views[2];
		// The text is the all string, then the count, then the topic string, joined with no added
		// spacing.
		topicCountView.setText(activity.getString(R.string.all) + topicGroup.TopicCount + activity.getString(R.string.topic));

		TextView topicCountTodayView = (TextView) views[3];
		topicCountTodayView.setText(activity.getString(R.string.today) + topicGroup.DailyTopicCount + activity.getString(R.string.topic));
		
		// Set on every bind because a recycled row may now show a different group; onClick relies
		// on this.
		tag.topicGroup = topicGroup;
		convertView.setTag(tag);
	}
	
	private View[] findViews(View convertView){
		// Index order matters: bindData casts views[0] to ImageView and views[1] to views[3] to
		// TextView.
		View[] views = new View[4];
		views[0] = convertView.findViewById(R.id.icon);
		views[1] = convertView.findViewById(R.id.topic_grop_name);
		views[2] = convertView.findViewById(R.id.topic_count);
		views[3] = convertView.findViewById(R.id.topic_count_today);
		
		return views;
	}
	
	
	
	/**
	 * Per-row holder kept as the view tag: the child views found once at inflation and the group
	 * last bound to the row.
	 */
	private class Tag{
		public TopicGroup topicGroup;
		public View[] views;
		
		public Tag(View[] views, TopicGroup topicGroup){
			this.views = views;
			this.topicGroup = topicGroup;
		}
	}

	@Override
	public void onClick(View v) {
		Tag tag = (Tag) v.getTag();
		// The group travels under the key topicGroup, so TopicGroup must be a type putExtra
		// accepts, Serializable or Parcelable.
		activity.startActivity(new Intent(activity, TopicListActivity.class).putExtra("topicGroup", tag.topicGroup));
	}

}
