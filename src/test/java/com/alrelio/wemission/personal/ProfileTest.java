/*
 * Robolectric tests of the personal profile screens: the "me" tab of MainActivity and
 * UserDetailActivity opened for another user. Each test seeds the shared backend with users,
 * photos and missions, builds the screen, then polls with waitFor until the loaded data reaches
 * the views before it asserts. meTab and profile open the screens the way the app does, after
 * signedIn has made a current user. Name edits go through InputActivity, and the test hands its
 * result back to the main screen with receiveResult.
 */
package com.alrelio.wemission.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.main.MainActivity;
import com.alrelio.wemission.message.MessageItem;
import com.alrelio.wemission.message.chat.ChatActivity;
import com.alrelio.wemission.view.InputActivity;

import standin.Backend;
import standin.Mission;
import standin.User;

public class ProfileTest extends AppTest {

	/** The main screen with the "me" tab chosen, as the user taps it. */
	static MainActivity meTab(ActivityController<MainActivity> controller) throws Exception {
		MainActivity main = controller.get();
		main.findViewById(R.id.me_tab).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return main;
	}

	/** A user's profile, opened as the app opens it with the user's id. */
	static UserDetailActivity profile(User user) {
		// The user's id travels as the "userID" extra. setup() runs create, start and resume, so
		// the screen has begun its load before it is returned.
		return Robolectric.buildActivity(UserDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("userID", user.id)).setup().get();
	}

	@Test
	public void theMeTabShowsMyProfile() throws Exception {
		User me = signedIn("Ann", 2, 1);
		me.personalWords = "Happy to help";
		me.publishedMissionCount = 3;
		me.dynamicCount = 1;
		me.recentlyDynamicType = 4;
		me.recentlyDynamicContent = "First day on campus";
		// This is two minutes before the backend's clock, so the post date below reads 2 followed
		// by the minute suffix.
		me.recentlyDynamicTime = Backend.now() - 120;
		backend.dynamics.addPhoto(me, Backend.newID(), "lake");
		backend.dynamics.addPhoto(me, Backend.newID(), "library");

		// the school names the splash screen loads
		syncConfig();

		final MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup());
		// The profile fills in after a reply arrives. Waiting for the name first makes the later
		// reads see a filled screen.
		waitFor(() -> "Ann".equals(text(main, R.id.name)));
		assertEquals("Happy to help", text(main, R.id.personal_words));
		assertEquals("Riverside University", text(main, R.id.school_name));
		assertEquals(String.valueOf(me.id), text(main, R.id.wemission_id));
		assertEquals("3", text(main, R.id.post_mission_count));
		assertEquals("First day on campus", text(main, R.id.personal_dynamic_content));
		// The 120 seconds elapsed are shown as whole minutes: "2" followed by the localised minute
		// string.
		assertEquals("2" + main.getString(R.string.publish_mission_time_minute), text(main, R.id.post_date_title));
		// two photos and the "add" cell
		assertEquals(3, ((GridView) main.findViewById(R.id.pictures)).getAdapter().getCount());
		// The cached user counts only the two photos, not the extra add cell that the grid shows.
		assertEquals(2, SnowUser.getInstance().getImageCount());
	}

	@Test
	public void theMeTabCountsMySignUpsAndTheMissionIWasChosenFor() throws Exception {
		User me = signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1);
		for (String title : new String[] { "Carry a box", "Feed the cat" }) {
			Mission mission = new Mission(backend.nextSerial(), bob);
			mission.title = title;
			// Each vote maps Ann's id to a time and a serial, so both missions count as her
			// sign-ups.
			mission.votes.put(me.id, new long[] { Backend.now(), backend.nextSerial() });
			backend.missions.add(mission);
		}
		// Only the first mission selects Ann and is finished. The chosen-for count is therefore 1,
		// while the sign-up count is 2.
		backend.missions.get(0).selectedVoters.add(me.id);
		backend.missions.get(0).status = Mission.FINISHED;

		final MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup());
		waitFor(() -> "2".equals(text(main, R.id.vote_mission_count)));
		assertEquals("1", text(main, R.id.get_mission_count));
	}

	@Test
	public void myNameIsEditedThroughTheInputScreen() throws Exception {
		signedIn("Ann", 2, 1);
		MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup());
		waitFor(() -> "Ann".equals(text(main, R.id.name)));

		main.findViewById(R.id.edit_name).performClick();
		// The edit button starts InputActivity for a result and passes the current name as its
		// CONTENT extra.
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("Ann", edit.getStringExtra(InputActivity.CONTENT));
		InputActivity input = Robolectric.buildActivity(InputActivity.class, edit).setup().get();
		((TextView) input.findViewById(R.id.content)).setText("Annie");
		// The bar's right button confirms the typed text and finishes the input screen with its
		// result.
		input.getBaseBar().findViewById(R.id.right_view).performClick();
		assertTrue(input.isFinishing());

		// Handing the result back makes the main screen update both the name label and the cached
		// SnowUser.
		shadowOf(main).receiveResult(edit, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		assertEquals("Annie", text(main, R.id.name));
		assertEquals("Annie", SnowUser.getInstance().getName());
	}

	@Test
	public void anotherUsersProfileOffersChatAndReport() throws Exception {
		User me = signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1);
		bob.publishedMissionCount = 5;
		backend.dynamics.addPhoto(bob, Backend.newID(), "bike");

		final UserDetailActivity detail = profile(bob);
		waitFor(() -> "Bob".equals(text(detail, R.id.name)));
		// Bob has no personal words and no dynamics, so placeholder strings show in their place.
		assertEquals(detail.getString(R.string.no_personal_words), text(detail, R.id.personal_words));
		assertEquals("5", text(detail, R.id.post_mission_count));
		assertEquals(detail.getString(R.string.no_personal_dynamic), text(detail, R.id.personal_dynamic_content));
		// Unlike on the own profile, another user's grid holds only the one photo and has no add
		// cell.
		assertEquals(1, ((GridView) detail.findViewById(R.id.pictures)).getAdapter().getCount());

		detail.findViewById(R.id.chat).performClick();
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen receives a MessageItem whose chatObjectID is the viewed user's id.
		assertEquals(bob.id, ((MessageItem) chat.getSerializableExtra("chatObject")).chatObjectID);

		UserDetailActivity own = profile(me);
		// On one's own profile the row that holds the chat button is hidden, not only the button
		// itself.
		assertEquals(View.GONE, ((View) own.findViewById(R.id.chat).getParent()).getVisibility());
	}

	@Test
	public void aUserIsReportedFromTheProfile() throws Exception {
		signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1);
		UserDetailActivity detail = profile(bob);

		detail.findViewById(R.id.report).performClick();
		// Choosing the second report reason makes the recorded report carry "reason":2.
		choose(detail.getString(R.string.report2));
		waitFor(() -> detail.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, bob.reports.size());
		assertTrue(bob.reports.get(0).contains("\"reason\":2"));
	}
}
