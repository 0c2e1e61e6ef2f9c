/*
 * Drives the account screens of the app under Robolectric against the local backend in the
 * inherited backend field: registering, logging in, logging in again when a session has ended, and
 * password recovery. Each test builds the next activity from the intent the previous screen
 * started, and hands results back by hand with receiveResult, because Robolectric neither starts
 * nor returns from activities by itself. Network replies arrive off the main thread, so checks on
 * them go through waitFor rather than being made once. The private helpers at the end submit a
 * screen's title-bar action and drain the queue of started activities in search of one screen.
 */
package com.alrelio.wemission.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SHA1;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.personal.AgreementActivity;
import com.alrelio.wemission.personal.ForgetPasswrodActivity;
import com.alrelio.wemission.personal.InvitationCodeActivity;
import com.alrelio.wemission.protocol.school.School;
import com.alrelio.wemission.school.SchoolActivity;
import com.alrelio.wemission.view.BaseActivity;

import standin.Backend;
import standin.User;

public class AccountTest extends AppTest {

	/**
	 * The Robolectric application, used here for system services, string resources and the cache
	 * directory that holds the picked photo.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void registeringWithGenderSchoolNameAndHeadIconOpensTheMainScreenWithTheWelcome() throws Exception {
		syncConfig();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.31);
		fix.setLatitude(39.99);
		// The last known GPS fix is set before the register screen is built, so the school list
		// opened from it can order schools by distance from this point; the test then expects
		// school 1 first.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)).setup().get();

		// Clicking the agreement link starts the terms screen, whose web view must have loaded a
		// URL ending in the backend's terms path.
		register.findViewById(R.id.agreement).performClick();
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, shadowOf(register).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf((WebView) agreement.findViewById(R.id.agreement)).getLastLoadedUrl().endsWith("localhost:8080/app/termofuse"));

		register.findViewById(R.id.male).performClick();
		// A touch-down on the school field, not a click, starts the school picker for a result;
		// that intent is kept so the result can be returned against it.
		register.findViewById(R.id.school).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
		SchoolActivity schools = Robolectric.buildActivity(SchoolActivity.class, pick.intent).setup().get();
		final ListView list = (ListView) schools.findViewById(R.id.schoolList);
		// The list fills from the network, so the test waits until it holds five schools before
		// checking their order.
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("nearest first", 1, ((School) list.getAdapter().getItem(0)).SchoolID);
		// "hit" is only inside Harbour's keywords: the second search query finds it
		((EditText) schools.findViewById(R.id.schoolName)).setText("hit");
		// The filter takes effect at once: exactly one row is left straight after setText, with no
		// wait.
		assertEquals(1, list.getAdapter().getCount());
		// Clicking the row's view picks the school and sets the picker's result, which the next
		// step passes back to the register screen.
		list.getAdapter().getView(0, null, list).performClick();
		shadowOf(register).receiveResult(pick.intent, shadowOf(schools).getResultCode(), shadowOf(schools).getResultIntent());
		assertEquals("Harbour Institute of Technology", text(register, R.id.school));
		((EditText) register.findViewById(R.id.name)).setText("Bo");
		// With a gender, a school and a name set, registering moves on to the head-icon upload
		// screen.
		register.findViewById(R.id.register).performClick();

		UploadHeadIconActivity upload = Robolectric.buildActivity(UploadHeadIconActivity.class, shadowOf(register).getNextStartedActivity()).setup().get();
		// Completing before any icon is chosen only shows the toast asking for a head icon.
		upload.complete(null);
		assertEquals(app.getString(R.string.plese_upload_head_icon), ShadowToast.getTextOfLatestToast());
		upload.findViewById(R.id.head_icon_lauout).performClick();
		choose(app.getString(R.string.gallery));
		IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();
		assertEquals("com.alrelio.weMission.ACTION_MULTIPLE_PICK", picker.intent.getAction());
		File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"));
		// The picker answers with the chosen paths as a string array under "all_path"; the upload
		// screen then starts a crop of that picture.
		shadowOf(upload).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { picked.getPath() }));
		IntentForResult crop = shadowOf(upload).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop's output URI is read from the crop intent and a JPEG is written there, as a
		// crop app would, before the OK result is returned with no data.
		jpeg(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
		shadowOf(upload).receiveResult(crop.intent, Activity.RESULT_OK, null);
		upload.complete(null);

		// opened consumes the started intents it looks at, so once it returns true, only intents
		// started later remain queued.
		waitFor(() -> opened(upload, MainActivity.class));
		// The backend's record for the ID the app now holds is checked field by field: the name,
		// gender 1 from the male button, school 4 as Harbour was picked, and the uploaded icon.
		User bo = backend.users.get(SnowUser.getInstance().getUserID());
		assertEquals("Bo", bo.name);
		assertEquals(1, bo.gender);
		assertEquals(4, bo.schoolID);
		// A JPEG begins with byte 0xFF, so the image stored under the user's icon ID is the
		// uploaded picture.
		assertEquals((byte) 0xFF, backend.images.get(bo.icon)[0]);
		// After registering, a welcome chat message arrives from user 3 in chat type 5; the
		// content is matched with this exact spelling.
		waitFor(() -> SnowDatabase.queryChatMsg(5, 3, 0).size() == 1);
		assertTrue(SnowDatabase.queryChatMsg(5, 3, 0).get(0).content.contains("Welecome"));
	}

	@Test
	public void loggingInNeedsBothFieldsRefusesAWrongPasswordWithTheHintTipAndOpensTheMainScreen() throws Exception {
		syncConfig();
		// Ann's record holds the SHA-1 digest of "secret", while the password field below is given
		// the plain word.
		User ann = backend.newUser("Ann", 2, 1);
		ann.password = SHA1.SHA1Digest("secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
		// With both fields empty, login shows the toast asking for a username and a password.
		login.login(null);
		assertEquals(app.getString(R.string.input_username_and_password), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.name)).setText(String.valueOf(ann.id));
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		// A wrong password comes back from the backend as the hint tip text, which arrives later,
		// so the toast is waited for.
		login.login(null);
		waitFor(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.login(null);
		// The right password reaches the main screen and leaves Ann's name and ID in SnowUser.
		waitFor(() -> opened(login, MainActivity.class));
		assertEquals("Ann", SnowUser.getInstance().getName());
		assertEquals(ann.id, SnowUser.getInstance().getUserID());
	}

	@Test
	public void aCallWhoseSessionEndedLogsInAgainWithTheStoredPasswordAndIsRepeated() throws Exception {
		User cy = signedIn("Cy", 1, 2);
		// A session is opened and closed at once and the app is set to use it, so the next call
		// meets an ended session.
		String ended = backend.openSession(cy);
		backend.closeSession(ended);
		SnowNet.setSessionID(ended);
		InvitationCodeActivity screen = Robolectric.buildActivity(InvitationCodeActivity.class, new Intent(app, InvitationCodeActivity.class)).setup().get();
		((EditText) screen.findViewById(R.id.content)).setText("3");
		// Submitting code 3 makes a call with the ended session; the app has to log in again with
		// the stored password, take the new session and repeat the call, after which the screen
		// finishes.
		clickRight(screen);
		waitFor(() -> screen.isFinishing());
		// Each of these shows that the repeat happened: the inviter is set, the session ID changed
		// and a login time was recorded.
		assertEquals(3, cy.inviterID);
		assertNotEquals(ended, SnowNet.sessionID);
		assertTrue(cy.lastLoginTime > 0);
	}

	@Test
	public void aLoginKeepsItsSessionAndACallWhoseLoginAgainFailsIsAnswered() throws Exception {
		User cy = signedIn("Cy", 1, 2);
		// One-element arrays let the anonymous handler write values that the test then reads.
		final String[] session = { null };
		final int[] answer = { -1 };
		Handler caller = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The session is read inside the handler, so it is the one in effect at the moment
				// the caller hears the answer.
				session[0] = SnowNet.sessionID;
				answer[0] = msg.what;
			}
		};
		// Logging in with the user's token posts 200 to the handler on success.
		SnowUtil.login(String.valueOf(cy.id), cy.token, caller, true);
		waitFor(() -> answer[0] == 200);
		assertNotNull(session[0]);

		// The session ends and the stored password no longer holds: the call's caller hears of it.
		backend.closeSession(session[0]);
		// A fresh token makes the stored password wrong, so the login-again after the ended
		// session fails.
		cy.token = Backend.newID();
		answer[0] = -1;
		// The caller of this call must still get a message, with a code other than 200, instead of
		// waiting forever.
		SnowNet.getHttp("userservice.svc/inviterID/3", caller, false, true);
		waitFor(() -> answer[0] != -1);
		assertNotEquals(200, answer[0]);
	}

	@Test
	public void recoveringThePasswordChecksTheAddressAndReportsTheResultOnTheLoginScreen() throws Exception {
		syncConfig();
		User eve = backend.newUser("Eve", 2, 1);
		eve.email = "eve@example.com";
		eve.emailStatus = 1;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();

		// "eve@" is refused on the spot with the format toast, and the same screen is then reused
		// with a well-formed address that no user has.
		ForgetPasswrodActivity unknown = recover(login, "eve@");
		assertEquals(app.getString(R.string.email_format_error), ShadowToast.getTextOfLatestToast());
		((EditText) unknown.findViewById(R.id.content)).setText("nobody@example.com");
		clickRight(unknown);
		// An unknown address finishes the screen with result code 0 and shows the backend's
		// message as a toast.
		waitFor(() -> unknown.isFinishing() && "No account uses nobody@example.com".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, shadowOf(unknown).getResultCode());

		ForgetPasswrodActivity bound = recover(login, "eve@example.com");
		waitFor(() -> bound.isFinishing());
		// A known address finishes with result code 200, and that result goes back to the login
		// screen, which shows a popup naming the address.
		assertEquals(200, shadowOf(bound).getResultCode());
		shadowOf(login).receiveResult(bound.getIntent(), 200, shadowOf(bound).getResultIntent());
		waitFor(() -> latestPopup() != null && latestPopup().isShowing());
		assertEquals(String.format(app.getString(R.string.reseted_password_content), "eve@example.com"),
				text(latestPopup().getContentView(), R.id.content));
	}

	/** Opens the recovery screen from the login screen and sends the address. */
	private static ForgetPasswrodActivity recover(LoginActivity login, String email) {
		// The forgotten-password link starts the recovery screen for a result, which is why its
		// intent is taken from the for-result queue.
		login.findViewById(R.id.forget_password).performClick();
		ForgetPasswrodActivity screen = Robolectric.buildActivity(ForgetPasswrodActivity.class,
				shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
		((EditText) screen.findViewById(R.id.content)).setText(email);
		clickRight(screen);
		return screen;
	}

	private static void clickRight(BaseActivity screen) {
		// The action sits at the right of the BaseActivity's title bar, not in the screen's own
		// layout.
		screen.getBaseBar().findViewById(R.id.right_view).performClick();
	}

	private static boolean opened(Activity from, Class<?> screen) {
		// Started intents are consumed one by one until one names the screen's class; intents
		// without a component are skipped, and an empty queue ends in false.
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null;) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
				return true;
			}
		}
		return false;
	}
}
