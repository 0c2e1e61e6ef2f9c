/*
 * Shows a mission's comments as list rows drawn from missionDetail.MissionComments and routes taps
 * on them. Tapping the avatar or name opens the commenter's profile, and tapping the image opens a
 * gallery. Tapping the rest of the row makes that comment the activity's reply target and shows a
 * menu: reply or report for other users' comments, delete for the current user's own.
 * currentComment is the state shared between the row tap and the delete request, so it is always
 * set before the delete menu can appear. Each row's child views are looked up once when inflated
 * and kept with its bound comment in a ConvertViewTag.
 */
package com.alrelio.wemission.mission.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.MissionComment;
import com.alrelio.wemission.protocol.MissionDetail;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowGalleryActivity;
import com.alrelio.wemission.view.SnowIconView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 任务评论适配器
 * 
 */
public class MissionCommentAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater inflater;
	private MissionDetail missionDetail;
	private MissionDetailActivity activity;
	/**
	 * Comment whose row was last tapped; onClick sets it just before a menu is shown, and the
	 * delete request and its success handler read it.
	 */
	private MissionComment currentComment;
	/**
	 * menu serves comments by other users (reply, report); myMenu serves the current user's own
	 * comments (delete).
	 */
	private IOS7Menu menu, myMenu;

	public MissionCommentAdapter(MissionDetail missionDetail,
			MissionDetailActivity activity) {
		this.missionDetail = missionDetail;
		this.activity = activity;
		inflater = LayoutInflater.from(this.activity);
		menu = new IOS7Menu(this.activity);
		List<IOS7Menu.MenuItem> menuItems = new ArrayList<IOS7Menu.MenuItem>();
		menuItems.add(new IOS7Menu.MenuItem(1, this.activity
				.getString(R.string.huifu)));
		menuItems.add(new IOS7Menu.MenuItem(2, this.activity
				.getString(R.string.profile_report_button_text)));
		menu.addMenuItems(menuItems);
		menu.setOnMenuItemClickListener(new IOS7Menu.OnMenuItemClickListener() {

			public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
				// Menu ids 1 and 2 match the items added above; reply opens the commentary screen
				// with the comment-on-comment request code, and report is left to the activity.
				switch (menuItem.menuId) {
				case 1:
					MissionCommentAdapter.this.activity
							.startCommentaryActivity(MissionDetailActivity.COMMENT_COMMENT_REQUEST_CODE);
					break;
				case 2:
					MissionCommentAdapter.this.activity.report();
					break;
				default:
					break;
				}
			}
		});

		myMenu = new IOS7Menu(this.activity);
		myMenu.addMenuItem(new IOS7Menu.MenuItem(3, this.activity
				.getString(R.string.delete)));
		// This menu holds a single item, so its listener sends the removal without checking the
		// item id.
		myMenu.setOnMenuItemClickListener(new IOS7Menu.OnMenuItemClickListener() {

			@SuppressLint("HandlerLeak")
			public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
				try {
					// The request body carries the comment id and the mission id; the handler acts
					// only on status 200.
					SnowNet.postHttp("missionservice.svc/removeMissionComment",
							new JSONObject().put("commentID",
									currentComment.CommentID).put("missionID",
									MissionCommentAdapter.this.missionDetail.MissionID),
							new Handler() {

								@Override
								public void handleMessage(Message msg) {
									if (msg.what == 200) {
										// On success the same comment object is dropped from the
										// shared list and the rows are redrawn. The reply target
										// is cleared because it may still point at the removed
										// comment.
										MissionCommentAdapter.this.missionDetail.MissionComments
												.remove(currentComment);
										MissionCommentAdapter.this
												.notifyDataSetChanged();
										MissionCommentAdapter.this.activity
												.setReplyComment(null);
									}
								}
							}, false, true);
				} catch (Exception e) {
					// If building the JSON or posting fails, the error is only printed and the
					// list stays as it was.
					e.printStackTrace();
				}
			}
		});
	}

	public int getCount() {
		// Returns 0 when the detail or its comment list is null, so the list shows no rows instead
		// of failing.
		return missionDetail != null && missionDetail.MissionComments != null ? missionDetail.MissionComments
				.size() : 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a newly inflated row gets its views looked up and a new tag; a recycled row keeps
		// its tag and is simply bound again below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mission_detail_comment,
					null);
			convertView
					.setTag(new ConvertViewTag(findViews(convertView), null));
		}
		bindData(convertView, missionDetail.MissionComments.get(position));
		return convertView;
	}

	private void bindData(View convertView, MissionComment missionComment) {
		ConvertViewTag convertViewTag = (ConvertViewTag) convertView.getTag();
		// The array order is fixed by findViews: 0 avatar, 1 name, 2 content, 3 time, 4 gender
		// badge, 5 image.
		View[] views = convertViewTag.views;
		// The row tag, avatar, name and image each hold the bound comment, so onClick can read it
		// from whichever view was tapped.
		convertViewTag.missionComment = missionComment;
		// 头像
		ImageView headIconView = (ImageView) views[0];
		SnowMediaUtil.loadIcon(missionComment.CommenterIcon,
				1, missionComment.CommenterGender,
				headIconView, false);
		headIconView.setTag(missionComment);
		// 昵称
		TextView nickNameView = (TextView) views[1];
		nickNameView.setText(missionComment.CommenterName);
		// The mission owner's name is coloured purple or pink by gender; every other commenter
		// gets dark gray.
		if (missionDetail.MissionerID == missionComment.CommenterID) {
			if (missionComment.CommenterGender == SnowType.GenderType.Male) {
				nickNameView.setTextColor(activity.getResources().getColor(
						R.color.purple_color));
			} else {
				nickNameView.setTextColor(activity.getResources().getColor(
						R.color.pink_color));
			}
		} else {
			nickNameView.setTextColor(activity.getResources().getColor(
					R.color.drak_gray_color));
		}
		nickNameView.setTag(missionComment);
		// 评论
		TextView contentView = (TextView) views[2];
		// A reply is shown as the reply label, then the target name, ": " and the content. For a
		// target N and content C, the text reads label + "N: C" before emoticons are converted.
		if (missionComment.CommentObjectName != null
				&& !"".equals(missionComment.CommentObjectName)) {
			contentView.setText(FaceConversionUtil.getInstace()
					.getExpressionString(
							activity,
							new StringBuilder(activity
									.getString(R.string.huifu)).append(
									missionComment.CommentObjectName).append(
									": ").append(missionComment.Content)
									.toString()));
		} else {
			contentView.setText(FaceConversionUtil.getInstace()
					.getExpressionString(activity, missionComment.Content));
		}

		// 发布时间
		TextView postTimeView = (TextView) views[3];
		postTimeView.setText(SnowUtil.formatDate(missionComment.CommentTime));
		// 性别
		SnowIconView genderView = (SnowIconView) views[4];
		// Any gender other than Male gets the female badge and shape.
		if (missionComment.CommenterGender == SnowType.GenderType.Male) {
			genderView.setBackgroundResource(R.drawable.gender_male_shape);
			genderView
					.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale
							.ordinal()]);
		} else {
			genderView.setBackgroundResource(R.drawable.gender_female_shape);
			genderView
					.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale
							.ordinal()]);
		}
		// 图片
		ImageView imageView = (ImageView) views[5];
		// A null or empty image clears the drawable, so a recycled row does not keep the previous
		// comment's picture.
		if (missionComment.Image != null && !"".equals(missionComment.Image)) {
			SnowMediaUtil.loadImage(missionComment.Image,
					4, imageView, false);
		} else {
			imageView.setImageDrawable(null);
		}
		imageView.setTag(missionComment);
	}

	private View[] findViews(View convertView) {
		// The whole row gets a listener too; its id matches none of the cases in onClick, so a row
		// tap reaches the default branch.
		convertView.setOnClickListener(this);
		// 头像
		ImageView headIconView = (ImageView) convertView
				.findViewById(R.id.head_icon);
		headIconView.setOnClickListener(this);
		// 昵称
		TextView nickNameView = (TextView) convertView
				.findViewById(R.id.nick_name);
		nickNameView.setOnClickListener(this);
		// 评论
		TextView contentView = (TextView) convertView
				.findViewById(R.id.content);
		// 发布时间
		TextView postTimeView = (TextView) convertView
				.findViewById(R.id.post_time);
		// 性别
		SnowIconView genderView = (SnowIconView) convertView
				.findViewById(R.id.gender);
		// 图片
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
		imageView.setOnClickListener(this);
		return new View[] { headIconView, nickNameView, contentView,
				postTimeView, genderView, imageView };
	}

	/**
	 * 头像、昵称、图片及整行的点击事件
	 */
	public void onClick(View v) {
		// Each branch reads the view's tag, which bindData set to the comment or, for the row, to
		// the ConvertViewTag.
		switch (v.getId()) {
		case R.id.head_icon:
		case R.id.nick_name:
			MissionComment missionComment = (MissionComment) v.getTag();
			activity.startActivity(new Intent(activity, UserDetailActivity.class).putExtra("userID", missionComment.CommenterID));
			activity.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
			break;
		case R.id.image:
			missionComment = (MissionComment) v.getTag();
			List<String> paths = new ArrayList<String>();
			paths.add(missionComment.Image);
			activity.startActivity(new Intent(activity,
					SnowGalleryActivity.class).putExtra("paths",
					(ArrayList<String>) paths));
			activity.overridePendingTransition(R.anim.gallery_in,
					R.anim.no_animation);
			break;
		default:
			// Only the row view reaches here, and its tag is the ConvertViewTag holding the
			// comment bound to it.
			ConvertViewTag convertViewTag = (ConvertViewTag) v.getTag();
			activity.setReplyComment(convertViewTag.missionComment);
			currentComment = convertViewTag.missionComment;
			// The commenter id is compared with the logged-in user's id to choose between the
			// delete menu and the reply/report menu.
			if (currentComment.CommenterID == SnowUser.getInstance()
					.getUserID()) {
				myMenu.show();
			} else {
				menu.show();
			}
			break;
		}
	}

	private class ConvertViewTag {

		public View[] views;
		public MissionComment missionComment;

		public ConvertViewTag(View[] views, MissionComment missionComment) {
			this.views = views;
			this.missionComment = missionComment;
		}
	}
}
