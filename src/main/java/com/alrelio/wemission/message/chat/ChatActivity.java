/*
 * Shows one conversation: stored messages are loaded from the local database a page at a time, and
 * text, picture and voice messages are sent over HTTP. Incoming messages for the same chat object
 * arrive by ordered broadcast and are appended. Each outgoing message is added to the shared list
 * and the database with a sending status before the post, and the response handler then marks it 0
 * or failed. Gallery picks are sent one after another, each started by the previous send's
 * handler. checkIntent must run before init because init reads chatObject, and a related-mission
 * bar is fetched on create and faded out on request.
 */
package com.alrelio.wemission.message.chat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.NameAndIcon;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowInputStream;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowOutputStream;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.message.MessageItem;
import com.alrelio.wemission.message.NotificationContent;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.RelatedMission;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.BaseActivity;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * chat
 */
@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class ChatActivity extends BaseActivity implements ChatInputView.OnSendListener, AbsListView.OnScrollListener, Animation.AnimationListener {
	// Intent extra key for the MessageItem that checkIntent reads; its chatObjectType and
	// chatObjectID select the conversation everywhere below.
	public static final String CHAT_OBJECT = "chatObject";
	// Shared fades between alpha 0 and 0.75 over 200 ms; init sets this activity as
	// HIDE_ANIMATION's listener so onAnimationEnd can hide the bar.
	private static final Animation SHOW_ANIMATION, HIDE_ANIMATION;
	static {
		SHOW_ANIMATION = new AlphaAnimation(0, 0.75f);
		SHOW_ANIMATION.setDuration(200);
		HIDE_ANIMATION = new AlphaAnimation(0.75f, 0);
		HIDE_ANIMATION.setDuration(200);
	}

	private MessageItem chatObject;
	private ListView chatMessageListView;
	private ChatMessageListAdapter adapter;
	// The same list the adapter displays: older pages are inserted at index 0 and new or received
	// messages appended, so index order is display order.
	private List<ChatMsgItem> datas;
	// Loading header; while it is visible it also means older history may remain, which
	// onScrollStateChanged checks before paging.
	private View progressBar;
	private NameAndIcon receiver;
	private View relatedLayout;
	private RelatedMission relatedMission;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before init, since init and the lifecycle methods dereference chatObject.
		checkIntent();
		setContentView(R.layout.activity_chat);
		setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconUsers.ordinal());
		init();
	}

	private void init() {
		HIDE_ANIMATION.setAnimationListener(this);
		chatMessageListView = (ListView) findViewById(R.id.chat_message_list);

		((ChatInputView) findViewById(R.id.chat_input_bar)).setOnSendListener(this);

		// listView
		View headerView = LayoutInflater.from(this).inflate(R.layout.chat_listview_header, null);
		chatMessageListView.setOnScrollListener(this);
		progressBar = headerView.findViewById(R.id.loading);
		chatMessageListView.addHeaderView(headerView);

		// First page at offset 0; a page shorter than 20 rows means there is no older history,
		// e.g. 12 rows hide the spinner at once.
		datas = SnowDatabase.queryChatMsg(chatObject.chatObjectType, chatObject.chatObjectID, 0);
		if (datas.size() < 20)
			progressBar.setVisibility(View.GONE);
		receiver = SnowDatabase.queryUserIcon(chatObject.chatObjectID);
		if (receiver == null) {
			// rows show a blank name and icon until the lookup answers
			adapter = new ChatMessageListAdapter(ChatActivity.this, datas, chatMessageListView, new NameAndIcon());
			chatMessageListView.setAdapter(adapter);
			// The adapter keeps the NameAndIcon it was built with, so on a 200 reply it is rebuilt
			// with the looked-up name and icon and set on the list again.
			SnowUtil.getUserNameAndIcon(chatObject.chatObjectID + "", new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 200) {
						receiver = (NameAndIcon) msg.obj;
						setTitle(receiver.name);
						adapter = new ChatMessageListAdapter(ChatActivity.this, datas, chatMessageListView, receiver);
						chatMessageListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}
			});
		} else {
			setTitle(receiver.name);
			adapter = new ChatMessageListAdapter(ChatActivity.this, datas, chatMessageListView, receiver);
			chatMessageListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		// Registered in onResume; priority 1000 lets this receiver see the ordered broadcast early
		// and abort it for its own conversation.
		filter = new IntentFilter("com.alrelio.wemission.message");
		filter.setPriority(1000);// 设置优先级，高的值优先接收消息
		// For contentType 4 the input bar is hidden, except when chatObjectID is 3.
		if (chatObject.contentType == 4) {
			if (chatObject.chatObjectID != 3)
				findViewById(R.id.input_bar).setVisibility(View.GONE);
		}
		relatedLayout = findViewById(R.id.related_layout);
		getRelatedMission();
	}

	@SuppressLint("HandlerLeak")
	private void getRelatedMission() {
		try {
			// On a 200 reply with a body, parses the mission, picks the vote1 or vote2 string by
			// IamVoter, formats it with the title and fades the bar in; any other reply leaves the
			// bar as it is.
			SnowNet.getHttp("missionservice.svc/getRelatedMission/" + chatObject.chatObjectID, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 200) {
						if (msg.obj != null) {
							relatedMission = new RelatedMission(msg.obj.toString());
							if (relatedMission != null) {
								String text;
								if (relatedMission.IamVoter == 1)
									text = getString(R.string.vote1);
								else
									text = getString(R.string.vote2);
								((TextView) relatedLayout.findViewById(R.id.related_title)).setText(String.format(text, relatedMission.MissionTitle));
								Animation alphaAnimation = new AlphaAnimation(0, 0.75f);
								relatedLayout.startAnimation(alphaAnimation);
								relatedLayout.setVisibility(View.VISIBLE);
								relatedLayout.startAnimation(SHOW_ANIMATION);
							}
						}
					}
				}
			}, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private void checkIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			onBackViewClicked(null);
		}
		chatObject = (MessageItem) intent.getSerializableExtra(CHAT_OBJECT);
		if (chatObject == null)
			onBackViewClicked(null);
	}

	// Request codes that tell camera and gallery results apart in onActivityResult.
	private static final int SELECT_PHOTO_FROM_CAMERA_REQUEST_CODE = 357;
	private static final int SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE = 358;
	// Camera output target set in onCameraSelected and read back when the capture result arrives.
	private File sendImageFile;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SELECT_PHOTO_FROM_CAMERA_REQUEST_CODE:
			// The file exists only if the camera wrote it; the picture is saved under a fresh UUID
			// that becomes the message ID, then the temp file is removed. A single picture needs
			// no follow-up handler.
			if (sendImageFile != null && sendImageFile.exists()) {
				String pictureID = UUID.randomUUID().toString();
				SnowMediaUtil.saveChatPicture(pictureID, BitmapFactory.decodeFile(sendImageFile.getAbsolutePath()));
				sendPicture(pictureID, null);
				sendImageFile.delete();
			}
			break;
		case SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE:
			if (data != null) {
				// Paths returned by the multi-pick screen under the "all_path" key.
				final String[] path = data.getStringArrayExtra("all_path");
				if (path != null)
					delaySendPicture(path, 0);
			}
			break;
		default:
			break;
		}
	}

	// Sends one picture and continues from its response, so uploads run one at a time: with 3
	// paths, index 0 is posted, its reply starts 1, then 2, and index 3 stops the chain.
	private void delaySendPicture(final String[] path, final int index) {
		if (index < path.length) {
			String pictureID = UUID.randomUUID().toString();
			SnowMediaUtil.saveChatPicture(pictureID, BitmapFactory.decodeFile(path[index]));
			sendPicture(pictureID, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					delaySendPicture(path, index + 1);
				}
			});
		}
	}

	@Override
	protected void onRightViewClicked(View view) {
		startActivity(new Intent(this, UserDetailActivity.class).putExtra("userID", chatObject.chatObjectID));
	}

	// Pictures are type 1, with the saved picture ID passed as the content.
	private void sendPicture(String pictureID, Handler pictureHandler) {
		send(pictureID, 1, pictureHandler);
	}

	// Builds and posts one message; empty content sends nothing. For text the message ID is a new
	// UUID, while for pictures and voice it is the media ID itself, which lets resend find the
	// stored file again.
	@SuppressLint("HandlerLeak")
	private void send(String content, int type, final Handler pictureHandler) {
		if (content.length() > 0) {
			final ChatMsgItem chatMsgItem = new ChatMsgItem();
			switch (type) {
			case 0:// text
				chatMsgItem.messageID = UUID.randomUUID().toString();
				chatMsgItem.content = content;
				break;
			case 1:// picture
				chatMsgItem.messageID = content;
				chatMsgItem.content = "";
				break;
			case 2: { // audio
				chatMsgItem.messageID = content;
				long duration = 0;
				try {
					// Duration in whole seconds by integer division, e.g. 4500 ms gives 4; if
					// reading the file throws, it stays 0. It is stored as a decimal string and
					// parsed back for the payload.
					duration = SnowMediaUtil.getAmrDuration(SnowMediaUtil.getVoiceFile(content)) / 1000;
				} catch (Exception e) {
				}
				chatMsgItem.content = String.format("%d", duration);
				break;
			}
			default:
				break;
			}

			// Seconds since the epoch, used both for the display string and the stored publish
			// time.
			long time = System.currentTimeMillis() / 1000;
			chatMsgItem.time = SnowUtil.formatChatDate(time);
			chatMsgItem.publishTime = time;
			chatMsgItem.isComMeg = false;
			chatMsgItem.type = type;
			chatMsgItem.status = ChatMsgItem.STATUS_SENDING;
			// The item is shown and stored with sending status before the network call, so it
			// appears immediately and the status persists if the reply never comes.
			datas.add(chatMsgItem);
			adapter.notifyDataSetChanged();

			SnowDatabase.insertChatMessage(chatMsgItem.messageID, chatObject.chatObjectType, chatObject.chatObjectID, SnowUser.getInstance().getUserID(), chatObject.chatObjectID, chatMsgItem.type, chatMsgItem.content, time, chatMsgItem.status);

			// 200 stores status 0 and anything else stores failed, in both the database and the
			// item. pictureHandler is signalled after either outcome, so a failed picture does not
			// stop the gallery chain.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.i("ChatActivity", msg.what + "");
					if (msg.what == 200) {
						SnowDatabase.updateChatMessageStatus(chatMsgItem.messageID, 0);
						chatMsgItem.status = 0;
					} else {
						SnowDatabase.updateChatMessageStatus(chatMsgItem.messageID, ChatMsgItem.STATUS_FAILED);
						chatMsgItem.status = ChatMsgItem.STATUS_FAILED;
					}
					adapter.notifyDataSetChanged();
					if (pictureHandler != null)
						pictureHandler.sendEmptyMessage(200);
				}
			};

			// Payload is a short type header followed by, for text, the string; for pictures,
			// getPicture(id, 5) bytes; for voice, an unsigned short duration then the file bytes.
			// Other types send only the header.
			SnowOutputStream os = new SnowOutputStream();
			os.writeShort((short) chatMsgItem.type);
			switch (chatMsgItem.type) {
			case 0:
				os.writeString(chatMsgItem.content);
				break;
			case 1:
				byte[] buffer = SnowMediaUtil.getPicture(content, 5);
				os.writeBuf(buffer, 0, buffer.length);
				break;
			case 2:
				byte[] buf = SnowMediaUtil.getVoiceFileToByteArray(content);
				os.writeUnsignedShort(Integer.parseInt(chatMsgItem.content));
				os.writeBuf(buf, 0, buf.length);
				break;
			default:
				break;
			}

			// The written bytes are read back as an array of getBufSize length and posted to
			// SendMessage/<chatObjectID>-<messageID>; exceptions are only printed.
			SnowInputStream is = new SnowInputStream(os.getBuf(), os.getBufSize());
			String url = String.format("streamservice.svc/SendMessage/%s-%s", chatObject.chatObjectID, chatMsgItem.messageID);
			try {
				SnowNet.postHttp(url, is.readBytes(os.getBufSize()), handler, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public void resend(final ChatMsgItem chatMsgItem) {
		if (chatMsgItem != null) {
			chatMsgItem.status = ChatMsgItem.STATUS_SENDING;
			SnowDatabase.updateChatMessageStatus(chatMsgItem.messageID, ChatMsgItem.STATUS_SENDING);
			adapter.notifyDataSetChangedWithoutScroll();

			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 200) {
						SnowDatabase.updateChatMessageStatus(chatMsgItem.messageID, 0);
						chatMsgItem.status = 0;
					} else {
						SnowDatabase.updateChatMessageStatus(chatMsgItem.messageID, ChatMsgItem.STATUS_FAILED);
						chatMsgItem.status = ChatMsgItem.STATUS_FAILED;
					}
					adapter.notifyDataSetChangedWithoutScroll();
				}
			};

			SnowOutputStream os = new SnowOutputStream();
			os.writeShort((short) chatMsgItem.type);
			switch (chatMsgItem.type) {
			case 0:
				os.writeString(chatMsgItem.content);
				break;
			case 1:
				byte[] buffer = SnowMediaUtil.getPicture(chatMsgItem.messageID, 5);
				os.writeBuf(buffer, 0, buffer.length);
				break;
			case 2:
				byte[] buf = SnowMediaUtil.getVoiceFileToByteArray(chatMsgItem.messageID);
				os.writeUnsignedShort(Integer.parseInt(chatMsgItem.content));
				os.writeBuf(buf, 0, buf.length);
				break;
			default:
				break;
			}

			SnowInputStream is = new SnowInputStream(os.getBuf(), os.getBufSize());
			String url = String.format("streamservice.svc/SendMessage/%s-%s", chatObject.chatObjectID, chatMsgItem.messageID);
			try {
				SnowNet.postHttp(url, is.readBytes(os.getBufSize()), handler, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Only broadcasts whose chatObjectID matches this chat are appended and aborted, so
	// lower-priority receivers never see them; other conversations pass through untouched. Type 4
	// content is parsed from JSON into data.
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ChatMsgItem item = new ChatMsgItem();
			item.chatObjectType = intent.getIntExtra("chatObjectType", 0);
			item.chatObjectID = intent.getIntExtra("chatObjectID", 0);
			if (item.chatObjectID == chatObject.chatObjectID) {
				item.messageID = intent.getStringExtra("messageID");
				item.type = intent.getIntExtra("contentType", 0);
				item.content = intent.getStringExtra("content");
				if (item.type == 4)
					item.data = NotificationContent.initFromJson(item.content);
				datas.add(item);
				adapter.notifyDataSetChanged();
				abortBroadcast();
			}
		}
	};
	private IntentFilter filter;

	@Override
	public void onSend(String content, int type) {
		send(content, type, null);
	}

	@Override
	public void onGallerySelected() {
		// Multi-pick screen limited to 6 pictures; the result arrives with the gallery request
		// code.
		Intent i = new Intent("com.alrelio.weMission.ACTION_MULTIPLE_PICK").putExtra("max_count", 6);
		startActivityForResult(i, SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE);
		overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
	}

	@Override
	public void onCameraSelected() {
		// The millisecond timestamp gives each capture a separate temp file name.
		sendImageFile = new File(SnowMediaUtil.getTempDirectory(), "chat_image_form_camera_tmp" + System.currentTimeMillis() + ".jpg");
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sendImageFile)).putExtra("return-data", false);
		startActivityForResult(i, SELECT_PHOTO_FROM_CAMERA_REQUEST_CODE);
		overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is active only between resume and pause, and only broadcasters holding the
		// permission reach it. The same status update also runs in onPause, covering messages that
		// arrived while the screen was shown.
		registerReceiver(messageReceiver, filter, ContextUtil.BROADCAST_PERMISSION, null);
		SnowDatabase.updateChatMessageStatus(chatObject.chatObjectType, chatObject.chatObjectID, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(messageReceiver);
		SnowDatabase.updateChatMessageStatus(chatObject.chatObjectType, chatObject.chatObjectID, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any voice or media playback the adapter started.
		adapter.stopPlayingMedia();
	}

	@Override
	public void onInputKeyBoaredShow() {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Pages in older history when scrolling stops with the header at position 0 and the
		// spinner still visible. The offset is the current list size, so with 20 loaded the next
		// query starts at 20. Received and sent messages also count toward that offset.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && chatMessageListView.getFirstVisiblePosition() == 0 && progressBar.getVisibility() == View.VISIBLE) {
			List<ChatMsgItem> datas = SnowDatabase.queryChatMsg(chatObject.chatObjectType, chatObject.chatObjectID, this.datas.size());
			// A short page ends paging by hiding the spinner, which the condition above checks.
			if (datas.size() < 20)
				progressBar.setVisibility(View.GONE);
			this.datas.addAll(0, datas);
			adapter.notifyDataSetChangedWithoutScroll();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	// Click handler, which is why it takes a View; the bar is set GONE in onAnimationEnd after the
	// fade finishes.
	public void hideRelatedBar(View view) {
		relatedLayout.startAnimation(HIDE_ANIMATION);
	}

	public void toMissionDetail(View view) {
		// relatedMission is set only by a 200 reply in getRelatedMission, which is also what makes
		// the bar visible.
		startActivity(new Intent(this, MissionDetailActivity.class).putExtra("missionID", relatedMission.MissionID));
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only HIDE_ANIMATION has this listener, so the fade-out is the only animation that hides
		// the bar.
		relatedLayout.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
