/*
 * Drives the mission detail screen under Robolectric against the in-process backend held in
 * `backend`. Each test seeds users and a mission through the MissionScreenTest helpers, opens the
 * screen, and acts on it by clicking and picking dialog entries with `choose`. It then checks both
 * what the list rows show and what the backend recorded: comments, votes, reports and
 * notifications. A screen the detail launches is built by hand from the intent the detail started,
 * driven until it finishes, and only then is its result handed back with `receiveResult`. The
 * detail reloads only after that hand-back, so that order must be kept. Checks that depend on the
 * backend's replies go through `waitFor` rather than asserting at once.
 */
package com.alrelio.wemission.mission.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.report.ReportActivity;
import com.alrelio.wemission.view.SnowGalleryActivity;
import com.alrelio.wemission.view.SnowLine;

import standin.Backend;
import standin.Mission;
import standin.User;

public class MissionDetailTest extends MissionScreenTest {

	@Test
	public void aFinishedMissionShowsItsHeaderAndPagesOfComments() throws Exception {
		// Bob owns the mission while Carol and Dan sign up for it, and Ann, the signed-in user, is
		// neither, so she sees the visitor's view of the detail.
		User bob = backend.newUser("Bob", 1, 1), carol = backend.newUser("Carol", 2, 1), dan = backend.newUser("Dan", 1, 3);
		signedIn("Ann", 2, 1);
		// Called before `open`, so whatever it syncs is already in place when the header is
		// rendered.
		syncConfig();
		Mission mission = mission(bob, "Carry my books");
		mission.supplements.add("Third floor");
		mission.images.add(Backend.newID());
		signUp(mission, carol);
		signUp(mission, dan);
		// Marking Dan as selected is what makes the completed grid hold one helper while the
		// sign-up grid holds two.
		mission.selectedVoters.add(dan.id);
		// The FINISHED status is what produces the finish stamp and hides the sign-up line checked
		// below.
		mission.status = Mission.FINISHED;
		// Twelve comments are more than the first load shows: it reaches "Comment 10" but not
		// "Comment 11", so the remaining comments arrive only through `onLoadMore`.
		for (int i = 1; i <= 12; i++) {
			comment(mission, carol, "Comment " + i);
		}

		final MissionDetailActivity detail = open(mission);
		final ListView list = (ListView) detail.findViewById(R.id.content);
		// `rows` flattens the text of every row, the header included, so header fields and
		// comments are checked in one list; the reward line comes from the reward of 20 that
		// `mission()` sets.
		assertTrue(rows(list).containsAll(Arrays.asList("Bob", "Details of Carry my books", "[Supplement] Third floor",
				"Reward: 20 yuan", "Riverside University", SnowUtil.formatExpireTime(mission.expireTime), "2 classmates signed up",
				"1 classmates completed it", "12 comments", "Comment 10")));
		assertTrue(!rows(list).contains("Comment 11"));
		assertEquals(2, ((GridView) detail.findViewById(R.id.vote_gridview)).getAdapter().getCount());
		assertEquals(1, ((GridView) detail.findViewById(R.id.successful_gridview)).getAdapter().getCount());
		ImageView stamp = (ImageView) detail.findViewById(R.id.mission_status);
		assertEquals(R.drawable.missionstatus_finish, shadowOf(stamp.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, detail.findViewById(R.id.vote).getVisibility());
		// Each load of the detail counts one view, and this mission has been opened only once.
		assertEquals(1, mission.views);

		// Called directly instead of scrolling, to request the next page of comments.
		detail.onLoadMore();
		waitFor(() -> rows(list).contains("Comment 12"));

		GridView images = (GridView) detail.findViewById(R.id.image_views);
		// `getView` with a null convert view builds a fresh cell; clicking it must open the
		// gallery with the mission's image ids passed as "paths".
		images.getAdapter().getView(0, null, images).performClick();
		Intent gallery = shadowOf(detail).getNextStartedActivity();
		assertEquals(SnowGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(mission.images, gallery.getStringArrayListExtra("paths"));
	}

	@Test
	public void aCommentWithAPhotoReachesTheMissionAndItsOwner() throws Exception {
		User bob = backend.newUser("Bob", 1, 1);
		signedIn("Ann", 2, 1);
		Mission mission = mission(bob, "Lend me a bike");
		MissionDetailActivity detail = open(mission);

		// The comment button starts MissionCommentActivity for a result, and the test builds that
		// screen from the same intent.
		detail.findViewById(R.id.comment).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
		final MissionCommentActivity comment = Robolectric.buildActivity(MissionCommentActivity.class, intent).setup().get();
		// Starts the picker for a result; the reply below supplies a real JPEG that `jpeg` writes
		// to the cache directory, under the "all_path" array extra.
		comment.onGallerySelected();
		Intent pick = shadowOf(comment).getNextStartedActivityForResult().intent;
		File photo = jpeg(new File(comment.getCacheDir(), "photo.jpg"));
		shadowOf(comment).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { photo.getPath() }));
		((EditText) comment.findViewById(R.id.content_edit)).setText("Mine is free tomorrow");
		comment.findViewById(R.id.right_view).performClick();
		// The comment screen finishes only after sending, so the backend assertions below see the
		// stored comment.
		waitFor(comment::isFinishing);

		JSONObject sent = json(mission.comments, 0);
		assertEquals("Mine is free tomorrow", sent.getString("Content"));
		// The comment's Image value must already be a key in `backend.images`, which proves the
		// photo was uploaded.
		assertTrue(backend.images.containsKey(sent.getString("Image")));
		JSONObject notice = last(bob);
		assertEquals("MissionCommentNotification", notice.getString("NotificationType"));
		// The owner's notification must carry the same CommentID as the stored comment.
		assertEquals(sent.getString("CommentID"), notice.getString("CommentID"));

		// The detail does not show the new comment until the result is delivered; null data is
		// enough.
		shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
		final ListView list = (ListView) detail.findViewById(R.id.content);
		waitFor(() -> rows(list).containsAll(Arrays.asList("1 comments", "Mine is free tomorrow")));
	}

