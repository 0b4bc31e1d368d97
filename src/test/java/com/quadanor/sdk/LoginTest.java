/*
 * Drives the SDK's login paths end to end against the platform server that SdkTest starts, and
 * checks what each screen hands back to its caller. The helpers build the states the tests need.
 * register creates an account through the member centre's HTTP endpoint, and loggedIn logs it in
 * through GMAPI so that GMUsersManage holds a current login. registerThroughCentre plays the
 * register page's JavaScript callback, and handBack then feeds the callee's result to the caller.
 * GMLogin's choice between the main and welcome screens depends on the saved login that earlier
 * steps leave behind.
 */
package com.quadanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.quadanor.sdk.ac.AndroidJavaScript;
import com.quadanor.sdk.ac.GMLoginActivity;
import com.quadanor.sdk.ac.GMMainActivity;
import com.quadanor.sdk.ac.GMUserActivity;
import com.quadanor.sdk.ac.GMWecomeActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTest {

	/** The member centre's register form: makes the account on the platform. */
	static void register(String user, String password) {
		// The user name is URL-encoded so that the space and the & in "new user&1" stay inside one
		// parameter; the test passes only when the JSON answer carries code 0.
		assertTrue(Comm.HTTPClient_GET(game(), "http://127.0.0.1:" + server.port() + "/APPUser/reg?U=" + Uri.encode(user) + "&P=" + password).contains("\"code\":0"));
	}

	/** A registered account logged in and saved, as a login screen does it. */
	static Map<String, String> loggedIn(String user) throws InterruptedException {
		register(user, "secret1");
		Activity screen = game();
		// Login is expected to finish the screen it was given once the login is saved, so waiting
		// on isFinishing marks completion before the saved login is read back.
		GMAPI.Login(user, "secret1", screen, new GMDialog(screen));
		waitFor("the login", screen::isFinishing);
		// The returned map is what other tests read UserId, UserKey and RegType from.
		return new GMUsersManage(screen).getCurrentLogin("");
	}

	static AndroidJavaScript page(Activity screen) {
		WebView webView = screen.findViewById(Comm.getIdResIDByName(screen, "webView"));
		// The page's JavaScript bridge is registered on the WebView under the name "Android", so a
		// test can call RegSuccess on it as the page script would.
		return (AndroidJavaScript) shadowOf(webView).getJavascriptInterface("Android");
	}


	/** Hands the callee's result back to the caller, as Android does when the callee finishes. */
	static void handBack(Activity caller, Activity callee) {
		// Asserting first means a callee that never finished fails here instead of handing over an
		// unset result code.
		assertTrue(callee.isFinishing());
		// receiveResult looks the callee's intent up among the caller's started intents, so the
		// callee must have been built from that very intent, as next() does.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Presses Register and plays the member centre's register page; the account is made there when made is true. */
	static void registerThroughCentre(Activity screen, String user, boolean made) {
		press(screen, "Register");
		GMUserActivity reg = next(screen, GMUserActivity.class);
		// Pins that the member centre opened in register mode.
		assertEquals("Reg", reg.getIntent().getStringExtra("Action"));
		// With made false the account never exists on the platform, so the login that RegSuccess
		// starts fails; mainShowsALoginErrorAndStays relies on this.
		if (made) {
			register(user, "secret1");
		}
		page(reg).RegSuccess(user, "secret1");
		handBack(screen, reg);
	}

	static GMMainActivity main() {
		// setup() runs create, start and resume, so the buttons are laid out for press().
		return Robolectric.buildActivity(GMMainActivity.class).setup().get();
	}

	static void assertLoggedInResult(Activity screen, String userId) {
		// A logged-in main screen must finish with RESULT_OK and carry the user's UserId and a
		// non-empty UserSign in its result intent.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(userId, shadowOf(screen).getResultIntent().getStringExtra("UserId"));
		assertFalse(shadowOf(screen).getResultIntent().getStringExtra("UserSign").isEmpty());
	}

	/** A fresh login, then GMLogin: the saved login opens the welcome screen, which is no first login. */
	static void welcomeRound(GMApp app, Activity game, String user) throws InterruptedException {
		loggedIn(user);
		app.GMLogin("", "1");
		// The screen is started off the test thread, so peek waits without consuming it;
		// getNextStartedActivity below consumes it, so the next round's peek sees only its own
		// start.
		waitFor("the welcome screen", () -> shadowOf(game).peekNextStartedActivity() != null);
		assertEquals(GMWecomeActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertFalse(GMApp.FirstLogin);
	}

	/** GMLogin opens the main screen as a first login, so that its result gives the game UserId and UserSign. */
	static void opensMainAsFirstLogin(GMApp app, Activity game) throws InterruptedException {
		app.GMLogin("", "1");
		waitFor("the main screen", () -> shadowOf(game).peekNextStartedActivity() != null);
		assertEquals(GMMainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertTrue(GMApp.FirstLogin);
	}

	@Test
	public void gmLoginOpensMainOrWelcomeBySavedLogin() throws Exception {
		Activity game = game();
		GMApp app = startGame(game, "googleplay");
		// A fresh saved login leads to the welcome screen.
		welcomeRound(app, game, "keeper1");
		// After the server is reset, the same saved login is expected to send GMLogin back to the
		// main screen as a first login.
		server.reset();
		opensMainAsFirstLogin(app, game);

		welcomeRound(app, game, "keeper2");
		String path = RuntimeEnvironment.getApplication().getDatabasePath("GMData").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
			// Subtracting 86401000 (one day plus one second, in milliseconds) ages every saved
			// login past a day.
			db.execSQL("update Users set AddTime = AddTime - 86401000");
		}
		// Clearing the recorded requests lets the assertNull show that GMLogin chose the main
		// screen from the login's age alone, without asking GetUserKeyStatus.
		server.requests.clear();
		opensMainAsFirstLogin(app, game);
		assertNull(server.lastRequest("/API/User/GetUserKeyStatus.ashx"));

		welcomeRound(app, game, "keeper3");
		// Deleting every row with UserId > 0 leaves no saved login, so GMLogin treats the next
		// call as a first login.
		new GMUsersManage(game).deleteUserLogin("UserId > 0");
		opensMainAsFirstLogin(app, game);
	}

	@Test
	public void mainRegistersThroughTheMemberCentreAndLogsIn() throws Exception {
		startGame(game(), "googleplay");
		GMMainActivity main = main();
		registerThroughCentre(main, "new user&1", true);
		waitFor("the login", main::isFinishing);
		Map<String, String> user = new GMUsersManage(main).getCurrentLogin("");
		// Registration through the main screen is saved with RegType "1003".
		assertEquals("1003", user.get("RegType"));
		assertLoggedInResult(main, user.get("UserId"));
	}

	@Test
	public void mainShowsALoginErrorAndStays() throws Exception {
		startGame(game(), "googleplay");
		GMMainActivity main = main();
		registerThroughCentre(main, "nobody11", false);
		// The login that follows registration fails with this toast, and the main screen must stay
		// open.
		waitFor("the error", () -> "The account does not exist".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(main.isFinishing());
	}

	@Test
	public void loginsShowAnErrorWithoutThePasswordWhenThePlatformGivesNoAnswer() throws Exception {
		// The value is written as a JSON string literal, because configExtras holds raw JSON
		// values; every platform call then goes to a path with no answer.
		server.configExtras.put("APIDomain", "\"http://127.0.0.1:" + server.port() + "/down\"");
		startGame(game(), "googleplay");
		GMMainActivity main = main();
		press(main, "Guest");
		waitFor("the guest login's error", () -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		registerThroughCentre(main, "player02", true);
		// A count of 2 means the registration login's toast arrived after the guest login's toast.
		waitFor("the login's error", () -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
		// The shown error must not leak the password that was passed to RegSuccess.
		assertFalse(ShadowToast.getTextOfLatestToast().contains("secret1"));
		assertFalse(main.isFinishing());
	}

	@Test
	public void mainHandsOnTheLoginScreensResult() throws Exception {
		startGame(game(), "googleplay");
		GMMainActivity main = main();
		press(main, "Login");
		GMLoginActivity login = next(main, GMLoginActivity.class);
		register("player01", "secret1");
		((EditText) login.findViewById(Comm.getIdResIDByName(login, "txtUserName"))).setText("player01");
		((EditText) login.findViewById(Comm.getIdResIDByName(login, "txtPwd"))).setText("secret1");
		press(login, "Login");
		waitFor("the login", login::isFinishing);
		// Main receives the login screen's result and is expected to finish with it as its own.
		handBack(main, login);
		assertLoggedInResult(main, new GMUsersManage(main).getCurrentLogin("").get("UserId"));
	}

	@Test
	public void mainLogsInWithFacebook() throws Exception {
		startGame(game(), "googleplay");
		GMMainActivity main = main();
		press(main, "Facebook");
		Intent signIn = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginManager.ACTION, signIn.getAction());
		// A cancelled sign-in must show "Login cancelled" and leave the main screen open for the
		// second try.
		shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		waitFor("the cancel", () -> "Login cancelled".equals(ShadowToast.getTextOfLatestToast()));

		press(main, "Facebook");
		signIn = shadowOf(main).getNextStartedActivity();
		// The account JSON's token_for_business becomes the saved UserName, and the login is saved
		// with RegType "1".
		shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("account",
				"{\"id\":\"fb77\",\"name\":\"Ann\",\"email\":\"ann@example.com\",\"token_for_business\":\"tfb77\",\"friends\":[]}"));
		waitFor("the login", main::isFinishing);
		Map<String, String> user = new GMUsersManage(main).getCurrentLogin("");
		assertEquals("1", user.get("RegType"));
		assertEquals("tfb77", user.get("UserName"));
		assertLoggedInResult(main, user.get("UserId"));
		// The registration's analysis request is sent after the main screen finishes, so the test
		// waits for it separately.
		waitFor("the registration's analysis", () -> server.lastRequest("/API/Analysis/GoogleAdwords.ashx") != null);
		assertEquals("registered", server.lastRequest("/API/Analysis/GoogleAdwords.ashx").get("AdAction"));
	}

	@Test
	public void mainLogsInAsGuestWithTheDeviceId() throws Exception {
		startGame(game(), "googleplay");
		GMMainActivity main = main();
		press(main, "Guest");
		waitFor("the login", main::isFinishing);
		Map<String, String> user = new GMUsersManage(main).getCurrentLogin("");
		// device42 is the ANDROID_ID that SdkTest sets before each test; a guest login saves it as
		// UserName with RegType 1001.
		assertEquals("device42", user.get("UserName"));
		assertEquals("1001", user.get("RegType"));
		assertLoggedInResult(main, user.get("UserId"));
	}
}
