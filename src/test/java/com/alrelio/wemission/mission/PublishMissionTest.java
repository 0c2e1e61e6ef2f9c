package com.alrelio.wemission.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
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

	private MainActivity main;

	private static void touch(View view, float y0, float y1) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, y1, 0));
	}

	/** The home tab's "+" and the help entry of the bar it opens: the form for a help mission. */
	private PublishMissionActivity openForm() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		touch(main.findViewById(R.id.publish), 10, 10);
		latestPopup().getContentView().findViewById(R.id.help).performClick();
		Intent form = shadowOf(main).getNextStartedActivity();
		assertEquals(1, form.getIntExtra(PublishMissionActivity.MISSION_CATEGORY, 0));
		return Robolectric.buildActivity(PublishMissionActivity.class, form).setup().get();
	}

	private static Mission postedBy(Iterable<Mission> missions, User user) {
		for (Mission mission : missions) {
			if (mission.missioner == user) {
				return mission;
			}
		}
		return null;
	}

	@Test
	public void withoutATitleTheFormSaysSoAndSendsNothing() throws Exception {
		User user = signedIn("Dan", 1, 1);
		PublishMissionActivity form = openForm();
		((EditText) form.findViewById(R.id.mission_content_edit)).setText("Please bring my keys");
		form.findViewById(R.id.right_view).performClick();

		assertEquals(form.getString(R.string.plese_input_title), ShadowToast.getTextOfLatestToast());
		assertEquals(null, postedBy(backend.missions, user));
	}

	@Test
	public void aPublishedMissionWithAPhotoComesFirstInTheList() throws Exception {
		User user = signedIn("Eve", 2, 4);
		MissionListTest.posted(backend, backend.newUser("Fay", 2, 4), "Feed my cat", 1);
		final PublishMissionActivity form = openForm();
		waitFor(() -> MissionListTest.titles(main).indexOf("Feed my cat") == 0);
		((EditText) form.findViewById(R.id.mission_title)).setText("Walk my dog");
		((EditText) form.findViewById(R.id.mission_content_edit)).setText("Twice round the lake");
		touch(form.findViewById(R.id.more), 0, 0);
		touch(form.findViewById(R.id.picture), 0, 0);
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("com.alrelio.weMission.ACTION_MULTIPLE_PICK", pick.getAction());
		File photo = jpeg(new File(form.getCacheDir(), "dog.jpg"));
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { photo.getPath() }));
		assertEquals(1, ((ViewGroup) form.findViewById(R.id.picker_photos)).getChildCount());

		form.findViewById(R.id.right_view).performClick();
		waitFor(() -> form.isFinishing());
		Mission mission = postedBy(backend.missions, user);
		assertEquals("Walk my dog", mission.title);
		assertEquals(1, mission.images.size());
		assertTrue(backend.images.containsKey(mission.images.get(0)));

		// Back on the home tab, a pull refreshes the list.
		View list = ((ViewGroup) main.findViewById(R.id.homeListView)).getChildAt(1);
		touch(list, 10, 600);
		waitFor(() -> MissionListTest.titles(main).indexOf("Walk my dog") == 0);
		assertEquals("Feed my cat", MissionListTest.titles(main).get(1));
	}
}
