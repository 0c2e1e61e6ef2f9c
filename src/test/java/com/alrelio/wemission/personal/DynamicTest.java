/*
 * Tests users' dynamics, the posts of their feeds. It covers reading them from a profile, posting
 * with photos and a geocoded place, opening a dynamic with its likes and comments, liking,
 * commenting, replying, and screens with nothing to load. Posts, likes and comments are seeded
 * directly in `backend.dynamics`. The static helpers are also used by AlbumTest. `rows` lists a
 * list's content rows without headers and footers. `feedOf` opens a feed the way a profile does,
 * `openFirst` taps the top row, and `publish` fills in and sends whatever compose screen an intent
 * names. A child screen's result code is handed back with `receiveResult` so the parent reloads.
 * CampusGeocoder gives location lookups a fixed answer.
 */
package com.alrelio.wemission.personal;

import static com.alrelio.wemission.personal.ProfileTest.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.dynamic.DynamicActivity;
import com.alrelio.wemission.dynamic.DynamicDetailActivity;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowLine;

import standin.User;

public class DynamicTest extends AppTest {

	/** The rows a list shows (a WeMissionListView's or an XListView's), each bound anew. */
	static List<View> rows(View list) {
		// Accepts either a ListView or a wrapper whose child at index 1 is the ListView.
		ListView listView = (ListView) (list instanceof ListView ? list : ((ViewGroup) list).getChildAt(1));
		ListAdapter adapter = listView.getAdapter();
		List<View> rows = new ArrayList<View>();
		// The range skips header and footer rows; a null adapter yields an empty list, and each
		// `getView` with a null convert view binds a fresh row.
		for (int i = listView.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - listView.getFooterViewsCount(); i++) {
			rows.add(adapter.getView(i, null, listView));
		}
		return rows;
	}

	/** A user's dynamics, opened as their profile opens them. */
	static DynamicActivity feedOf(User user) {
		return Robolectric.buildActivity(DynamicActivity.class, new Intent(RuntimeEnvironment.getApplication(), DynamicActivity.class)
				.putExtra("userID", user.id).putExtra("userName", user.name)).setup().get();
	}

