/*
 * Binds a list of MissionItem objects to recycled mission_item rows, showing the poster's icon,
 * name and gender, the time, reward type, title, counts, school and, for market missions, an image
 * grid. A category int is read by reflection from the host activity's own declared field
 * "category", once in the constructor and again on every notifyDataSetChanged, so rows rebind with
 * the current category. getView inflates a row only when none is recycled, caches its child views
 * in a Tag once, then bindData refreshes every slot and records the current item on the Tag.
 * Tapping the poster icon or the row opens MissionDetailActivity with that row's item. When hosted
 * by MissionFilterActivity, two divider views are shown as well.
 */
package com.alrelio.wemission.mission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.dynamic.DynamicImageAdapter;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;
import com.alrelio.wemission.protocol.MissionItem;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowIconView;
import com.alrelio.wemission.view.SnowLine;

import java.lang.reflect.Field;
import java.util.List;

public class MissionListAdapter extends BaseAdapter implements
		View.OnClickListener {

	private LayoutInflater inflater;
	private List<MissionItem> datas;
	private Activity activity;
	/**
	 * Mission category copied from the host activity; stays 0 if the field lookup fails before any
	 * successful read.
	 */
	private int category;
	private boolean isMissionFilterActivity;

	public MissionListAdapter(Activity activity, List<MissionItem> datas) {
		this.datas = datas;
		this.activity = activity;
		inflater = LayoutInflater.from(activity);

		// getDeclaredField searches only the activity's own class, not its superclasses, so a host
		// without a "category" field ends in the catch and leaves category unchanged.
		Class cls = activity.getClass();
		Field f;
		try {
			f = cls.getDeclaredField("category");
			f.setAccessible(true);
			category = f.getInt(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (activity instanceof MissionFilterActivity)
			this.isMissionFilterActivity = true;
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

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds its Tag and listeners from findViews, so only bindData runs
		// for it.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mission_item, null);
			// The item is null here; bindData fills it in before the row can be clicked.
			convertView.setTag(new Tag(findViews(convertView), null));
		}
		bindData(convertView, datas.get(position));
		return convertView;
	}

	private void bindData(View convertView, MissionItem data) {
		Tag tag = (Tag) convertView.getTag();
		// Rows are reused for other positions, so the Tag must point at the item now shown for the
		// row click to open the right mission.
		tag.missionItem = data;
		// Indexes into this array follow the order returned by findViews, so the two methods must
		// change together.
		View[] views = tag.views;
		// 发布者头像
		ImageView missionerIconView = (ImageView) views[0];
		SnowMediaUtil.loadIcon(data.MissionerIcon, 1, data.MissionerGender,
				missionerIconView, false);
		// The icon carries the item itself as its tag, which onClick's ImageView branch reads
		// back.
		missionerIconView.setTag(data);
		// 发布时间
		TextView missionCreateTimeView = (TextView) views[1];
		missionCreateTimeView.setText(SnowUtil
				.formatDate((long) data.CreateTime));
		// 奖励品类型
		SnowIconView missionRewardTypeView = (SnowIconView) views[2];
		// Any RewardType other than 0, 1 or 2 leaves the background and icon from whatever item
		// the recycled row showed last.
		switch (data.RewardType) {
		case 0:
			missionRewardTypeView.setBackgroundResource(R.drawable.blue_shape);
			missionRewardTypeView
					.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconRewardThankyou
							.ordinal()]);
			break;
		case 1:
			missionRewardTypeView.setBackgroundResource(R.drawable.yellow_shape);
			missionRewardTypeView
					.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconRewardMoney
							.ordinal()]);
			break;
		case 2:
			missionRewardTypeView.setBackgroundResource(R.drawable.green_shape);
			missionRewardTypeView
					.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFood
							.ordinal()]);
			break;
		}
		// 标题
		TextView missionTitleView = (TextView) views[3];
		missionTitleView.setText(data.MissionTitle);
		// 发布者性别
		SnowIconView missionerGenderView = (SnowIconView) views[4];
		// Every gender value other than Male, including unknown ones, gets the female style.
		if (data.MissionerGender == SnowType.GenderType.Male) {
			missionerGenderView
					.setBackgroundResource(R.drawable.gender_male_shape);
			missionerGenderView
					.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale
							.ordinal()]);
		} else {
			missionerGenderView
					.setBackgroundResource(R.drawable.gender_female_shape);
			missionerGenderView
					.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale
							.ordinal()]);
		}
		// 发布者姓名
		TextView missionerNameView = (TextView) views[5];
		missionerNameView.setText(data.MissionerName);
		// 赞次数
		SnowLine missionVoteCountView = (SnowLine) views[6];
		missionVoteCountView.setSnowLineText(data.MissionVoteCount + "");
		// 评论次数
		SnowLine missionCommentView = (SnowLine) views[7];
		missionCommentView.setSnowLineText(data.MissionCommentCount + "");
		// 发布学校
		SnowLine missionSchoolView = (SnowLine) views[8];
		// The school name is looked up by ID once and stored on the item, so later binds of the
		// same item skip the database query.
		if (data.SchoolName == null)
			data.SchoolName = SnowDatabase
					.QuerySchoolNameWithBranch(data.SchoolID);
		missionSchoolView.setSnowLineText(data.SchoolName);

		// Images are shown only for market missions and only when the list is non-empty. The grid's
		// DynamicImageAdapter is created in findViews, so the cast here holds.
		if (category == SnowType.MissionCategory.Market && data.Images != null && data.Images.size() != 0) {
			GridView imageViews = (GridView) views[9];
			DynamicImageAdapter adapter = (DynamicImageAdapter) imageViews
					.getAdapter();
			adapter.setData(data.Images);
			imageViews.setVisibility(View.VISIBLE);
		} else {
			views[9].setVisibility(View.GONE);
		}
		// Outside the filter activity both dividers keep their layout visibility.
		if (isMissionFilterActivity) {
			views[10].setVisibility(View.VISIBLE);
			// indexOf matches by equals and returns the first match, so only an item equal to the
			// list's first entry shows the second divider.
			if (datas.indexOf(data) == 0)
				views[11].setVisibility(View.VISIBLE);
			else
				views[11].setVisibility(View.GONE);
		}
	}

	/**
	 * Runs once per inflated row and returns the child views in the fixed slot order bindData
	 * uses.
	 */
	private View[] findViews(View convertView) {
		// 发布者头像
		ImageView missionerIconView = (ImageView) convertView
				.findViewById(R.id.missionerIcon);
		// 发布时间
		TextView missionCreateTimeView = (TextView) convertView
				.findViewById(R.id.missionCreateTime);
		// 奖励品类型
		SnowIconView missionRewardTypeView = (SnowIconView) convertView
				.findViewById(R.id.missionRewardType);
		// 标题
		TextView missionTitleView = (TextView) convertView
				.findViewById(R.id.missionTitle);
		// 发布者性别
		SnowIconView missionerGenderView = (SnowIconView) convertView
				.findViewById(R.id.missionerGender);
		// 发布者姓名
		TextView missionerNameView = (TextView) convertView
				.findViewById(R.id.missionerName);
		// 赞次数
		SnowLine missionVoteCountView = (SnowLine) convertView
				.findViewById(R.id.missionVoteCount);
		// 评论次数
		SnowLine missionCommentCountView = (SnowLine) convertView
				.findViewById(R.id.missionCommentCount);
		// 发布学校
		SnowLine missionSchoolView = (SnowLine) convertView
				.findViewById(R.id.missionSchool);
		// 图片列表
		GridView imageViews = (GridView) convertView
				.findViewById(R.id.image_views);
		// 分割线
		View fengexian2 = convertView.findViewById(R.id.fengexian2);
		// 分割线
		View fengexian0 = convertView.findViewById(R.id.fengexian0);

		// Each row's grid gets its own adapter with no data, which bindData later fills through
		// setData.
		imageViews.setAdapter(new DynamicImageAdapter(activity, null,
				imageViews));

		missionerIconView.setOnClickListener(this);
		// The adapter itself handles both the icon and the whole-row click.
		convertView.setOnClickListener(this);

		return new View[] { missionerIconView, missionCreateTimeView,
				missionRewardTypeView, missionTitleView, missionerGenderView,
				missionerNameView, missionVoteCountView, missionCommentCountView,
				missionSchoolView, imageViews, fengexian2, fengexian0 };
	}

	@Override
	public void onClick(View v) {
		// The icon's tag is a MissionItem while the row's tag is a Tag, so the click source
		// decides which cast is made.
		if (v instanceof ImageView) {
			MissionItem missionItem = (MissionItem) v.getTag();
			activity.startActivity(new Intent(activity,
					MissionDetailActivity.class).putExtra("missionItem",
					missionItem));
		} else {
			Tag tag = (MissionListAdapter.Tag) v.getTag();
			activity.startActivity(new Intent(activity,
					MissionDetailActivity.class).putExtra("missionItem",
					tag.missionItem));
		}
		// Called right after startActivity so the slide animation applies to the detail screen's
		// entrance.
		activity.overridePendingTransition(R.anim.slide_in_left,
				R.anim.background_slide_in_left);
	}

	/**
	 * Per-row holder: the found child views plus the item currently bound to that row.
	 */
	private class Tag {
		public View[] views;
		public MissionItem missionItem;

		public Tag(View[] views, MissionItem missionItem) {
			this.views = views;
			this.missionItem = missionItem;
		}
	}

	/**
	 * Re-reads the host's category first so rows rebind against its present value.
	 */
	@Override
	public void notifyDataSetChanged() {
		Class cls = activity.getClass();
		Field f;
		try {
			f = cls.getDeclaredField("category");
			f.setAccessible(true);
			category = f.getInt(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.notifyDataSetChanged();
	}
}