	@Test
	public void aReplyNamesTheCommenterAndOnesOwnReplyCanBeDeleted() throws Exception {
		User bob = backend.newUser("Bob", 1, 1), carol = backend.newUser("Carol", 2, 1);
		signedIn("Ann", 2, 1);
		Mission mission = mission(bob, "Lend me a bike");
		comment(mission, carol, "Which bike?");
		MissionDetailActivity detail = open(mission);
		final ListView list = (ListView) detail.findViewById(R.id.content);

		// Tapping another user's comment opens a choice dialog; the option label is given with its
		// trailing space.
		row(list, "Which bike?").performClick();
		choose("Reply ");
		Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
		final MissionCommentActivity reply = Robolectric.buildActivity(MissionCommentActivity.class, intent).setup().get();
		((EditText) reply.findViewById(R.id.content_edit)).setText("A red one");
		reply.findViewById(R.id.right_view).performClick();
		waitFor(reply::isFinishing);
		// The reply is the second stored comment, and CommentObjectName names the commenter being
		// answered.
		assertEquals("Carol", json(mission.comments, 1).getString("CommentObjectName"));
		// Carol gets a reply notification that quotes her comment, while the owner Bob still
		// receives the ordinary comment notification.
		assertEquals("MissionReplyNotification", last(carol).getString("NotificationType"));
		assertEquals("Which bike?", last(carol).getString("ReplyToContent"));
		assertEquals("MissionCommentNotification", last(bob).getString("NotificationType"));
		shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> rows(list).contains("Reply Carol: A red one"));

