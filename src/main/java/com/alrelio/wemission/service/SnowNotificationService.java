/*
 * Background service that keeps calling SnowNotification.connect and turns new local messages into
 * status-bar notifications. Reconnects run on a five-minute timer that starts after one minute,
 * and another reconnect happens each time the service is started. Each start also re-arms a
 * 30-minute wake-up alarm that starts the service again. Ordered "com.alrelio.wemission.message"
 * broadcasts, such as PendingReceiver's, make it post the current user's newest message as
 * notification 1, with the sender's icon downloaded and cached when needed.
 */
package com.alrelio.wemission.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowNotification;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.discover.TopicDetailActivity;
import com.alrelio.wemission.message.MessageItem;
import com.alrelio.wemission.message.NotificationContent;
import com.alrelio.wemission.message.chat.ChatActivity;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;

import java.lang.reflect.Field;

/**
 * 消息通知服务
 */
public class SnowNotificationService extends Service {
	/**
	 * Request code of the alarm PendingIntent that restarts this service.
	 */
	public final static int SNOW_NOTIFICATION_SERVICE_CODE = 1653;
	/**
	 * Read by reflection from the platform's internal R.id.icon, or -1 if the lookup fails, in
	 * which case no notification is posted at all.
	 */
	private static int ICON_ID;
	private AlarmManager alarmManager;
	PendingIntent pendingIntent;
	static {
		Field f;
		try {
			f = Class.forName("com.android.internal.R$id").getField("icon");
			f.setAccessible(true);
			ICON_ID = f.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
			ICON_ID = -1;
		}
	}

	private Handler tcpHandler = new Handler();

	/**
	 * Schedules itself again, so each call starts a loop that reconnects every 300,000 ms (5 min).
	 */
	private void connect() {
		SnowNotification.getInstance().connect();
		tcpHandler.postDelayed(new Runnable() {
			public void run() {
				connect();
			}
		}, 1000 * 60 * 5);
	}

	private BroadcastReceiver receiver;

	private NotificationManager notificationManager;

	private IntentFilter filter;

	@Override
	public void onCreate() {
		SnowDatabase.openSnowDatabase();
		// The first connect comes after one minute; after that, connect repeats itself.
		tcpHandler.postDelayed(new Runnable() {
			public void run() {
				connect();
			}
		}, 1000 * 60);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		receiver = new BroadcastReceiver() {
			@SuppressLint("HandlerLeak")
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the newest message is shown, whichever message set off the broadcast.
				MessageItem messageItem = SnowDatabase.queryRecentlyMessage(SnowUser
						.getInstance().getUserID());
				if (messageItem != null) {
					String nt = null;
					String content;
					if (messageItem.contentType == SnowType.MessageType.NOTIFICATION) {
						nt = NotificationContent.initFromJson(messageItem.content).content;
					} else {
						nt = messageItem.content;
					}
					// Images and voice get a fixed label, notification messages show the content
					// parsed from their JSON, and anything else shows the raw content.
					switch (messageItem.contentType) {
					case SnowType.MessageType.TEXT:
						content = messageItem.content;
						break;
					case SnowType.MessageType.IMAGE:
						content = context.getString(R.string.photos);
						break;
					case SnowType.MessageType.VOICE:
						content = context.getString(R.string.voice);
						break;
					case SnowType.MessageType.NOTIFICATION:
						content = NotificationContent.initFromJson(messageItem.content).content;
						break;
					default:
						content = nt;
						break;
					}
					final Notification notification = new Notification(
							R.drawable.ic_launcher, messageItem.user + ":"
									+ content,
							System.currentTimeMillis());
					notification.defaults = Notification.DEFAULT_SOUND
							| Notification.DEFAULT_VIBRATE;
					// Auto-cancel removes the notification when it is tapped.
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.setLatestEventInfo(context, messageItem.user, content,
									createPenddingIntent(context, messageItem));

					// The notification is posted only after its icon bitmap is set, so without an
					// icon id nothing is shown.
					if (ICON_ID != -1) {
						// A cached picture is used directly; otherwise it is downloaded, saved,
						// and then shown.
						if (SnowMediaUtil.pictureExists(messageItem.icon, 1)) {
							byte[] buff = SnowMediaUtil.getPicture(messageItem.icon, 1);
							Bitmap b = BitmapFactory.decodeByteArray(buff, 0, buff.length);
							notification.contentView.setImageViewBitmap(ICON_ID, b);
							// The fixed id 1 means each new message replaces the previous
							// notification.
							notificationManager.notify(1, notification);
						} else {
							try {
								SnowNet.getHttp("/downloadservice.svc/downloadpicture/"+ messageItem.icon + "-1",
										new Handler() {
											@Override
											public void handleMessage(Message msg) {
												if (msg.what == 200) {
													byte[] buff = (byte[]) msg.obj;
													SnowMediaUtil.savePicture(messageItem.icon, buff, 1);
													Bitmap b = BitmapFactory.decodeByteArray(buff, 0, buff.length);
													notification.contentView.setImageViewBitmap(ICON_ID, b);
													notificationManager.notify(1, notification);
												}
											}
										}, true, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		};

		filter = new IntentFilter("com.alrelio.wemission.message");
		// The priority sets this receiver's place in the ordered broadcast, and the permission
		// limits who may send it.
		filter.setPriority(998);
		registerReceiver(receiver, filter, ContextUtil.BROADCAST_PERMISSION, null);

		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this code; the "flag" extra
		// marks starts that come from the alarm.
		pendingIntent = PendingIntent.getService(this, SNOW_NOTIFICATION_SERVICE_CODE,
				new Intent(this, getClass()).putExtra("flag", 1),
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private PendingIntent createPenddingIntent(Context context, MessageItem messageItem) {
		if (messageItem.contentType == SnowType.MessageType.NOTIFICATION) {
			NotificationContent nc = NotificationContent.initFromJson(messageItem.content);
			Intent intent = null;
			// Types containing "Mission" open mission detail; every other type opens topic detail
			// with the same id.
			if (nc.type.contains("Mission")) {
				intent = new Intent(context, MissionDetailActivity.class).putExtra("missionID", nc.id);
			} else {
				intent = new Intent(context, TopicDetailActivity.class).putExtra("topicID", nc.id);
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity
			// and overwrites its extras, so only the latest message's extras remain.
			return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			return PendingIntent.getActivity(context, 0, new Intent(context, ChatActivity.class).putExtra("chatObject", messageItem), PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On the first start, or after the connection has died, it calls init and starts the
		// reconnect loop; otherwise it only reconnects.
		if (!SnowNotification.getInstance().isAlive()) {
			SnowNotification.getInstance().init();
			connect();
		} else {
			SnowNotification.getInstance().connect();
		}
		// Cancelling first keeps a single alarm, pushed 1,800,000 ms (30 min) ahead on each start.
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 30, pendingIntent);
		// Asks the system to recreate the service and redeliver the last intent if it is killed.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// Starts itself again as soon as it is destroyed.
		startService(new Intent(this, SnowNotificationService.class));
	}
}
