/*
 * Tests chat and notices end to end: messages are posted over HTTP to the local backend as another
 * user's device would post them, pushed to this device over the notification socket, stored in
 * SnowDatabase and shown on the message tab, in the chat screen and in the status bar. Message
 * bodies are built here as little-endian frames, either a leading short, a length and a payload,
 * or leading shorts followed by raw picture or voice bytes. signIn gives this device a user with
 * an open session, startNotifications starts the socket service, and live then runs the main
 * looper on its clock while the socket thread works in real time.
 */
package com.alrelio.wemission.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowNotification;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.main.LoginActivity;
import com.alrelio.wemission.main.MainActivity;
import com.alrelio.wemission.message.chat.ChatActivity;
import com.alrelio.wemission.message.chat.ChatInputView;
import com.alrelio.wemission.message.chat.ChatMsgItem;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;
import com.alrelio.wemission.service.SnowNotificationService;

import standin.Backend;
import standin.Mission;
import standin.User;

public class ChatTest extends AppTest {

	/** The phone's storage, where pictures and voices are kept, is mounted, and the app's folders are made on it as at its start. */
	@Before
	public void mountStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// createDataDirectory is private and static, so it is reached by reflection and invoked
		// with a null target.
		Method folders = SnowMediaUtil.class.getDeclaredMethod("createDataDirectory");
		folders.setAccessible(true);
		folders.invoke(null);
	}

	@Test
	public void aTextPhotoAndVoiceFromAReachBsConversationsAndChat() throws Exception {
		User a = withIcon(backend.newUser("Ann", 2, 1));
		User b = signIn(withIcon(backend.newUser("Ben", 1, 1)));
		Mission desk = mission(b, "Carry my desk");
		// Ann's vote entry holds a time and a serial; it ties the chat with Ann to Ben's mission,
		// which the chat screen shows later.
		desk.votes.put(a.id, new long[] { Backend.now(), backend.nextSerial() });
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// An ACTION_UP on the message tab is passed straight to MainActivity.onTouch to switch to
		// the message list.
		main.onTouch(main.findViewById(R.id.message_tab), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		startNotifications("phone-of-ben");
		TextView badge = (TextView) main.findViewById(R.id.new_message);

		sendMessage(a, b, text("Hello [kiss]"));
		// Each delivered message raises the unread badge by one, to 1, 2 and then 3; live is
		// needed because delivery comes through the socket thread.
		live(() -> "1".equals(badge.getText().toString()));
		// The picture's frame is the shorts from le(1) followed by the JPEG bytes, and the voice's
		// frame is le(2, 2) followed by a two-second AMR file.
		sendMessage(a, b, le(1), jpeg());
		live(() -> "2".equals(badge.getText().toString()));
		sendMessage(a, b, le(2, 2), amr(2));
		live(() -> "3".equals(badge.getText().toString()));

		// The conversation row shows the latest message, the voice, by the voice label, with all
		// three unread.
		MessageListItemView row = find(main.getWindow().getDecorView(), MessageListItemView.class);
		assertEquals("Ann", text(row, R.id.name));
		assertEquals(main.getString(R.string.voice), text(row, R.id.message));
		assertEquals("3", text(row, R.id.unread_count));

		row.findViewById(R.id.content).performClick();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// related_layout becomes visible once the related mission has loaded, so the title and
		// click checks below wait for it.
		waitFor(() -> chat.findViewById(R.id.related_layout).getVisibility() == View.VISIBLE);
		View list = chat.findViewById(R.id.chat_message_list);
		// The message rows are read by position: the text first, then the picture, then the voice.
		assertEquals("Hello [kiss]", ((TextView) nth(list, R.id.receiver_text, 0)).getText().toString());
		assertEquals(View.VISIBLE, nth(list, R.id.receiver_image, 1).getVisibility());
		assertEquals("2\"", ((TextView) nth(list, R.id.receiver_voice_duration, 2)).getText().toString());
		// A voice whose file is gone does not show as playing, and a second tap is taken.
		SnowMediaUtil.getVoiceFile(((ChatMsgItem) nth(list, R.id.receiver_voice, 2).getTag()).messageID).delete();
		nth(list, R.id.receiver_voice, 2).performClick();
		// isPlaying on the item in the view's tag stays false when the voice file has been
		// deleted.
		assertFalse(((ChatMsgItem) nth(list, R.id.receiver_voice, 2).getTag()).isPlaying);
		nth(list, R.id.receiver_voice, 2).performClick();
		// With the chat open, the database counts no unread message.
		assertEquals(0, SnowDatabase.getUnreadCountMessage());

		// The related bar names the mission through the vote2 string, and its click opens the
		// mission detail with the mission's ID.
		assertEquals(main.getString(R.string.vote2, "Carry my desk"), text(chat, R.id.related_title));
		chat.findViewById(R.id.related_layout).performClick();
		Intent mission = shadowOf(chat).getNextStartedActivity();
		assertEquals(MissionDetailActivity.class.getName(), mission.getComponent().getClassName());
		assertEquals(desk.id, mission.getStringExtra("missionID"));
	}

	@Test
	public void whatASendsInTheChatReachesBWhenBsSocketLogsIn() throws Exception {
		User b = withIcon(backend.newUser("Ben", 1, 1));
		User a = signIn(withIcon(backend.newUser("Ann", 2, 1)));
		MessageItem ben = new MessageItem();
		ben.chatObjectID = b.id;
		// Type 5 with the other user's ID is the chat kind every test here opens.
		ben.chatObjectType = 5;
		ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatObject", ben)).setup();
		ChatActivity chat = screen.get();

		((EditText) chat.findViewById(R.id.content)).setText("Hi ");
		// The faces panel needs 100 ms of looper time before its grid exists.
		press(chat.findViewById(R.id.face));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Face 11 appends "[kiss]", as the received "Hi [kiss]" shows later.
		find(chat.findViewById(R.id.vp_contains), GridView.class).performItemClick(null, 11, 0);
		press(chat.findViewById(R.id.send));
		// A typed "]" with no "[" before it is deleted alone by the faces' delete icon.
		EditText content = (EditText) chat.findViewById(R.id.content);
		content.setText("a]");
		// The cursor is placed after "]" so that the delete icon, the grid's last item, acts on
		// it.
		content.setSelection(2);
		GridView faces = find(chat.findViewById(R.id.vp_contains), GridView.class);
		faces.performItemClick(null, faces.getAdapter().getCount() - 1, 0);
		assertEquals("a", content.getText().toString());
		content.setText("");

		// More and then picture start the picker for a result; its answer, one path under
		// "all_path", sends the photo.
		press(chat.findViewById(R.id.more));
		press(chat.findViewById(R.id.picture));
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		File photo = jpeg(File.createTempFile("photo", ".jpg"));
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { photo.getPath() }));

		// The looper is idled after switching to voice input so that the voice button is ready for
		// touches.
		press(chat.findViewById(R.id.switch_input_type));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View voice = chat.findViewById(R.id.voice);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The recorder's output file is a private field of ChatInputView; between press and
		// release the test writes a two-second AMR into it instead of recording.
		Field recording = ChatInputView.class.getDeclaredField("recorderFile");
		recording.setAccessible(true);
		try (OutputStream out = new FileOutputStream((File) recording.get(chat.findViewById(R.id.chat_input_bar)))) {
			out.write(amr(2));
		}
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Three items with status 0, the text, the photo and the voice, must be in the database
		// before the test goes on.
		waitFor(() -> SnowDatabase.queryChatMsg(5, b.id, 0).stream().filter(item -> item.status == 0).count() == 3);
		// A press the system cancels ends its recording unsent, also once the minute is up.
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		// 61 s of looper time passes the one-minute recording limit, and the count must stay at 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(3, SnowDatabase.queryChatMsg(5, b.id, 0).size());

		// B's phone, offline until now, signs in. Its socket is started as the service starts it, without
		// the service's status-bar receiver: Robolectric can't take three ordered broadcasts to one receiver at once.
		screen.pause().stop().destroy();
		startApp();
		// The storage folders are made again and Ben is signed in before the socket connects, so
		// the received media can be saved.
		mountStorage();
		signIn(b);
		deviceID("phone-of-ben");
		SnowNotification.getInstance().init();
		SnowNotification.getInstance().connect();
		live(() -> SnowDatabase.queryChatMsg(5, a.id, 0).size() == 3);
		// Items are keyed by message type, so the text, picture and voice are looked up by 0, 1
		// and 2; two items of one type would keep only the last.
		Map<Integer, ChatMsgItem> received = new HashMap<Integer, ChatMsgItem>();
		for (ChatMsgItem item : SnowDatabase.queryChatMsg(5, a.id, 0)) {
			received.put(item.type, item);
		}
		assertEquals("Hi [kiss]", received.get(0).content);
		// The picture must exist on storage and the voice file must be non-empty, and the voice's
		// content reads "2", matching the two-second recording.
		assertTrue(SnowMediaUtil.pictureExists(received.get(1).messageID, 6));
		assertEquals("2", received.get(2).content);
		assertTrue(SnowMediaUtil.getVoiceFile(received.get(2).messageID).length() > 0);
	}

	@Test
	public void aMessageSentBeforeTheOtherSidesNameHasComeShowsAndIsSent() throws Exception {
		User b = withIcon(backend.newUser("Ben", 1, 1));
		signIn(withIcon(backend.newUser("Ann", 2, 1)));
		MessageItem ben = new MessageItem();
		ben.chatObjectID = b.id;
		ben.chatObjectType = 5;
		// Only created: the name and icon asked for in onCreate can't have been handled yet.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatObject", ben)).create().get();
		((EditText) chat.findViewById(R.id.content)).setText("Hi");
		press(chat.findViewById(R.id.send));
		waitFor(() -> SnowDatabase.queryChatMsg(5, b.id, 0).stream().anyMatch(item -> item.status == 0));
	}

	@Test
	public void withNoScreenOpenAMessageShowsInTheStatusBarAndOpensTheChat() throws Exception {
		User a = withIcon(backend.newUser("Ann", 2, 1));
		User b = signIn(withIcon(backend.newUser("Ben", 1, 1)));
		// The controller is kept so that a second start command can be sent later.
		ServiceController<SnowNotificationService> service = startNotifications("phone-of-ben");
		sendMessage(a, b, text("Are you there?"));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) ContextUtil.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
		// Notification ID 1 is where the app shows an incoming message while no screen is open.
		live(() -> notifications.getNotification(1) != null);

		// The saved intent of the notification's PendingIntent opens the chat with the sender,
		// Ann.
		Intent open = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(a.id, ((MessageItem) open.getSerializableExtra("chatObject")).chatObjectID);

		// The restart alarm starts the service again: one status-bar receiver still, and the next sender's chat opens.
		service.startCommand(0, 2);
		assertEquals(1, shadowOf(ContextUtil.getInstance()).getRegisteredReceivers().stream()
				.filter(wrapper -> wrapper.intentFilter.hasAction("com.alrelio.wemission.message")).count());
		User c = withIcon(backend.newUser("Cat", 2, 1));
		sendMessage(c, b, text("Me too"));
		// Notification 1 is replaced, not added to: its intent must now name Cat, and the null
		// check stops the cast from failing while no chat object is saved.
		live(() -> shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent().getSerializableExtra("chatObject") != null
				&& c.id == ((MessageItem) shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent().getSerializableExtra("chatObject")).chatObjectID);
	}

	@Test
	public void aSocketTheServerClosesConnectsAgainAndTheNextMessageArrives() throws Exception {
		User a = withIcon(backend.newUser("Ann", 2, 1));
		User b = signIn(withIcon(backend.newUser("Ben", 1, 1)));
		startNotifications("phone-of-ben");
		sendMessage(a, b, text("One"));
		live(() -> SnowDatabase.queryChatMsg(5, a.id, 0).size() == 1);
		// It arrives well before the service's own next connect, a minute after its start.
		backend.chat.disconnect(b.id);
		sendMessage(a, b, text("Two"));
		// At most 40 rounds of 500 ms looper time and 100 ms sleep, which is 20 s on the clock and
		// so below the service's one-minute reconnect: a delivery seen here comes from the socket
		// reconnecting by itself.
		for (int i = 0; i < 40 && SnowDatabase.queryChatMsg(5, a.id, 0).size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(100);
		}
		assertEquals(2, SnowDatabase.queryChatMsg(5, a.id, 0).size());
	}

	@Test
	public void aNoticeFromTheServiceShowsOnTheMessageTabWithTheServicesIcon() throws Exception {
		User b = signIn(withIcon(backend.newUser("Ben", 1, 1)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onTouch(main.findViewById(R.id.message_tab), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		startNotifications("phone-of-ben");
		// User 3's notice creates a conversation row, which is named WeMission.
		sendMessage(backend.users.get(3), b, notification("m2"));
		live(() -> find(main.getWindow().getDecorView(), MessageListItemView.class) != null);

		assertEquals("WeMission", text(find(main.getWindow().getDecorView(), MessageListItemView.class), R.id.name));
		// User 3's icon is downloaded afterwards, so the test waits for the picture to exist.
		live(() -> SnowMediaUtil.pictureExists(backend.users.get(3).icon, 1));
	}

	@Test
	public void aConversationSwipedOpenIsRemoved() throws Exception {
		User b = signIn(withIcon(backend.newUser("Ben", 1, 1)));
		// A welcome from user 3 is inserted straight into the database, so the list shows one row
		// with no network traffic.
		SnowDatabase.insertChatMessage(UUID.randomUUID().toString(), 5, 3, 3, b.id, 0, "Welcome", Backend.now(), 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onTouch(main.findViewById(R.id.message_tab), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> find(main.getWindow().getDecorView(), MessageListItemView.class) != null);
		MessageListItemView row = find(main.getWindow().getDecorView(), MessageListItemView.class);

		View scroller = row.getChildAt(0);
		// Scrolling the row's first child fully right and then lifting the finger leaves the
		// right-hand remove button shown.
		scroller.scrollTo(scroller.getWidth(), 0);
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(row.isShowRight());
		row.findViewById(R.id.remove).performClick();
		// Removing clears both the database and the list's adapter; the adapter is wrapped because
		// the list view has a header or footer.
		assertEquals(0, SnowDatabase.queryMessage().size());
		assertEquals(0, ((HeaderViewListAdapter) find(main.findViewById(R.id.messageListView), ListView.class).getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void aSecondLoginOfTheSameUserElsewhereSendsTheFirstBackToLogin() throws Exception {
		User a = signIn(withIcon(backend.newUser("Ann", 2, 1)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		startNotifications("phone-1");
		sendMessage(backend.users.get(3), a, text("Welcome"));
		// Waiting for the badge shows that Ann's socket is logged in before the second device
		// appears.
		live(() -> "1".equals(text(main, R.id.new_message)));

		// The notification server is requested with a new session, as a second phone would request
		// it; the reply gives the socket host, port and that session.
		JSONObject server = (JSONObject) post(a, "userservice.svc/getNotificationServer");
		byte[] session = server.getString("SessionID").getBytes(StandardCharsets.UTF_8);
		try (Socket phone2 = new Socket(server.getString("IP"), server.getInt("Port"))) {
			// Login frame: a little-endian int counting the bytes after it, then short 1, Ann's
			// ID, the session's length and bytes, and the device ID "phone-2" after its length 7.
			// With a 24-byte session the prefix is 45 and the frame is 49 bytes.
			phone2.getOutputStream().write(ByteBuffer.allocate(25 + session.length).order(ByteOrder.LITTLE_ENDIAN).putInt(21 + session.length)
					.putShort((short) 1).putInt(a.id).putShort((short) session.length).put(session).putShort((short) 7).put("phone-2".getBytes()).array());
			// live runs inside the try so that the second socket stays open until the kick-out
			// popup shows.
			live(() -> shadowOf(ContextUtil.getInstance()).getLatestPopupWindow() != null);
		}
		View dialog = shadowOf(ContextUtil.getInstance()).getLatestPopupWindow().getContentView();
		assertEquals(main.getString(R.string.kickout), text(dialog, R.id.title));
		// Confirming opens login, finishes the main screen and clears the stored password to an
		// empty string.
		dialog.findViewById(R.id.positive_button).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(ContextUtil.getInstance()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("", SnowUser.getInstance().getPassword());
	}

	@Test
	public void aNotificationArrivingInTheOpenChatOpensTheMissionItNames() throws Exception {
		User b = signIn(withIcon(backend.newUser("Ben", 1, 1)));
		ChatActivity chat = systemChat();
		startNotifications("phone-of-ben");
		sendMessage(backend.users.get(3), b, notification("m2"));
		View list = chat.findViewById(R.id.chat_message_list);
		// The list's first child is its header, so more than one child means the notice row is in.
		live(() -> ((ViewGroup) list).getChildCount() > 1);

		// The notice text is made from the voter's name and the mission title in the JSON, and a
		// click opens the mission it names, m2.
		assertEquals("Ann报名了我的任务:Carry my desk", ((TextView) nth(list, R.id.receiver_notification_content, 0)).getText().toString());
		nth(list, R.id.receiver_notification_layout, 0).performClick();
		Intent mission = shadowOf(chat).getNextStartedActivity();
		assertEquals(MissionDetailActivity.class.getName(), mission.getComponent().getClassName());
		assertEquals("m2", mission.getStringExtra("missionID"));
	}

	@Test
	public void aTopicNoticeSaysWhatWasDoneAndItsReplyAnswersTheComment() throws Exception {
		User b = signIn(withIcon(backend.newUser("Ben", 1, 1)));
		ChatActivity chat = systemChat();
		startNotifications("phone-of-ben");
		// The status notice is sent and awaited before the comment notice, so the rows keep this
		// order: status at 0, comment at 1.
		sendMessage(backend.users.get(3), b, notice(new JSONObject().put("NotificationType", "TopicStatusChangeNotification").put("TopicID", "t1")
				.put("Status", 0).put("Op", 1).put("TopicTitle", "Lost keys")));
		View list = chat.findViewById(R.id.chat_message_list);
		live(() -> ((ViewGroup) list).getChildCount() > 1);
		sendMessage(backend.users.get(3), b, notice(new JSONObject().put("NotificationType", "TopicCommentNotification").put("TopicID", "t1")
				.put("TopicCommentID", "c7").put("CommenterID", 7).put("CommenterIcon", "").put("CommenterGender", 2).put("CommenterName", "Ann")
				.put("TopicContent", "Lost keys").put("Content", "Found them")));
		live(() -> ((ViewGroup) list).getChildCount() > 2);

		assertEquals("我的话题被置顶了:Lost keys", ((TextView) nth(list, R.id.receiver_notification_content, 0)).getText().toString());
		// The comment notice's row offers a reply, and choosing it starts a screen carrying the
		// comment ID c7.
		nth(list, R.id.receiver_notification_layout, 1).performClick();
		choose(chat.getString(R.string.huifu));
		assertEquals("c7", shadowOf(chat).getNextStartedActivity().getStringExtra("topicCommentID"));
	}

	@Test
	public void aMissionSoonToExpireRemindsItsMissionerAsAMessageFromUser1() throws Exception {
		User a = signIn(withIcon(backend.newUser("Ann", 2, 1)));
		Mission books = mission(a, "Return the books");
		// Two hours ahead, 7200 s, so a reminder alarm is due before the mission expires.
		books.expireTime = Backend.now() + 2 * 3600;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm time in milliseconds equals expireTime times 1000, so Backend.now() counts
		// seconds.
		assertEquals(books.expireTime * 1000, alarm.getTriggerAtMs());

		// Firing the alarm stores a reminder as a message from user 1, made of your_mission with
		// the title followed by h3.
		alarms.fireAlarm(alarm);
		waitFor(() -> "1".equals(text(main, R.id.new_message)));
		MessageItem reminder = SnowDatabase.queryMessage().get(0);
		assertEquals(1, reminder.chatObjectID);
		assertEquals(main.getString(R.string.your_mission, "Return the books") + main.getString(R.string.h3), reminder.content);
	}

	/** A user with a head icon, as registering leaves one. */
	private User withIcon(User user) throws Exception {
		// The icon ID is a fresh backend ID whose image is a JPEG, so the app can download it.
		user.icon = Backend.newID();
		backend.images.put(user.icon, jpeg());
		return user;
	}

	/** This device signed in as the user, with a session. */
	private User signIn(User user) {
		SnowUser.getInstance().setAcccount(String.valueOf(user.id));
		// The user's token is replaced by a new ID and stored as the app's password, so any
		// login-again sends that token.
		SnowUser.getInstance().setPassword(user.token = Backend.newID());
		SnowUser.getInstance().setUserID(user.id);
		SnowUser.getInstance().setSchoolID(user.schoolID);
		SnowUser.getInstance().saveUserData();
		SnowDatabase.setUserID(user.id);
		// The session is opened on the backend directly, so no login request is made.
		SnowNet.setSessionID(backend.openSession(user));
		return user;
	}

	/** What the stand-in pushes as user 3 when Ann signs up for the mission: content type 4, a notification JSON. */
	private static byte[] notification(String missionID) throws Exception {
		// MissionID is what a click on the notice opens; the voter fields give the name shown in
		// the text.
		return notice(new JSONObject().put("NotificationType", "VoteMissionNotification").put("MissionID", missionID).put("VoterID", 7)
				.put("VoterIcon", "").put("VoterGender", 2).put("IsVote", 1).put("VoterName", "Ann").put("MissionTitle", "Carry my desk"));
	}

	/** A notification JSON as the stand-in pushes it: content type 4. */
	private static byte[] notice(JSONObject notification) {
		byte[] json = notification.toString().getBytes(StandardCharsets.UTF_8);
		// Short 4, then the byte length of the UTF-8 JSON, then the JSON: a 100-byte JSON gives a
		// 104-byte frame.
		return ByteBuffer.allocate(4 + json.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 4).putShort((short) json.length).put(json).array();
	}

	private static byte[] le(int... shorts) {
		// Two bytes per value; each int is cast to short, so values above 32767 wrap around.
		ByteBuffer buffer = ByteBuffer.allocate(shorts.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int value : shorts) {
			buffer.putShort((short) value);
		}
		return buffer.array();
	}

	/** The chat with the service's notices (user 3), opened as its row in the message list opens it. */
	private static ChatActivity systemChat() {
		MessageItem system = new MessageItem();
		system.chatObjectID = 3;
		system.chatObjectType = 5;
		// contentType 4 with user 3 matches the notices that user 3 pushes.
		system.contentType = 4;
		return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatObject", system)).setup().get();
	}

	/** The device ID the notification socket logs in with, and the service started as a login starts it. */
	private ServiceController<SnowNotificationService> startNotifications(String imei) {
		deviceID(imei);
		// Start ID 1 is the start a login makes; one test later sends 2 for the restart alarm.
		return Robolectric.buildService(SnowNotificationService.class).create().startCommand(0, 1);
	}

	private static void deviceID(String imei) {
		shadowOf((TelephonyManager) ContextUtil.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	/** Runs the app, its socket thread on the clock, until the condition holds (15 s at most). */
	private static void live(Callable<Boolean> condition) throws Exception {
		// 150 rounds give 75 s of looper time and 15 s of real sleep for the socket thread; a
		// condition still false after them ends in AssertionError.
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (condition.call()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("condition not reached");
	}

	/** What the user's other device posts to the stand-in with a session of its own; the reply's Data. */
	private Object post(User user, String path, byte[]... body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + backend.port + "/service/" + path).openConnection();
		// Each call opens a new session for the sender, so its requests never share this device's
		// session.
		connection.setRequestProperty("Cookie", "ASP.NET_SessionId=" + backend.openSession(user));
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			for (byte[] part : body) {
				out.write(part);
			}
		}
		JSONObject reply = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// When Success is false, the whole reply becomes the failure message.
		assertTrue(reply.toString(), reply.getBoolean("Success"));
		return reply.get("Data");
	}

	private void sendMessage(User from, User to, byte[]... body) throws Exception {
		// The path ends with the receiver's ID and a random UUID, so each post is a separate
		// message.
		post(from, "streamservice.svc/SendMessage/" + to.id + "-" + UUID.randomUUID(), body);
	}

	private static byte[] text(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// A leading short 0, the UTF-8 byte length, then the bytes: "Hello [kiss]" is 12 bytes, so
		// its frame is 16.
		return ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).putShort((short) bytes.length).put(bytes).array();
	}

	private static byte[] jpeg() throws Exception {
		// A temp file is written as a JPEG and read back as bytes.
		return Files.readAllBytes(jpeg(File.createTempFile("photo", ".jpg")).toPath());
	}

	/** An AMR-NB file of the given seconds (50 frames of 20 ms each). */
	private static byte[] amr(int seconds) {
		// Six bytes of "#!AMR\n" followed by 13-byte frames of 0x04 and twelve zero bytes; two
		// seconds give 100 frames and 1306 bytes, and the loop fills the buffer exactly because
		// 1300 is a multiple of 13.
		ByteBuffer amr = ByteBuffer.allocate(6 + seconds * 50 * 13).put("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		while (amr.hasRemaining()) {
			amr.put((byte) 0x04).put(new byte[12]);
		}
		return amr.array();
	}

	/** An underway mission of the stand-in, posted by the missioner. */
	private Mission mission(User missioner, String title) throws Exception {
		// The constructor taking a serial and the missioner is not public, so reflection reaches
		// it.
		Constructor<Mission> constructor = Mission.class.getDeclaredConstructor(long.class, User.class);
		constructor.setAccessible(true);
		Mission mission = constructor.newInstance(backend.nextSerial(), missioner);
		mission.title = title;
		mission.createTime = Backend.now();
		// Three days ahead, 259200 s.
		mission.expireTime = Backend.now() + 24 * 3600 * 3;
		backend.missions.add(mission);
		return mission;
	}

	/** The view with this id in the n-th message row of the chat list (after its header). */
	private static View nth(View list, int id, int n) {
		// Child 0 of the list is its header, so row n is child n + 1; only rows that are laid out
		// as children can be found this way.
		return ((ViewGroup) list).getChildAt(n + 1).findViewById(id);
	}
}
