/*
 * Binds a dynamic's comments to list rows inside DynamicDetailActivity. getView inflates a row
 * only when no recycled view is offered, caches its child views in a Tag, and bindData then
 * rewrites every field for the given position. One IOS7Menu is built in the constructor and shared
 * by all rows. A row click stores its comment in currentDynamicComment before showing the menu,
 * and choosing reply passes that comment back to the activity. Tapping a commenter's icon opens
 * that user's profile instead.
 */
package com.alrelio.wemission.dynamic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.DynamicComment;
import com.alrelio.wemission.protocol.PersonalDynamic;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowIconView;

import java.util.List;

public class DynamicCommentAdaper extends BaseAdapter implements View.OnClickListener, IOS7Menu.OnMenuItemClickListener {

	private LayoutInflater inflater;
	private DynamicDetailActivity activity;
	private List<DynamicComment> datas;
	/**
	 * The dynamic whose comments are listed; its UserID decides which names are highlighted.
	 */
	private PersonalDynamic personalDynamic;

	public DynamicCommentAdaper(DynamicDetailActivity activity, List<DynamicComment> datas, PersonalDynamic personalDynamic) {
		super();
		this.activity = activity;
		this.datas = datas;
		this.personalDynamic = personalDynamic;
		inflater = LayoutInflater.from(this.activity);
		// Built once here; which comment it acts on comes from currentDynamicComment, set just
		// before each show.
		menu = new IOS7Menu(activity);
		menu.addMenuItem(new IOS7Menu.MenuItem(1, activity.getString(R.string.huifu)));
		menu.addMenuItem(new IOS7Menu.MenuItem(2, activity.getString(R.string.profile_report_button_text)));
		menu.setOnMenuItemClickListener(this);
	}

	@Override
	public int getCount() {
		// Reads the list size directly, so changes to the list appear only when the list view asks
		// the adapter again.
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
		// Only freshly inflated rows go through findViews; recycled rows keep their Tag, which is
		// why bindData must reset every view on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dynamic_comment_item, null);
			findViews(convertView);
		}
		bindData(convertView, position);
		return convertView;
	}

	private void bindData(View convertView, int position) {
		Tag tag = (Tag) convertView.getTag();
		DynamicComment dynamicComment = datas.get(position);
		// Kept on the tag so a row click can tell the menu which comment was tapped.
		tag.data = dynamicComment;
		SnowMediaUtil.loadIcon(dynamicComment.CommenterIcon, 1, dynamicComment.CommenterGender, tag.iconView, false);
		// Any gender other than Male gets the female styling.
		if (dynamicComment.CommenterGender == SnowType.GenderType.Male) {
			tag.genderView.setBackgroundResource(R.drawable.gender_male_shape);
			tag.genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
		} else {
			tag.genderView.setBackgroundResource(R.drawable.gender_female_shape);
			tag.genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
		}
		// Comments by the dynamic's own author get a name colour by gender, purple or pink, and
		// everyone else's name is dark gray.
		if (personalDynamic.UserID == dynamicComment.CommenterID) {
			if (dynamicComment.CommenterGender == SnowType.GenderType.Male) {
				tag.nameView.setTextColor(activity.getResources().getColor(R.color.purple_color));
			} else {
				tag.nameView.setTextColor(activity.getResources().getColor(R.color.pink_color));
			}
		} else {
			tag.nameView.setTextColor(activity.getResources().getColor(R.color.drak_gray_color));
		}
		tag.nameView.setText(dynamicComment.CommenterName);
		// A non-zero ReplyToID marks a reply: the text becomes the reply label, the target's name,
		// a colon and the content. Only non-reply text goes through expression conversion.
		if (dynamicComment.ReplyToID != 0) {
			tag.contentView.setText(activity.getString(R.string.huifu) + dynamicComment.ReplyToName + ":" + dynamicComment.Content);
		} else {
			tag.contentView.setText(FaceConversionUtil.getInstace().getExpressionString(activity, dynamicComment.Content + ""));
		}
		// CreateTime is in seconds, as formatDate takes it.
		tag.createTimeView.setText(SnowUtil.formatDate(dynamicComment.CreateTime));
		// The icon carries its comment so onClick can read the commenter ID without the row's Tag.
		tag.iconView.setTag(dynamicComment);
	}

	private void findViews(View convertView) {
		Tag tag = new Tag();
		tag.iconView = (ImageView) convertView.findViewById(R.id.icon);
		tag.genderView = (SnowIconView) convertView.findViewById(R.id.gender);
		tag.nameView = (TextView) convertView.findViewById(R.id.name);
		tag.createTimeView = (TextView) convertView.findViewById(R.id.access_time);
		tag.contentView = (TextView) convertView.findViewById(R.id.content);
		convertView.setTag(tag);
		// The row and the icon share this adapter as listener; onClick tells them apart by view
		// ID.
		convertView.setOnClickListener(this);
		tag.iconView.setOnClickListener(this);
	}

	class Tag {
		public DynamicComment data;

		public ImageView iconView;
		public SnowIconView genderView;
		public TextView nameView;
		public TextView createTimeView;

		public TextView contentView;
	}

	/**
	 * Written on a row click and read when a menu item is chosen; it keeps the last tapped
	 * comment.
	 */
	private DynamicComment currentDynamicComment;

	private IOS7Menu menu;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon:
			// Opens the commenter's profile, passing CommenterID as the userID extra.
			DynamicComment dynamicComment = (DynamicComment) v.getTag();
			activity.startActivity(new Intent(activity, UserDetailActivity.class).putExtra("userID", dynamicComment.CommenterID));
			break;
		case R.id.item:
			// The row root, when its ID is item, carries the Tag; its comment is saved before the
			// menu opens.
			Tag tag = (Tag) v.getTag();
			currentDynamicComment = tag.data;
			menu.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
		switch (menuItem.menuId) {
		case 1:
			// Menu item 1, reply, hands the saved comment to the activity; other items fall
			// through to default.
			activity.replayComment(currentDynamicComment);
			break;
		default:
			break;
		}
	}
}
