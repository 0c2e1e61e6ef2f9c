/*
 * Renders a list of forum topics from a caller-owned SimpleTopic list, one recycled row per topic.
 * getView inflates a row once, and findViews gathers its child views into a Tag. On every call,
 * bindData fills those views from the topic at that position. The same Tag is set on the row and
 * on its three clickable children, so onClick reads the topic last bound there. It then either
 * sends a "yo" to the server, opens the poster's profile, or opens the topic detail screen.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.SimpleTopic;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowGridView;
import com.alrelio.wemission.view.SnowIconView;
import com.alrelio.wemission.view.SnowLine;
import com.alrelio.wemission.view.SnowTextView;

import java.util.List;

import org.json.JSONObject;

public class TopicListAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Held by reference, so changes the caller makes to the list show up after
	 * notifyDataSetChanged.
	 */
	private List<SimpleTopic> datas;
	private LayoutInflater inflater;
	private Activity activity;

	public TopicListAdapter(Activity activity, List<SimpleTopic> datas) {
		this.activity = activity;
		this.datas = datas;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return this.datas.size();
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
		// A recycled row already carries its Tag and image adapter, so view lookups and listener
		// setup happen only when a row is first inflated.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.topic_item, null);
			Tag tag = new Tag(findViews(convertView), null);
			convertView.setTag(tag);
		}
		bindData(convertView, this.datas.get(position));
		return convertView;
	}

	private void bindData(View convertView, final SimpleTopic simpleTopic) {
		Tag tag = (Tag) convertView.getTag();
		final TopicListItemHolder item = tag.views;
		// Reset before the posted check below decides; otherwise a recycled row could keep showing
		// the link from an earlier, longer topic until layout finishes.
		item.moreTextView.setVisibility(View.GONE);
		SnowMediaUtil.loadIcon(simpleTopic.PosterIcon, 1, simpleTopic.PosterGender, item.headIconView, false);

		item.posterNameView.setText(simpleTopic.PosterName);
		item.accessTimeView.setText(SnowUtil.formatDate((long) simpleTopic.CreateTime));
		if (simpleTopic.PosterGender == SnowType.GenderType.Male) {
			item.posterGenderView.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.gender_male_shape));
			item.posterGenderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
		} else {
			item.posterGenderView.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.gender_female_shape));
			item.posterGenderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
		}

		item.contentTextView.setText(FaceConversionUtil.getInstace().getExpressionString(this.activity, simpleTopic.Content));
		// Runs after the text has been laid out, when the view can report how many characters it
		// shows. For a 200 character topic with 120 shown, currentLength 120 < length 200, so the
		// "more" view appears.
		item.contentTextView.post(new Runnable() {
			@Override
			public void run() {
				int length = simpleTopic.Content.length();
				int currentLength = item.contentTextView.getCharNum();
				if(currentLength < length){
					item.moreTextView.setVisibility(View.VISIBLE);
				} else{
					item.moreTextView.setVisibility(View.GONE);
				}
			}
		});
		// 0 comments shows the no-comment text; 5 shows "5" followed by the tiaopinglun string.
		if (simpleTopic.Comments > 0) {
			item.commentCountView.setSnowLineText(simpleTopic.Comments + this.activity.getString(R.string.tiaopinglun));
		} else {
			item.commentCountView.setSnowLineText(this.activity.getString(R.string.no_comment));
		}
		item.schoolView.setSnowLineText(SnowDatabase.QuerySchoolName(simpleTopic.PosterSchool));

		// The grid's adapter is created once in findViews, so a bind only swaps its data and
		// redraws it.
		TopicImageAdapter adapter = (TopicImageAdapter) item.imageViews.getAdapter();
		adapter.setData(simpleTopic.Images);
		adapter.notifyDataSetChanged();
		if (simpleTopic.Images.size() != 0) {
			item.imageViews.setVisibility(View.VISIBLE);
		} else {
			item.imageViews.setVisibility(View.GONE);
		}
		// A count of 0 shows blank text rather than "0".
		if (simpleTopic.Yos != 0) {
			item.yoView.setSnowLineText(simpleTopic.Yos + "");
		} else {
			item.yoView.setSnowLineText("");
		}
		// Updating the shared Tag's topic is what keeps clicks on a reused row pointing at the
		// topic now on screen.
		tag.simpleTopic = simpleTopic;
		item.contentLayout.setTag(tag);
		item.yoView.setTag(tag);
		item.headIconView.setTag(tag);
	}

	private TopicListItemHolder findViews(View convertView) {
		TopicListItemHolder item = new TopicListItemHolder();
		item.contentLayout = convertView.findViewById(R.id.content_layout);
		// One listener serves all three clickable views; onClick tells them apart by view id.
		item.contentLayout.setOnClickListener(this);
		
		item.headIconView = (ImageView) convertView.findViewById(R.id.poster_icon);
		item.headIconView.setOnClickListener(this);
		
		item.posterNameView = (TextView) convertView.findViewById(R.id.poster_name);
		item.posterGenderView = (SnowIconView) convertView.findViewById(R.id.poster_gender);
		item.accessTimeView = (TextView) convertView.findViewById(R.id.access_time);
		item.contentTextView = (SnowTextView) convertView.findViewById(R.id.content_text);
		item.moreTextView = (TextView) convertView.findViewById(R.id.content_more);

		item.commentCountView = (SnowLine) convertView.findViewById(R.id.comment_count);
		item.schoolView = (SnowLine) convertView.findViewById(R.id.school);
		item.imageViews = (SnowGridView) convertView.findViewById(R.id.image_views);
		// Starts with null data; bindData supplies each topic's images.
		item.imageViews.setAdapter(new TopicImageAdapter(activity, null, item.imageViews));

		item.yoView = (SnowLine) convertView.findViewById(R.id.yo);
		item.yoView.setOnClickListener(this);
		return item;
	}

	/**
	 * Pairs a row's view holder with the topic currently bound to it; one instance exists per
	 * inflated row.
	 */
	private class Tag {
		public TopicListItemHolder views;
		public SimpleTopic simpleTopic;

		public Tag(TopicListItemHolder views, SimpleTopic simpleTopic) {
			this.views = views;
			this.simpleTopic = simpleTopic;
		}
	}

	public static class TopicListItemHolder {
		public View contentLayout;
		public ImageView headIconView;
		public TextView posterNameView;
		public SnowIconView posterGenderView;
		public TextView accessTimeView;
		public SnowTextView contentTextView;
		public TextView moreTextView;
		public SnowLine commentCountView;
		public SnowLine schoolView;
		public SnowGridView imageViews;
		public SnowLine yoView;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onClick(View v) {
		final Tag tag = (Tag) v.getTag();
		// Posts yo=1 for the topic. The handler runs when the reply arrives and, on code 200,
		// raises the local count by one and redraws instead of refetching the list.
		if (v.getId() == R.id.yo) {
			try {
				SnowNet.postHttp("forumservice.svc/topicYo", new JSONObject().put("topicID", tag.simpleTopic.TopicID).put("yo", 1),
						new Handler() {

							@Override
							public void handleMessage(Message msg) {
								if (msg.what == 200) {
									tag.simpleTopic.Yos += 1;
									notifyDataSetChanged();
								}
							}
						}, false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.poster_icon) {
			this.activity.startActivity(new Intent(this.activity, UserDetailActivity.class).putExtra("userID", tag.simpleTopic.PosterID));
		} else {
			this.activity.startActivity(new Intent(this.activity, TopicDetailActivity.class).putExtra("topicDetail", tag.simpleTopic).putExtra(
					"topicGroupName", this.activity.getTitle()));
		}
	}
}
