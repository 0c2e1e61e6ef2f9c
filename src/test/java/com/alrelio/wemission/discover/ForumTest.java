/*
 * Robolectric tests of the forum screens, from the group list through topic lists and topic detail
 * to the comment and publish editors, run against the in-JVM Backend's forum. Each test seeds
 * topics and comments straight into backend.forum, builds a screen and waits for the app's network
 * threads with waitFor. It then checks the rendered rows, the intents a tap starts and what the
 * backend recorded. Editors are built from the intent their caller started for result, and their
 * result is handed back with receiveResult.
 */
package com.alrelio.wemission.discover;

import static com.alrelio.wemission.discover.DiscoverTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.protocol.SimpleTopic;
import com.alrelio.wemission.protocol.TopicGroup;
import com.alrelio.wemission.view.SnowLine;

import standin.ForumService.Comment;
import standin.ForumService.Topic;
import standin.User;

public class ForumTest extends AppTest {

	/**
	 * Posts straight into the backend forum with an empty title; passing no image names gives an
	 * empty image list.
	 */
	private Topic topic(String groupID, User poster, String content, String... images) throws Exception {
		return backend.forum.newTopic(groupID, poster, "", content, Arrays.asList(images));
	}

	/**
	 * Carries only the topic id, so the detail screen has to fetch the topic itself before its
	 * head is filled.
	 */
	private static Intent topicByID(Topic topic) {
		return new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class).putExtra("topicID", topic.id);
	}

	/** Ticks these photos in the picker the screen opens from its picture button. */
	private static void pickPhotos(Activity screen, int count) throws Exception {
		screen.findViewById(R.id.picture).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The picker's max_count is asserted equal to the number picked: 1 for a reply, and 6 for
		// a new topic with nothing picked yet.
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(count, picker.getIntExtra("max_count", 0));
		String[] paths = new String[count];
		for (int i = 0; i < count; i++) {
			paths[i] = jpeg(new File(screen.getCacheDir(), "photo" + i + ".jpg")).getPath();
		}
		// Each path points to a real 40x30 JPEG in the cache dir, so the upload reads an actual
		// image file.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("all_path", paths));
	}

	/** Writes the text and sends it from an editor screen, then waits for it to close. */
	private static void send(final Activity editor, String content) throws Exception {
		((EditText) editor.findViewById(R.id.content_edit)).setText(content);
		// right_view sends, and the editor finishes only after the server accepts; that happens on
		// a network thread, hence waitFor.
		editor.findViewById(R.id.right_view).performClick();
		waitFor(() -> editor.isFinishing());
	}

	@Test
	public void topicGroupsShowTheirCountsAndOpenTheirTopics() throws Exception {
		signedIn("Ann", 2, 1);
		topic("lost", backend.newUser("Bob", 1, 1), "Found a blue umbrella in the library");
		BBSActivity screen = Robolectric.buildActivity(BBSActivity.class).setup().get();
		ListView list = find(screen.getWindow().getDecorView(), ListView.class);
		// The group list has four rows and "lost" is the fourth; no other test posts to it, so
		// both counts are 1.
		waitFor(() -> rows(list).getCount() == 4);
		View row = rows(list).getView(3, null, list);
		assertEquals("Lost and found", text(row, R.id.topic_grop_name));
		assertEquals("All 1 topics", text(row, R.id.topic_count));
		assertEquals("Today 1 topics", text(row, R.id.topic_count_today));

		row.performClick();
		Intent topics = shadowOf(screen).getNextStartedActivity();
		assertEquals(TopicListActivity.class.getName(), topics.getComponent().getClassName());
		assertEquals("lost", ((TopicGroup) topics.getSerializableExtra("topicGroup")).TopicGroupID);
	}

	/** Native graphics, so that text is measured and the long topic's "more" can show. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGroupListsItsTopicsLatestActivityFirstFromAllSchoolsOrOnesOwn() throws Exception {
		User ann = signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 3);
		Topic lamp = topic("market", bob, "A desk lamp, almost new", "img1", "img2");
		Topic bike = topic("market", ann, "Selling my bike." + String.join("", Collections.nCopies(100, " Blue, light, fast.")));
		topic("market", backend.newUser("Cid", 1, 1), "Who sells a kettle?");
		// Bob's comment makes Ann's bike topic the latest activity, so the order becomes bike
		// (Ann), kettle (Cid), lamp (Bob), even though the lamp was posted first.
		backend.forum.newComment(bike, bob, "How much?", "", "");

		Intent intent = new Intent().putExtra("topicGroup", new TopicGroup("", "market", "Flea market", 3, 3));
		TopicListActivity screen = Robolectric.buildActivity(TopicListActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.content);
		waitFor(() -> rows(list).getCount() == 3);
		// Lets the list lay out its children so that a measured row can be read with getChildAt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// By these assertions, child 2 of the laid-out list is the top row, Ann's; a row from
		// getView would not have been laid out by the list.
		View top = list.getChildAt(2);
		assertEquals("Ann", text(top, R.id.poster_name));
		assertEquals("1 comments", ((SnowLine) top.findViewById(R.id.comment_count)).getSnowLineText().toString());
		// The bike text repeats a phrase 100 times, long enough that "more" shows.
		assertEquals(View.VISIBLE, top.findViewById(R.id.content_more).getVisibility());
		assertEquals("Cid", text(rows(list).getView(1, null, list), R.id.poster_name));
		View third = rows(list).getView(2, null, list);
		assertEquals("Bob", text(third, R.id.poster_name));
		assertEquals(View.VISIBLE, third.findViewById(R.id.image_views).getVisibility());
		// Bob's lamp topic was posted with two image names, so its grid holds two cells.
		assertEquals(2, ((GridView) third.findViewById(R.id.image_views)).getAdapter().getCount());

		screen.findViewById(R.id.school_topic).performClick();
		Intent own = shadowOf(screen).getNextStartedActivity();
		TopicListActivity school = Robolectric.buildActivity(TopicListActivity.class, own).setup().get();
		assertEquals("Flea market · schoolmates' topics", text(school, R.id.head));
		ListView schoolList = (ListView) school.findViewById(R.id.content);
		// Bob is in school 3 while Ann and Cid are in school 1, so the schoolmates' list drops the
		// lamp and keeps the order Ann, Cid.
		waitFor(() -> rows(schoolList).getCount() == 2);
		assertEquals("Ann", text(rows(schoolList).getView(0, null, schoolList), R.id.poster_name));
		assertEquals("Cid", text(rows(schoolList).getView(1, null, schoolList), R.id.poster_name));

		third.findViewById(R.id.content_layout).performClick();
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Opened from a row, the detail screen gets the whole SimpleTopic rather than just an id.
		assertEquals(lamp.id, ((SimpleTopic) detail.getSerializableExtra("topicDetail")).TopicID);
	}

	@Test
	public void aTopicShowsItsFloorsTenAtATimeWithTheFloorsTheyReplyTo() throws Exception {
		signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1), cid = backend.newUser("Cid", 1, 1);
		Topic topic = topic("campus", bob, "The canteen opens late on Sunday");
		Comment second = null;
		for (int floor = 1; floor <= 11; floor++) {
			Comment comment = backend.forum.newComment(topic, cid, "floor " + floor, "", "");
			// Keeps floor 2 so that Bob's final comment can reply to it by id.
			second = floor == 2 ? comment : second;
		}
		// The fifth argument is the id of the floor replied to; this reply becomes floor 12.
		backend.forum.newComment(topic, bob, "Until noon", "", second.id);

		TopicDetailActivity screen = Robolectric.buildActivity(TopicDetailActivity.class, topicByID(topic)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.content);
		waitFor(() -> rows(list).getCount() == 10);
		// Position 1 of the whole adapter shows the topic itself. Its comment count covers all 12
		// floors, though only 10 are loaded.
		View head = list.getAdapter().getView(1, null, list);
		waitFor(() -> "12 comments".equals(((SnowLine) head.findViewById(R.id.comment_count)).getSnowLineText().toString()));
		assertEquals("The canteen opens late on Sunday", text(head, R.id.content_text));
		assertEquals("Bob", text(head, R.id.poster_name));
		assertEquals("floor 1", text(rows(list).getView(0, null, list), R.id.content));

		screen.onLoadMore();
		// The second page brings floors 11 and 12, the last being Bob's reply.
		waitFor(() -> rows(list).getCount() == 12);
		View reply = rows(list).getView(11, null, list);
		assertEquals("Until noon", text(reply, R.id.content));
		// The quote names the replied floor's number and poster, followed by its content.
		assertEquals("Reply 2F Cid:", text(reply, R.id.replay_title));
		assertEquals("floor 2", text(reply, R.id.replay_content));
	}

	@Test
	public void aTopicOpenedByItsIdAloneAndItsCommentsCanBeYoed() throws Exception {
		signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1);
		Topic topic = topic("campus", bob, "Free concert tonight");
		Comment comment = backend.forum.newComment(topic, bob, "At eight", "", "");

		TopicDetailActivity screen = Robolectric.buildActivity(TopicDetailActivity.class, topicByID(topic)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.content);
		View head = list.getAdapter().getView(1, null, list);
		// Both the rows and the head are awaited, since the topic itself is fetched by id.
		waitFor(() -> rows(list).getCount() == 1 && "Bob".equals(text(head, R.id.poster_name)));
		final SnowLine yo = (SnowLine) head.findViewById(R.id.yo);
		yo.performClick();
		waitFor(() -> "1".equals(yo.getSnowLineText().toString()));
		// The yo reached the backend's topic, not just the label.
		assertEquals(1, topic.yos);

		rows(list).getView(0, null, list).findViewById(R.id.yo).performClick();
		waitFor(() -> comment.yos == 1);
		waitFor(() -> "1".equals(((SnowLine) rows(list).getView(0, null, list).findViewById(R.id.yo)).getSnowLineText().toString()));
	}

	@Test
	public void commentingAndReplyingToAFloorWithAPhotoNotifiesThePosterAndTheOneRepliedTo() throws Exception {
		User ann = signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1), cid = backend.newUser("Cid", 1, 1);
		Topic topic = topic("campus", bob, "Lost my student card");
		backend.forum.newComment(topic, cid, "Ask at the gate", "", "");

		TopicDetailActivity screen = Robolectric.buildActivity(TopicDetailActivity.class, topicByID(topic)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.content);
		waitFor(() -> rows(list).getCount() == 1);
		// Called as the comment button's handler, with no view.
		screen.comment(null);
		Intent write = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The editor is built from the very intent the detail screen started for result.
		TopicCommentActivity comment = Robolectric.buildActivity(TopicCommentActivity.class, write).setup().get();
		assertEquals("Comment", text(comment, R.id.head));
		send(comment, "I saw one at the library");
		// The editor's result code is fed back with no data, and the detail screen then shows the
		// new floor at index 1.
		shadowOf(screen).receiveResult(write, shadowOf(comment).getResultCode(), null);
		waitFor(() -> rows(list).getCount() == 2);
		assertEquals("I saw one at the library", text(rows(list).getView(1, null, list), R.id.content));

		rows(list).getView(0, null, list).findViewById(R.id.comment).performClick();
		write = shadowOf(screen).getNextStartedActivityForResult().intent;
		TopicCommentActivity reply = Robolectric.buildActivity(TopicCommentActivity.class, write).setup().get();
		// Tapping comment on Cid's floor opens the same editor as a reply to him.
		assertEquals("Reply to Cid", text(reply, R.id.head));
		pickPhotos(reply, 1);
		send(reply, "This one?");
		shadowOf(screen).receiveResult(write, shadowOf(reply).getResultCode(), null);
		waitFor(() -> rows(list).getCount() == 3);
		View row = rows(list).getView(2, null, list);
		assertEquals("Reply 1F Cid:", text(row, R.id.replay_title));
		assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
		// floors.get(2), the third floor, is the reply, and its image id is one the backend stored
		// from the upload.
		assertTrue(backend.images.containsKey(topic.floors.get(2).image));

		// Index -2 counts back from Bob's latest notification, picking the one before it, which is
		// Ann's comment.
		JSONObject toPoster = json(backend.notifications.get(bob.id), -2);
		assertEquals("TopicCommentNotification", toPoster.getString("NotificationType"));
		assertEquals(ann.id, toPoster.getInt("CommenterID"));
		// Cid is new in this test, so his first notification is the reply, quoting his floor's
		// text.
		JSONObject toCid = json(backend.notifications.get(cid.id), 0);
		assertEquals("TopicReplyNotification", toCid.getString("NotificationType"));
		assertEquals("Ask at the gate", toCid.getString("ReplyToContent"));
	}

	@Test
	public void onesOwnCommentAndOnesOwnTopicCanBeDeleted() throws Exception {
		User ann = signedIn("Ann", 2, 1);
		Topic topic = topic("campus", ann, "Study group for calculus");
		Comment comment = backend.forum.newComment(topic, ann, "Room 204", "", "");

		TopicDetailActivity screen = Robolectric.buildActivity(TopicDetailActivity.class, topicByID(topic)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.content);
		View head = list.getAdapter().getView(1, null, list);
		waitFor(() -> rows(list).getCount() == 1 && "Ann".equals(text(head, R.id.poster_name)));
		View row = rows(list).getView(0, null, list);
		// Tapping one's own floor opens a menu with a Delete entry.
		row.performClick();
		choose("Delete");
		waitFor(() -> "This comment has been deleted".equals(text(row, R.id.content)));
		// The backend empties the comment rather than removing it, and the row shows a
		// placeholder.
		assertEquals("", comment.content);

		screen.findViewById(R.id.right_view).performClick();
		choose("Delete topic");
		waitFor(() -> screen.isFinishing());
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(backend.forum.topics.contains(topic));
	}

	@Test
	public void othersTopicsAndCommentsCanBeReported() throws Exception {
		signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1);
		Topic topic = topic("campus", bob, "Cheap phones, message me");
		Comment comment = backend.forum.newComment(topic, bob, "Really cheap", "", "");

		TopicDetailActivity screen = Robolectric.buildActivity(TopicDetailActivity.class, topicByID(topic)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.content);
		View head = list.getAdapter().getView(1, null, list);
		waitFor(() -> rows(list).getCount() == 1 && "Bob".equals(text(head, R.id.poster_name)));
		// On another user's topic the same menu offers reporting, and a second menu picks the
		// reason.
		screen.findViewById(R.id.right_view).performClick();
		choose("Report topic");
		choose(screen.getString(R.string.report2));
		waitFor(() -> "Report sent, thank you".equals(ShadowToast.getTextOfLatestToast()));

		rows(list).getView(0, null, list).performClick();
		choose("Report");
		choose(screen.getString(R.string.report3));
		// Each report is stored as JSON with the reported id and the reason; the last is the
		// comment's and the one before it the topic's.
		waitFor(() -> json(backend.forum.reports, -1).getString("id").equals(comment.id));
		assertEquals(3, json(backend.forum.reports, -1).getInt("reason"));
		assertEquals(topic.id, json(backend.forum.reports, -2).getString("id"));
	}

	@Test
	public void aTopicPostedWithSixPhotosTopsTheList() throws Exception {
		User ann = signedIn("Ann", 2, 1);
		topic("study", backend.newUser("Bob", 1, 1), "Notes for chemistry");
		Intent intent = new Intent().putExtra("topicGroup", new TopicGroup("", "study", "Study corner", 1, 1));
		TopicListActivity screen = Robolectric.buildActivity(TopicListActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.content);
		waitFor(() -> rows(list).getCount() > 0);

		screen.postNewTopic(null);
		Intent write = shadowOf(screen).getNextStartedActivityForResult().intent;
		PublishTopicActivity publish = Robolectric.buildActivity(PublishTopicActivity.class, write).setup().get();
		// Six photos, the picker's whole allowance for a new topic.
		pickPhotos(publish, 6);
		// The server takes no topics into the group for a moment: the first send fails and the
		// screen stays open for a second one.
		Field groups = backend.forum.getClass().getDeclaredField("GROUPS");
		groups.setAccessible(true);
		String[] study = ((String[][]) groups.get(null))[1];
		// Renaming the study group's id in the backend's table makes the server refuse the post.
		// The finally block puts it back so that later tests on the same backend find the group.
		study[0] = "closed";
		try {
			((EditText) publish.findViewById(R.id.content_edit)).setText("Photos of the spring fair");
			publish.findViewById(R.id.right_view).performClick();
			// Waits until the last popup is dismissed, that is, until the failed send has been
			// handled.
			waitFor(() -> !latestPopup().isShowing());
		} finally {
			study[0] = "study";
		}
		assertFalse(publish.isFinishing());
		// Counted after the failed send, so the six added are the uploads of the second one.
		int images = backend.images.size();
		send(publish, "Photos of the spring fair");
		assertEquals(images + 6, backend.images.size());
		// New topics go to the front of the backend's list.
		Topic posted = backend.forum.topics.get(0);
		assertEquals(ann, posted.poster);
		assertEquals(6, posted.images.size());
		assertEquals(posted.id,
				((SimpleTopic) shadowOf(publish).getResultIntent().getSerializableExtra(PublishTopicActivity.RESULT_OBJECT)).TopicID);

		// The result intent carrying the SimpleTopic is fed back, and the list then shows the new
		// topic first with all six images.
		shadowOf(screen).receiveResult(write, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		waitFor(() -> "Photos of the spring fair".equals(text(rows(list).getView(0, null, list), R.id.content_text)));
		assertEquals(6, ((GridView) rows(list).getView(0, null, list).findViewById(R.id.image_views)).getAdapter().getCount());
	}
}