		// A reply written by the signed-in user offers Delete; after deletion only Carol's
		// original comment remains.
		row(list, "Reply Carol: A red one").performClick();
		choose("Delete");
		waitFor(() -> !rows(list).contains("Reply Carol: A red one"));
		assertEquals(1, mission.comments.size());
	}

	@Test
	public void aSignUpCanBeCancelledOnceAndNotRepeated() throws Exception {
		User bob = backend.newUser("Bob", 1, 1);
		User ann = signedIn("Ann", 2, 1);
		Mission mission = mission(bob, "Carry my books");
		final MissionDetailActivity detail = open(mission);
		final SnowLine vote = (SnowLine) detail.findViewById(R.id.vote);
		final GridView voters = (GridView) detail.findViewById(R.id.vote_gridview);

		// The first tap signs Ann up: a toast appears, the voter grid gains her, her id is added
		// to the votes map, and Bob is notified with IsVote 1.
		vote.performClick();
		waitFor(() -> "Cancel sign-up".equals(vote.getSnowLineText().toString()));
		assertEquals("Signed up, thank you", ShadowToast.getTextOfLatestToast());
		assertEquals(1, voters.getAdapter().getCount());
		assertTrue(mission.votes.containsKey(ann.id));
		assertEquals(1, last(bob).getInt("IsVote"));

		// A second tap asks for confirmation; OK cancels, records Ann in `cancelledVoters` and
		// notifies Bob with IsVote 0.
		vote.performClick();
		choose("OK");
		waitFor(() -> "Sign-up cancelled".equals(vote.getSnowLineText().toString()));
		assertEquals(0, voters.getAdapter().getCount());
		assertTrue(mission.cancelledVoters.contains(ann.id));
		assertEquals(0, last(bob).getInt("IsVote"));

		// A third tap only explains that signing up again is not allowed, and "Got it" closes that
		// notice.
		vote.performClick();
		choose("Got it");
		// The refresh loads the mission again, so the view count goes from 1 to 2; the wait on
		// that count shows the reload reached the backend.
		detail.onRefresh();
		waitFor(() -> mission.views == 2);
		assertTrue(mission.votes.isEmpty());
		// Only the sign-up and the cancel produced notifications, so there are two and not three.
		assertEquals(2, backend.notifications.get(bob.id).size());
		// "Got it" sends nothing, so the server refuses no second cancel
		Thread.sleep(300);
		// Runs whatever the sleep let arrive on the main looper before the broadcasts are scanned
		// for an error message.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertNotEquals("com.alrelio.wemission.ErrorMessage", sent.getAction());
		}
	}

	@Test
	public void theOwnerOpensFromTheHeaderOnceTheMissionHasCome() throws Exception {
		User bob = backend.newUser("Bob", 1, 1);
		signedIn("Ann", 2, 1);
		final Mission mission = mission(bob, "Carry my books");
		// The intent carries only the mission id, so the owner is unknown until the mission's data
		// arrives.
		Intent byID = new Intent(RuntimeEnvironment.getApplication(), MissionDetailActivity.class).putExtra("missionID", mission.id);
		final MissionDetailActivity detail;
		// the stand-in holds the mission's reply back while the header is tapped
		synchronized (mission) {
			detail = Robolectric.buildActivity(MissionDetailActivity.class, byID).setup().get();
			// The header is tapped before the data arrives, so nothing may be started yet.
			detail.findViewById(R.id.head_icon).performClick();
			assertNull(shadowOf(detail).getNextStartedActivity());
		}
		waitFor(() -> mission.title.equals(text(detail, R.id.mission_title)));
		// Once the title shows, tapping the name opens the owner's profile with Bob's id as
		// "userID".
		detail.findViewById(R.id.nick_name).performClick();
		assertEquals(bob.id, shadowOf(detail).getNextStartedActivity().getIntExtra("userID", 0));
	}

	@Test
	public void aMissionIsReportedWithAReasonAndACommentWithADescription() throws Exception {
		User bob = backend.newUser("Bob", 1, 1), carol = backend.newUser("Carol", 2, 1);
		signedIn("Ann", 2, 1);
		final Mission mission = mission(bob, "Easy money");
		String commentID = comment(mission, carol, "Send me your bank details");
		MissionDetailActivity detail = open(mission);

		// The top-right menu offers reporting the mission; a reason chosen from the list is sent
		// at once, with reason 1 and the mission id.
		detail.findViewById(R.id.right_view).performClick();
		choose("Report mission");
		choose("Sign-up fraud");
		waitFor(() -> mission.reports.size() == 1);
		assertEquals(mission.id, json(mission.reports, 0).getString("id"));
		assertEquals(1, json(mission.reports, 0).getInt("reason"));

		// Reporting a comment with "Other reason" opens ReportActivity for a description instead
		// of sending at once.
		row((ListView) detail.findViewById(R.id.content), "Send me your bank details").performClick();
		choose("Report");
		choose("Other reason");
		Intent intent = shadowOf(detail).getNextStartedActivity();
		final ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		((EditText) report.findViewById(R.id.content)).setText("Asks for bank details");
		report.findViewById(R.id.right_view).performClick();
		waitFor(report::isFinishing);
		assertEquals("Report sent, thank you", ShadowToast.getTextOfLatestToast());
		// The comment's report is the second one stored, with the comment's id, reason 4 and the
		// typed description.
		JSONObject sent = json(mission.reports, 1);
		assertEquals(commentID, sent.getString("id"));
		assertEquals(4, sent.getInt("reason"));
		assertEquals("Asks for bank details", sent.getString("description"));
	}

	/** The last notification pushed to this user. */
	private JSONObject last(User user) throws Exception {
		return json(backend.notifications.get(user.id), -1);
	}
}
