package com.alrelio.wemission.mission.detail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;

import standin.Backend;
import standin.Mission;
import standin.User;

/** What the mission screens' tests share: missions held by the stand-in, and reading and tapping what is on screen. */
public abstract class MissionScreenTest extends AppTest {

	/** An underway mission of this owner, a day before it expires: help, 20 yuan. */
	protected Mission mission(User owner, String title) {
		Mission mission = new Mission(backend.nextSerial(), owner);
		mission.title = title;
		mission.content = "Details of " + title;
		mission.category = 1;
		mission.rewardType = 1;
		mission.reward = 20;
		mission.createTime = Backend.now();
		mission.expireTime = Backend.now() + 86400 + 43200;
		backend.missions.add(mission);
		return mission;
	}

	protected void signUp(Mission mission, User voter) {
		mission.votes.put(voter.id, new long[] { Backend.now(), backend.nextSerial() });
	}

	/** Adds a comment as the stand-in keeps it; returns its id. */
	protected String comment(Mission mission, User commenter, String content) throws Exception {
		return mission.comment(commenter, content, "", null, backend.nextSerial());
	}

	/** One of the stand-in's JSON objects (its org.json classes are not the app's). */
	protected static JSONObject json(List<?> list, int index) throws Exception {
		return new JSONObject(list.get(index < 0 ? list.size() + index : index).toString());
	}

	/** Opens a mission's detail as a mission row does, and waits for it to load. */
	protected MissionDetailActivity open(final Mission mission) throws Exception {
		final MissionDetailActivity detail = Robolectric.buildActivity(MissionDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MissionDetailActivity.class).putExtra("missionID", mission.id)).setup().get();
		waitFor(() -> mission.title.equals(((TextView) detail.findViewById(R.id.mission_title)).getText().toString()));
		return detail;
	}

	/** The texts shown in a list's rows (headers included) as the user scrolls through them. */
	protected static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	protected static List<String> texts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	/** The view of a list's row that shows this text. */
	protected static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row, new ArrayList<String>()).contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Taps the entry showing this text in the menu or dialog on screen. */
	protected static void tap(String text) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View entry = find(popup.getContentView(), text);
		if (entry == null) {
			throw new AssertionError("nothing on screen shows " + text);
		}
		entry.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
