/*
 * Robolectric tests of the crash path. An uncaught exception opens ExceptionActivity with the
 * trace, and its confirm button uploads that trace to the backend. A launch without a trace
 * finishes at once and uploads nothing. The backend's exceptions list is counted before acting, so
 * only entries the test added are checked.
 */
package com.alrelio.wemission.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.main.LoginActivity;

public class CrashReportTest extends AppTest {

	@Test
	public void aCrashOpensTheReportScreenWhoseOkSendsTheTrace() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();
		// The handler is called directly on the main thread rather than by throwing, so the test
		// itself keeps running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
				new IllegalStateException("crashed on purpose"));

		// The report screen is started through the application context, so it is read from the
		// application's shadow.
		Intent report = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ExceptionActivity.class.getName(), report.getComponent().getClassName());
		assertTrue(report.getStringExtra(ExceptionActivity.EXCEPTION).contains("crashed on purpose"));

		ExceptionActivity screen = Robolectric.buildActivity(ExceptionActivity.class, report).setup().get();
		PopupWindow dialog = latestPopup();
		assertTrue(dialog.isShowing());
		int before = backend.resources.exceptions.size();
		dialog.getContentView().findViewById(R.id.positive_button).performClick();
		assertTrue(screen.isFinishing());
		// The upload happens after the screen finishes, so the test polls until a new entry
		// appears past the earlier count.
		waitFor(() -> backend.resources.exceptions.size() > before);
		assertTrue(backend.resources.exceptions.get(before).contains("crashed on purpose"));
	}

	@Test
	public void withoutATraceTheReportScreenClosesAndSendsNothing() throws Exception {
		int before = backend.resources.exceptions.size();
		ExceptionActivity screen = Robolectric.buildActivity(ExceptionActivity.class, new Intent()).setup().get();
		assertTrue(screen.isFinishing());
		// Sleeping and then idling gives any background upload time to land, so an unchanged count
		// shows nothing was sent.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, backend.resources.exceptions.size());
	}
}
