/*
 * Robolectric tests of the settings screen and the screens it opens: email binding, setting and
 * changing the password, logging out, cache cleaning, version info with update download, feedback,
 * outside pages and the invitation code. Each test signs in a user on the shared backend, calls
 * the screen's click handlers directly with a null view, and follows each started Intent by
 * building the target activity from it. Results of screens started for a result are handed back
 * with receiveResult. waitFor polls until the reply reaches the views or the backend.
 */
package com.alrelio.wemission.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SHA1;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.main.LoginActivity;
import com.alrelio.wemission.protocol.Version;
import com.alrelio.wemission.view.InputActivity;
import com.alrelio.wemission.view.SnowLine;

import standin.User;

public class SettingTest extends AppTest {

	/** The settings screen, as the me tab opens it. */
	private SettingActivity openSettings() {
		// An explicit Intent with no extras, built the way a launch from the me tab builds it.
		return Robolectric.buildActivity(SettingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
	}

	/** Starts the screen the given one asked for, from the Intent it built. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T follow(Intent intent, Class<T> screen) {
		// Fails when the handler opened a different screen than the test expects, before the cast
		// below could hide the mismatch.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The unchecked cast holds because buildActivity was given the same class.
		return (T) Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Version info is reached through the settings screen's handler, so each call builds a fresh
	 * settings screen and passes the handler a null view.
	 */
	private VersionInfoActivity openVersionInfo() {
		SettingActivity setting = openSettings();
		setting.versionInfo(null);
		return follow(shadowOf(setting).getNextStartedActivity(), VersionInfoActivity.class);
	}

	/** Taps the OK item of the menu that is showing. */
	private static void tapMenuOk() throws Exception {
		// The menu is captured before the tap, because after OK the latest popup can be a
		// different one, such as the Cache cleared dialog.
		final PopupWindow menu = latestPopup();
		choose("OK");
		waitFor(() -> !menu.isShowing());
	}

	/**
	 * Sets the field's text directly, with no key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void bindingAnEmailSendsItAndItsActivationMarksItBound() throws Exception {
		User user = signedIn("Ann", 2, 1);
		SettingActivity setting = openSettings();
		final TextView status = (TextView) setting.findViewById(R.id.bind_email_status);
		// A freshly signed-in user starts with no bound email.
		assertEquals("Not bound", status.getText().toString());

		setting.bindEmail(null);
		Intent bind = shadowOf(setting).getNextStartedActivityForResult().intent;
		BindEmailActivity leftScreen = follow(bind, BindEmailActivity.class);
		// Leaving with back finishes without a result intent, so the first attempt binds nothing.
		leftScreen.findViewById(R.id.back).performClick();
		assertTrue(leftScreen.isFinishing());
		assertNull(shadowOf(leftScreen).getResultIntent());

		setting.bindEmail(null);
		BindEmailActivity screen = follow(shadowOf(setting).getNextStartedActivityForResult().intent, BindEmailActivity.class);
		type(screen, R.id.content, "ann@example.com");
		screen.findViewById(R.id.right_view).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(setting).receiveResult(bind, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The bind request goes out once the result is handed back, and the label changes when the
		// reply arrives.
		waitFor(() -> "Not activated".equals(status.getText().toString()));
		// The backend's emailStatus 1 is the state that the label shows as Not activated; 2,
		// further down, shows the address itself.
		assertEquals(1, user.emailStatus);
		TextView dialogTitle = (TextView) latestPopup().getContentView().findViewById(R.id.title);
		assertEquals("A verification email has been sent to ann@example.com. Please open it to activate.", dialogTitle.getText().toString());

		// The user opens the link the stand-in printed; its notification reaches the open screen.
		assertEquals(200, ((HttpURLConnection) new URL(backend.accounts.activationLink(user)).openConnection()).getResponseCode());
		// Opening the link changes the backend record. The screen learns of it through the
		// notification broadcast below.
		assertEquals(2, user.emailStatus);
		Object notification = backend.notifications.get(user.id).get(0);
		// The backend's notification text is sent as the content extra of an ordered
		// com.alrelio.wemission.message broadcast, guarded by ContextUtil.BROADCAST_PERMISSION.
		// The open settings screen then updates its label and the cached user.
		setting.sendOrderedBroadcast(new Intent("com.alrelio.wemission.message").putExtra("content", notification.toString()), ContextUtil.BROADCAST_PERMISSION);
		waitFor(() -> "ann@example.com".equals(status.getText().toString()));
		assertEquals(2, SnowUser.getInstance().getEmailStatus());
	}

	@Test
	public void settingThenChangingThePasswordSendsItsDigests() throws Exception {
		final User user = signedIn("Ben", 1, 1);
		SettingActivity setting = openSettings();
		final SnowLine row = (SnowLine) setting.findViewById(R.id.change_password_view);
		// A user with no password yet sees Set password, and the screen that opens hides the
		// current-password field.
		assertEquals("Set password", row.getSnowLineText().toString());

		row.performClick();
		Intent set = shadowOf(setting).getNextStartedActivityForResult().intent;
		ChangePasswordActivity screen = follow(set, ChangePasswordActivity.class);
		assertEquals(View.GONE, screen.findViewById(R.id.password_view).getVisibility());
		type(screen, R.id.new_password, "12345");
		screen.findViewById(R.id.right_view).performClick();
		// Six characters is the minimum, so five are refused with this toast.
		assertEquals("The password must have at least 6 characters", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.new_password, "123456");
		// Same length with two digits swapped, so only the match check fails.
		type(screen, R.id.rep_new_password, "123465");
		screen.findViewById(R.id.right_view).performClick();
		assertEquals("The two new passwords do not match", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.rep_new_password, "123456");
		screen.findViewById(R.id.right_view).performClick();
		shadowOf(setting).receiveResult(set, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor(() -> "Change password".equals(row.getSnowLineText().toString()));
		// The backend receives the SHA1 digest of the new password, equal to SHA1.SHA1Digest of
		// the same text.
		assertEquals(SHA1.SHA1Digest("123456"), user.password);

		row.performClick();
		Intent change = shadowOf(setting).getNextStartedActivityForResult().intent;
		screen = follow(change, ChangePasswordActivity.class);
		// Once a password exists, the current-password field is shown and filled in.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.password_view).getVisibility());
		type(screen, R.id.password, "123456");
		type(screen, R.id.new_password, "abcdefg");
		type(screen, R.id.rep_new_password, "abcdefg");
		screen.findViewById(R.id.right_view).performClick();
		shadowOf(setting).receiveResult(change, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The change reaches the backend after a reply, so the test polls instead of asserting at
		// once.
		waitFor(() -> SHA1.SHA1Digest("abcdefg").equals(user.password));
	}

	@Test
	public void loggingOutClosesEveryScreenForTheLoginButFirstAsksForAPasswordIfNoneWasSet() throws Exception {
		User user = signedIn("Cao", 1, 1);
		final SettingActivity setting = openSettings();
		// With no password set, confirming logout first opens the password screen rather than the
		// login.
		setting.exitCurrentAccount(null);
		tapMenuOk();
		assertEquals(ChangePasswordActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		user.password = SHA1.SHA1Digest("secret1");
		// Marking the cached user as having a password lets the next logout go straight on to the
		// login.
		SnowUser.getInstance().setPasswordSet(1);
		setting.versionInfo(null);
		// A second screen is opened so the test can check that logout finishes it as well as
		// settings.
		VersionInfoActivity info = follow(shadowOf(setting).getNextStartedActivity(), VersionInfoActivity.class);
		// No menu is tapped this time, and the test waits until the login screen has been started.
		setting.exitCurrentAccount(null);
		waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing() && info.isFinishing());
		// Logging out leaves the cached user's password as an empty string.
		assertEquals("", SnowUser.getInstance().getPassword());
	}

	@Test
	public void cleaningTheCacheRemovesTheCachedFiles() throws Exception {
		// The folder under external storage that cache cleaning empties. A three-byte file is
		// enough to see it deleted.
		File folder = new File(Environment.getExternalStorageDirectory(), "weMission/thumbsnail");
		folder.mkdirs();
		final File picture = new File(folder, "photo-4");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		signedIn("Dan", 1, 1);
		SettingActivity setting = openSettings();

		setting.cleanCache(null);
		tapMenuOk();
		final PopupWindow popup = latestPopup();
		final TextView title = (TextView) popup.getContentView().findViewById(R.id.title);
		// After OK, a popup titled Cache cleared appears once the file is gone and then closes by
		// itself.
		waitFor(() -> "Cache cleared".equals(title.getText().toString()));
		assertFalse(picture.exists());
		waitFor(() -> !popup.isShowing());
	}

	@Test
	public void versionInfoShowsTheVersionAndThatNoUpdateIsOut() throws Exception {
		signedIn("Eve", 2, 1);
		VersionInfoActivity info = openVersionInfo();
		assertEquals("Version 1.0", text(info, R.id.version));
		assertTrue(text(info, R.id.copyright)
				.contains("2014-" + Calendar.getInstance().get(Calendar.YEAR)));

		info.checkUpdate(null);
		final TextView hint = (TextView) info.findViewById(R.id.version_hint);
		// With no announced version, the check starts no screen and only updates the hint.
		waitFor(() -> "You have the latest version".equals(hint.getText().toString()));
	}

	/** Checks for an update while the stand-in announces version 2 and returns the update screen's Intent. */
	private Intent announcedUpdate() throws Exception {
		final VersionInfoActivity info = openVersionInfo();
		// An announced code above the installed one makes the check start the update screen.
		backend.resources.announcedVersionCode = 2;
		backend.resources.announcedVersionName = "2.0";
		try {
			info.checkUpdate(null);
			waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		} finally {
			// Reset in finally so that a failed wait leaves no announced update for later tests.
			backend.resources.announcedVersionCode = 0;
		}
		return shadowOf(info).getNextStartedActivity();
	}

	@Test
	public void anAnnouncedUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
		signedIn("Fay", 2, 1);
		final UpdateActivity update = follow(announcedUpdate(), UpdateActivity.class);
		// The update button downloads the file named in the Version extra and then starts the
		// installer.
		update.findViewById(R.id.update).performClick();
		waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] served = new URL("http://localhost:8080/app/wemission.apk").openStream().readAllBytes();
		// The installer Intent must carry the APK MIME type and a file path whose bytes equal what
		// the server serves.
		assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void aFailedDownloadOpensNoInstaller() throws Exception {
		signedIn("Gus", 1, 1);
		Intent intent = announcedUpdate();
		Version version = (Version) intent.getSerializableExtra("version");
		// The Version travels as a serializable extra. Pointing its url at a missing file and
		// putting it back makes the download fail.
		version.url = "http://localhost:8080/app/gone.apk";
		final UpdateActivity update = follow(intent.putExtra("version", version), UpdateActivity.class);
		update.findViewById(R.id.update).performClick();
		waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
		// Advancing the looper two seconds gives any delayed start a chance to run before the test
		// asserts that none happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(update).getNextStartedActivity());
	}

