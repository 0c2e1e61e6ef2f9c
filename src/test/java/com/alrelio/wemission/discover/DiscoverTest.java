/*
 * Robolectric tests of the discover tab, the finished-missions list and the people-nearby list,
 * run against the in-JVM Backend. Each test seeds users or missions directly into the backend,
 * builds a screen and lets the app's network threads answer through waitFor. It then checks row
 * texts and the extras of the intent that a tap starts.
 */
package com.alrelio.wemission.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.main.MainActivity;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;
import com.alrelio.wemission.personal.UserDetailActivity;

import standin.Backend;
import standin.Mission;
import standin.User;

public class DiscoverTest extends AppTest {

	/** The adapter of a list's rows, without its header and footer. */
	static ListAdapter rows(ListView list) {
		// Throws ClassCastException unless the list has a header or footer, which is what makes
		// ListView wrap its adapter in HeaderViewListAdapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void theDiscoverTabCountsAndLeadsToRecentlyFinishedMissions() throws Exception {
		User ann = signedIn("Ann", 2, 4);
		User bob = backend.newUser("Bob", 1, 4);
		Mission mission = new Mission(backend.nextSerial(), bob);
		mission.title = "Carry a desk upstairs";
		mission.createTime = Backend.now() - 3600;
		mission.expireTime = Backend.now() + 3600;
		// Ann has voted and was selected, so the finished mission's row names her as the one who
		// finished it.
		mission.votes.put(ann.id, new long[] { Backend.now(), backend.nextSerial() });
		mission.selectedVoters.add(ann.id);
		mission.status = Mission.FINISHED;
		mission.finishedTime = Backend.now();
		mission.finishedSerial = backend.nextSerial();
		backend.missions.add(mission);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.discover_tab).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Expected counts come from the backend's whole collections, since one backend serves
		// every test and earlier tests leave missions and users behind. With only this test's
		// data, both counts are 1, giving "1 missions completed" and "1 schoolmates".
		int finished = 0, schoolmates = 0;
		for (Mission each : backend.missions) {
			finished += each.status == Mission.FINISHED ? 1 : 0;
		}
		for (User each : backend.users.values()) {
			schoolmates += each.schoolID == 4 && each != ann ? 1 : 0;
		}
		String expected = finished + " missions completed";
		waitFor(() -> expected.equals(text(main.getWindow().getDecorView(), R.id.hint3)));
		assertEquals(backend.forum.topics.size() + " topics", text(main.getWindow().getDecorView(), R.id.hint));
		assertEquals(schoolmates + " schoolmates", text(main.getWindow().getDecorView(), R.id.hint2));

		main.findViewById(R.id.mission_news).performClick();
		Intent news = shadowOf(main).getNextStartedActivity();
		// The count travels in the intent, so the news screen's header is asserted right after
		// setup without waiting.
		assertEquals(finished, news.getIntExtra("CompletedMissionCount", -1));
		MissionNewsActivity screen = Robolectric.buildActivity(MissionNewsActivity.class, news).setup().get();
		assertEquals(expected, text(screen.getWindow().getDecorView(), R.id.completed));
		ListView list = find(screen.getWindow().getDecorView(), ListView.class);
		waitFor(() -> rows(list).getCount() > 0);
		View row = rows(list).getView(0, null, list);
		assertEquals("Carry a desk upstairs", text(row, R.id.title));
		assertTrue(text(row, R.id.content).startsWith("Finished by Ann, "));
		row.performClick();
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(MissionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(mission.id, detail.getStringExtra("missionID"));
	}

	@Test
	public void theDiscoverCountsComingAfterTheMainScreenClosedAreDropped() throws Exception {
		signedIn("Ann", 2, 4);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// the stand-in's forum, which the counts read, holds the reply back until the screen is gone
		synchronized (backend.forum) {
			main.get().findViewById(R.id.discover_tab).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The main screen is destroyed while the backend still holds the reply.
			main.pause().stop().destroy();
		}
		// Once the lock is released the reply arrives; the sleep lets it reach the main looper and
		// idle delivers it, so the test passes as long as handling it after destroy throws
		// nothing.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void peopleNearbyComeNearestFirstTenAPageAndOpenTheirProfile() throws Exception {
		signedIn("Ann", 2, 1);
		List<User> near = new ArrayList<User>();
		// Counting down and inserting at the front leaves near.get(i) as "Near i", 0.001 degrees
		// of longitude east per step. At latitude 25 one step is about 111.3 km x 0.001 x cos 25°
		// ≈ 0.10 km, which is what row 1 shows.
		for (int i = 11; i >= 0; i--) {
			User user = backend.newUser("Near " + i, 1, 1);
			user.longitude = 101.500 + i * 0.001;
			user.latitude = 25.000;
			user.lastLoginTime = Backend.now();
			near.add(0, user);
		}
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(101.500);
		fix.setLatitude(25.000);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Ann's last known GPS fix is exactly where Near 0 stands, so distances grow with the
		// index.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		NearActivity screen = Robolectric.buildActivity(NearActivity.class, new Intent().putExtra("LastJoinUserID", 0)).setup().get();
		ListView list = find(screen.getWindow().getDecorView(), ListView.class);
		// The first page holds 10 rows, Near 0 to Near 9, nearest first.
		waitFor(() -> rows(list).getCount() == 10);
		for (int i = 0; i < 10; i++) {
			assertEquals(near.get(i).name, text(rows(list).getView(i, null, list), R.id.name));
		}
		assertEquals("0.10 km", text(rows(list).getView(1, null, list), R.id.distance));
		// The next page brings the two farthest users, Near 10 and Near 11.
		screen.onLoadMore();
		waitFor(() -> rows(list).getCount() > 10);
		assertEquals("Near 10", text(rows(list).getView(10, null, list), R.id.name));
		assertEquals("Near 11", text(rows(list).getView(11, null, list), R.id.name));

		rows(list).getView(1, null, list).performClick();
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(near.get(1).id, profile.getIntExtra("userID", 0));
	}
}
