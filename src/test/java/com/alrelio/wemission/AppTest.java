package com.alrelio.wemission;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowNotification;
import com.alrelio.wemission.common.SnowUpdate;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.main.MainActivity;

import standin.Backend;
import standin.User;

/**
 * Base of the tests: the backend stand-in running, and the app's own static state (its databases,
 * the signed-in user, the session) opened anew for each test, as a fresh process would have it.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	protected Backend backend;

	@Before
	public void startApp() throws Exception {
		backend = Backend.get();
		// Robolectric can reuse its sandbox between tests. The app's statics would then carry
		// over, so each one is reset here.
		setStatic(SnowDatabase.class, "opened", false);
		setStatic(SnowDatabase.class, "userDB", null);
		setStatic(SnowDatabase.class, "configDB", null);
		// Helpers are reached by their binary name with '$'. A renamed class or field fails here
		// at run time, not at compile time.
		setStatic(Class.forName(SnowDatabase.class.getName() + "$SnowHelper"), "mInstance", null);
		setStatic(Class.forName(SnowDatabase.class.getName() + "$ConfigHelper"), "mInstance", null);
		setStatic(SnowUser.class, "instance", null);
		setStatic(SnowNet.class, "sessionID", null);
		setStatic(MainActivity.class, "running", false);
		// The notification socket thread of an earlier test is closed and ended.
		Field notification = SnowNotification.class.getDeclaredField("instance");
		notification.setAccessible(true);
		SnowNotification previous = (SnowNotification) notification.get(null);
		if (previous != null) {
			previous.uninit();
			// Waits at most 5 s for the old thread. The field is cleared even if the thread is
			// still alive.
			previous.join(5000);
			notification.set(null, null);
		}
		// SnowMediaUtil's folders, made on an earlier test's external storage, are looked up anew.
		for (Field folder : SnowMediaUtil.class.getDeclaredFields()) {
			// Every File field of SnowMediaUtil must be static, because set with a null target
			// works only on statics.
			if (folder.getType() == File.class) {
				folder.setAccessible(true);
				folder.set(null, null);
			}
		}
		// Opened last, after the helper singletons are cleared, so that it builds new ones.
		SnowDatabase.openSnowDatabase();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Signs a new user of the stand-in in on this device, as a stored account and password leave it. */
	protected User signedIn(String name, int gender, int schoolID) throws Exception {
		User user = backend.newUser(name, gender, schoolID);
		// A fresh token serves as the password the app will sign in with. The account is the user
		// id as text.
		user.token = Backend.newID();
		SnowUser.getInstance().setAcccount(String.valueOf(user.id));
		SnowUser.getInstance().setPassword(user.token);
		SnowUser.getInstance().setUserID(user.id);
		SnowUser.getInstance().setSchoolID(schoolID);
		SnowUser.getInstance().saveUserData();
		SnowDatabase.setUserID(user.id);
		return user;
	}

	/** Runs the main looper until the condition holds, while the app's network threads answer (15 s at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 750 rounds with a 20 ms sleep give the 15 s bound. idle() runs only the tasks already
		// due, and the sleep lets the network threads post their answers.
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached in 15 s");
	}

	/** Fetches the config (schools, hint tips) into config.db, as the splash screen does. */
	protected static void syncConfig() throws Exception {
		// The flag is an array so the anonymous handler can set it. Any message counts as done,
		// whatever it says.
		final boolean[] done = { false };
		SnowUpdate.update(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
	}

	/** The menu or dialog shown last. */
	protected static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the entry showing this text in the menu or dialog (IOS7Menu, IOS7Dialog) shown last. */
	protected static void choose(String text) {
		PopupWindow popup = latestPopup();
		// Fails if the last popup was already dismissed, so a stale menu is never tapped.
		assertTrue(popup.isShowing());
		View entry = find(popup.getContentView(), text);
		if (entry == null) {
			throw new AssertionError("nothing on screen shows " + text);
		}
		entry.performClick();
		// A second of looper time for the dismissal and for the posts that follow the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The view showing this text in a view tree. */
	protected static View find(View view, String text) {
		// Depth-first search for the whole text, exactly. The first match wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first view of this type in a view tree. */
	protected static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts a view tree shows, added to texts. */
	protected static List<String> texts(View view, List<String> texts) {
		// A hidden view's whole subtree is skipped, whatever its children's own visibility.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// A TextView with text adds it. An empty TextView adds nothing, since it is no ViewGroup.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	/** The text of the TextView with this id. */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A finger put on a view and lifted. */
	protected static void press(View view) {
		long now = SystemClock.uptimeMillis();
		// Both events share the down time, and the up comes 50 ms later. The point (1,1) lies
		// inside the view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** One of the stand-in's JSON objects (its own org.json, outside the sandbox) as the test's; a negative index counts from the end. */
	protected static JSONObject json(List<?> list, int index) throws Exception {
		return new JSONObject(list.get(index < 0 ? list.size() + index : index).toString());
	}

	/** A small real JPEG (40x30) written to this file, its folders made. */
	protected static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// RGB without alpha, which the JDK's JPEG writer accepts.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}
}
