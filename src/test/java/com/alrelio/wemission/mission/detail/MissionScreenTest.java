package com.alrelio.wemission.mission.detail;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;

import standin.Backend;
import standin.Mission;
import standin.User;

/** What the mission screens' tests share: missions held by the stand-in, and reading what their lists show. */
public abstract class MissionScreenTest extends AppTest {

	/** An underway mission of this owner, a day before it expires: help, 20 yuan. */
	protected Mission mission(User owner, String title) {
		// The backend's next serial becomes the mission's id, so missions made in one test never
		// share an id.
		Mission mission = new Mission(backend.nextSerial(), owner);
		mission.title = title;
		mission.content = "Details of " + title;
		mission.category = 1;
		mission.rewardType = 1;
		mission.reward = 20;
		mission.createTime = Backend.now();
		// 86400 + 43200 = 129600, a day and a half counted in seconds from creation.
		mission.expireTime = Backend.now() + 86400 + 43200;
		backend.missions.add(mission);
		return mission;
	}

	protected void signUp(Mission mission, User voter) {
		// A sign-up is kept under the voter's id as its time and a fresh serial. Signing the same
		// user up twice replaces the first entry.
		mission.votes.put(voter.id, new long[] { Backend.now(), backend.nextSerial() });
	}

	/** Adds a comment as the stand-in keeps it; returns its id. */
	protected String comment(Mission mission, User commenter, String content) throws Exception {
		return mission.comment(commenter, content, "", null, backend.nextSerial());
	}

	/** Opens a mission's detail as a mission row does, and waits for it to load. */
	protected MissionDetailActivity open(final Mission mission) throws Exception {
		final MissionDetailActivity detail = Robolectric.buildActivity(MissionDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MissionDetailActivity.class).putExtra("missionID", mission.id)).setup().get();
		// The detail loads after setup. Its title matching the mission's marks the load as done.
		waitFor(() -> mission.title.equals(text(detail, R.id.mission_title)));
		return detail;
	}

	/** The texts shown in a list's rows (headers included) as the user scrolls through them. */
	protected static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convert view makes the adapter inflate every row fresh, so no text carries
			// over from a recycled row.
			texts(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	/** The view of a list's row that shows this text. */
	protected static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The first row showing the text wins when several show it.
			if (texts(row, new ArrayList<String>()).contains(text)) {
				return row;
			}
		}
		// Fails the test outright, naming the text, rather than letting a caller click a null
		// view.
		throw new AssertionError("no row shows " + text);
	}
}