	/** Taps the newest dynamic of the feed. */
	static DynamicDetailActivity openFirst(final DynamicActivity feed) throws Exception {
		waitFor(() -> !rows(feed.findViewById(R.id.content)).isEmpty());
		// The tap lands on the row's content view; row 0 is the newest dynamic, since feeds list
		// newest first.
		rows(feed.findViewById(R.id.content)).get(0).findViewById(R.id.dynamic_content).performClick();
		return Robolectric.buildActivity(DynamicDetailActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
	}

	/** Fills in a publish screen the app opened for a result, sends it and waits until it closes. */
	@SuppressWarnings("unchecked")
	static Activity publish(Intent intent, String text) throws Exception {
		// The class is loaded from the intent's component, so one helper serves any compose
		// screen; `getBaseBar` requires it to be a BaseActivity.
		final BaseActivity screen = Robolectric.buildActivity((Class<BaseActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		((TextView) screen.findViewById(R.id.content_edit)).setText(text);
		screen.getBaseBar().findViewById(R.id.right_view).performClick();
		waitFor(() -> screen.isFinishing());
		return screen;
	}

	@Test
	public void aUsersDynamicsAreReadFromTheirProfile() throws Exception {
		signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1);
		backend.dynamics.post(bob, 4, "Morning run", new ArrayList<String>(), "", 0, 0);
		backend.dynamics.post(bob, 4, "Exam week", new ArrayList<String>(), "", 0, 0);
		final UserDetailActivity profile = profile(bob);
		// The profile shows the count of 2 and, as its preview, the later post "Exam week".
		waitFor(() -> "2".equals(text(profile, R.id.personal_dynamic_count)));
		assertEquals("Exam week", text(profile, R.id.personal_dynamic_content));

		// Tapping the dynamics section of the profile opens that user's feed.
		profile.findViewById(R.id.personal_dynamic_layout).performClick();
		final DynamicActivity feed = Robolectric.buildActivity(DynamicActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		waitFor(() -> rows(feed.findViewById(R.id.content)).size() == 2);
		List<View> rows = rows(feed.findViewById(R.id.content));
		assertEquals("Exam week", text(rows.get(0), R.id.content));
		assertEquals("Morning run", text(rows.get(1), R.id.content));
		// only one's own feed offers posting
		assertEquals(View.GONE, feed.findViewById(R.id.bottom_bar).getVisibility());
	}

	/** Geocoder's answer for any fix. */
	@Implements(Geocoder.class)
	public static class CampusGeocoder {
		@Implementation
		protected static boolean isPresent() {
			// Reporting the geocoder as present makes the app use it.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// One fixed address is returned for any coordinates, and the app shows it as
			// "Riverside, Main St", locality first.
			Address address = new Address(Locale.getDefault());
			address.setLocality("Riverside");
			address.setThoroughfare("Main St");
			return Collections.singletonList(address);
		}
	}

	/** A picture file on the device, as the gallery picker returns it. */
	static String picture(String name) throws Exception {
		// `jpeg` writes a JPEG into the cache directory; its absolute path is what the picker
		// returns.
		return jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg")).getAbsolutePath();
	}

	@Test
	@Config(shadows = CampusGeocoder.class)
	public void aDynamicIsPostedWithPhotosAndThePlace() throws Exception {
		User me = signedIn("Ann", 2, 1);
		Context app = RuntimeEnvironment.getApplication();
		// The granted permission and a last known GPS fix give the location request a fix straight
		// away.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		final DynamicActivity feed = feedOf(me);
		// Only the user's own feed has the post button.
		feed.findViewById(R.id.post).performClick();
		Intent post = shadowOf(feed).getNextStartedActivityForResult().intent;
		final Activity screen = Robolectric.buildActivity(com.alrelio.wemission.dynamic.PostPersonalDynamicActivity.class, post).setup().get();
		// the input bar's buttons act on the finger lifting
		View gallery = screen.findViewById(R.id.picture);
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Two pictures are picked, and the posted row must show both.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { picture("a"), picture("b") }));
		screen.findViewById(R.id.location).performClick();
		waitFor(() -> "Riverside, Main St".equals(((SnowLine) screen.findViewById(R.id.location)).getSnowLineText().toString()));
		((TextView) screen.findViewById(R.id.content_edit)).setText("Spring fair");
		((BaseActivity) screen).getBaseBar().findViewById(R.id.right_view).performClick();
		waitFor(() -> screen.isFinishing());

		// The post screen's own result code is passed back so the feed reloads.
		shadowOf(feed).receiveResult(post, shadowOf(screen).getResultCode(), null);
		waitFor(() -> rows(feed.findViewById(R.id.content)).size() == 1);
		View row = rows(feed.findViewById(R.id.content)).get(0);
		assertEquals("Spring fair", text(row, R.id.content));
		assertEquals("Riverside, Main St", ((SnowLine) row.findViewById(R.id.location)).getSnowLineText().toString());
		assertEquals(2, ((GridView) row.findViewById(R.id.images)).getAdapter().getCount());
	}

	@Test
	public void aDynamicOpensWithItsLikesAndComments() throws Exception {
		signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1);
		User carol = backend.newUser("Carol", 2, 1);
		String id = backend.dynamics.post(bob, 4, "Lost a blue umbrella", new ArrayList<String>(), "", 0, 0);
		// Carol both likes and comments, so the detail has one liker and one comment row.
		backend.dynamics.like(carol, id);
		backend.dynamics.comment(carol, id, "Saw one at the library", 0, "");
		// a few seconds on, the comment no longer reads "just now"
		Thread.sleep(3000);

		final DynamicDetailActivity detail = openFirst(feedOf(bob));
		waitFor(() -> rows(detail.findViewById(R.id.content_view)).size() == 1);
		View comment = rows(detail.findViewById(R.id.content_view)).get(0);
		assertEquals("Saw one at the library", text(comment, R.id.content));
		assertNotEquals(detail.getString(R.string.publish_mission_time_just_now), text(comment, R.id.access_time));

		final GridView likes = (GridView) detail.findViewById(R.id.like_gridview);
		waitFor(() -> likes.getAdapter().getCount() == 1);
		// Tapping a liker's head opens that user's profile, here Carol's.
		likes.getAdapter().getView(0, null, likes).findViewById(R.id.head).performClick();
		assertEquals(carol.id, shadowOf(detail).getNextStartedActivity().getIntExtra("userID", 0));
	}

