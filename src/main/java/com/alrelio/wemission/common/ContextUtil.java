package com.alrelio.wemission.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Stack;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.alrelio.wemission.view.ExceptionActivity;
import com.baidu.location.BDLocation;

/**
 * The Application: the app-wide Context, the stack of open screens and the values the login and
 * publish replies leave behind.
 */
public class ContextUtil extends Application {

	/**
	 * Set in onCreate; it is null before the Application is created.
	 */
	private static ContextUtil instance;

	/** Held by this app alone (a signature permission): its broadcasts go only to its own receivers and come only from it. */
	public static final String BROADCAST_PERMISSION = "com.alrelio.wemission.permission.BROADCAST";

	/**
	 * Screens in the order they were added. currentActivity returns the last one and throws
	 * NoSuchElementException while the stack is empty.
	 */
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public BDLocation location;
	public int publishMissionCount;
	public double lastPostMissionTime;

	public static ContextUtil getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		// Set first: SnowNet, SnowMediaUtil and SnowType read it in their static initialisers.
		instance = this;
		super.onCreate();
		SnowDatabase.openSnowDatabase();
		// A crash opens ExceptionActivity, which offers to send the trace; this process then ends.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				startActivity(new Intent(ContextUtil.this, ExceptionActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra(ExceptionActivity.EXCEPTION, trace.toString()));
				Process.killProcess(Process.myPid());
			}
		});
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public Activity currentActivity() {
		return activityStack.lastElement();
	}

	/**
	 * A null argument is ignored. If a screen was added twice, remove drops only its first
	 * occurrence.
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			activity.finish();
		}
	}

	public void finishAllActivity() {
		for (Activity activity : activityStack) {
			activity.finish();
		}
		// Cleared after the loop rather than removed inside it, which would throw
		// ConcurrentModificationException during the for-each.
		activityStack.clear();
	}
}