	@Test
	public void feedbackIsSentAndThanked() throws Exception {
		User user = signedIn("Hal", 1, 1);
		VersionInfoActivity info = openVersionInfo();
		info.feedback(null);
		Intent ask = shadowOf(info).getNextStartedActivityForResult().intent;
		InputActivity input = follow(ask, InputActivity.class);
		type(input, R.id.content, "More missions near the library, please");
		input.findViewById(R.id.right_view).performClick();
		shadowOf(info).receiveResult(ask, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		waitFor(() -> "Thanks for your feedback".equals(ShadowToast.getTextOfLatestToast()));
		// The most recent feedback entry is a JSON body holding the user's id and the typed text.
		JSONObject sent = new JSONObject(backend.accounts.feedback.get(backend.accounts.feedback.size() - 1));
		assertEquals(user.id, sent.getInt("UserID"));
		assertEquals("More missions near the library, please", sent.getString("content"));
	}

	@Test
	public void theAgreementRateAndWebPageRowsOpenTheirPages() throws Exception {
		signedIn("Jon", 1, 1);
		VersionInfoActivity info = openVersionInfo();
		info.userAgreement(null);
		AgreementActivity agreement = follow(shadowOf(info).getNextStartedActivity(), AgreementActivity.class);
		String url = shadowOf((WebView) agreement.findViewById(R.id.agreement)).getLastLoadedUrl();
		// Only the tail of the loaded URL is checked, so the scheme in front of localhost may
		// vary.
		assertTrue(url, url.endsWith("localhost:8080/app/termofuse"));

		info.weibo(null);
		Intent page = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The weibo row opens its page with an ACTION_VIEW Intent rather than a screen of the app.
		assertEquals(Uri.parse("http://weibo.example/u/1000000000"), page.getData());

		SettingActivity setting = openSettings();
		setting.score(null);
		Intent store = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The rate row opens the store page for the app's package through a market URI.
		assertEquals(Uri.parse("market://details?id=com.alrelio.wemission"), store.getData());
	}

	@Test
	public void theInvitationCodeNamesTheInviter() throws Exception {
		// The inviter is created before the user signs in, so its id is a code the backend can
		// resolve.
		User inviter = backend.newUser("Kim", 2, 1);
		User user = signedIn("Lee", 1, 1);
		VersionInfoActivity info = openVersionInfo();
		info.invitationCode(null);
		final InvitationCodeActivity screen = follow(shadowOf(info).getNextStartedActivity(), InvitationCodeActivity.class);
		screen.findViewById(R.id.right_view).performClick();
		// Confirming with an empty field shows the hint toast and finishes nothing.
		assertEquals(screen.getString(R.string.invitation_hint), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.content, String.valueOf(inviter.id));
		screen.findViewById(R.id.right_view).performClick();
		waitFor(() -> screen.isFinishing());
		// The accepted code is stored on the backend as the user's inviterID.
		assertEquals(inviter.id, user.inviterID);
	}
}
