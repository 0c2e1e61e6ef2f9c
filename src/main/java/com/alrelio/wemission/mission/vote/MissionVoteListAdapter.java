/*
 * Binds MissionVoteItem rows to a list layout showing avatar, name, vote time, school and a gender
 * badge. Each row view carries a Tag holder with its child views and the currently bound item, and
 * each avatar carries the item itself as its tag. One click handler serves both: a tap on the
 * avatar opens the voter's profile, and a tap elsewhere on the row opens a chat with that voter.
 * The adapter reads the same list the activity fills, so it must be notified after that list
 * changes.
 */
package com.alrelio.wemission.mission.vote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.message.MessageItem;
import com.alrelio.wemission.message.chat.ChatActivity;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowIconView;

import java.util.List;

public class MissionVoteListAdapter extends BaseAdapter implements
		View.OnClickListener {
	private Context context;
	private LayoutInflater inflater;
	private List<MissionVoteItem> datas;

	public MissionVoteListAdapter(Context context, List<MissionVoteItem> datas) {
		this.context = context;
		this.datas = datas;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the item directly, so position must be within 0 to getCount() minus 1.
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.mission_vote_list_item, null);
			// Child views are looked up once per inflated row and reused through the Tag for every
			// later bind.
			convertView.setTag(findViews(convertView));

			// Set only at inflation; recycled rows keep this listener and the bound item is read
			// from the Tag at click time.
			convertView.setOnClickListener(this);
		}

		bindData(convertView, datas.get(position));
		return convertView;
	}

	private void bindData(View convertView, MissionVoteItem data) {
		Tag tag = (Tag) convertView.getTag();
		SnowMediaUtil.loadIcon(data.VoterIcon, 1, data.VoterGender, tag.iconView, false);
		// The avatar's own tag is replaced on every bind so an avatar tap reaches the item now
		// shown, not the one first bound.
		tag.iconView.setTag(data);
		tag.nameView.setText(data.VoterName);

		// Vote time is formatted by SnowUtil.formatDate from the raw long in the item.
		tag.timeView.setText(SnowUtil.formatDate(data.VoteTime));

		// School text comes from a local database lookup keyed by the voter's school number.
		tag.schoolView.setText(SnowDatabase
				.QuerySchoolNameWithBranch(data.VoterSchool));
		// Only the Male value gets the male badge; any other gender value falls to the female
		// badge and icon.
		if (data.VoterGender == SnowType.GenderType.Male) {
			tag.genderView.setBackgroundResource(R.drawable.gender_male_shape);
			tag.genderView
					.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale
							.ordinal()]);
		} else {
			tag.genderView
					.setBackgroundResource(R.drawable.gender_female_shape);
			tag.genderView
					.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale
							.ordinal()]);

		}
		// Kept on the holder so a row tap can find the voter whose data is now bound to it.
		tag.data = data;
		convertView.setTag(tag);
	}

	private Tag findViews(View convertView) {
		Tag tag = new Tag();
		tag.iconView = (ImageView) convertView.findViewById(R.id.icon);
		// The avatar gets the same listener as the row, and onClick tells them apart by view type.
		tag.iconView.setOnClickListener(this);
		tag.nameView = (TextView) convertView.findViewById(R.id.name);
		tag.timeView = (TextView) convertView.findViewById(R.id.time);
		tag.schoolView = (TextView) convertView.findViewById(R.id.school);
		tag.genderView = (SnowIconView) convertView.findViewById(R.id.gender);
		return tag;
	}

	@Override
	public void onClick(View v) {
		// The avatar is the only ImageView given this listener, so any other view is taken as a
		// whole-row tap whose tag is a Tag holder.
		if (v instanceof ImageView) {
			MissionVoteItem missionVoteItem = (MissionVoteItem) v.getTag();
			context.startActivity(new Intent(context,
					UserDetailActivity.class).putExtra(
					"userID",
					missionVoteItem.VoterID));
		} else {
			Tag tag = (Tag) v.getTag();
			// A MessageItem addressed to the voter as a user chat object is passed to ChatActivity
			// under the chatObject extra.
			MessageItem item = new MessageItem();
			item.chatObjectID = tag.data.VoterID;
			item.chatObjectType = SnowType.ChatObjectType.USER;
			context.startActivity(new Intent(context, ChatActivity.class).putExtra(
					"chatObject", item));
		}

	}

	/**
	 * Holds one row's child views and the item now bound to it, so each recycled row costs one
	 * lookup in findViews.
	 */
	private class Tag {
		ImageView iconView;
		TextView nameView;
		TextView timeView;
		TextView schoolView;
		SnowIconView genderView;

		MissionVoteItem data;
	}
}
