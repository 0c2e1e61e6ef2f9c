/*
 * Shows the voters of a mission from a list shared with its owner, one row each with icon, name,
 * school, gender badge and a check mark whose colour reflects isChecked. Tapping the icon opens
 * that voter's profile. Tapping anywhere else on the row flips isChecked on the bound item and
 * redraws, so the selection lives in the items themselves. A Tag holds each row's child views,
 * found once when the row is inflated, and the item currently bound to it.
 */
package com.alrelio.wemission.mission.mymission;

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
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.MissionVoteItem;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowIconView;

import java.util.List;

public class MissionVoteListAdapter extends BaseAdapter implements
		View.OnClickListener {

	private List<MissionVoteItem> datas;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * The caller's list is kept by reference, so rows the owner adds or clears appear after
	 * notifyDataSetChanged.
	 */
	public MissionVoteListAdapter(Context context, List<MissionVoteItem> datas) {
		this.context = context;
		this.datas = datas;
		this.inflater = LayoutInflater.from(this.context);
	}

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int position) {
		return datas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mission_vote_item, null);
			convertView.setTag(findViews(convertView));
		}
		bindData(convertView, datas.get(position));
		return convertView;
	}

	private void bindData(View convertView, MissionVoteItem missionVoteItem) {
		// The Tag from findViews is reused; its data field is reset on every bind, so a recycled
		// row toggles the item it shows now.
		Tag tag = (Tag) convertView.getTag();
		SnowMediaUtil.loadIcon(missionVoteItem.VoterIcon,
				1, missionVoteItem.VoterGender,
				tag.iconView, false);
		tag.iconView.setTag(missionVoteItem);
		tag.nameView.setText(missionVoteItem.VoterName);
		// The voter's school value is resolved to a display name through a database lookup.
		tag.schoolView.setText(SnowDatabase
				.QuerySchoolNameWithBranch(missionVoteItem.VoterSchool));
		if (missionVoteItem.VoterGender == SnowType.GenderType.Male) {
			tag.genderView.setBackgroundResource(R.drawable.gender_male_shape);
			tag.genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale
					.ordinal()]);
		} else {
			tag.genderView
					.setBackgroundResource(R.drawable.gender_female_shape);
			tag.genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale
					.ordinal()]);
		}
		// Checked voters get a green check mark, unchecked ones light gray.
		if (missionVoteItem.isChecked) {
			tag.checkBoxView.setTextColor(context.getResources().getColor(
					R.color.greenBg_color));
		} else {
			tag.checkBoxView.setTextColor(context.getResources().getColor(
					R.color.light_gray_color));
		}
		tag.data = missionVoteItem;
		convertView.setTag(tag);
	}

	private Tag findViews(View convertView) {
		Tag tag = new Tag();
		tag.iconView = (ImageView) convertView.findViewById(R.id.icon);
		tag.iconView.setOnClickListener(this);
		tag.nameView = (TextView) convertView.findViewById(R.id.name);
		tag.genderView = (SnowIconView) convertView.findViewById(R.id.gender);
		tag.checkBoxView = (SnowIconView) convertView
				.findViewById(R.id.check_box);
		tag.schoolView = (TextView) convertView.findViewById(R.id.school);
		convertView.setOnClickListener(this);
		return tag;
	}

	public void onClick(View v) {
		// Of the views given this listener, only the icon is an ImageView, and its tag is the
		// voter item; the row's tag is the Tag.
		if(v instanceof ImageView) {
			MissionVoteItem missionVoteItem = (MissionVoteItem) v.getTag();
			context.startActivity(new Intent(context, UserDetailActivity.class).putExtra("userID", missionVoteItem.VoterID));
		} else {
			Tag tag = (Tag) v.getTag();
			// Flips the flag on the shared item; FinishMissionActivity later collects items with
			// isChecked set.
			if (tag.data.isChecked) {
				tag.data.isChecked = false;
			} else {
				tag.data.isChecked = true;
			}
			notifyDataSetChanged();
		}
	}

	private class Tag {
		ImageView iconView;
		TextView nameView;
		TextView schoolView;
		SnowIconView genderView;
		SnowIconView checkBoxView;
		MissionVoteItem data;
	}
}
