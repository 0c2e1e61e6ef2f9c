/*
 * Feeds a chat ListView with one row per ChatMsgItem; each row holds both a received and a sent
 * layout, and bindData shows one of them and fills its text, image, voice or notification part
 * according to the item's type. The adapter itself is the listener for every row view, and each
 * interactive view carries its ChatMsgItem as its tag (the receiver icon carries a NameAndIcon
 * instead), so one handler serves all rows. Touches record raw screen coordinates, which long
 * clicks use to place the popup menu. Voice rows share one MediaPlayer and one animation field: a
 * tap toggles playback, and onCompletion clears every item's isPlaying flag before the list is
 * rebound. Notification rows open a menu, and the chosen entry is read back through
 * currentChatMsgItem.
 */
package com.alrelio.wemission.message.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolix.view.IOS7Dialog;
import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.NameAndIcon;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.discover.TopicCommentActivity;
import com.alrelio.wemission.discover.TopicDetailActivity;
import com.alrelio.wemission.message.NotificationContent;
import com.alrelio.wemission.mission.detail.MissionCommentActivity;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.view.SnowGalleryActivity;
import com.alrelio.wemission.view.SnowLine;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageListAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, IOS7Menu.OnMenuItemClickListener, View.OnTouchListener, ChatMessageItemPopUpMenu.OnMenuItemClickListener {

	private ChatActivity activity;
	/**
	 * This is the same list reference the caller passed in, so rows are read from it by position
	 * and deletes remove from it directly.
	 */
	private java.util.List<ChatMsgItem> datas;
	private ListView chatMsgListView;
	private LayoutInflater inflater;
	private FaceConversionUtil faceConversionUtil;
	private MediaPlayer mediaPlayer;
	/**
	 * Holds log10(60), so a voice duration of 60 gives a scale factor of exactly 1 in the padding
	 * formula.
	 */
	private double denominator;
	/**
	 * Extra bubble padding in pixels at a scale factor of 1; shorter durations get a logarithmic
	 * fraction of it.
	 */
	private int chatVoiceChangeLength;
	/**
	 * Holds the animation of whichever voice row was last bound while playing; onCompletion stops
	 * this one.
	 */
	private AnimationDrawable voiceAnimationDrawable;
	/**
	 * Holds the item last clicked for voice playback or for a notification. The voice branch
	 * compares against it to toggle playback, and onMenuItemClick reads its NotificationContent.
	 */
	private ChatMsgItem currentChatMsgItem;
	private IOS7Menu contextMenu;
	private int kCellPadding;
	private int kPadding;
	private int kIconPadding;
	private ChatMessageItemPopUpMenu menu;
	/**
	 * Screen coordinates of the latest touch on a row view; onTouch sets them before the long
	 * click fires, and they are passed to the popup menu.
	 */
	private float rawX;
	private float rawY;
	private NameAndIcon receiver;
	private ClipboardManager clipboardManager;
	private IOS7Dialog resendDialog;
	/**
	 * The failed message waiting for the resend dialog's answer; it is set when the failed marker
	 * is tapped and cleared after a positive choice.
	 */
	private ChatMsgItem resendItem;

	/**
	 * Reads pixel sizes from dimension resources once and builds the reusable menu and dialog; the
	 * adapter registers itself as the listener of both menus.
	 */
	public ChatMessageListAdapter(ChatActivity activity, List<ChatMsgItem> datas, ListView chatMsgListView, NameAndIcon receiver) {
		this.activity = activity;
		this.datas = datas;
		this.chatMsgListView = chatMsgListView;
		this.receiver = receiver;
		inflater = LayoutInflater.from(activity);
		faceConversionUtil = FaceConversionUtil.getInstace();
		denominator = Math.log10(60);
		chatVoiceChangeLength = activity.getResources().getDimensionPixelSize(R.dimen.chat_voice_cahche_length);
		contextMenu = new IOS7Menu(activity);
		contextMenu.setOnMenuItemClickListener(this);
		kCellPadding = activity.getResources().getDimensionPixelSize(R.dimen.k_cell_padding);
		kPadding = activity.getResources().getDimensionPixelSize(R.dimen.k_padding);
		kIconPadding = activity.getResources().getDimensionPixelSize(R.dimen.k_icon_padding);
		menu = ChatMessageItemPopUpMenu.getInstance();
		menu.setOnMenuItemClickListener(this);
		clipboardManager = ((ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE));

		// The dialog is built once and reused; which item it resends depends on resendItem at the
		// moment the positive button is pressed.
		resendDialog = new IOS7Dialog(activity);
		resendDialog.setCancelable(true);
		resendDialog.setTitle(activity.getString(R.string.resend_dialog_title));
		resendDialog.setDialogListener(new IOS7Dialog.DialogListener() {

			@Override
			public void onPositiveButtonClick() {
				// resendItem is cleared after use, so a positive click with no fresh tap on a
				// failed marker does nothing.
				if (resendItem != null) {
					ChatMessageListAdapter.this.activity.resend(resendItem);
					resendItem = null;
				}
			}

			@Override
			public void onNegativeButtonClick() {
			}

			@Override
			public void onCancelable() {
			}

		});
	}

	@Override
	public int getCount() {
		return datas.size();
	}
	
	/**
	 * getView and the click handlers read datas and the view tags directly, so neither this method
	 * nor getItemId is used by the adapter's own code.
	 */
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
		// A new row gets a ViewHolder and listeners once, while a recycled row keeps both and is
		// only rebound. This works because every handler reads its item from the view's tag rather
		// than from a captured position.
		if(convertView ==null){
			convertView = inflater.inflate(R.layout.chat_message_list_item2, null);
			convertView.setTag(new ViewHolder(convertView));
			setListener(convertView);
		}
		bindData(convertView, datas.get(position));
		return convertView;
	}
	
	private void setListener(View convertView){
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		viewHolder.receiverText.setOnLongClickListener(this);
		viewHolder.receiverText.setOnTouchListener(this);
		viewHolder.receiverImage.setOnClickListener(this);
		viewHolder.receiverImage.setOnLongClickListener(this);
		viewHolder.receiverImage.setOnTouchListener(this);
		viewHolder.receiverVoice.setOnClickListener(this);
		viewHolder.receiverVoice.setOnLongClickListener(this);
		viewHolder.receiverVoice.setOnTouchListener(this);
		viewHolder.receiverNotificationLayout.setOnClickListener(this);
		viewHolder.receiverNotificationLayout.setOnLongClickListener(this);
		viewHolder.receiverNotificationLayout.setOnTouchListener(this);
		
		viewHolder.senderText.setOnLongClickListener(this);
		viewHolder.senderText.setOnTouchListener(this);
		viewHolder.senderImage.setOnClickListener(this);
		viewHolder.senderImage.setOnLongClickListener(this);
		viewHolder.senderImage.setOnTouchListener(this);
		viewHolder.senderVoice.setOnClickListener(this);
		viewHolder.senderVoice.setOnLongClickListener(this);
		viewHolder.senderVoice.setOnTouchListener(this);
		viewHolder.receiverIcon.setOnClickListener(this);
		viewHolder.senderIcon.setOnClickListener(this);
		viewHolder.senderFailed.setOnClickListener(this);
	}
	
	@SuppressLint("HandlerLeak")
	private void bindData(View convertView, ChatMsgItem data){
		Log.i("ChatMessageListAdapter", "data:"+data);
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// A time separator appears on the first row and wherever the gap to the previous item's
		// publishTime is at least 5 * 60 = 300; for example, 1000 then 1300 shows it, and 1000
		// then 1299 hides it. indexOf matches by equals, so the position used is that of the first
		// equal item.
		if(datas.indexOf(data) == 0){
			viewHolder.timeView.setSnowLineText(data.time);
			viewHolder.timeView.setVisibility(View.VISIBLE);
		}else{
			if(data.publishTime - datas.get(datas.indexOf(data) - 1).publishTime >= 5 * 60){
				viewHolder.timeView.setSnowLineText(data.time);
				viewHolder.timeView.setVisibility(View.VISIBLE);
			}else{
				viewHolder.timeView.setVisibility(View.GONE);
			}
		}
		// Received messages use the receiver half and the conversation partner's icon; the icon's
		// tag is the NameAndIcon, whose ownerID onClick reads.
		if (data.isComMeg) {
			viewHolder.receiverIcon.setTag(receiver);
			viewHolder.senderLayout.setVisibility(View.GONE);
			viewHolder.recevierLayout.setVisibility(View.VISIBLE);
			SnowMediaUtil.loadIcon(receiver.icon, 1, receiver.gender, viewHolder.receiverIcon, false);
			// Each case hides the other content views of this half, because a recycled row may
			// still show the previous item's kind; a type with no case keeps whatever the row last
			// showed.
			switch (data.type) {
			case 0:
				viewHolder.receiverImageBox.setVisibility(View.GONE);
				viewHolder.receiverImage.setVisibility(View.GONE);
				viewHolder.receiverVoiceLayout.setVisibility(View.GONE);
				viewHolder.receiverNotificationLayout.setVisibility(View.GONE);
				viewHolder.receiverText.setText(faceConversionUtil.getExpressionString(activity, data.content));
				viewHolder.receiverText.setVisibility(View.VISIBLE);
				viewHolder.receiverText.setTag(data);
				break;
			case 1:
				viewHolder.receiverText.setVisibility(View.GONE);
				viewHolder.receiverVoiceLayout.setVisibility(View.GONE);
				viewHolder.receiverNotificationLayout.setVisibility(View.GONE);
				SnowMediaUtil.loadImage(data.messageID, 6, viewHolder.receiverImage, true);
				SnowMediaUtil.loadChatImage(data.messageID, viewHolder.receiverImage, viewHolder.receiverImageBox);
				viewHolder.receiverImageBox.setVisibility(View.VISIBLE);
				viewHolder.receiverImage.setVisibility(View.VISIBLE);
				viewHolder.receiverImage.setTag(data);
				break;
			case 2:
				viewHolder.receiverText.setVisibility(View.GONE);
				viewHolder.receiverImage.setVisibility(View.GONE);
				viewHolder.receiverImageBox.setVisibility(View.GONE);
				viewHolder.receiverNotificationLayout.setVisibility(View.GONE);
				// play() sets isPlaying and onCompletion clears it, so rebinding during playback
				// restarts the animation on the playing row, and the new drawable replaces the
				// shared field.
				if (data.isPlaying) {
					voiceAnimationDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.anim.receiver_animation);
					viewHolder.receiverVoice.setImageDrawable(voiceAnimationDrawable);
					voiceAnimationDrawable.start();
				} else {
					viewHolder.receiverVoice.setImageResource(R.drawable.receiver_voice);
				}
				// The right padding is kCellPadding plus chatVoiceChangeLength * log10(duration) /
				// log10(60), where content holds the duration. For example, "6" gives about 0.778
				// / 1.778 ≈ 0.44 of the length, "60" the full length, "1" nothing extra, and
				// values above 60 go past it. Content that is not a number makes
				// Double.parseDouble throw NumberFormatException.
				viewHolder.receiverVoiceLayout.setVisibility(View.VISIBLE);
				viewHolder.receiverVoice.setTag(data);
				// bubble width grows with the log of the voice duration
				viewHolder.receiverVoice
						.setPadding(
								kCellPadding + kPadding,
								kCellPadding + kIconPadding,
								(int) (chatVoiceChangeLength * (Math
										.log10(Double.parseDouble(data.content)) / denominator))
										+ kCellPadding,
								kCellPadding + kIconPadding);
				// The duration label is the raw content with a double quote mark appended, so 6
				// shows as 6".
				viewHolder.receiverVoiceDuration.setText(data.content + "\"");
				break;
			case 4:
				viewHolder.receiverText.setVisibility(View.GONE);
				viewHolder.receiverImage.setVisibility(View.GONE);
				viewHolder.receiverImageBox.setVisibility(View.GONE);
				viewHolder.receiverVoiceLayout.setVisibility(View.GONE);
				viewHolder.receiverNotificationLayout.setVisibility(View.VISIBLE);
				// Notification rows carry a NotificationContent in data; the title and the
				// receiverNotificationFenge view are shown only for a non-null, non-empty title.
				NotificationContent notificationContent = (NotificationContent) data.data;
				viewHolder.receiverNotificationContent.setText(faceConversionUtil.getExpressionString(activity,notificationContent.content +""));
				if(notificationContent.title !=null && !"".equals(notificationContent.title)){
					viewHolder.receiverNotificationTitle.setText(FaceConversionUtil.getInstace().getExpressionString(activity, notificationContent.title + ""));
					viewHolder.receiverNotificationTitle.setVisibility(View.VISIBLE);
					viewHolder.receiverNotificationFenge.setVisibility(View.VISIBLE);
				} else{
					viewHolder.receiverNotificationTitle.setVisibility(View.GONE);
					viewHolder.receiverNotificationFenge.setVisibility(View.GONE);
				}
				viewHolder.receiverNotificationLayout.setTag(data);
				break;

			default:
				break;
			}
		} else {
			// Sent messages tag the sender icon with the item; onClick handles that icon by its id
			// and does not read the tag.
			viewHolder.senderIcon.setTag(data);
			viewHolder.recevierLayout.setVisibility(View.GONE);
			viewHolder.senderLayout.setVisibility(View.VISIBLE);
			// With no cached icon, the current user's name and icon are fetched asynchronously.
			// The Handler is created on the thread running getView, so handleMessage runs there;
			// on a what of 200 the icon is stored on SnowUser, so later binds take the direct
			// branch.
			if (SnowUser.getInstance().getIcon() == null || "".equals(SnowUser.getInstance().getIcon())) {
				SnowUtil.getUserNameAndIcon(SnowUser.getInstance().getUserID() + "", new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 200) {
							NameAndIcon nameAndIcon = (NameAndIcon) msg.obj;
							SnowUser.getInstance().setIcon(nameAndIcon.icon);
							SnowMediaUtil.loadIcon(SnowUser.getInstance().getIcon(), 1, 1,viewHolder.senderIcon, false);
						}
					}
				});
			} else {
				SnowMediaUtil.loadIcon(SnowUser.getInstance().getIcon(), 1, 1, viewHolder.senderIcon, false);
			}
			switch (data.type) {
			case 0:
				viewHolder.senderImage.setVisibility(View.GONE);
				viewHolder.senderImageBox.setVisibility(View.GONE);
				viewHolder.senderVoiceLayout.setVisibility(View.GONE);
				viewHolder.senderText.setText(faceConversionUtil.getExpressionString(activity, data.content));
				viewHolder.senderText.setVisibility(View.VISIBLE);
				viewHolder.senderText.setTag(data);
				break;
			case 1:
				viewHolder.senderText.setVisibility(View.GONE);
				viewHolder.senderVoiceLayout.setVisibility(View.GONE);
				SnowMediaUtil.loadChatImage(data.messageID, viewHolder.senderImage, viewHolder.senderImageBox);
				viewHolder.senderImageBox.setVisibility(View.VISIBLE);
				viewHolder.senderImage.setVisibility(View.VISIBLE);
				viewHolder.senderImage.setTag(data);
				break;
			case 2:
				viewHolder.senderText.setVisibility(View.GONE);
				viewHolder.senderImage.setVisibility(View.GONE);
				viewHolder.senderImageBox.setVisibility(View.GONE);
				if (data.isPlaying) {
					voiceAnimationDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.anim.sender_animation);
					viewHolder.senderVoice.setImageDrawable(voiceAnimationDrawable);
					voiceAnimationDrawable.start();
				} else {
					viewHolder.senderVoice.setImageResource(R.drawable.sender_voice);
				}
				// This mirrors the received voice bubble, but the logarithmic extra goes on the
				// left padding instead of the right; the same example numbers apply.
				viewHolder.senderVoice
						.setPadding(
								(int) (chatVoiceChangeLength * (Math
										.log10(Double.parseDouble(data
												.content)) / denominator))
										+ kCellPadding,
								kCellPadding + kIconPadding,
								kCellPadding + kPadding, kCellPadding
										+ kIconPadding);
				viewHolder.senderVoiceDuration.setText(data.content + "\"");
				viewHolder.senderVoiceLayout.setVisibility(View.VISIBLE);
				viewHolder.senderVoice.setTag(data);
				break;

			default:
				break;
			}
			// The failed marker's tag is what onClick hands to the resend dialog.
			viewHolder.senderFailed.setTag(data);
			// Status 0 hides both the progress and failed views; a status with no case leaves them
			// as the recycled row last had them.
			switch (data.status) {
			case 0:
				viewHolder.senderProgress.setVisibility(View.INVISIBLE);
				viewHolder.senderFailed.setVisibility(View.INVISIBLE);
				break;
			case ChatMsgItem.STATUS_SENDING:
				viewHolder.senderProgress.setVisibility(View.VISIBLE);
				viewHolder.senderFailed.setVisibility(View.INVISIBLE);
				break;
			case ChatMsgItem.STATUS_FAILED:
				viewHolder.senderFailed.setVisibility(View.VISIBLE);
				viewHolder.senderProgress.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// The popup is placed at the coordinates onTouch stored for this same gesture, and
		// notification rows (type 4) get no popup. Returning false leaves the long click
		// unconsumed.
		ChatMsgItem chatMsgItem = (ChatMsgItem) v.getTag();
		if (chatMsgItem.type != 4) {
			menu.show(v, rawX, rawY);
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// The two icon ids and the failed marker are matched first, because the receiver icon's
		// tag is a NameAndIcon and the other two need their own actions; every other registered
		// view carries a ChatMsgItem tag.
		if(v.getId() == R.id.receiver_icon){
			NameAndIcon nameAndIcon = (NameAndIcon) v.getTag();
			// ownerID goes through Integer.parseInt, so a non-numeric id throws
			// NumberFormatException.
			activity.startActivity(new Intent(activity, UserDetailActivity.class).putExtra("userID", Integer.parseInt(nameAndIcon.ownerID)));
		}else if(v.getId() == R.id.sender_failed){
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
			resendItem = (ChatMsgItem) v.getTag();
			resendDialog.show();
		}else if(v.getId() == R.id.sender_icon){
			activity.startActivity(new Intent(activity, UserDetailActivity.class).putExtra("userID", SnowUser.getInstance().getUserID()));
		}else{
			ChatMsgItem data = (ChatMsgItem) v.getTag();
			switch (data.type) {
			case 1:
				ArrayList<String> paths = new ArrayList<String>();
				// Images open in the gallery from the locally stored source file for this
				// messageID, passed as a one-element path list.
				paths.add(SnowMediaUtil.getChatSourceImagePath(data.messageID).getAbsolutePath());
				activity.startActivity(new Intent(activity, SnowGalleryActivity.class).putExtra("paths", paths).putExtra("isLocalFile", true));
				activity.overridePendingTransition(R.anim.gallery_in,R.anim.no_animation);
				break;
			case 2:
				// Voice taps toggle playback. Any running player is first stopped and released
				// through onCompletion, which also clears every isPlaying flag, and playback then
				// starts only if the tapped item differs from the last one, so tapping the playing
				// row just stops it. After a clip ends, mediaPlayer is null, so the same row plays
				// again. currentChatMsgItem is updated either way, and the rebind skips the scroll
				// to the bottom.
				if (mediaPlayer != null) {
					onCompletion(mediaPlayer);
					if (!data.equals(currentChatMsgItem)) {
						play(data);
					}
				} else {
					play(data);
				}
				currentChatMsgItem = data;
				notifyDataSetChangedWithoutScroll();
				break;
			case 4:
				handleNotification(data);
				break;
			default:
				break;
			}
		}
	}
	
	private void handleNotification(ChatMsgItem chatMsgItem){
		// The item is stored first because onMenuItemClick reads its NotificationContent after the
		// user picks a menu entry.
		currentChatMsgItem = chatMsgItem;
		NotificationContent notificationContent = (NotificationContent) chatMsgItem.data;
		String type = notificationContent.type;
		// Mission vote and finish notifications open the mission directly; mission comment and
		// reply types offer menu ids 1, 2 and 3, and topic comment and reply types offer ids 4, 5
		// and 3.
		if ("VoteMissionNotification".equals(type) || "FinishMissionNotification".equals(type)) {
			activity.startActivity(new Intent(activity, MissionDetailActivity.class).putExtra("missionID", notificationContent.id));
		} else if ("MissionCommnetDeleteNotification".equals(type) || "MissionDeleteNotification".equals(type)) {
		} else if ("MissionReplyToCommenterNotification".equals(type) || "MissionCommentNotification".equals(type) || "MissionReplyNotification".equals(type)) {
			contextMenu.removeAllMenuItems();
			List<IOS7Menu.MenuItem> menuItems = new ArrayList<IOS7Menu.MenuItem>();
			menuItems.add(new IOS7Menu.MenuItem(1, activity.getString(R.string.huifu)));
			menuItems.add(new IOS7Menu.MenuItem(2, activity.getString(R.string.mission_detail)));
			menuItems.add(new IOS7Menu.MenuItem(3, activity.getString(R.string.profile_report_button_text)));
			contextMenu.addMenuItems(menuItems);
			contextMenu.show();
		} else if ("TopicCommentDeleteNotification".equals(type)) {
		} else if ("TopicCommentNotification".equals(type) || "TopicReplyNotification".equals(type)) {
			contextMenu.removeAllMenuItems();
			List<IOS7Menu.MenuItem> menuItems = new ArrayList<IOS7Menu.MenuItem>();
			menuItems.add(new IOS7Menu.MenuItem(4, activity.getString(R.string.huifu)));
			menuItems.add(new IOS7Menu.MenuItem(5, activity.getString(R.string.topic_content)));
			menuItems.add(new IOS7Menu.MenuItem(3, activity.getString(R.string.profile_report_button_text)));
			contextMenu.addMenuItems(menuItems);
			contextMenu.show();
		} else if ("TopicDeleteNotification".equals(type) || "TopicStatusChangeNotification".equals(type)) {
		} else if ("UserDeleteNotification".equals(type)) {
		
		} else if ("AccountBindNotification".equals(type)) {
		}
	}
	
	/**
	 * Prepares synchronously, so onPrepared starts playback during prepare(). On a failure the
	 * player is released and the item is not marked as playing.
	 */
	private void play(ChatMsgItem data) {
		// A new player is created for each playback, and the adapter registers for prepare and
		// completion, so a clip that ends on its own goes through the same onCompletion cleanup as
		// a tap.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(SnowMediaUtil.getVoiceFile(data.messageID).getAbsolutePath());
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			return;
		}
		// The caller's rebind reads this flag to show the animated icon on this row.
		data.isPlaying = true;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Every regular refresh jumps to the last row so new messages come into view; in-place
		// changes use notifyDataSetChangedWithoutScroll to keep the position.
		chatMsgListView.setSelection(chatMsgListView.getCount()-1);
	}

	public void notifyDataSetChangedWithoutScroll() {
		super.notifyDataSetChanged();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Stops the animation held in the shared field, releases the player and clears isPlaying
		// on every item, because that flag alone tells bindData which row animates.
		voiceAnimationDrawable.stop();
		mp.stop();
		mp.release();
		mediaPlayer = null;
		for (ChatMsgItem chatMsgItem : datas) {
			chatMsgItem.isPlaying = false;
		}
		notifyDataSetChangedWithoutScroll();
	}
	
	@Override
	public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
		// currentChatMsgItem must hold a notification item here, or the cast fails;
		// handleNotification sets it just before showing the menu.
		NotificationContent notificationContent = (NotificationContent) currentChatMsgItem.data;
		Log.i("ChatMessageListAdapter", "notificationContent:"+notificationContent);
		// The ids match those built in handleNotification. Ids 1 and 4 open the reply composer for
		// a mission or a topic with maxLength 140 and imageNum 1, ids 2 and 5 open the mission or
		// the topic, and any other id reaches default.
		switch (menuItem.menuId) {
		case 1:
			activity.startActivity(new Intent(activity, MissionCommentActivity.class)
					.putExtra("title", activity.getString(R.string.post_comment))
					.putExtra("hint", activity.getString(R.string.post_comment_hint))
					.putExtra("maxLength", 140)
					.putExtra("imageNum", 1)
					.putExtra("missionID", notificationContent.id)
					.putExtra("replyToCommentID",notificationContent.commentID));
			activity.overridePendingTransition(R.anim.input_comment_in,
					R.anim.no_animation);
			break;
		case 2:
			activity.startActivity(new Intent(activity, MissionDetailActivity.class)
					.putExtra("missionID", notificationContent.id));
			break;
		case 4:
			activity.startActivity(new Intent(activity, TopicCommentActivity.class)
					.putExtra("topicID", notificationContent.id)
					.putExtra("title", "dfsfds")
					.putExtra("hint", activity.getString(R.string.comment_edit_hint))
					.putExtra("maxLength", 140)
					.putExtra("imageNum", 1)
					.putExtra("topicCommentID", notificationContent.commentID)
					.putExtra("topicCommentName", notificationContent.commenterName));
			activity.overridePendingTransition(R.anim.input_comment_in,
					R.anim.no_animation);
			break;
		case 5:
			activity.startActivity(new Intent(activity, TopicDetailActivity.class)
					.putExtra("topicID", notificationContent.id));
			break;
		default:
			break;
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only records the touch position; returning false lets the click and long-click listeners
		// still receive the gesture.
		this.rawX = event.getRawX();
		this.rawY = event.getRawY();
		return false;
	}
	
	@Override
	public void onCopyButtonClicked(View view) {
		// Copies the raw content, not the expression-styled text shown in the row.
		ChatMsgItem chatMsgItem = (ChatMsgItem) view.getTag();
		clipboardManager.setText(chatMsgItem.content);
	}

	@Override
	public void onDeleteButtonClicked(View view) {
		// Deletes the message from SnowDatabase by messageID and from the shared list, then
		// rebinds without jumping to the bottom.
		ChatMsgItem chatMsgItem = (ChatMsgItem) view.getTag();
		SnowDatabase.deleteMessage(chatMsgItem.messageID);
		datas.remove(chatMsgItem);
		notifyDataSetChangedWithoutScroll();
	}

	@Override
	public void onResendButtonClicked(View view) {
		Log.i("ChatActivity", "onResend");
		// A resend from the popup goes straight to the activity, without the confirmation dialog
		// that the failed marker uses.
		activity.resend((ChatMsgItem) view.getTag());
	}
	
	class Tag {
		public ChatMsgItem chatMsgItem;
		public ViewHolder viewHolder;

		public Tag(ChatMsgItem chatMsgItem, ViewHolder viewHolder) {
			this.chatMsgItem = chatMsgItem;
			this.viewHolder = viewHolder;
		}
	}
	
	public void stopPlayingMedia() {
		// Stops the player without releasing it and leaves the isPlaying flags set; the next voice
		// tap finds mediaPlayer non-null and calls onCompletion, which releases it and clears the
		// flags.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}
	
	/**
	 * Caches every child view of a row once per inflation, so rebinding a recycled row needs no
	 * findViewById calls; both the receiver and sender halves are looked up because every row
	 * holds both.
	 */
	class  ViewHolder {
		public ImageView receiverImage;
		public ImageView receiverImageBox;
		public ImageView receiverIcon;
		public ImageView receiverVoice;
		public ImageView senderImage;
		public ImageView senderIcon;
		public ImageView senderImageBox;
		public ImageView senderVoice;
		public SnowLine timeView;
		public TextView receiverText;
		public TextView senderText;
		public TextView receiverVoiceDuration;
		public TextView senderVoiceDuration;
		public TextView receiverNotificationTitle;
		public TextView receiverNotificationContent;
		public View receiverVoiceLayout;
		public View senderVoiceLayout;
		public View senderFailed;
		public View senderProgress;
		public View recevierLayout;
		public View senderLayout;
		public View receiverNotificationLayout; 
		public View receiverNotificationFenge; 
		public ViewHolder(View convertView){
			timeView = (SnowLine) convertView.findViewById(R.id.time);
			
			recevierLayout = convertView.findViewById(R.id.receiver_layout);
			receiverIcon = (ImageView) convertView.findViewById(R.id.receiver_icon);
			receiverText = (TextView) convertView.findViewById(R.id.receiver_text);
			
			receiverImage = (ImageView) convertView.findViewById(R.id.receiver_image);
			receiverImageBox = (ImageView) convertView.findViewById(R.id.receiver_image_box);			
			
			receiverVoiceLayout = convertView.findViewById(R.id.recevier_voice_layout);
			receiverVoice = (ImageView) convertView.findViewById(R.id.receiver_voice);
			receiverVoiceDuration = (TextView) convertView.findViewById(R.id.receiver_voice_duration);
			
			receiverNotificationLayout = convertView.findViewById(R.id.receiver_notification_layout);
			receiverNotificationTitle = (TextView) convertView.findViewById(R.id.receiver_notification_title);
			receiverNotificationFenge = convertView.findViewById(R.id.receiver_notification_fenge);
			receiverNotificationContent = (TextView) convertView.findViewById(R.id.receiver_notification_content);
			
			senderLayout = convertView.findViewById(R.id.sender_layout);
			senderIcon = (ImageView) convertView.findViewById(R.id.sender_icon);
			senderText = (TextView) convertView.findViewById(R.id.sender_text);
			senderImage = (ImageView) convertView.findViewById(R.id.sender_image);
			senderImageBox = (ImageView) convertView.findViewById(R.id.sender_image_box);
			senderVoice = (ImageView) convertView.findViewById(R.id.sender_voice);
			senderVoiceLayout = convertView.findViewById(R.id.sender_voice_layout);
			senderVoiceDuration = (TextView) convertView.findViewById(R.id.sender_voice_duration);
			senderProgress = convertView.findViewById(R.id.sender_progress);
			senderFailed = convertView.findViewById(R.id.sender_failed);
		}
	}
}
