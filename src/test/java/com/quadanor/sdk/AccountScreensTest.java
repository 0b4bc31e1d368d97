/*
 * Robolectric tests of the account screens: login, the saved-accounts list, the member centre web
 * page and the welcome screen. Each test starts the game through SdkTest helpers against a local
 * HTTP server and drives a screen by view id or label. It then checks what the screen shows, which
 * screen it starts with which extras, the result it sets and the requests the server saw.
 * LoginTest helpers log in, register and hand a finished screen's result back to the screen that
 * opened it.
 */
package com.quadanor.sdk;

import static com.quadanor.sdk.LoginTest.assertLoggedInResult;
import static com.quadanor.sdk.LoginTest.handBack;
import static com.quadanor.sdk.LoginTest.loggedIn;
import static com.quadanor.sdk.LoginTest.page;
import static com.quadanor.sdk.LoginTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quadanor.sdk.ac.GMLoginActivity;
import com.quadanor.sdk.ac.GMMainActivity;
import com.quadanor.sdk.ac.GMPayActivity;
import com.quadanor.sdk.ac.GMTestActivity;
import com.quadanor.sdk.ac.GMUserActivity;
import com.quadanor.sdk.ac.GMUserListActivity;
import com.quadanor.sdk.ac.GMWecomeActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends SdkTest {

	/**
	 * Finds the view by its resource-id name through Comm, so ids are written as in the layout,
	 * such as "txtUserName".
	 */
	static String text(Activity screen, String id) {
		return ((TextView) screen.findViewById(Comm.getIdResIDByName(screen, id))).getText().toString();
	}

	static void type(Activity screen, String id, String text) {
		((EditText) screen.findViewById(Comm.getIdResIDByName(screen, id))).setText(text);
	}

	/**
	 * Writes an account straight into the local store without the server; the UserId is taken from
	 * the name's hash modulo 100000, and every such account has RegType 1003.
	 */
	static void saveAccount(String name, String password) {
		ContentValues user = new ContentValues();
		user.put("UserId", Math.abs(name.hashCode()) % 100000);
		user.put("UserName", name);
		user.put("Password", password);
		user.put("RegType", 1003);
		new GMUsersManage(game()).Save(user);
	}

	@Test
	public void loginScreenFillsChecksAndLogsIn() throws Exception {
		startGame(game(), "googleplay");
		// There are two logins so that the form must show the latest one, filled01, and not
		// other001.
		loggedIn("other001");
		String key = loggedIn("filled01").get("UserKey");
		GMLoginActivity login = Robolectric.buildActivity(GMLoginActivity.class).setup().get();
		assertEquals("filled01", text(login, "txtUserName"));
		assertEquals("secret1", text(login, "txtPwd"));

		// An empty password must be refused on the device: the tip appears, and the count of
		// LoginPass requests stays at 2, the two made by loggedIn above.
		type(login, "txtPwd", "");
		press(login, "Login");
		waitFor("the tip", () -> "Password takes 6 to 23 letters or digits".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, server.requests.stream().filter(r -> r.get("path").equals("/API/User/LoginPass.ashx")).count());

		type(login, "txtPwd", "secret1");
		press(login, "Login");
		waitFor("the login", login::isFinishing);
		assertLoggedInResult(login, new GMUsersManage(login).getCurrentLogin("").get("UserId"));
		// The retried login sends the UserKey obtained at the earlier login of the same account.
		assertEquals(key, server.lastRequest("/API/User/LoginPass.ashx").get("UserKey"));
	}

	@Test
	public void loginScreenOpensItsOtherScreens() throws Exception {
		startGame(game(), "googleplay");
		GMLoginActivity login = Robolectric.buildActivity(GMLoginActivity.class).setup().get();
		// The Forgot password button opens the member centre with Action FindPW.
		press(login, "Forgot password");
		assertEquals("FindPW", next(login, GMUserActivity.class).getIntent().getStringExtra("Action"));
		// This exact name and password pair opens GMTestActivity instead of logging in.
		type(login, "txtUserName", "gmtest789632145");
		type(login, "txtPwd", "789632145");
		press(login, "Login");
		next(login, GMTestActivity.class);

		// Registering through the member centre logs the new account in and finishes the login
		// screen.
		LoginTest.registerThroughCentre(login, "joined01", true);
		waitFor("the login", login::isFinishing);
		assertEquals("joined01", new GMUsersManage(login).getLoginUserName());

		GMLoginActivity closing = Robolectric.buildActivity(GMLoginActivity.class).setup().get();
		// Closing sets RESULT_CANCELED, so the caller knows no account was chosen.
		press(closing, "Close");
		assertTrue(closing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closing).getResultCode());
	}

	@Test
	public void savedAccountsListShowsPicksAndDeletes() throws Exception {
		startGame(game(), "googleplay");
		// listed01 is also registered on the server so that picking it later can log in; listed02
		// exists only locally.
		register("listed01", "secret1");
		saveAccount("listed01", "secret1");
		saveAccount("listed02", "secret2");
		GMLoginActivity login = Robolectric.buildActivity(GMLoginActivity.class).setup().get();
		press(login, "Saved accounts");
		GMUserListActivity list = next(login, GMUserListActivity.class);
		// The newest saved account comes first; with only two accounts, rows from f2 on stay
		// hidden.
		assertEquals("listed02", text(list, "username0"));
		assertEquals("listed01", text(list, "username1"));
		assertEquals(View.INVISIBLE, list.findViewById(Comm.getIdResIDByName(list, "f2")).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(Comm.getIdResIDByName(list, "f9")).getVisibility());

		// btn0 deletes the first row and the rest move up, so listed01 now sits in row 0 and f1
		// becomes hidden.
		list.findViewById(Comm.getIdResIDByName(list, "btn0")).performClick();
		assertEquals("listed01", text(list, "username0"));
		assertEquals(View.INVISIBLE, list.findViewById(Comm.getIdResIDByName(list, "f1")).getVisibility());

		// Picking a row puts its stored password in the result intent; handBack passes that result
		// to the login screen, which logs in and finishes with RESULT_OK.
		list.findViewById(Comm.getIdResIDByName(list, "username0")).performClick();
		assertEquals("secret1", shadowOf(list).getResultIntent().getStringExtra("Password"));
		handBack(login, list);
		waitFor("the login", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		GMUserListActivity closing = Robolectric.buildActivity(GMUserListActivity.class).setup().get();
		press(closing, "Close");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closing).getResultCode());
	}

	@Test
	public void savedAccountsListShowsTenAtMost() throws Exception {
		// Eleven accounts, account10 to account20, are saved; only the newest ten are listed, so
		// account10 is left out and row f9 is visible.
		for (int i = 10; i < 21; i++) {
			saveAccount("account" + i, "secret1");
		}
		GMUserListActivity list = Robolectric.buildActivity(GMUserListActivity.class).setup().get();
		assertEquals("account20", text(list, "username0"));
		assertEquals("account11", text(list, "username9"));
		assertEquals(View.VISIBLE, list.findViewById(Comm.getIdResIDByName(list, "f9")).getVisibility());
	}

	static GMUserActivity memberCentre(String action) {
		return Robolectric.buildActivity(GMUserActivity.class, new Intent().putExtra("Action", action)).setup().get();
	}

	@Test
	public void memberCentreOpensThePageOfItsAction() throws Exception {
		startGame(game(), "googleplay");
		String key = loggedIn("centre01").get("UserKey");
		// Every page URL is built on the server's /APPUser base with the same query; only the path
		// depends on Action.
		String domain = "http://127.0.0.1:" + server.port() + "/APPUser";
		// An unknown Action and a null Action both fall back to the Main page.
		String[][] pages = {{"Reg", "/reg"}, {"FindPW", "/findpw"}, {"ChangePW", "/ChangePW"}, {"Main", "/Main"}, {"Other", "/Main"}, {null, "/Main"}};
		for (String[] p : pages) {
			WebView webView = memberCentre(p[0]).findViewById(Comm.getIdResIDByName(game(), "webView"));
			String url = shadowOf(webView).getLastLoadedUrl();
			// Only the prefix through _t= is compared; whatever follows it is not checked.
			assertTrue(url, url.startsWith(domain + p[1] + "?&TypeId=1003&GameId=100061&SystemId=3&AdsId=0&UserKey=" + key + "&Lang=en&_t="));
		}
	}

	@Test
	public void memberCentrePageCallsOpenCloseAndLogIn() throws Exception {
		startGame(game(), "googleplay");
		Class<?>[] opened = {GMMainActivity.class, GMLoginActivity.class, GMWecomeActivity.class, GMPayActivity.class, GMTestActivity.class};
		for (Class<?> target : opened) {
			GMUserActivity centre = memberCentre("Main");
			// Each page call starts its screen and finishes the centre; all but GMTestActivity
			// carry FLAG_ACTIVITY_FORWARD_RESULT, so their result goes to whoever opened the
			// centre.
			switch (target.getSimpleName()) {
				case "GMMainActivity": page(centre).OpenMain(); break;
				case "GMLoginActivity": page(centre).OpenLogin(); break;
				case "GMWecomeActivity": page(centre).OpenWecome(); break;
				case "GMPayActivity": page(centre).OpenPay(); break;
				default: page(centre).OpenTest(); break;
			}
			Intent started = shadowOf(centre).getNextStartedActivity();
			assertEquals(target.getName(), started.getComponent().getClassName());
			assertEquals(target != GMTestActivity.class, (started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
			assertTrue(centre.isFinishing());
		}

		// Closing from the page and pressing the back key both end the centre with
		// RESULT_CANCELED.
		GMUserActivity closed = memberCentre("Main");
		page(closed).CloseUserManage();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
		assertTrue(closed.isFinishing());

		GMUserActivity back = memberCentre("Reg");
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertTrue(back.isFinishing());

		// The account is registered first, so UpgradeUserSuccess can log in with its name and
		// password and finish with the login result.
		register("upgrade1", "secret1");
		GMUserActivity upgrade = memberCentre("Main");
		page(upgrade).UpgradeUserSuccess("upgrade1", "secret1");
		waitFor("the login", upgrade::isFinishing);
		assertEquals("upgrade1", new GMUsersManage(upgrade).getLoginUserName());
		assertLoggedInResult(upgrade, new GMUsersManage(upgrade).getCurrentLogin("").get("UserId"));
	}

	@Test
	public void welcomeShowsTheUserAndEntersTheGame() throws Exception {
		startGame(game(), "googleplay");
		Map<String, String> user = loggedIn("welcome1");
		GMWecomeActivity welcome = Robolectric.buildActivity(GMWecomeActivity.class).setup().get();
		// The screen shows the current login's name, the text for its registration type, and a
		// button labelled with the greeting followed by the name.
		assertEquals("welcome1", text(welcome, "textUserName"));
		assertEquals("Platform account", text(welcome, "textRegType"));
		assertEquals("Welcome，welcome1", text(welcome, "btnRunGame"));
		press(welcome, "Welcome，");
		assertLoggedInResult(welcome, user.get("UserId"));
		// The result intent also carries the UserSign from the login.
		assertEquals(user.get("UserSign"), shadowOf(welcome).getResultIntent().getStringExtra("UserSign"));
		welcome.countdownTimer.cancel(); // its countdown would enter the game once more, in a later test
	}

	@Test
	public void welcomeEntersTheGameByItselfAfterThreeSeconds() throws Exception {
		startGame(game(), "googleplay");
		Map<String, String> user = loggedIn("welcome2");
		GMWecomeActivity welcome = Robolectric.buildActivity(GMWecomeActivity.class).setup().get();
		// At 2.5 seconds the screen must still be open; it then finishes by itself and sets the
		// same login result that a press would.
		Thread.sleep(2500);
		assertTrue(!welcome.isFinishing());
		waitFor("the countdown", welcome::isFinishing);
		assertLoggedInResult(welcome, user.get("UserId"));
	}

	@Test
	public void welcomeOpensMemberCentreAndChangesAccount() throws Exception {
		startGame(game(), "googleplay");
		loggedIn("welcome3");
		GMWecomeActivity inCentre = Robolectric.buildActivity(GMWecomeActivity.class).setup().get();
		// Opening the member centre sends Action Main.
		press(inCentre, "Member centre");
		assertEquals("Main", next(inCentre, GMUserActivity.class).getIntent().getStringExtra("Action"));

		GMWecomeActivity welcome = Robolectric.buildActivity(GMWecomeActivity.class).setup().get();
		press(welcome, "Change account");
		GMMainActivity main = next(welcome, GMMainActivity.class);
		Thread.sleep(3500); // the player stays longer than the countdown
		// A guest login in the main screen, handed back to the welcome screen, replaces the
		// account it shows.
		press(main, "Guest");
		waitFor("the guest login", main::isFinishing);
		handBack(welcome, main);
		assertEquals("device42", text(welcome, "textUserName"));
		assertEquals("Guest account", text(welcome, "textRegType"));
		// Neither welcome screen has finished after the wait, so leaving for the member centre or
		// for another account stops the countdown; entering the game then still needs a press.
		assertFalse(inCentre.isFinishing());
		assertFalse(welcome.isFinishing());
		press(welcome, "Welcome，");
		assertLoggedInResult(welcome, new GMUsersManage(welcome).getCurrentLogin("").get("UserId"));
	}
}
