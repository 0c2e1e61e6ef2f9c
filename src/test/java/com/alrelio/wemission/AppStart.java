package com.alrelio.wemission;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alrelio.wemission.main.SplashActivity;

/**
 * Starts the app as Android's launcher does, against the running backend stand-in, and prints the
 * screen it reaches with its visible texts. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Moves the paused main looper two seconds ahead, so that the splash screen's timed posts
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The next screen can start only after the splash's network work answers. The looper is
		// pumped until an activity is started.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		// The screen is built from the started intent itself, so it gets the extras the splash
		// gave it.
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("Screen: " + screen.getSimpleName());
		for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<String>())) {
			System.out.println("  " + text);
		}
	}
}
