/*
 * Fills a grid with at most a resource-set number of square voter avatars and opens a voter's
 * profile when an avatar is tapped. Each recycled cell keeps its avatar ImageView as its tag, and
 * each avatar keeps its MissionVote as its tag, so the click handler can find the voter without a
 * position lookup. The context passed in must be an Activity, because the click path casts it to
 * start the slide transition.
 */
package com.alrelio.wemission.mission.vote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.MissionVote;

import java.util.List;

public class MissionVoteGridViewAdapter extends BaseAdapter implements
		View.OnClickListener {
	private Context context;
	private LayoutInflater inflater;
	private List<MissionVote> datas;
	/**
	 * Cell width and height in pixels, from the vote icon dimension.
	 */
	private int size;
	/**
	 * Upper bound on shown cells, read once from an integer resource.
	 */
	private int maxNum;

	public MissionVoteGridViewAdapter(Context context, List<MissionVote> datas) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.datas = datas;
		size = this.context.getResources().getDimensionPixelSize(
				R.dimen.k_vote_icon_size);

		maxNum = context.getResources().getInteger(R.integer.vote_vice_item_num);

	}

	@Override
	public int getCount() {
		// Caps the cell count, for example 12 votes with maxNum 8 show 8 cells and 3 votes show 3,
		// so later votes in the list are never drawn.
		return datas.size() > maxNum ? maxNum : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint({ "InflateParams", "HandlerLeak" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.missionvote_gridviewi_tem,
					null);
			// Fixes each new cell at size by size so the grid cells stay square.
			convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			convertView.setTag(convertView.findViewById(R.id.head));
		}
		ImageView headIconView = (ImageView) convertView.getTag();
		headIconView.setOnClickListener(this);
		// Re-tagged on every bind because recycled cells move to other positions; onClick reads
		// this tag to find the voter.
		headIconView.setTag(datas.get(position));
		
		MissionVote vote = datas.get(position);
		SnowMediaUtil.loadIcon(vote.VoterIcon, 2, vote.VoterGender, headIconView, false);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		MissionVote missionVote = (MissionVote) v.getTag();
		// The cast to Activity below fails if the adapter was built with a non-Activity context.
		context.startActivity(new Intent(context, UserDetailActivity.class)
				.putExtra("userID", missionVote.VoterID));
		((Activity) context).overridePendingTransition(R.anim.slide_in_left,
				R.anim.background_slide_in_left);
	}
}
