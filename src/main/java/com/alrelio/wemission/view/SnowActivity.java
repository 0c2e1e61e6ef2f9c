/*
 * Base activity that keeps itself on ContextUtil's activity stack from onCreate to onDestroy and,
 * only between onResume and onPause, listens for the app's error and timeout broadcasts. An error
 * broadcast carries an ErrorCode int and an Arguments JSON array of strings, which become the list
 * handed to SnowUtil.displayHintTips; a timeout shows a fixed tip. Receivers are registered and
 * unregistered in pairs, so a paused screen shows neither.
 */
package com.alrelio.wemission.view;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SnowUtil;

/**
 * Base of every BaseActivity screen: keeps it on ContextUtil's stack while it lives, and while it is
 * in front shows the server's error messages and network timeouts that SnowNet broadcasts.
 */
public abstract class SnowActivity extends Activity {

	private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			List<String> values = new ArrayList<String>();
			try {
				// A missing or malformed Arguments extra is printed and swallowed; the tip still
				// shows, with whatever strings were read before the failure, possibly none.
				JSONArray arguments = new JSONArray(intent.getStringExtra("Arguments"));
				for (int i = 0; i < arguments.length(); i++) {
					values.add(arguments.getString(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			SnowUtil.displayHintTips(intent.getIntExtra("ErrorCode", 0), values);
			// Ends an ordered broadcast here, so receivers below priority 998 never see the same
			// error.
			abortBroadcast();
		}
	};

	private final BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SnowUtil.showTips(SnowActivity.this, R.string.timeout_tips);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContextUtil.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter errorFilter = new IntentFilter("com.alrelio.wemission.ErrorMessage");
		errorFilter.setPriority(998);
		registerReceiver(errorReceiver, errorFilter, ContextUtil.BROADCAST_PERMISSION, null);
		registerReceiver(timeoutReceiver, new IntentFilter("com.alrelio.wemission.TimeoutMessage"), ContextUtil.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(errorReceiver);
		unregisterReceiver(timeoutReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ContextUtil.getInstance().finishActivity(this);
	}
}
