/*
 * Builds a reminder from a PendingMission in the broadcast intent, with wording that depends on
 * how soon the mission expires. It stores the reminder in the local database as a notification
 * message from chat user 1. Then it sends the ordered "com.alrelio.wemission.message" broadcast
 * that SnowNotificationService listens for. If user 1's icon is not stored yet, the name and icon
 * are fetched first, and the broadcast is sent only when that fetch returns 200.
 */
package com.alrelio.wemission.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.protocol.PendingMission;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingReceiver extends BroadcastReceiver{
	@Override
	@SuppressLint("HandlerLeak")
	public void onReceive(Context context, Intent intent) {
		final PendingMission pendingMission = (PendingMission)intent.getSerializableExtra("pendingMission");
		Log.i("fdfdsfdsfs", "dsgfdsfdsfds");
		String expireInfo = "";
		if(pendingMission != null){
			long now = System.currentTimeMillis();
			// ExpireTime is in seconds and the thresholds are in ms: 1080*10000 is 10,800,000 (3
			// h) and 1440*60*1000 is 86,400,000 (24 h). For example, 2 h left gives 7,200,000,
			// which picks h3; more than 24 h leaves the suffix empty.
			if(pendingMission.ExpireTime * 1000D - now <= 0){
				expireInfo = context.getString(R.string.h0);
			}else if(pendingMission.ExpireTime * 1000D - now <= 1080 * 10000){
				expireInfo = context.getString(R.string.h3);
			}else if(pendingMission.ExpireTime * 1000D - now <= 1440 * 60 * 1000){
				expireInfo = context.getString(R.string.h24);
			}
			
			JSONObject data = new JSONObject();
			
			try {
				data.put("id", pendingMission.MissionID);
				// The expiry suffix is added to the format string before the mission title is put
				// in.
				data.put("content", String.format(context.getString(R.string.your_mission)+expireInfo, pendingMission.MissionTitle));
				data.put("NotificationType", "PenddingMissionNotification");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The timestamp is stored in seconds.
			SnowDatabase.insertChatMessage(UUID.randomUUID().toString(), SnowType.ChatObjectType.USER, 1, 1, SnowUser.getInstance().getUserID(), SnowType.MessageType.NOTIFICATION, data.toString(), now / 1000, 1);
			
			final Intent messageIntent = new Intent("com.alrelio.wemission.message");
			// Without user 1's icon the notification would lack a picture, so the icon is loaded
			// before the broadcast goes out.
			if(SnowDatabase.queryUserIcon(1) != null){
				context.sendOrderedBroadcast(messageIntent, ContextUtil.BROADCAST_PERMISSION);
			}else{
				SnowUtil.getUserNameAndIcon("1", new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what == 200){
							context.sendOrderedBroadcast(messageIntent, ContextUtil.BROADCAST_PERMISSION);
						}
					}
				});
			}
		}
	}
}
