/*
 * Draws a user's dynamics as a timeline, one recycled row per PersonalDynamic in a caller-owned
 * list. getView inflates a row once, and findViews caches its child views in a Tag stored on the
 * row. bindData compares the row's calendar day with the rows before and after it to decide
 * whether to show a date label and which separator to draw. It then picks the set of views to show
 * by the dynamic's type. The bound dynamic is stored as the tag of the content area, and onClick
 * reads it from there to open the matching detail screen.
 */
package com.alrelio.wemission.dynamic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.discover.TopicDetailActivity;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;
import com.alrelio.wemission.protocol.PersonalDynamic;
import com.alrelio.wemission.protocol.SimpleTopic;
import com.alrelio.wemission.view.SnowGridView;
import com.alrelio.wemission.view.SnowLine;

import java.util.Calendar;
import java.util.List;

public class DynamicAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Held by reference; DynamicActivity adds to it and clears it, then asks for a redraw.
	 */
	private List<PersonalDynamic> datas;
	private LayoutInflater inflater;
	private Context context;

	@SuppressLint("SimpleDateFormat")
	public DynamicAdapter(List<PersonalDynamic> datas, Context context) {
		this.datas = datas;
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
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
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.dynamic_item, null);
			// View lookups and listener setup happen only for new rows; recycled rows already
			// carry their Tag.
			findViews(convertView);
		}

		bindData(convertView, position);
		return convertView;
	}

	private void bindData(View convertView, int position) {
		PersonalDynamic personalDynamic = this.datas.get(position);
		Tag tag = (Tag) convertView.getTag();

		Calendar calendar = null;
		// The first row always shows its date label, since there is no row above it to share a day
		// with.
		if (position == 0) {
			calendar = Calendar.getInstance();
			// CreateTime is in seconds and is scaled by 1000 to the milliseconds Calendar expects.
			// Calendar.MONTH counts from 0, hence the +1.
			calendar.setTimeInMillis((long) (personalDynamic.CreateTime * 1000));
			tag.dayView.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
			tag.monthView.setText(formatMonth(calendar.get(Calendar.MONTH) + 1));
			tag.dateLayout.setVisibility(View.VISIBLE);
		} else {
			Calendar dayCalendar = Calendar.getInstance();
			dayCalendar.setTimeInMillis((long) (this.datas.get(position - 1).CreateTime * 1000));
			int previousDay = dayCalendar.get(Calendar.DAY_OF_MONTH);
			int previousMonth = dayCalendar.get(Calendar.MONTH) + 1;
			int previousYear = dayCalendar.get(Calendar.YEAR);

			dayCalendar = Calendar.getInstance();
			dayCalendar.setTimeInMillis((long) (this.datas.get(position).CreateTime * 1000));
			int day = dayCalendar.get(Calendar.DAY_OF_MONTH);
			int month = dayCalendar.get(Calendar.MONTH) + 1;
			int year = dayCalendar.get(Calendar.YEAR);
			// Day, month and year must all match, so the same day of the month in different months
			// still shows the label. INVISIBLE rather than GONE keeps the label's space in the
			// row.
			if (previousDay == day && previousMonth == month && previousYear == year) {
				tag.dateLayout.setVisibility(View.INVISIBLE);
			} else {
				tag.dayView.setText(day + "");
				tag.monthView.setText(formatMonth((dayCalendar.get(Calendar.MONTH) + 1)));
				tag.dateLayout.setVisibility(View.VISIBLE);
			}
		}

		// Looks ahead to the next row. When it falls on the same day, the thin line is drawn;
		// otherwise the day separator is shown.
		if (position != this.datas.size() - 1) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis((long) (this.datas.get(position).CreateTime * 1000));
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);

			calendar = Calendar.getInstance();
			calendar.setTimeInMillis((long) (this.datas.get(position + 1).CreateTime * 1000));
			int nextDay = calendar.get(Calendar.DAY_OF_MONTH);
			int nextMonth = calendar.get(Calendar.MONTH) + 1;
			int nextYear = calendar.get(Calendar.YEAR);
			if (day == nextDay && month == nextMonth && year == nextYear) {
				tag.dayFengeView.setVisibility(View.GONE);
				tag.fengeView.setVisibility(View.VISIBLE);
			} else {
				tag.dayFengeView.setVisibility(View.VISIBLE);
				tag.fengeView.setVisibility(View.INVISIBLE);
			}
		}

		// Each branch sets the visibility of the views it uses, because a recycled row can still
		// show the views of another type.
		switch (personalDynamic.Type) {
		case SnowType.DynamicType.Mission:
		case SnowType.DynamicType.Topic:
			tag.likeLayout.setVisibility(View.GONE);
			tag.contentView.setVisibility(View.GONE);
			tag.imagesView.setVisibility(View.GONE);
			tag.commentView.setVisibility(View.GONE);
			tag.locationView.setVisibility(View.GONE);

			if (personalDynamic.Type == SnowType.DynamicType.Topic) {
				tag.titleView.setText(R.string.dynamic_type_topic_title);
			} else {
				tag.titleView.setText(R.string.dynamic_type_mission_title);
			}
			tag.titleView.setVisibility(View.VISIBLE);
			// Mission and topic entries show a fixed title, plus their content in the reply view
			// after FaceConversionUtil's expression conversion.
			tag.replayView.setText(FaceConversionUtil.getInstace().getExpressionString(this.context, personalDynamic.Content + ""));
			tag.replayView.setVisibility(View.VISIBLE);
			break;
		case SnowType.DynamicType.Album:
		case SnowType.DynamicType.Dynamic:
		case SnowType.DynamicType.UserProfile:
			tag.titleView.setVisibility(View.GONE);
			tag.replayView.setVisibility(View.GONE);

			// 0 likes hides the count. 3 likes shows "3" followed by the person string, and 10 or
			// more shows the bare number, such as "12".
			if (personalDynamic.LikeCount == 0) {
				tag.likeCountView.setVisibility(View.GONE);
			} else if (personalDynamic.LikeCount < 10) {
				tag.likeCountView.setText(personalDynamic.LikeCount + this.context.getString(R.string.person));
				tag.likeCountView.setVisibility(View.VISIBLE);
			} else {
				tag.likeCountView.setText(personalDynamic.LikeCount + "");
				tag.likeCountView.setVisibility(View.VISIBLE);
			}
			tag.likeLayout.setVisibility(View.VISIBLE);

			// Empty content falls back to a default line for album and profile-picture entries.
			if (personalDynamic.Content == null || "".equals(personalDynamic.Content)) {
				if (personalDynamic.Type == SnowType.DynamicType.Album) {
					tag.contentView.setText(this.context.getString(R.string.upload_picture_default_content));
				} else if (personalDynamic.Type == SnowType.DynamicType.UserProfile) {
					tag.contentView.setText(this.context.getString(R.string.update_user_icon));
				}
			} else {
				tag.contentView.setText(FaceConversionUtil.getInstace().getExpressionString(this.context, personalDynamic.Content + ""));
			}
			tag.contentView.setVisibility(View.VISIBLE);

			// The grid's adapter is created once in findViews; only its data changes per bind.
			if (personalDynamic.Images == null || personalDynamic.Images.size() == 0) {
				tag.imagesView.setVisibility(View.GONE);
			} else {
				((DynamicImageAdapter) tag.imagesView.getAdapter()).setData(personalDynamic.Images);
				((DynamicImageAdapter) tag.imagesView.getAdapter()).notifyDataSetChanged();
				tag.imagesView.setVisibility(View.VISIBLE);
			}
			if (personalDynamic.CommentCount == 0) {
				tag.commentView.setSnowLineText(this.context.getString(R.string.no_comment));
			} else {
				tag.commentView.setSnowLineText(personalDynamic.CommentCount + this.context.getString(R.string.tiaopinglun));
			}
			tag.commentView.setVisibility(View.VISIBLE);

			// A missing or empty address shows "Unknown".
			if (personalDynamic.Address == null || "".equals(personalDynamic.Address)) {
				tag.locationView.setSnowLineText("Unknown");
			} else {
				tag.locationView.setSnowLineText(personalDynamic.Address);
			}
			tag.locationView.setVisibility(View.VISIBLE);
			break;
		}

		// The click handler reads the dynamic from this tag, not from a list position.
		tag.contentLayout.setTag(personalDynamic);
	}

	/**
	 * Maps 1 to 12 to the localized month name. Values above 12 wrap, so 13 becomes 1, and any
	 * value with no case, such as 0 or 24, gives "Unknown".
	 */
	private String formatMonth(int month) {
		String result = "Unknown";
		month = (month > 12 ? month % 12 : month);
		switch (month) {
		case 1:
			result = this.context.getString(R.string.jan);
			break;
		case 2:
			result = this.context.getString(R.string.feb);
			break;
		case 3:
			result = this.context.getString(R.string.mar);
			break;
		case 4:
			result = this.context.getString(R.string.apr);
			break;
		case 5:
			result = this.context.getString(R.string.may);
			break;
		case 6:
			result = this.context.getString(R.string.jun);
			break;
		case 7:
			result = this.context.getString(R.string.jul);
			break;
		case 8:
			result = this.context.getString(R.string.aug);
			break;
		case 9:
			result = this.context.getString(R.string.sep);
			break;
		case 10:
			result = this.context.getString(R.string.oct);
			break;
		case 11:
			result = this.context.getString(R.string.nov);
			break;
		case 12:
			result = this.context.getString(R.string.dec);
			break;
		}
		return result;
	}

	private void findViews(View convertView) {
		// Built once per inflated row and stored as the row's tag for bindData to read.
		Tag tag = new Tag();

		tag.contentLayout = convertView.findViewById(R.id.dynamic_content);
		tag.contentLayout.setOnClickListener(this);
		tag.dateLayout = convertView.findViewById(R.id.date_layout);
		tag.dayView = (TextView) convertView.findViewById(R.id.day);
		tag.monthView = (TextView) convertView.findViewById(R.id.month);
		tag.titleView = (TextView) convertView.findViewById(R.id.title);

		tag.contentView = (TextView) convertView.findViewById(R.id.content);

		tag.replayView = (TextView) convertView.findViewById(R.id.replay);
		tag.imagesView = (SnowGridView) convertView.findViewById(R.id.images);
		// Starts with null data; bindData supplies the images of each dynamic.
		tag.imagesView.setAdapter(new DynamicImageAdapter(this.context, null, tag.imagesView));

		tag.commentView = (SnowLine) convertView.findViewById(R.id.comment);
		tag.locationView = (SnowLine) convertView.findViewById(R.id.location);

		tag.dayFengeView = convertView.findViewById(R.id.fengLayout);
		tag.fengeView = convertView.findViewById(R.id.line1);

		tag.likeLayout = convertView.findViewById(R.id.like_layout);
		tag.likeCountView = (TextView) convertView.findViewById(R.id.like_count);

		convertView.setTag(tag);
	}

	/**
	 * View holder cached on each row, so binding skips repeated findViewById calls.
	 */
	private class Tag {
		public View contentLayout;
		public View dateLayout;
		public TextView dayView;
		public TextView monthView;
		public TextView titleView;

		public TextView contentView;

		public TextView replayView;
		public SnowGridView imagesView;

		public SnowLine commentView;
		public SnowLine locationView;

		public View dayFengeView;
		/**
		 * Although private, the adapter still reaches it, because an outer class can use the
		 * private members of its inner class.
		 */
		private View fengeView;

		public View likeLayout;
		public TextView likeCountView;
	}

	@Override
	public void onClick(View v) {
		// A mission opens mission detail by ID. A topic builds a SimpleTopic holding only the
		// content and ID for the topic detail screen. Album and dynamic entries pass the whole
		// dynamic to DynamicDetailActivity. Other types, including UserProfile, start nothing.
		PersonalDynamic personalDynamic = (PersonalDynamic) v.getTag();
		switch (personalDynamic.Type) {
		case SnowType.DynamicType.Mission:
			this.context.startActivity(new Intent(this.context, MissionDetailActivity.class).putExtra("missionID", personalDynamic.ID));
			break;
		case SnowType.DynamicType.Topic:
			SimpleTopic topicDetail = new SimpleTopic();
			topicDetail.Content = personalDynamic.Content;
			topicDetail.TopicID = personalDynamic.ID;
			this.context.startActivity(new Intent(this.context, TopicDetailActivity.class).putExtra("topicDetail", topicDetail));
			break;
		case SnowType.DynamicType.Album:
		case SnowType.DynamicType.Dynamic:
			this.context.startActivity(new Intent(this.context, DynamicDetailActivity.class).putExtra("personalDynamic", personalDynamic));
			break;
		}
	}
}
