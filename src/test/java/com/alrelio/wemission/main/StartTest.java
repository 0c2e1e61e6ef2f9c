/*
 * Launches the app through the splash screen and checks where it routes: to the guide on a first
 * run, to login without a stored password, to the main screen with one, and to an update offer
 * first when the backend announces a newer version. It also checks that launching stores the
 * announced config in the local database. launch drives the splash screen and returns, consuming
 * it, the first intent the splash starts.
 */
package com.alrelio.wemission.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowUpdate;
import com.alrelio.wemission.personal.UpdateActivity;

public class StartTest extends AppTest {

	/** Starts the app as the launcher does and returns the screen it routes to. */
	private Intent launch() throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The main looper's clock moves on two seconds so that the splash's delayed posts run; the
		// wait that follows lets network replies land.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The wait only peeks, so the intent stays queued for getNextStartedActivity to return.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsTheGuideWhoseLastPageLeadsToRegistering() throws Exception {
		Intent next = launch();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// The register button is on the guide's last page, so the pager is moved there and the
		// looper idled for the change to take effect.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		guide.findViewById(R.id.register).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutAStoredPasswordTheLoginOpens() throws Exception {
		// After this call the guide is skipped and the route depends on the stored password, as
		// this test and the next two show.
		SnowUpdate.setSoftwareFirstRun();
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void aStoredPasswordOpensTheMainScreen() throws Exception {
		SnowUpdate.setSoftwareFirstRun();
		signedIn("Ann", 2, 1);
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void aNewerVersionIsOfferedFirstAndLeavingItResumesTheRoute() throws Exception {
		SnowUpdate.setSoftwareFirstRun();
		// Version code 2 makes the backend announce a newer version than the app's, so the splash
		// starts the update screen for a result before routing.
		backend.resources.announcedVersionCode = 2;
		backend.resources.announcedVersionName = "2.0";
		try {
			final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
			Intent update = shadowOf(splash).getNextStartedActivityForResult().intent;
			assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
			assertNotNull(update.getSerializableExtra("version"));

			// Cancelling the update resumes the usual route, which is login when no password is
			// stored.
			shadowOf(splash).receiveResult(update, Activity.RESULT_CANCELED, null);
			assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Done in finally so the announced version goes back to 0 even when an assertion
			// fails.
			backend.resources.announcedVersionCode = 0;
		}
	}

	@Test
	public void theAnnouncedConfigLandsInConfigDb() throws Exception {
		launch();
		// These values come from the config the backend announces; hint tip 13 is the bare "%s"
		// format.
		assertEquals("Riverside University", SnowDatabase.QuerySchoolName(1));
		assertEquals("Coast Province", SnowDatabase.queryProvinceName(2));
		assertEquals("%s", SnowDatabase.getHintTips(13));
	}
}