	@Test
	public void aDynamicIsLiked() throws Exception {
		signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1);
		backend.dynamics.post(bob, 4, "New bike", new ArrayList<String>(), "", 0, 0);
		final DynamicDetailActivity detail = openFirst(feedOf(bob));
		// With zero likes the like count section stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.like_count_layout).getVisibility());

		detail.findViewById(R.id.like).performClick();
		// After one like, the hint shows the count formatted with 1.
		waitFor(() -> String.format(detail.getString(R.string.like_count_hint), 1).equals(text(detail, R.id.like_hint)));
		final GridView likes = (GridView) detail.findViewById(R.id.like_gridview);
		waitFor(() -> likes.getAdapter().getCount() == 1);
	}

	@Test
	public void aDynamicIsCommentedAndACommentReplied() throws Exception {
		signedIn("Ann", 2, 1);
		User bob = backend.newUser("Bob", 1, 1);
		String id = backend.dynamics.post(bob, 4, "Study group tonight?", new ArrayList<String>(), "", 0, 0);
		// Bob's own comment is row 0, so replying to it below answers him.
		backend.dynamics.comment(bob, id, "Room 204", 0, "");
		final DynamicDetailActivity detail = openFirst(feedOf(bob));
		final View comments = detail.findViewById(R.id.content_view);
		waitFor(() -> rows(comments).size() == 1);

		detail.findViewById(R.id.comment).performClick();
		Intent comment = shadowOf(detail).getNextStartedActivityForResult().intent;
		// `publish` returns the finished screen, whose result code is handed back to the detail.
		shadowOf(detail).receiveResult(comment, shadowOf(publish(comment, "Count me in")).getResultCode(), null);
		waitFor(() -> rows(comments).size() == 2);
		assertEquals("Count me in", text(rows(comments).get(1), R.id.content));

		rows(comments).get(0).performClick();
		choose(detail.getString(R.string.huifu));
		Intent reply = shadowOf(detail).getNextStartedActivityForResult().intent;
		// The reply screen gets Bob's id as a string in "replayToID".
		assertEquals(String.valueOf(bob.id), reply.getStringExtra("replayToID"));
		shadowOf(detail).receiveResult(reply, shadowOf(publish(reply, "What time?")).getResultCode(), null);
		waitFor(() -> rows(comments).size() == 3);
		// A reply row shows the reply label, the name of the user answered and the text, with no
		// space after the colon.
		assertEquals(detail.getString(R.string.huifu) + "Bob:What time?", text(rows(comments).get(2), R.id.content));
	}

	@Test
	public void aFeedOrDynamicWithNothingLoadedIsPagedFromTheStartAndNoDynamicClosesTheScreen() throws Exception {
		signedIn("Ann", 2, 1);
		ActivityController<DynamicDetailActivity> none = Robolectric.buildActivity(DynamicDetailActivity.class).setup();
		// A detail opened with no dynamic in its intent finishes at once.
		assertTrue(none.get().isFinishing());
		// The activity is torn down before the next screens are built.
		none.pause().stop().destroy();

		// the feed of an account since removed: its first page fails, and a pull for more asks again
		User gone = backend.newUser("Gone", 1, 1);
		// With the user gone from the backend, the feed's first page fails and shows its loading
		// status.
		backend.users.remove(gone.id);
		ActivityController<DynamicActivity> feed = Robolectric.buildActivity(DynamicActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DynamicActivity.class).putExtra("userID", gone.id).putExtra("userName", gone.name)).setup();
		final View status = feed.get().findViewById(R.id.content).findViewById(R.id.loading_status);
		waitFor(() -> status.getVisibility() == View.VISIBLE);
		// A pull for more after that failure asks for a page again, and the status view shows once
		// more.
		feed.get().onLoadMore();
		waitFor(() -> status.getVisibility() == View.VISIBLE);
		feed.pause();

		// a dynamic pulled for more comments while none are loaded
		User bob = backend.newUser("Bob", 1, 1);
		backend.dynamics.post(bob, 4, "Quiet day", new ArrayList<String>(), "", 0, 0);
		// No assertion follows; the call only has to not throw while no comments are loaded.
		openFirst(feedOf(bob)).onLoadMore();
	}
}
