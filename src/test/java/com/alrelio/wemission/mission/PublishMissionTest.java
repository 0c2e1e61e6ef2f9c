/*
 * Fills in and submits the publish form, reached from the home tab's "+" popup. Missions are
 * checked straight in the backend. One test checks that a form without a title shows a toast and
 * posts nothing. The other attaches one photo from the picker and one from a camera intent, then
 * publishes. It checks the saved mission and images and that a pull on the home list puts the new
 * mission first. A small content provider registered under the media store's authority answers the
 * form's call when it handles the camera photo.
 */
package com.alrelio.wemission.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.main.MainActivity;

import standin.Mission;
import standin.User;

public class PublishMissionTest extends AppTest {

	/**
	 * Set by openForm and kept so the second test can return to the home list after the form
	 * finishes.
	 */
	private MainActivity main;

	/**
	 * Sends a down, a move and an up at x = 10. Equal y values make a tap, and 10 to 600 makes a
	 * downward drag, which the home list treats as a pull to refresh.
	 */
	private static void touch(View view, float y0, float y1) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, y1, 0));
	}

	/** The home tab's "+" and the help entry of the bar it opens: the form for a help mission. */
	private PublishMissionActivity openForm() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The "+" is pressed with raw touch events rather than performClick. Its popup's help
		// entry must start the form with category 1.
		touch(main.findViewById(R.id.publish), 10, 10);
		latestPopup().getContentView().findViewById(R.id.help).performClick();
		Intent form = shadowOf(main).getNextStartedActivity();
		assertEquals(1, form.getIntExtra(PublishMissionActivity.MISSION_CATEGORY, 0));
		return Robolectric.buildActivity(PublishMissionActivity.class, form).setup().get();
	}

	private static Mission postedBy(Iterable<Mission> missions, User user) {
		for (Mission mission : missions) {
			// Compares the poster by reference and returns the first mission that user posted, or
			// null when there is none.
			if (mission.missioner == user) {
				return mission;
			}
		}
		return null;
	}

	/** The device's media store, as far as a camera intent's output file goes: it keeps the file's address. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The argument is read as a file path and returned as a file Uri under
			// Intent.EXTRA_STREAM. The other methods only return empty results.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void withoutATitleTheFormSaysSoAndSendsNothing() throws Exception {
		User user = signedIn("Dan", 1, 1);
		PublishMissionActivity form = openForm();
		((EditText) form.findViewById(R.id.mission_content_edit)).setText("Please bring my keys");
		form.findViewById(R.id.right_view).performClick();

		assertEquals(form.getString(R.string.plese_input_title), ShadowToast.getTextOfLatestToast());
		// The form must stop at the toast, so no mission from this user reaches the backend.
		assertEquals(null, postedBy(backend.missions, user));
	}

	@Test
	public void aPublishedMissionWithAPhotoComesFirstInTheList() throws Exception {
		User user = signedIn("Eve", 2, 4);
		MissionListTest.posted(backend, backend.newUser("Fay", 2, 4), "Feed my cat", 1);
		final PublishMissionActivity form = openForm();
		// Fay's mission must be at the top of the home list before publishing, so the later check
		// shows the new one took its place.
		waitFor(() -> MissionListTest.titles(main).indexOf("Feed my cat") == 0);
		((EditText) form.findViewById(R.id.mission_title)).setText("Walk my dog");
		((EditText) form.findViewById(R.id.mission_content_edit)).setText("Twice round the lake");
		touch(form.findViewById(R.id.more), 0, 0);
		touch(form.findViewById(R.id.picture), 0, 0);
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("com.alrelio.weMission.ACTION_MULTIPLE_PICK", pick.getAction());
		File photo = jpeg(new File(form.getCacheDir(), "dog.jpg"));
		// The picker's result is an "all_path" string array. One path gives one thumbnail in the
		// form.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { photo.getPath() }));
		assertEquals(1, ((ViewGroup) form.findViewById(R.id.picker_photos)).getChildCount());
		// a camera app that writes the photo to the file it is given and returns no data
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		touch(form.findViewById(R.id.camera), 0, 0);
		Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
		File shot = jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The camera result carries no data, so the form must pick up the photo from the
		// EXTRA_OUTPUT file, which the test has already written as a JPEG.
		shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(2, ((ViewGroup) form.findViewById(R.id.picker_photos)).getChildCount());

		form.findViewById(R.id.right_view).performClick();
		waitFor(() -> form.isFinishing());
		Mission mission = postedBy(backend.missions, user);
		assertEquals("Walk my dog", mission.title);
		assertEquals(2, mission.images.size());
		// The camera photo is the second image, and its key must be stored among the backend's
		// images.
		assertTrue(backend.images.containsKey(mission.images.get(1)));
		// The camera photo lives at the output path chosen by the form, so the test deletes it
		// here.
		shot.delete();

		// Back on the home tab, a pull refreshes the list.
		View list = ((ViewGroup) main.findViewById(R.id.homeListView)).getChildAt(1);
		// A drag from y = 10 to y = 600 on the home ListView reloads it, after which the new
		// mission is newest and comes first.
		touch(list, 10, 600);
		waitFor(() -> MissionListTest.titles(main).indexOf("Walk my dog") == 0);
		assertEquals("Feed my cat", MissionListTest.titles(main).get(1));
	}
}
