/*
 * Runs the app's four-tab main screen, schedules reminders for pending missions, and reacts to
 * message and kick-out broadcasts. onCreate inflates the layout and registers the activity with
 * ContextUtil. It then calls init to wire the tabs and receivers, and alarmMission to fetch
 * pending missions. Touching a tab creates its fragment on first use, slides bgView from fromX to
 * toX and recolors the tabs. Only when that slide ends does onAnimationEnd call replaceFragment,
 * which hides the other fragments and shows the chosen one. messageReceiver is registered only
 * between onResume and onPause, while kickoutReceiver lives from init until onDestroy.
 */
package com.alrelio.wemission.main;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrolix.view.IOS7Dialog;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowNotification;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.compatible.miui6.ImmersedStatusBar;
import com.alrelio.wemission.discover.DiscoverActivity;
import com.alrelio.wemission.message.MessageFragment;
import com.alrelio.wemission.mission.HomeActivity;
import com.alrelio.wemission.personal.MyProfileFragment;
import com.alrelio.wemission.protocol.PendingMission;
import com.alrelio.wemission.view.SnowLine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnTouchListener, Animation.AnimationListener {

	public static MainActivity instance;
	private static final long ZERO_MILLIS = 0;
	/**
	 * Both values are in milliseconds: 3,600,000 ms is one hour, so DAY_MILLIS is 86,400,000 and
	 * THREE_HOURS_MILLIS is 10,800,000. The int products stay below Integer.MAX_VALUE before being
	 * widened to long.
	 */
	private static final long DAY_MILLIS = 3600000 * 24;
	private static final long THREE_HOURS_MILLIS = 3600000 * 3;
	public boolean isImmersedStatusBar;
	private View contentView;
	/**
	 * Set true in onCreate and false on the back key and in onDestroy; isRunning exposes it
	 * statically.
	 */
	private static boolean running = false;
	private RelativeLayout missionTab, discoverTab, messageTab, meTab;
	private List<RelativeLayout> tabs;
	private FragmentManager fragmentManager;
	private Fragment currentFragment, missionFragment, discoverFragment, messageFragment, meFragment, nextFragment;
	/**
	 * fromX is the x offset where bgView ended after the last slide, and toX is the next target;
	 * both are whole multiples of kTabBarWidth.
	 */
	private int screenWidth, kTabBarWidth, kTabBarHeight, fromX, toX;
	private TextView bgView, newMessageView;
	private AlarmManager alarmManager;
	private BroadcastReceiver messageReceiver, kickoutReceiver, errorReceiver;
	private Vibrator vibrator;
	/**
	 * Vibrator patterns start with a wait, so this is off 300 ms, on 200, off 300, on 200; callers
	 * pass repeat -1, so it plays once.
	 */
	private static final long[] pattern = { 300, 200, 300, 200 };

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
		ContextUtil.getInstance().addActivity(this);
		this.setContentView(contentView);
		isImmersedStatusBar = ImmersedStatusBar.openImmersedStatusBar(this, false);
		running = true;
		init();
		alarmMission();
	}

	@SuppressLint("HandlerLeak")
	private void alarmMission() {
		try {
			// The request completes asynchronously into this Handler, which treats msg.what 200 as
			// success with a JSONArray of missions in msg.obj.
			SnowNet.getHttp("missionservice.svc/getPendingMissionList", new Handler() {
				@SuppressLint("SimpleDateFormat")
				public void handleMessage(Message msg) {
					if (msg.what == 200) {
						List<PendingMission> lists = SimpleJsonUtil.jsonArrayToList((JSONArray) msg.obj, PendingMission.class);
						if (lists != null) {
							long currentTime = System.currentTimeMillis();
							for (PendingMission pendingMission : lists) {
								// Using the mission's hashCode as the request code gives each
								// mission its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes
								// its extra. Cancelling before set therefore reschedules an alarm
								// instead of stacking a second one.
								PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, pendingMission.hashCode(), new Intent(
										"com.alrelio.wemission.service.PendingReceiver").putExtra("pendingMission", pendingMission), PendingIntent.FLAG_UPDATE_CURRENT);
								// ExpireTime is in seconds, hence the factor 1000. Example: expiry
								// 30 hours away fires 6 hours from now (expiry minus a day), 5
								// hours away fires in 2 hours, and 1 hour away fires at expiry. An
								// already expired mission stays cancelled with no new alarm.
								alarmManager.cancel(pendingIntent);
								// remind one day, three hours, or right at expiry depending on time left
								if ((long) (pendingMission.ExpireTime * 1000.0) - currentTime >= DAY_MILLIS)
									alarmManager.set(AlarmManager.RTC_WAKEUP, (long) (pendingMission.ExpireTime * 1000.0) - DAY_MILLIS, pendingIntent);
								else if ((long) (pendingMission.ExpireTime * 1000.0) - currentTime >= THREE_HOURS_MILLIS)
									alarmManager.set(AlarmManager.RTC_WAKEUP, (long) (pendingMission.ExpireTime * 1000.0) - THREE_HOURS_MILLIS, pendingIntent);
								else if ((long) (pendingMission.ExpireTime * 1000.0) - currentTime < THREE_HOURS_MILLIS && (long) (pendingMission.ExpireTime * 1000.0) - currentTime >= ZERO_MILLIS)
									alarmManager.set(AlarmManager.RTC_WAKEUP, (long) (pendingMission.ExpireTime * 1000.0) - ZERO_MILLIS, pendingIntent);
							}
						}
					}
				}
			}, false, false);
		} catch (Exception e) {
			// If the request cannot be started, the error is only printed and no alarms are
			// scheduled.
			e.printStackTrace();
		}
	}

	@SuppressLint({ "Recycle", "InlinedApi" })
	private void init() {
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		kTabBarHeight = getResources().getDimensionPixelSize(R.dimen.k_tabBar_height);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Each tab gets a quarter of the screen width. On a 1080 px screen that is 270, so the
		// highlight stops at 0, 270, 540 or 810.
		kTabBarWidth = screenWidth / 4;
		bgView = (TextView) findViewById(R.id.bg);
		ViewGroup.LayoutParams params = bgView.getLayoutParams();
		params.width = kTabBarWidth;
		params.height = kTabBarHeight;
		bgView.setLayoutParams(params);

		fragmentManager = getSupportFragmentManager();

		tabs = new ArrayList<RelativeLayout>();

		missionTab = (RelativeLayout) findViewById(R.id.mission_tab);
		newMessageView = (TextView) findViewById(R.id.new_message);
		SnowLine missionIcon = (SnowLine) missionTab.findViewById(R.id.mission_icon);
		TextView missionText = (TextView) missionTab.findViewById(R.id.mission_text);
		// The tag keeps the icon at index 0 and the label at index 1. onTouch casts them back in
		// that order to recolor any tab without looking views up again.
		missionTab.setTag(new View[] { missionIcon, missionText });
		missionTab.setOnTouchListener(this);
		tabs.add(missionTab);

		discoverTab = (RelativeLayout) findViewById(R.id.discover_tab);
		SnowLine discoverIcon = (SnowLine) discoverTab.findViewById(R.id.discover_icon);
		TextView discoverText = (TextView) discoverTab.findViewById(R.id.discover_text);
		discoverTab.setTag(new View[] { discoverIcon, discoverText });
		discoverTab.setOnTouchListener(this);
		tabs.add(discoverTab);

		messageTab = (RelativeLayout) findViewById(R.id.message_tab);
		SnowLine messageIcon = (SnowLine) messageTab.findViewById(R.id.message_icon);
		TextView messageText = (TextView) messageTab.findViewById(R.id.message_text);
		messageTab.setTag(new View[] { messageIcon, messageText });
		messageTab.setOnTouchListener(this);
		tabs.add(messageTab);

		meTab = (RelativeLayout) findViewById(R.id.me_tab);
		SnowLine meIcon = (SnowLine) meTab.findViewById(R.id.me_icon);
		TextView meText = (TextView) meTab.findViewById(R.id.me_text);
		meTab.setTag(new View[] { meIcon, meText });
		meTab.setOnTouchListener(this);
		tabs.add(meTab);

		// A synthetic ACTION_UP selects the mission tab at startup. It creates the HomeActivity
		// fragment and runs a 0-to-0 slide whose end shows it.
		onTouch(missionTab, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

		// The message broadcast is ordered, so abortBroadcast stops lower-priority receivers from
		// getting it. An account-bind notice only stores the email with status 2. Any other
		// content vibrates and refreshes the unread badge.
		messageReceiver = new BroadcastReceiver() {
			@SuppressLint("HandlerLeak")
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					JSONObject jsonObject = new JSONObject(intent.getStringExtra("content"));

					if ("AccountBindNotification".equals(jsonObject.opt("NotificationType"))) {
						String account = jsonObject.optString("Account");

						// optString yields an empty string when Account is absent, so this check
						// is what prevents an empty email from being saved.
						if (null != account && !"".equals(account)) {
							SnowUser.getInstance().setEmail(account);
							SnowUser.getInstance().setEmailStatus(2);
						}

						abortBroadcast();
					} else {
						vibrator.vibrate(pattern, -1);
						updateNewMessageView();
						abortBroadcast();
					}
				} catch (final Exception e) {
					vibrator.vibrate(pattern, -1);
					updateNewMessageView();
					abortBroadcast();
				}
			}
		};

		kickoutReceiver = new BroadcastReceiver() {
			@SuppressLint("HandlerLeak")
			@Override
			public void onReceive(Context context, Intent intent) {
				// The keyboard is hidden on whichever activity is on top, because the dialog is
				// shown there rather than on this activity.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(ContextUtil.getInstance().currentActivity().getWindow().getDecorView().getWindowToken(), 0);
				IOS7Dialog dialog = new IOS7Dialog(ContextUtil.getInstance().currentActivity(), IOS7Dialog.STYLE_PROMOT);
				dialog.setTitle(getString(R.string.kickout));
				// Because the dialog is not cancelable, only the positive button ends it. That
				// button clears the saved password, stops notifications and finishes every tracked
				// activity. It then starts LoginActivity with FLAG_ACTIVITY_NEW_TASK, since it is
				// launched from ContextUtil's context rather than from an activity.
				dialog.setCancelable(false);
				dialog.setDialogListener(new IOS7Dialog.DialogListener() {
					public void onPositiveButtonClick() {
						SnowUser.getInstance().setPassword("");
						SnowNotification.getInstance().uninit();
						ContextUtil.getInstance().finishAllActivity();
						ContextUtil.getInstance().startActivity(new Intent(ContextUtil.getInstance(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}

					public void onNegativeButtonClick() {
					}

					public void onCancelable() {
					}
				});
				dialog.show();
			}
		};
		IntentFilter filter = new IntentFilter("com.alrelio.wemission.kickout");
		filter.setPriority(999);
		// Only senders holding ContextUtil.BROADCAST_PERMISSION can reach this receiver; priority
		// 999 puts it ahead of lower-priority ordered receivers.
		registerReceiver(kickoutReceiver, filter, ContextUtil.BROADCAST_PERMISSION, null);

		IntentFilter errorFilter = new IntentFilter("com.alrelio.wemission.ErrorMessage");
		errorFilter.setPriority(997);

		// Sets the badge from the database's unread count at startup.
		updateNewMessageView();
	}

	/**
	 * Each of the four fragments is added once and then kept. Switching hides the others and shows
	 * the target, so each keeps its state. The null checks cover tabs whose fragment has not been
	 * created yet. Asking for the fragment already current does nothing, and the final else branch
	 * is the me tab.
	 */
	private void replaceFragment(Fragment fragment) {
		if (!fragment.equals(currentFragment)) {
			if (fragment.equals(missionFragment)) {
				if (discoverFragment != null) fragmentManager.beginTransaction().hide(discoverFragment).commit();
				if (messageFragment != null) fragmentManager.beginTransaction().hide(messageFragment).commit();
				if (meFragment != null) fragmentManager.beginTransaction().hide(meFragment).commit();
			} else if (fragment.equals(discoverFragment)) {
				if (missionFragment != null) fragmentManager.beginTransaction().hide(missionFragment).commit();
				if (messageFragment != null) fragmentManager.beginTransaction().hide(messageFragment).commit();
				if (meFragment != null) fragmentManager.beginTransaction().hide(meFragment).commit();
			} else if (fragment.equals(messageFragment)) {
				if (discoverFragment != null) fragmentManager.beginTransaction().hide(discoverFragment).commit();
				if (missionFragment != null) fragmentManager.beginTransaction().hide(missionFragment).commit();
				if (meFragment != null) fragmentManager.beginTransaction().hide(meFragment).commit();
			} else {
				if (discoverFragment != null) fragmentManager.beginTransaction().hide(discoverFragment).commit();
				if (messageFragment != null) fragmentManager.beginTransaction().hide(messageFragment).commit();
				if (missionFragment != null) fragmentManager.beginTransaction().hide(missionFragment).commit();
			}
			fragmentManager.beginTransaction().show(fragment).commit();
			currentFragment = fragment;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP selects a tab. Both branches return false, so the event is not consumed
		// and the view's own handling still runs.
		if (event.getAction() == MotionEvent.ACTION_UP) {

			// Identity against the four tab fields picks the fragment, creating it and adding it
			// to R.id.container on first touch. The switch below then uses the view id to pick the
			// slide target.
			if (v.equals(missionTab)) {
				if (missionFragment == null) {
					missionFragment = new HomeActivity();
					fragmentManager.beginTransaction().add(R.id.container, missionFragment).commit();
				}
				nextFragment = missionFragment;
			} else if (v.equals(discoverTab)) {
				if (discoverFragment == null) {
					discoverFragment = new DiscoverActivity();
					fragmentManager.beginTransaction().add(R.id.container, discoverFragment).commit();
				}
				nextFragment = discoverFragment;
			} else if (v.equals(messageTab)) {
				if (messageFragment == null) {
					messageFragment = new MessageFragment();
					fragmentManager.beginTransaction().add(R.id.container, messageFragment).commit();
				}
				nextFragment = messageFragment;
			} else if (v.equals(meTab)) {
				if (meFragment == null) {
					meFragment = new MyProfileFragment();
					fragmentManager.beginTransaction().add(R.id.container, meFragment).commit();
				}
				nextFragment = meFragment;
			}

			// Example: with kTabBarWidth 270, the message tab gives toX 540.
			switch (v.getId()) {
			case R.id.mission_tab:
				toX = kTabBarWidth * 0;
				break;
			case R.id.discover_tab:
				toX = kTabBarWidth * 1;
				break;
			case R.id.message_tab:
				toX = kTabBarWidth * 2;
				break;
			case R.id.me_tab:
				toX = kTabBarWidth * 3;
				break;
			}

			AnimationSet animationSet = new AnimationSet(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(150);
			// Offsets are absolute pixels along x with no vertical movement. bgView's layout
			// position never changes, and fillAfter keeps it drawn at toX, which is why fromX must
			// track the last target.
			Animation animation = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0);
			animationSet.addAnimation(animation);
			// fromX is updated now rather than when the slide ends, so a quick second tap starts
			// from this slide's target.
			fromX = toX;
			// The fragment switch is deferred to onAnimationEnd, which reads the shared
			// nextFragment field. The tab touched last decides what is finally shown.
			animationSet.setAnimationListener(this);
			View[] views = (View[]) v.getTag();
			SnowLine iconView = (SnowLine) views[0];
			iconView.setSnowLineIconColor(getResources().getColor(R.color.white_color));
			TextView textView = (TextView) views[1];
			textView.setTextColor(getResources().getColor(R.color.white_color));
			// Every tab other than the touched one is reset to dark gray, leaving exactly one
			// white tab.
			for (RelativeLayout tab : tabs) {
				if (!tab.equals(v)) {
					View[] vs = (View[]) tab.getTag();
					SnowLine iv = (SnowLine) vs[0];
					iv.setSnowLineIconColor(getResources().getColor(R.color.drak_gray_color));
					TextView tv = (TextView) vs[1];
					tv.setTextColor(getResources().getColor(R.color.drak_gray_color));
				}
			}
			bgView.startAnimation(animationSet);
			return false;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key finishes the activity outright with a fade instead of the default back
		// handling, and clears running before onDestroy runs.
		boolean sys = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			running = false;
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			sys = true;
		} else
			sys = super.onKeyUp(keyCode, event);
		return sys;
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("com.alrelio.wemission.message");
		filter.setPriority(999);// orderly
		// Registration is repeated on each resume and undone in onPause, so while paused this
		// receiver neither vibrates nor aborts message broadcasts.
		registerReceiver(messageReceiver, filter, ContextUtil.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// User data is saved before the kick-out receiver is unregistered and the activity is
		// removed from ContextUtil's list.
		SnowUser.getInstance().saveUserData();
		unregisterReceiver(kickoutReceiver);
		ContextUtil.getInstance().finishActivity(this);
		running = false;
	}

	public static final boolean isRunning() {
		return running;
	}

	/**
	 * A zero count hides the badge. Otherwise the badge shows the count, and the message list is
	 * refreshed if that tab is current. Any exception is printed and swallowed, leaving the badge
	 * as it was.
	 */
	public void updateNewMessageView() {
		try {
			int unreadCount = SnowDatabase.getUnreadCountMessage();
			newMessageView.setText(unreadCount + "");
			if (unreadCount == 0) newMessageView.setVisibility(View.GONE);
			else {
				newMessageView.setVisibility(View.VISIBLE);
				if (messageFragment.equals(currentFragment)) ((MessageFragment) messageFragment).notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The fragment swap happens only after the highlight has finished sliding.
		replaceFragment(nextFragment);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request code 2 carries the chosen school; it is stored in HomeActivity's
		// static schoolID, defaulting to 0 when the extra is missing.
		if (requestCode == 2 && data != null) {
			HomeActivity.schoolID = data.getIntExtra("schoolID", 0);
		}
	}
}
