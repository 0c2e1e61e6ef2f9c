/*
 * Shows any user's profile: onCreate reads the user id and binds the cached detail from
 * SnowDatabase if there is one, and onResume fetches the detail from the server each time and
 * binds it again. bindData keeps the detail in userDetail, which the click handlers and
 * PicturesAdapter read; the dynamic row and the photos need it, while chat falls back to the id
 * alone. The static bindIconAndGender and bindDynamic draw the parts this screen shares with
 * MyProfileFragment, on whatever root view they are given. Tapping a photo opens
 * AlbumGalleryActivity at that photo.
 */
package com.alrelio.wemission.personal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.dynamic.DynamicActivity;
import com.alrelio.wemission.message.MessageItem;
import com.alrelio.wemission.message.chat.ChatActivity;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.mission.MissionActivity;
import com.alrelio.wemission.protocol.PhotoAlbum;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.protocol.UserDetail;
import com.alrelio.wemission.report.Report;
import com.alrelio.wemission.view.AlbumGalleryActivity;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowIconView;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's profile, opened with the int extra "userID": the cached detail at once, then the
 * server's each time the screen shows. Another user's profile offers chat and report; one's own
 * does not.
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener {

	public static final String USER_ID = "userID";

	private int userID;
	private boolean self;
	private UserDetail userDetail;
	private PicturesAdapter picturesAdapter;
	private Report report;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userID = getIntent().getIntExtra(USER_ID, 0);
		// 0 is getIntExtra's default, so a missing id closes the screen before any layout is set.
		if (userID == 0) {
			onBackViewClicked(null);
			return;
		}
		// Fixed here; it decides both whether the chat button's container shows and which mission
		// page the accepted count opens.
		self = userID == SnowUser.getInstance().getUserID();
		setRightViewVisible(false);
		setContentView(R.layout.activity_user_detail2);
		// Hides the whole container of the chat button rather than the button alone.
		if (self) {
			((View) findViewById(R.id.chat).getParent()).setVisibility(View.GONE);
		}
		for (int id : new int[] { R.id.chat, R.id.report, R.id.personal_dynamic_layout, R.id.get_mission, R.id.post_mission }) {
			findViewById(id).setOnClickListener(this);
		}
		picturesAdapter = new PicturesAdapter();
		((GridView) findViewById(R.id.pictures)).setAdapter(picturesAdapter);
		report = new Report(this);
		// The cache fills the screen before the network reply; without it the screen keeps its
		// layout defaults and an empty photo grid until onResume's reply binds.
		UserDetail cached = SnowDatabase.getUserDetail(userID);
		if (cached != null) {
			bindData(cached);
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onResume() {
		super.onResume();
		// A new request on every resume, so returning from the album or the dynamic list shows
		// fresh counts; the Handler is made on the main thread, so bindData runs there.
		SnowUtil.getUserDetail(userID, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				bindData((UserDetail) msg.obj);
			}
		});
	}

	private void bindData(UserDetail detail) {
		// Read by onClick and PicturesAdapter; each bind replaces it, so both see the latest reply
		// or the cached detail.
		userDetail = detail;
		// android.R.id.content is the activity's content frame, the root under which the shared
		// static binders look up their views.
		View root = findViewById(android.R.id.content);
		setTitle(detail.Name);
		((TextView) findViewById(R.id.name)).setText(detail.Name);
		bindIconAndGender(root, detail.Icon, detail.Gender);
		((TextView) findViewById(R.id.personal_words)).setText(TextUtils.isEmpty(detail.PersonalWords) ? getString(R.string.no_personal_words) : detail.PersonalWords);
		((TextView) findViewById(R.id.wemission_id)).setText(String.valueOf(detail.UserID));
		((TextView) findViewById(R.id.school_name)).setText(SnowDatabase.QuerySchoolName(detail.SchoolID));
		((TextView) findViewById(R.id.get_mission_count)).setText(String.valueOf(detail.AcceptedMissionCount));
		((TextView) findViewById(R.id.post_mission_count)).setText(String.valueOf(detail.PublishedMissionCount));
		bindDynamic(root, detail.DynamicCount, detail.RecentlyDynamicType, detail.RecentlyDynamicContent, detail.RecentlyDynamicTime);
		// The adapter reads userDetail on each call, so notifying is all it needs to show the new
		// images.
		picturesAdapter.notifyDataSetChanged();
	}

	/**
	 * The head icon and gender badge of both profile screens (gender 1 male, anything else female).
	 * Without an icon id (registration leaves one's own unset) the placeholder shows: the icon
	 * cache would take "" for its own folder.
	 */
	static void bindIconAndGender(View root, String icon, int gender) {
		ImageView iconView = (ImageView) root.findViewById(R.id.head_icon);
		if (TextUtils.isEmpty(icon)) {
			iconView.setImageResource(gender == 1 ? R.drawable.head_boy_7 : R.drawable.head_girl_7);
		} else {
			SnowMediaUtil.loadIcon(icon, 7, gender, iconView, false);
		}
		SnowIconView genderView = (SnowIconView) root.findViewById(R.id.gender);
		if (gender == 1) {
			genderView.setBackgroundResource(R.drawable.gender_male_shape);
			genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
		} else {
			genderView.setBackgroundResource(R.drawable.gender_female_shape);
			genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
		}
	}

	/**
	 * The dynamic row of both profile screens: the count and the latest one, worded by its type as
	 * the dynamic list words it (1 mission, 2 topic, 3 album photo, 4 post, 5 new head icon).
	 */
	static void bindDynamic(View root, int count, int type, String content, double time) {
		Context context = root.getContext();
		((TextView) root.findViewById(R.id.personal_dynamic_count)).setText(String.valueOf(count));
		TextView contentView = (TextView) root.findViewById(R.id.personal_dynamic_content);
		TextView timeView = (TextView) root.findViewById(R.id.post_date_title);
		// With no dynamics the time is cleared too, since the same views are bound again on each
		// reply and would otherwise keep an older date.
		if (count == 0) {
			contentView.setText(R.string.no_personal_dynamic);
			timeView.setText("");
			return;
		}
		// Missions and topics always get a title before their content; photos and new icons get a
		// fixed text only when they have no content; any other type shows its content as it is.
		// For example type 3 with empty content shows upload_picture_default_content, type 3 with
		// "sunset" shows "sunset".
		if (type == 1 || type == 2) {
			content = context.getString(type == 1 ? R.string.dynamic_type_mission_title : R.string.dynamic_type_topic_title) + " " + content;
		} else if (TextUtils.isEmpty(content) && type == 3) {
			content = context.getString(R.string.upload_picture_default_content);
		} else if (TextUtils.isEmpty(content) && type == 5) {
			content = context.getString(R.string.update_user_icon);
		}
		// Face codes in the content become images here, so a dynamic reading "[grin]" shows the
		// grin face.
		contentView.setText(FaceConversionUtil.getInstace().getExpressionString(context, content));
		timeView.setText(SnowUtil.formatDate(time));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat:
			// Built from the id alone; the name, icon and gender are filled only when a detail has
			// been bound.
			MessageItem item = new MessageItem();
			item.chatObjectID = userID;
			item.chatObjectType = 5;
			if (userDetail != null) {
				item.user = userDetail.Name;
				item.icon = userDetail.Icon;
				item.gender = userDetail.Gender;
			}
			startActivity(new Intent(this, ChatActivity.class).putExtra(ChatActivity.CHAT_OBJECT, item));
			break;
		case R.id.report:
			// The report names the user by the id as a string.
			report.report(Report.ReportType.TYPE_REPORT_USER, String.valueOf(userID));
			break;
		case R.id.personal_dynamic_layout:
			// DynamicActivity closes without a name, which only the detail gives
			if (userDetail != null) {
				startActivity(new Intent(this, DynamicActivity.class).putExtra(DynamicActivity.USER_ID, userID).putExtra(DynamicActivity.USER_NAME, userDetail.Name));
			}
			break;
		// MissionActivity's currentItem is a page: 0 all, 1 signed up, 2 published, 3 accepted (own only)
		case R.id.get_mission:
			startActivity(new Intent(this, MissionActivity.class).putExtra(MissionActivity.USER_ID, userID).putExtra(MissionActivity.CURRENT_ITEM, self ? MissionActivity.ITEM_GET_MISSION : MissionActivity.ITEM_ALL_MISSION));
			break;
		case R.id.post_mission:
			startActivity(new Intent(this, MissionActivity.class).putExtra(MissionActivity.USER_ID, userID).putExtra(MissionActivity.CURRENT_ITEM, MissionActivity.ITEM_PUBLISH_MISSION));
			break;
		}
	}

	/** Up to 8 photos of the album; a tap opens the album there. */
	private class PicturesAdapter extends BaseAdapter implements View.OnClickListener {

		/**
		 * Four cells per screen width, fixed when the adapter is made; each cell is laid out
		 * square at that size.
		 */
		private final int itemSize = getResources().getDisplayMetrics().widthPixels / 4;

		private List<PhotoAlbum> photos() {
			// Before any detail is bound this is an empty list, so getCount returns 0 and no cell,
			// and hence no click, exists without a detail.
			return userDetail == null ? new ArrayList<PhotoAlbum>() : userDetail.Images;
		}

		@Override
		public int getCount() {
			// Caps the grid at 8 cells; with 11 images the first 8 show, while the gallery still
			// gets the whole list and ImageCount.
			return Math.min(photos().size(), 8);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.picture_item, parent, false);
				convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
				// The listener is set once per inflated cell; the position it needs travels in the
				// tag, which getView rewrites each time the cell is reused.
				convertView.findViewById(R.id.image).setOnClickListener(this);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
			SnowMediaUtil.loadImage(photos().get(position).Image, 4, imageView, true);
			imageView.setTag(position);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// userDetail is set here, since a cell exists only when getCount found a detail; the
			// image list is passed as a new ArrayList.
			startActivity(new Intent(UserDetailActivity.this, AlbumGalleryActivity.class).putExtra(AlbumGalleryActivity.PICTURE_NUM, userDetail.ImageCount)
					.putExtra(AlbumGalleryActivity.USER_ID, userID).putExtra(AlbumGalleryActivity.INIT_DATAS, new ArrayList<PhotoAlbum>(userDetail.Images))
					.putExtra(AlbumGalleryActivity.CURRENT_ITEM, (Integer) v.getTag()));
			overridePendingTransition(R.anim.gallery_in, R.anim.no_animation);
		}
	}
}
