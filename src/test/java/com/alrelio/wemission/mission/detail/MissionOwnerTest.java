/*
 * Tests the owner's side of the mission detail. In each test the signed-in user Ann owns the
 * mission, so the top-right menu offers owner actions: adding a supplement, closing the mission,
 * viewing sign-ups and finishing it. Each test opens the detail through `open`, picks a menu entry
 * with `choose`, and drives any screen that entry launches by building it from the started intent.
 * It then checks the mission's fields in the backend. Where the action returns a result, the test
 * delivers it to the detail and waits for the list to show the change.
 */
package com.alrelio.wemission.mission.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.message.chat.ChatActivity;
import com.alrelio.wemission.mission.mymission.FinishMissionActivity;
import com.alrelio.wemission.mission.vote.MissionVoteListActivity;

import standin.Mission;
import standin.User;

public class MissionOwnerTest extends MissionScreenTest {

	@Test
	public void theOwnerAppendsASupplement() throws Exception {
		// The owner is the signed-in user, which is what puts owner entries in the menu.
		Mission mission = mission(signedIn("Ann", 2, 1), "Carry my books");
		MissionDetailActivity detail = open(mission);

		detail.findViewById(R.id.right_view).performClick();
		choose("Add supplement");
		Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
		final AddMissionSupplementsActivity append = Robolectric.buildActivity(AddMissionSupplementsActivity.class, intent).setup().get();
		((EditText) append.findViewById(R.id.content_edit)).setText("Bring a trolley");
		append.findViewById(R.id.right_view).performClick();
		waitFor(append::isFinishing);
		// The supplement list must hold exactly the one entry just sent.
		assertEquals(Arrays.asList("Bring a trolley"), mission.supplements);

		// Without this result the detail would not reload and the new supplement row would never
		// appear.
		shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
		final ListView list = (ListView) detail.findViewById(R.id.content);
		waitFor(() -> rows(list).contains("[Supplement] Bring a trolley"));
	}

	@Test
	public void theOwnerClosesAMissionNobodySignedUpFor() throws Exception {
		Mission mission = mission(signedIn("Ann", 2, 1), "Carry my books");
		MissionDetailActivity detail = open(mission);
		// The owner gets no sign-up line on their own mission.
		assertEquals(View.GONE, detail.findViewById(R.id.vote).getVisibility());

		detail.findViewById(R.id.right_view).performClick();
		choose("Close mission");
		final ImageView stamp = (ImageView) detail.findViewById(R.id.mission_status);
		// The status stamp appears only once the close has gone through, and the backend then
		// holds CLOSED.
		waitFor(() -> stamp.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.missionstatus_close, shadowOf(stamp.getDrawable()).getCreatedFromResId());
		assertEquals(Mission.CLOSED, mission.status);
	}

	@Test
	public void theOwnerSeesWhoSignedUpAndCanChatWithThem() throws Exception {
		User carol = backend.newUser("Carol", 2, 1), dan = backend.newUser("Dan", 1, 1);
		Mission mission = mission(signedIn("Ann", 2, 1), "Carry my books");
		signUp(mission, carol);
		signUp(mission, dan);
		MissionDetailActivity detail = open(mission);

		detail.findViewById(R.id.right_view).performClick();
		choose("View sign-ups");
		Intent intent = shadowOf(detail).getNextStartedActivity();
		MissionVoteListActivity voters = Robolectric.buildActivity(MissionVoteListActivity.class, intent).setup().get();
		final ListView list = (ListView) voters.findViewById(R.id.content);
		waitFor(() -> rows(list).containsAll(Arrays.asList("Dan", "Carol")));
		// Dan's vote was added after Carol's, with a larger serial, and the list shows him first.
		assertTrue(rows(list).indexOf("Dan") < rows(list).indexOf("Carol"));

		// Tapping a voter's row opens a chat with that voter.
		row(list, "Carol").performClick();
		Intent chat = shadowOf(voters).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
	}

	@Test
	public void theOwnerFinishesAMissionWithTheHelpersChosen() throws Exception {
		User carol = backend.newUser("Carol", 2, 1), dan = backend.newUser("Dan", 1, 1);
		User ann = signedIn("Ann", 2, 1);
		Mission mission = mission(ann, "Carry my books");
		signUp(mission, carol);
		signUp(mission, dan);
		MissionDetailActivity detail = open(mission);

		detail.findViewById(R.id.right_view).performClick();
		choose("Finish mission");
		Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
		final FinishMissionActivity finish = Robolectric.buildActivity(FinishMissionActivity.class, intent).setup().get();
		final ListView list = (ListView) finish.findViewById(R.id.content);
		waitFor(() -> rows(list).contains("Dan"));
		// Only Dan is selected before confirming, so he alone is stored as a helper and notified,
		// and Carol has no notification list at all.
		row(list, "Dan").performClick();
		press(finish.findViewById(R.id.finish_close));
		waitFor(finish::isFinishing);
		assertEquals("The mission has been finished", ShadowToast.getTextOfLatestToast());
		assertEquals(Mission.FINISHED, mission.status);
		assertEquals(Arrays.asList(dan.id), mission.selectedVoters);
		assertEquals("FinishMissionNotification", json(backend.notifications.get(dan.id), 0).getString("NotificationType"));
		assertEquals(null, backend.notifications.get(carol.id));

		shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
		final ListView content = (ListView) detail.findViewById(R.id.content);
		// The detail's count row reflects the single chosen helper once it reloads.
		waitFor(() -> rows(content).contains("1 classmates completed it"));
	}
}
