/*
 * Drives the paged "my missions" screen against the backend users and missions built in each test.
 * One test involves the signed-in user in missions in several ways and checks each page's header
 * and rows. It also checks where row clicks and the owner buttons lead. Another test opens another
 * user's screen and checks the reduced set of pages and buttons. The last test interleaves two
 * close confirmations and checks that each result marks its own row. Loading runs asynchronously,
 * so every page read waits on its header text before asserting.
 */
package com.alrelio.wemission.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;
import com.alrelio.wemission.mission.detail.MissionScreenTest;
import com.alrelio.wemission.mission.mymission.FinishMissionActivity;
import com.alrelio.wemission.mission.vote.MissionVoteListActivity;

import standin.Mission;
import standin.User;

public class MissionActivityTest extends MissionScreenTest {

	@Test
	public void myMissionsArePagedByHowIAmInvolved() throws Exception {
		// Ann is the signed-in user, so the screen opened with her ID shows her own view with all
		// four pages.
		User ann = signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1), carol = backend.newUser("Carol", 2, 1);
		Mission mine = mission(ann, "Water my plants");
		Mission helped = mission(ann, "Carry my books");
		signUp(helped, carol);
		Mission signedUp = mission(bob, "Lend me a bike");
		signUp(signedUp, ann);
		Mission accepted = mission(bob, "Fix my laptop");
		signUp(accepted, ann);
		// Adding Ann to the selected voters and finishing the mission is what puts "Fix my laptop"
		// on the accepted page.
		accepted.selectedVoters.add(ann.id);
		accepted.status = Mission.FINISHED;
		MissionActivity activity = open(ann);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);

		final ListView all = list(activity, 0);
		// Each page fills only after its load returns, so the header sentence is polled for rather
		// than read at once.
		waitFor(() -> rows(all).contains("3 missions in total"));
		assertTrue(rows(all).containsAll(Arrays.asList("Fix my laptop", "Carry my books", "Water my plants")));
		// Pages 1 and 3 are selected before their lists are read, and their content is awaited
		// only after that.
		pager.setCurrentItem(1);
		final ListView votedFor = list(activity, 1);
		waitFor(() -> rows(votedFor).contains("2 missions signed up for"));
		assertTrue(rows(votedFor).containsAll(Arrays.asList("Fix my laptop", "Lend me a bike")));
		pager.setCurrentItem(3);
		final ListView got = list(activity, 3);
		waitFor(() -> rows(got).contains("1 missions accepted"));
		assertTrue(rows(got).contains("Fix my laptop"));

		// The click position counts rows in the list as a whole. The asserted extra shows that
		// position 3 is the bike mission Ann signed up for.
		votedFor.performItemClick(null, 3, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(MissionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(signedUp.id, detail.getStringExtra("missionID"));

		pager.setCurrentItem(2);
		final ListView published = list(activity, 2);
		waitFor(() -> rows(published).contains("2 missions published, 2 in progress"));
		// On the published page, "Carry my books" has Carol signed up. Its votes button opens the
		// vote list, and its close button goes to the finish screen instead of a dialog.
		row(published, "Carry my books").findViewById(R.id.show_votes).performClick();
		assertEquals(MissionVoteListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		row(published, "Carry my books").findViewById(R.id.close_mission).performClick();
		assertEquals(FinishMissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// "Water my plants" has no sign-ups, so closing it asks for confirmation. After "OK", the
		// backend mission's status changes and the row then shows "Closed".
		row(published, "Water my plants").findViewById(R.id.close_mission).performClick();
		choose("OK");
		waitFor(() -> mine.status == Mission.CLOSED);
		assertTrue(texts(row(published, "Water my plants"), new ArrayList<String>()).contains("Closed"));
	}

	@Test
	public void anotherUsersMissionsHaveNoAcceptedPageAndNoOwnerButtons() throws Exception {
		signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1);
		mission(bob, "Lend me a bike");
		MissionActivity activity = open(bob);
		// For another user, the head text changes and the pager has only three pages, so index 2
		// is still the published page.
		assertEquals("Their missions", text(activity, R.id.head));
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());

		((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
		final ListView published = list(activity, 2);
		waitFor(() -> rows(published).contains("1 missions published, 1 in progress"));
		List<String> row = texts(row(published, "Lend me a bike"), new ArrayList<String>());
		// Only the owner gets the close button text in a row.
		assertFalse(row.contains("Close mission"));
	}

	@Test
	public void aMissionClosedWhileAnotherIsBeingClosedIsTheOneMarked() throws Exception {
		User ann = signedIn("Ann", 2, 1);
		Mission plants = mission(ann, "Water my plants"), desk = mission(ann, "Sell my desk");
		MissionActivity activity = open(ann);
		((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
		final ListView published = list(activity, 2);
		waitFor(() -> rows(published).contains("2 missions published, 2 in progress"));
		// the stand-in holds the first close back until the second mission's menu is open
		synchronized (plants) {
			row(published, "Water my plants").findViewById(R.id.close_mission).performClick();
			choose("OK");
			row(published, "Sell my desk").findViewById(R.id.close_mission).performClick();
		}
		// After the lock is released, this polls up to 500 times, 20 ms apart (about 10 s), for
		// the first mission to close. The extra 300 ms pause follows before the second dialog is
		// confirmed.
		for (int i = 0; i < 500 && plants.status != Mission.CLOSED; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		choose("OK");
		waitFor(() -> desk.status == Mission.CLOSED);
		waitFor(() -> texts(row(published, "Sell my desk"), new ArrayList<String>()).contains("Closed"));
		// The first row still reads "Closed" after the second close, so each reply marked the
		// mission it was for and not the row whose menu was open last.
		assertTrue(texts(row(published, "Water my plants"), new ArrayList<String>()).contains("Closed"));
	}

	/**
	 * The "userID" extra decides whose missions are listed and whether the owner pages and buttons
	 * appear.
	 */
	private MissionActivity open(User user) {
		return Robolectric.buildActivity(MissionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MissionActivity.class).putExtra("userID", user.id)).setup().get();
	}

	/** The list of one page: MissionView holds a WeMissionListView, which holds its XListView after the empty view. */
	private static ListView list(MissionActivity activity, int page) {
		return (ListView) ((ViewGroup) activity.missionViews.get(page).findViewById(R.id.content)).getChildAt(1);
	}
}
