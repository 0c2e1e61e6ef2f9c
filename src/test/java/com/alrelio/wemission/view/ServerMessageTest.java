/*
 * Sends error and timeout broadcasts through the Robolectric application and checks the toasts
 * they leave. error posts an ordered ErrorMessage broadcast with a code and a JSON array of
 * arguments, then idles the main looper so receivers run. InvitationCodeActivity serves as the
 * screen in front, and pausing it shows that a screen behind stays silent.
 */
package com.alrelio.wemission.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.personal.InvitationCodeActivity;

/** The screen in front shows what SnowNet broadcasts of the server's errors and of timeouts. */
public class ServerMessageTest extends AppTest {

	private static void error(String text) {
		// The text is wrapped as a one-element JSON string array, so it must hold no quotes or
		// backslashes.
		Intent error = new Intent("com.alrelio.wemission.ErrorMessage").putExtra("ErrorCode", 13).putExtra("Arguments", "[\"" + text + "\"]");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(error, ContextUtil.BROADCAST_PERMISSION);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theScreenInFrontShowsServerErrorsAndTimeouts() throws Exception {
		syncConfig();
		ActivityController<InvitationCodeActivity> screen = Robolectric.buildActivity(InvitationCodeActivity.class).setup();
		// the page below the bar fills the screen
		View page = ((ViewGroup) screen.get().getBaseBar().getParent()).getChildAt(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(((View) page.getParent()).getHeight(), page.getBottom());
		error("Wrong password");
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

		// A timeout comes as a plain broadcast with no extras and shows a fixed tip.
		screen.get().sendBroadcast(new Intent("com.alrelio.wemission.TimeoutMessage"), ContextUtil.BROADCAST_PERMISSION);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.get().getString(R.string.timeout_tips), ShadowToast.getTextOfLatestToast());

		// After pause the screen is no longer in front, so the latest toast stays the timeout tip.
		screen.pause();
		error("Not for a screen behind");
		assertEquals(screen.get().getString(R.string.timeout_tips), ShadowToast.getTextOfLatestToast());
	}
}
