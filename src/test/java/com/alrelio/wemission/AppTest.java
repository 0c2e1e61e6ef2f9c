package com.alrelio.wemission;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;

import android.os.Looper;

import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowNotification;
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
		setStatic(SnowDatabase.class, "opened", false);
		setStatic(SnowDatabase.class, "userDB", null);
		setStatic(SnowDatabase.class, "configDB", null);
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
			previous.join(5000);
			notification.set(null, null);
		}
		// SnowMediaUtil's folders, made on an earlier test's external storage, are looked up anew.
		for (Field folder : SnowMediaUtil.class.getDeclaredFields()) {
			if (folder.getType() == File.class) {
				folder.setAccessible(true);
				folder.set(null, null);
			}
		}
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
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached in 15 s");
	}
}
