/*
 * Runs the home list and the category filter screen against missions put straight into the
 * backend. Helper methods add a posted mission and read back the list's rows and titles. The tests
 * check newest-first order, the empty message, category and sort choices, paging after a filter
 * change, and that a row opens its mission. Every load is asynchronous, so each check polls for
 * the expected titles before asserting.
 */
package com.alrelio.wemission.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.main.MainActivity;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;
import com.alrelio.wemission.protocol.MissionItem;
import com.alrelio.wemission.view.WeMissionListView;

import standin.Backend;
import standin.Mission;
import standin.User;

public class MissionListTest extends AppTest {

	/** A mission as the stand-in holds it once posted. */
	static Mission posted(Backend backend, User poster, String title, int category) {
		// The backend's next serial becomes the mission ID. Later calls get later create times,
		// which the newest-first test depends on.
		Mission mission = new Mission(backend.nextSerial(), poster);
		mission.title = title;
		mission.content = "Details of " + title;
		mission.category = category;
		mission.createTime = Backend.now();
		// The mission expires 24 * 3600 = 86400 units after it is created, in whatever units
		// Backend.now() returns.
		mission.expireTime = mission.createTime + 24 * 3600;
		backend.missions.add(mission);
		return mission;
	}

	/** The mission rows the list shows, in order. */
	static List<View> rows(Activity activity) {
		WeMissionListView listView = (WeMissionListView) activity.findViewById(R.id.homeListView);
		// Child 1 of the custom list view is its ListView, which comes after the view at index 0.
		ListView list = (ListView) listView.getChildAt(1);
		// Unwrapping the HeaderViewListAdapter leaves out the header and footer, so only mission
		// rows are counted.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time. These views are
			// not the ones on screen, but clicking one runs whatever listener the adapter set on
			// it.
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	/**
	 * Builds each title by rebuilding every row, so each call reflects the adapter's current data.
	 */
	static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(activity)) {
			titles.add(((TextView) row.findViewById(R.id.missionTitle)).getText().toString());
		}
		return titles;
	}

	@Test
	public void theHomeTabShowsTheNewestMissionFirst() throws Exception {
		User user = signedIn("Ann", 2, 1);
		posted(backend, user, "Carry a parcel", 1);
		posted(backend, user, "Lend a bike", 1);

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// "Lend a bike" was posted second and so has the later create time. It must reach index 0
		// before the older one is checked at index 1.
		waitFor(() -> titles(main).size() >= 2 && titles(main).get(0).equals("Lend a bike"));
		assertEquals("Carry a parcel", titles(main).get(1));
	}

	@Test
	public void anEmptyHomeTabSaysThereIsNothingYet() throws Exception {
		signedIn("Eve", 2, 1);
		// With no missions at all, the first load comes back empty and the loading status view
		// switches to the no_data text.
		backend.missions.clear();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View status = main.findViewById(R.id.homeListView).findViewById(R.id.loading_status);
		waitFor(() -> status.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.no_data), text(main.findViewById(R.id.homeListView), R.id.loading_status));
	}

	@Test
	public void aCategoryTabListsOnlyThatCategory() throws Exception {
		User user = signedIn("Bob", 1, 2);
		posted(backend, user, "Help me move", 1);
		posted(backend, user, "Old lamp for sale", 2);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.help_tab).performClick();
		// The help tab does not filter in place; it starts the filter screen, which is then built
		// from that intent.
		Intent filter = shadowOf(main).getNextStartedActivity();
		final MissionFilterActivity screen = Robolectric.buildActivity(MissionFilterActivity.class, filter).setup().get();
		waitFor(() -> titles(screen).contains("Help me move"));
		assertFalse(titles(screen).contains("Old lamp for sale"));
		// The screen starts on category 1, the help category, and its type label shows the help
		// title.
		assertEquals(screen.getString(R.string.mission_type_help_title), ((TextView) screen.findViewById(R.id.select_type)).getText());

		// The type bar's second-hand entry.
		screen.findViewById(R.id.type_bar).performClick();
		ViewGroup types = (ViewGroup) latestPopup().getContentView().findViewById(R.id.list);
		// The asserted titles show that child 2 of the type popup's list switches the list to
		// category 2.
		types.getChildAt(2).performClick();
		waitFor(() -> titles(screen).contains("Old lamp for sale"));
		assertFalse(titles(screen).contains("Help me move"));
	}

	@Test
	public void aFilterChangeAfterAShortPageStillLoadsTheNextPage() throws Exception {
		User user = signedIn("Dee", 2, 1);
		backend.missions.clear();
		posted(backend, user, "Help me move", 1);
		// One help mission and 13 in category 2. The help page gets a single row, fewer than a
		// full page.
		for (int i = 0; i < 13; i++) {
			posted(backend, user, "Old book " + i, 2);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.help_tab).performClick();
		final MissionFilterActivity screen = Robolectric.buildActivity(MissionFilterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> titles(screen).contains("Help me move"));

		screen.findViewById(R.id.type_bar).performClick();
		((ViewGroup) latestPopup().getContentView().findViewById(R.id.list)).getChildAt(2).performClick();
		// Only 10 of the 13 rows arrive after the switch, so 10 is the page size, and the
		// remaining 3 must come from the next page.
		waitFor(() -> titles(screen).size() == 10);
		// the list's footer, as the user taps it at the end of the list
		ListView list = (ListView) ((WeMissionListView) screen.findViewById(R.id.homeListView)).getChildAt(1);
		// The footer is the last item of the unwrapped adapter, outside the rows read by rows().
		// Clicking it asks for the next page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> titles(screen).size() == 13);
	}

	@Test
	public void aSortIsChosenOnAFilterOpenedWithoutOne() throws Exception {
		signedIn("Bob", 1, 2);
		// Only the category extra is passed, so the screen starts with no sort chosen.
		Intent filter = new Intent(RuntimeEnvironment.getApplication(), MissionFilterActivity.class).putExtra(MissionFilterActivity.CATEGORY, 1);
		MissionFilterActivity screen = Robolectric.buildActivity(MissionFilterActivity.class, filter).setup().get();
		// no sort row is marked as chosen, and one is tapped
		screen.findViewById(R.id.sort_bar).performClick();
		((ViewGroup) latestPopup().getContentView().findViewById(R.id.list)).getChildAt(1).performClick();
		// Child 1 of the sort popup's list is the reward sort, and its label replaces the empty
		// sort text.
		assertEquals(screen.getString(R.string.sort_of_reward), ((TextView) screen.findViewById(R.id.select_sort)).getText().toString());
	}

	@Test
	public void aRowOpensItsMission() throws Exception {
		User user = signedIn("Cid", 1, 3);
		Mission mission = posted(backend, user, "Water my plants", 3);

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> titles(main).contains("Water my plants"));
		rows(main).get(titles(main).indexOf("Water my plants")).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(MissionDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the row's MissionItem as a serializable extra. Its MissionID must
		// equal the backend mission's ID.
		assertEquals(mission.id, ((MissionItem) detail.getSerializableExtra("missionItem")).MissionID);
	}
}
