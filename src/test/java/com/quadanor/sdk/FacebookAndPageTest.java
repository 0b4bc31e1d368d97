/*
 * Tests the in-game web page and the Facebook features: the page's JavaScript interface,
 * GMFBInit's share, invite and friend list, GMEvent's cached event data, and the test screen's
 * Facebook buttons. Each Facebook dialog is checked by the intent it starts. It is then answered
 * by feeding a result back, either to the page's activity or to GMFBInit's callback manager.
 * Callbacks arrive off the test thread, so outcomes are collected in thread-safe lists and awaited
 * with waitFor.
 */
package com.quadanor.sdk;

import static com.quadanor.sdk.AccountScreensTest.text;
import static com.quadanor.sdk.LoginTest.loggedIn;
import static com.quadanor.sdk.LoginTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.quadanor.sdk.ac.AndroidJavaScript;
import com.quadanor.sdk.ac.GMOpenViewActivity;
import com.quadanor.sdk.ac.GMTestActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FacebookAndPageTest extends SdkTest {
	/**
	 * A signed-in account with two friends, used both as an access token and as the sign-in
	 * screen's result.
	 */
	static final String ACCOUNT = "{\"id\":\"fb5\",\"name\":\"Bo\",\"email\":\"bo@example.com\",\"token_for_business\":\"tfb5\","
			+ "\"friends\":[{\"id\":\"fb6\",\"name\":\"Cy\"},{\"id\":\"fb7\",\"name\":\"Di\"}]}";
	/**
	 * A CopyOnWriteArrayList, because callbacks add entries from SDK threads while the test thread
	 * polls the list; each entry is prefixed success or error.
	 */
	final List<String> results = new CopyOnWriteArrayList<>();
	final GMFBInit.FBResult fbResult = new GMFBInit.FBResult() {
		@Override
		public void OnSuccess(Object obj) {
			results.add("success " + obj);
		}

		@Override
		public void OnError(String Message) {
			results.add("error " + Message);
		}
	};

	/**
	 * Registers event eventId on the server with its add time and share data; the title becomes
	 * "Raid " plus the id, as the share tests expect.
	 */
	static void shareEvent(String eventId, String addTime) {
		server.events.put(eventId, new String[] {addTime, "{\"Title\":\"Raid " + eventId + "\",\"Description\":\"Join us\","
				+ "\"Image\":\"http://127.0.0.1/raid.png\",\"Url\":\"http://127.0.0.1/raid\"}"});
	}

	static Intent started(Activity from) throws InterruptedException {
		// Waits because a dialog may be started from another thread, then takes the intent off the
		// queue so the next call sees the next one.
		waitFor("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** The in-game page of a started game, on the platform's host. */
	static GMOpenViewActivity inGamePage() throws InterruptedException {
		startGame(game(), "googleplay");
		return openView("http://127.0.0.1/ingame");
	}

	static GMOpenViewActivity openView(String url) {
		return Robolectric.buildActivity(GMOpenViewActivity.class, new Intent().putExtra("URL", url).putExtra("RequestCode", 1006)).setup().get();
	}

	static String lastJs(Activity page) throws InterruptedException {
		WebView webView = page.findViewById(Comm.getIdResIDByName(page, "webView"));
		// The page answers by loading a javascript: URL, so the last loaded URL shows which
		// callback was made.
		waitFor("the page's callback", () -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void gmActivityOpensTheInGamePageWithItsPlaceholdersFilled() throws Exception {
		// The placeholders are filled from the game, the user and the GMActivity arguments; Vip
		// has no value here and stays empty. The value is quoted because it is inserted as JSON.
		server.configExtras.put("GMShareURL", "\"http://127.0.0.1/ingame/?GameId=[GameId]&UserKey=[UserKey]&ServerId=[ServerId]"
				+ "&RoleId=[RoleId]&RoleName=[RoleName]&RoleLevel=[RoleLevel]&SystemId=[SystemId]&Lang=[Lang]&Vip=[Vip]\"");
		Activity game = game();
		GMApp app = startGame(game, "googleplay");
		Map<String, String> user = loggedIn("player55");
		app.GMActivity("7", "role9", "Hero", 12);
		org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GMApp.GMActivity_RequestCode, opened.requestCode);
		assertEquals("http://127.0.0.1/ingame/?GameId=100061&UserKey=" + user.get("UserKey") + "&ServerId=7&RoleId=role9"
				+ "&RoleName=Hero&RoleLevel=12&SystemId=3&Lang=en&Vip=", opened.intent.getStringExtra("URL"));
		// The page's own RequestCode extra is 1006, separate from the request code used to start
		// the activity.
		assertEquals(1006, opened.intent.getIntExtra("RequestCode", 0));
	}

	@Test
	public void inGamePageGivesGiftsClosesAndMissesItsUrl() throws Exception {
		GMOpenViewActivity page = inGamePage();
		// GiveGift finishes with RESULT_OK and the gift id as the Action extra, while
		// CloseOpenView finishes cancelled.
		page(page).GiveGift("gift7");
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("gift7", shadowOf(page).getResultIntent().getStringExtra("Action"));
		assertTrue(page.isFinishing());

		GMOpenViewActivity closed = inGamePage();
		page(closed).CloseOpenView();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
		assertTrue(closed.isFinishing());

		// Without a URL extra, the screen only shows the Miss URL tip.
		Robolectric.buildActivity(GMOpenViewActivity.class).setup();
		waitFor("the toast", () -> "Miss URL".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void inGamePageGivesTheInterfaceToThePlatformsHostsAlone() throws Exception {
		GMOpenViewActivity page = inGamePage();
		WebView webView = page.findViewById(Comm.getIdResIDByName(page, "webView"));
		// Links on the platform host stay in the web view (false); other hosts go to an outside
		// viewer (true), which starts an activity with that URL.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/ingame/next"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/"));
		assertEquals("http://other.example/", shadowOf(page).getNextStartedActivity().getDataString());

		// A page opened on another host gets no JavaScript interface.
		assertNull(page(openView("http://other.example/ingame")));
	}

	@Test
	public void inGamePageSharesOnFacebookAndHearsTheOutcome() throws Exception {
		GMOpenViewActivity page = inGamePage();
		page(page).FBShare("Raid", "Join us", "http://127.0.0.1/raid.png", "http://127.0.0.1/raid");
		Intent share = started(page);
		assertEquals(ShareDialog.ACTION, share.getAction());
		assertEquals("http://127.0.0.1/raid", share.getStringExtra("url"));
		// A share result with a postId makes the page call sharecallback(1); a cancelled share
		// calls sharecallback(0).
		shadowOf(page).receiveResult(share, Activity.RESULT_OK, new Intent().putExtra("postId", "post1"));
		assertEquals("javascript:mqfblike.sharecallback(1)", lastJs(page));

		page(page).FBShare("Raid", "Join us", "http://127.0.0.1/raid.png", "http://127.0.0.1/raid");
		shadowOf(page).receiveResult(started(page), Activity.RESULT_CANCELED, null);
		assertEquals("javascript:mqfblike.sharecallback(0)", lastJs(page));
	}

	@Test
	public void inGamePageInvitesAndHearsTheFriendsCount() throws Exception {
		// With the account as the current token, the invite needs no sign-in, and the page hears
		// invitecallback(2).
		AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject(ACCOUNT)));
		GMOpenViewActivity page = inGamePage();
		page(page).FBInvite("http://127.0.0.1/app", "http://127.0.0.1/app.png");
		Intent invite = started(page);
		assertEquals(AppInviteDialog.ACTION, invite.getAction());
		assertEquals("http://127.0.0.1/app", invite.getStringExtra("applink"));
		shadowOf(page).receiveResult(invite, Activity.RESULT_OK, new Intent());
		assertEquals("javascript:mqfblike.invitecallback(2)", lastJs(page));
	}

	@Test
	public void inGamePageOpensBrowsersFacebookAndApps() throws Exception {
		GMOpenViewActivity page = inGamePage();
		AndroidJavaScript js = page(page);
		js.OpenBrowser("http://127.0.0.1/a");
		Intent browser = shadowOf(page).getNextStartedActivity();
		// OpenBrowser names the stock browser activity explicitly.
		assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());
		assertEquals("http://127.0.0.1/a", browser.getDataString());
		ComponentName chrome = new ComponentName("com.example.chrome", "com.example.chrome.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(page.getPackageManager()).addActivityIfNotPresent(chrome);
		shadowOf(page.getPackageManager()).addIntentFilterForActivity(chrome, web);
		// checkActivities makes starting an unresolvable intent fail, so the stock browser is
		// missing and OpenBrowser falls back to an intent without a component, which any http
		// viewer can take.
		shadowOf(page.getApplication()).checkActivities(true); // a device without the stock browser
		js.OpenBrowser("http://127.0.0.1/c");
		shadowOf(page.getApplication()).checkActivities(false);
		browser = shadowOf(page).getNextStartedActivity();
		assertNull(browser.getComponent());
		assertEquals("http://127.0.0.1/c", browser.getDataString());
		js.OpenDefaultBrowser("http://127.0.0.1/b");
		assertEquals(Intent.ACTION_VIEW, shadowOf(page).peekNextStartedActivity().getAction());
		assertEquals("http://127.0.0.1/b", shadowOf(page).getNextStartedActivity().getDataString());
		js.OpenFBPage("http://127.0.0.1/fb");
		assertEquals("http://127.0.0.1/fb", shadowOf(page).getNextStartedActivity().getDataString());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(page.getPackageManager()).installPackage(facebook);
		js.OpenFBPage("http://127.0.0.1/fb");
		assertEquals("fb://facewebmodal/f?href=http%3A%2F%2F127.0.0.1%2Ffb", shadowOf(page).getNextStartedActivity().getDataString());

		ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(page.getPackageManager()).addActivityIfNotPresent(other);
		shadowOf(page.getPackageManager()).addIntentFilterForActivity(other, launcher);
		// OpenApp starts the package's launcher activity, found through its MAIN and LAUNCHER
		// filter.
		js.OpenApp("com.example.other");
		assertEquals(other, shadowOf(page).getNextStartedActivity().getComponent());
	}

	/** Hands the share screen's result to GMFBInit once its callback is registered (on GMEvent's thread). */
	static void shared(GMFBInit fb, int resultCode, Intent data) throws InterruptedException {
		// onActivityResult returns false until a callback for the share request code is
		// registered, so polling it both waits for the callback and delivers the result once.
		waitFor("the share callback", () -> fb.FBCallbackManager.onActivityResult(ShareDialog.REQUEST_CODE, resultCode, data));
	}

	@Test
	public void fbInitSharesTheEventsData() throws Exception {
		Activity game = game();
		startGame(game, "googleplay");
		shareEvent("5", "t1");
		GMFBInit fb = new GMFBInit(game);
		fb.Share("5", fbResult);
		// The share dialog carries the event's title, description and image.
		Intent share = started(game);
		assertEquals("Raid 5", share.getStringExtra("title"));
		assertEquals("Join us", share.getStringExtra("description"));
		assertEquals("http://127.0.0.1/raid.png", share.getStringExtra("image"));
		// Outcomes in order: a postId gives success with that id, an OK result without a postId
		// gives success 1, a cancel gives share cancel, and an error extra gives share error.
		shared(fb, Activity.RESULT_OK, new Intent().putExtra("postId", "post9"));
		fb.Share("5", fbResult);
		shared(fb, Activity.RESULT_OK, started(game));
		fb.Share("5", fbResult);
		shared(fb, Activity.RESULT_CANCELED, started(game));
		fb.Share("5", fbResult);
		shared(fb, Activity.RESULT_OK, started(game).putExtra("error", "offline"));
		assertEquals(List.of("success post9", "success 1", "error share cancel", "error share error"), results);

		// An event whose data is empty ends in the error no data.
		server.events.put("6", new String[] {"t1", ""});
		fb.Share("6", fbResult);
		waitFor("the answer", () -> results.size() == 5);
		assertEquals("error no data", results.get(4));
	}

	@Test
	public void fbInitInvitesWithTheEventsUrlAndImage() throws Exception {
		Activity game = game();
		startGame(game, "googleplay");
		shareEvent("5", "t1");
		new GMFBInit(game).Invite("5");
		Intent invite = started(game);
		assertEquals(AppInviteDialog.ACTION, invite.getAction());
		// The invite uses the event's Url as the app link, along with its Image.
		assertEquals("http://127.0.0.1/raid", invite.getStringExtra("applink"));
		assertEquals("http://127.0.0.1/raid.png", invite.getStringExtra("image"));
	}

	@Test
	public void fbInitGetsFriendsSigningInFirstWhenThereIsNoToken() throws Exception {
		Activity game = game();
		GMFBInit fb = new GMFBInit(game);
		// With no access token, getFriends first starts the sign-in; its result supplies the
		// token, and the friends array comes back as JSON text.
		fb.getFriends(fbResult);
		Intent signIn = shadowOf(game).getNextStartedActivity();
		assertEquals(LoginManager.ACTION, signIn.getAction());
		fb.FBCallbackManager.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("account", ACCOUNT));
		waitFor("the friends", () -> results.size() == 1);
		assertEquals("success [{\"id\":\"fb6\",\"name\":\"Cy\"},{\"id\":\"fb7\",\"name\":\"Di\"}]", results.get(0));

		// The token now exists, so the second call starts no sign-in screen.
		fb.getFriends(fbResult);
		waitFor("the friends", () -> results.size() == 2);
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void eventIsFetchedAgainOnlyWhenItsAddTimeChanges() throws Exception {
		Activity game = game();
		startGame(game, "googleplay");
		List<String> data = new CopyOnWriteArrayList<>();
		server.events.put("8", new String[] {"t1", "{\"v\":1}"});
		new GMEvent(game).getEvent("8", data::add);
		waitFor("the event", () -> data.size() == 1);
		// The add time is still t1, so the cached v1 is returned and the new data is not fetched;
		// the new add time t2 then fetches v3, so only two data requests reach the server.
		server.events.put("8", new String[] {"t1", "{\"v\":2}"});
		new GMEvent(game).getEvent("8", data::add);
		waitFor("the event", () -> data.size() == 2);
		server.events.put("8", new String[] {"t2", "{\"v\":3}"});
		new GMEvent(game).getEvent("8", data::add);
		waitFor("the event", () -> data.size() == 3);
		assertEquals(List.of("{\"v\":1}", "{\"v\":1}", "{\"v\":3}"), data);
		assertEquals(2, server.requests.stream().filter(r -> r.get("path").equals("/Event/8/Data.json")).count());

		// An event the server does not know gives no callback and no data request; sdkThreadsEnd
		// waits for the SDK threads so that this absence can be checked.
		new GMEvent(game).getEvent("404", data::add);
		sdkThreadsEnd();
		assertEquals(3, data.size());
		assertNull(server.lastRequest("/Event/404/Data.json"));

		List<String> other = new CopyOnWriteArrayList<>();
		server.events.put("9", new String[] {"t1", "{\"v\":9}"});
		// One GMEvent can fetch two events at once, and each callback gets its own data; event 8
		// still comes from the t2 cache.
		GMEvent both = new GMEvent(game);
		both.getEvent("8", data::add);
		both.getEvent("9", other::add);
		waitFor("both events", () -> data.size() == 4 && other.size() == 1);
		assertEquals(List.of("{\"v\":3}", "{\"v\":9}"), List.of(data.get(3), other.get(0)));
	}

	@Test
	public void testScreensFacebookButtonsShareInviteAndListFriends() throws Exception {
		// The test screen's share and invite buttons read event 1, as the title Raid 1 shows.
		shareEvent("1", "t1");
		GMTestActivity screen = Robolectric.buildActivity(GMTestActivity.class).setup().get();
		press(screen, "FB share");
		assertEquals("Raid 1", started(screen).getStringExtra("title"));
		press(screen, "FB invite");
		assertEquals("http://127.0.0.1/raid", started(screen).getStringExtra("applink"));

		// With no token, FB friends starts the sign-in; its result goes to the screen, which logs
		// a header line and then the friends JSON.
		press(screen, "FB friends");
		shadowOf(screen).receiveResult(started(screen), Activity.RESULT_OK, new Intent().putExtra("account", ACCOUNT));
		waitFor("the friends in the log", () -> text(screen, "Content").startsWith("讀取FB好友\n"));
		assertTrue(text(screen, "Content").endsWith("\n[{\"id\":\"fb6\",\"name\":\"Cy\"},{\"id\":\"fb7\",\"name\":\"Di\"}]"));
	}
}
