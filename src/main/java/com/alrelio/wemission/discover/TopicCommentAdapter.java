/*
 * Binds the comment rows of a topic detail screen and turns taps on them into actions on the
 * owning activity. Each row is inflated once, and its child views are looked up into a fixed
 * twelve-slot array kept in a Tag on the row. Later binds reuse that array and record the bound
 * comment in the Tag. Tappable children carry their comment or image path as their own tag, so one
 * shared onClick can act without a position. Tapping a row opens a menu, and the choice is handled
 * in onMenuItemClick through the currentComment and currentCommentText fields.
 */
package com.alrelio.wemission.discover;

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
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.SimpleTopic;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.protocol.TopicComment;
import com.alrelio.wemission.report.Report;
import com.alrelio.wemission.view.SnowGalleryActivity;
import com.alrelio.wemission.view.SnowIconView;
import com.alrelio.wemission.view.SnowLine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicCommentAdapter extends BaseAdapter implements View.OnClickListener,
		IOS7Menu.OnMenuItemClickListener {

	/**
	 * Row holder: views are the cached children in the slot order set by findViews, and
	 * topicComment is the comment last bound to the row, replaced on every rebind.
	 */
	private class Tag {
		public View[] views;
		public TopicComment topicComment;

		public Tag(final View[] views, final TopicComment topicComment) {
			super();
			this.views = views;
			this.topicComment = topicComment;
		}

	}

	private LayoutInflater inflater;
	private TopicDetailActivity activity;
	private SimpleTopic topicDetail;
	private List<TopicComment> datas;
	private IOS7Menu menu;
	/**
	 * Set when a row's menu opens and read when a menu item is chosen, so they describe only the
	 * most recently tapped row.
	 */
	private TextView currentCommentText;
	private Report report;
	private TopicComment currentComment;

	public TopicCommentAdapter(final SimpleTopic topicDetail, final TopicDetailActivity activity,
			final List<TopicComment> datas) {
		super();
		this.topicDetail = topicDetail;
		this.activity = activity;
		this.datas = datas;
		inflater = LayoutInflater.from(activity);
		report = new Report(activity);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(final int i) {
		return null;
	}

	@Override
	public long getItemId(final int i) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int i, View convertView, final ViewGroup viewGroup) {
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.topic_comment_item, null);
			// A new row starts with no comment in its Tag; bindData fills it straight after,
			// before the row is returned.
			convertView.setTag(new Tag(findViews(convertView), null));
			convertView.setOnClickListener(this);
		}
		bindData(convertView, datas.get(i));
		return convertView;
	}

	private void bindData(final View convertView, final TopicComment topicComment) {
		Tag tag = (Tag) convertView.getTag();
		View[] views = tag.views;
		// Rows are recycled, so the comment is replaced on each bind rather than at creation;
		// otherwise the row menu would act on a stale comment.
		tag.topicComment = topicComment;
		convertView.setTag(tag);
		ImageView headIconView = (ImageView) views[0];
		headIconView.setTag(topicComment);
		SnowMediaUtil.loadIcon(topicComment.CommenterIcon, 1, topicComment.CommenterGender, headIconView, false);
		TextView posterNameView = (TextView) views[1];
		posterNameView.setText(topicComment.CommenterName);
		// The topic's own poster is highlighted in a color chosen by gender, and every other
		// commenter is shown in dark gray.
		if (topicComment.CommenterID == topicDetail.PosterID) {
			if (topicComment.CommenterGender == SnowType.GenderType.Male) {
				posterNameView.setTextColor(activity.getResources().getColor(R.color.purple_color));
			} else {
				posterNameView.setTextColor(activity.getResources().getColor(R.color.pink_color));
			}
		} else {
			posterNameView.setTextColor(activity.getResources().getColor(R.color.drak_gray_color));
		}
		SnowIconView posterGenderView = (SnowIconView) views[2];
		if (topicComment.CommenterGender == SnowType.GenderType.Male) {
			posterGenderView.setBackgroundResource(R.drawable.gender_male_shape);
			posterGenderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
		} else {
			posterGenderView.setBackgroundResource(R.drawable.gender_female_shape);
			posterGenderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
		}
		TextView accessTimeView = (TextView) views[3];
		accessTimeView.setText(SnowUtil.formatDate(topicComment.CreateTime));
		TextView contentView = (TextView) views[4];
		// An empty content string marks a deleted comment; onMenuItemClick blanks it after a
		// delete, so later rebinds keep showing the deleted text.
		if ("".equals(topicComment.CommenterContent)) {
			contentView.setText(activity.getResources().getString(R.string.topic_comment_deleted));
		} else {
			contentView.setText(FaceConversionUtil.getInstace().getExpressionString(activity,
					topicComment.CommenterContent));
		}

		SnowLine commentView = (SnowLine) views[5];
		// The label is the reply string, then the floor number, then the floor string; floor 5
		// gives reply text + "5" + floor text.
		commentView.setSnowLineText(activity.getString(R.string.huifu) + topicComment.CommenterFloor
				+ activity.getString(R.string.floor));
		commentView.setTag(topicComment);

		SnowLine schoolView = (SnowLine) views[6];
		schoolView.setSnowLineText(SnowDatabase.QuerySchoolName(topicComment.CommenterSchoolID));

		SnowLine yoView = (SnowLine) views[7];
		// A zero count shows an empty label rather than "0".
		if (topicComment.Yos == 0) {
			yoView.setSnowLineText("");
		} else {
			yoView.setSnowLineText(topicComment.Yos + "");
		}
		yoView.setTag(topicComment);

		View reply = views[8];
		// A non-zero ReplyToID means this comment answers another one; the quoted block shows that
		// floor, name and content, or the deleted text when that content is empty.
		if (topicComment.ReplyToID != 0) {
			reply.setVisibility(View.VISIBLE);
			TextView replayTitleView = (TextView) views[9];
			replayTitleView.setText(activity.getString(R.string.huifu) + topicComment.ReplyToFloor
					+ activity.getString(R.string.floor) + " " + topicComment.ReplyToName + ":");
			TextView replayContent = (TextView) views[10];
			if (topicComment.ReplyToContent.equals("")) {
				replayContent.setText(activity.getResources().getString(R.string.topic_comment_deleted));
			} else {
				replayContent.setText(FaceConversionUtil.getInstace().getExpressionString(activity,
						topicComment.ReplyToContent));
			}
		} else
			reply.setVisibility(View.GONE);
		ImageView imageView = (ImageView) views[11];
		// The tag is set even when empty; the R.id.image click reads it as the gallery path, and
		// the view is visible only when the string is non-empty.
		imageView.setTag(topicComment.CommenterImage);
		if (topicComment.CommenterImage == null || "".equals(topicComment.CommenterImage)) {
			// Clearing the bitmap keeps a recycled row from showing the previous comment's image.
			imageView.setImageBitmap(null);
			imageView.setVisibility(View.GONE);
		} else {
			SnowMediaUtil.loadImage(topicComment.CommenterImage, 4, imageView, true);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	private View[] findViews(final View convertView) {
		// Slot order is fixed: 0 icon, 1 name, 2 gender, 3 time, 4 content, 5 reply line, 6
		// school, 7 yo, 8 quoted block, 9 its title, 10 its content, 11 image. bindData and
		// onClick rely on these indices.
		View[] views = new View[12];
		ImageView headIconView = (ImageView) convertView.findViewById(R.id.icon);
		// Listeners are attached once, at inflation, and all point to this adapter, which tells
		// them apart by view ID.
		headIconView.setOnClickListener(this);
		views[0] = headIconView;
		views[1] = convertView.findViewById(R.id.name);
		views[2] = convertView.findViewById(R.id.gender);
		views[3] = convertView.findViewById(R.id.access_time);
		views[4] = convertView.findViewById(R.id.content);
		SnowLine commentView = (SnowLine) convertView.findViewById(R.id.comment);
		commentView.setOnClickListener(this);
		views[5] = commentView;
		views[6] = convertView.findViewById(R.id.school);
		SnowLine yoView = (SnowLine) convertView.findViewById(R.id.yo);
		yoView.setOnClickListener(this);
		views[7] = yoView;
		views[8] = convertView.findViewById(R.id.replay_layout);
		views[9] = convertView.findViewById(R.id.replay_title);
		views[10] = convertView.findViewById(R.id.replay_content);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
		imageView.setClickable(true);
		imageView.setOnClickListener(this);
		views[11] = imageView;
		return views;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onClick(final View v) {
		Tag tag;
		TopicComment topicComment;
		// Each case reads what bindData stored in that view's tag.
		switch (v.getId()) {
		case R.id.icon:
			topicComment = (TopicComment) v.getTag();
			activity.startActivity(new Intent(activity, UserDetailActivity.class).putExtra("userID",
					topicComment.CommenterID));
			break;
		case R.id.image:
			ArrayList<String> paths = new ArrayList<String>();
			// The gallery gets a one-item list holding the image string and opens at index 0.
			paths.add(v.getTag().toString());
			activity.startActivity(new Intent(activity, SnowGalleryActivity.class).putExtra("paths", paths)
					.putExtra("currentItem", 0));
			activity.overridePendingTransition(R.anim.gallery_in, R.anim.no_animation);
			break;
		case R.id.comment:
			topicComment = (TopicComment) v.getTag();
			// A reply goes back to the activity with the comment's ID and the commenter's name.
			activity.commentTopic(topicComment.TopicCommentID, topicComment.CommenterName);

			break;
		case R.id.yo:
			topicComment = (TopicComment) v.getTag();
			activity.yo(topicComment);
			break;
		// Here the clicked view's tag is the row's Tag, so the menu targets whichever comment the
		// row currently shows.
		case R.id.item:
			tag = (Tag) v.getTag();
			currentComment = tag.topicComment;
			// Slot 4 is the content view; it is kept so a delete can update it without rebinding.
			currentCommentText = (TextView) tag.views[4];
			menu = new IOS7Menu(activity);
			List<IOS7Menu.MenuItem> menuItems = new ArrayList<IOS7Menu.MenuItem>();
			// Item IDs are shared: 1 is always reply, and 2 is delete on one's own comment or
			// report on others'. onMenuItemClick repeats the owner check to decide which.
			if (currentComment.CommenterID == SnowUser.getInstance().getUserID()) {
				menuItems.add(new IOS7Menu.MenuItem(1, activity.getString(R.string.huifu)));
				menuItems.add(new IOS7Menu.MenuItem(2, activity.getString(R.string.delete)));
			} else {
				menuItems.add(new IOS7Menu.MenuItem(1, activity.getString(R.string.huifu)));
				menuItems.add(new IOS7Menu.MenuItem(2, activity.getString(R.string.profile_report_button_text)));
			}
			menu.addMenuItems(menuItems);
			menu.setOnMenuItemClickListener(this);
			menu.setTitle(currentComment.CommenterFloor + activity.getString(R.string.floor));
			menu.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMenuItemClick(final IOS7Menu.MenuItem menuItem) {
		if (menuItem.menuId == 1) {
			activity.commentTopic(currentComment.TopicCommentID, currentComment.CommenterName);
		} else if (menuItem.menuId == 2) {
			if (currentComment.CommenterID == SnowUser.getInstance().getUserID()) {
				// Kept for the reply, as the shared fields may name another row by the time it comes.
				final TopicComment comment = currentComment;
				final TextView commentText = currentCommentText;
				JSONObject json = new JSONObject();
				try {
					json.put("topicCommentID", currentComment.TopicCommentID);
					SnowNet.postHttp("forumservice.svc/removeComment", json, new Handler() {
						@Override
						public void handleMessage(final Message msg) {
							// On 200 the model's content is blanked, which bindData renders as
							// deleted, and the captured view is updated at once.
							if (msg.what == 200) {
								comment.CommenterContent = "";
								commentText.setText(activity.getResources().getString(
										R.string.topic_comment_deleted));
							}
						}
					}, false, true);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}

			} else {
				// A comment by someone else is reported through the Report helper using the
				// comment's ID.
				report.report(Report.ReportType.TYPE_REPORT_TOPIC_COMMENT, currentComment.TopicCommentID);
			}
		}
	}
}
