/*
 * Sets up the shared test base. It starts a local platform server once per JVM and routes HTTP to
 * it through the proxy properties. Before each test it resets the SDK's static fields, the
 * provider paid flags, the Facebook token, the crash log and ANDROID_ID, and after each test it
 * waits for the SDK's threads to end. waitFor pumps the main looper while polling, which is how
 * every test meets answers that come from background threads. startGame, press and next build and
 * drive screens on top of it.
 */
package com.quadanor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.facebook.AccessToken;
import com.mol.payment.MOLPayment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import tw.com.mycard.paymentsdk.MyCardSDK;

/**
 * Shared by the tests: one stand-in platform server for the JVM, reached as the HTTP proxy, and a fresh
 * start for each test (the SDK's static state as a new process has it, the stand-ins unpaid, no crash log).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	/**
	 * Static, so one server is started on the first test and reused by all later ones; port 0 lets
	 * the system pick a free port.
	 */
	static PlatformServer server;
	static final File CRASH_LOG = new File("/sdcard/GMLog/GMLogCrash.log");
	/**
	 * The threads alive before the test; sdkThreadsEnd waits only on threads outside this set.
	 */
	Set<Thread> threadsBefore;

	@Before
	public void freshStart() throws Exception {
		if (server == null) {
			server = PlatformServer.start(0);
		}
		// Pointing the HTTP proxy at the server sends the SDK's requests to any host there.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Clears whatever the previous test left on the server.
		server.reset();
		for (Class<?> c : new Class<?>[] {GMConfig.class, GMApp.class, GMAPI.class}) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// Only static, non-final fields are reset, and TableName is kept.
				if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getName().equals("TableName")) {
					continue;
				}
				f.setAccessible(true);
				if (f.getType() == String.class) {
					// Strings become empty, except ConfigString, which becomes null; int and long
					// fields become 0. Other types are left alone, which is why FirstLogin is set
					// on its own below.
					f.set(null, f.getName().equals("ConfigString") ? null : "");
				} else if (f.getType() == int.class) {
					f.setInt(null, 0);
				} else if (f.getType() == long.class) {
					f.setLong(null, 0);
				}
			}
		}
		GMApp.FirstLogin = true;
		IabHelper.setPaid(false);
		MOLPayment.setPaid(false);
		MyCardSDK.setPaid(false);
		AccessToken.setCurrentAccessToken(null);
		CRASH_LOG.delete();
		// The guest login saves this ANDROID_ID as its UserName.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
	}

	@Before
	public void threadsBefore() {
		threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	/**
	 * Waits until the threads that the SDK started in this test (its plain new Thread()s, "Thread-N") have ended:
	 * GMConfig's, GMUsersManage's and GMEvent's database handles are static, so a thread left running would
	 * work on the next test's data.
	 */
	@After
	public void sdkThreadsEnd() throws InterruptedException {
		// Only new threads named "Thread-…" count, so threads of the test runner or of the server
		// are not waited on.
		waitFor("the SDK's threads to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !threadsBefore.contains(t) && t.getName().startsWith("Thread-")));
	}

	/** Runs the main looper until the condition holds; the platform calls answer on their own threads. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds, idling the main looper each time so that posted
		// callbacks and toasts run before the condition is read.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** A GMKey of the test game whose ConfigURL is the stand-in server. */
	static String gmKey() {
		// PayKey is the key that the pay API signatures use, and ConfigURL sends config loading to
		// this test's server port.
		return GMEncrypt.Base64EnCoding("{\"GameId\":\"100061\",\"PayKey\":\"test-pay-key\",\"GooglePlayKey\":\"test-play-key\","
				+ "\"MOL_Application_Code\":\"mol-app\",\"MOL_Secret_Key\":\"mol-secret\",\"ConfigURL\":\"http://127.0.0.1:" + server.port() + "\"}");
	}

	/** A GMApp made on the game's activity, once the server's config version has loaded. */
	static GMApp startGame(Activity game, String packageType) throws InterruptedException {
		GMApp app = new GMApp(game, gmKey(), packageType);
		// The stored Version matches the server's only after GMConfig has saved the loaded config,
		// which the tests need before they go on.
		waitFor("the config", () -> stored("Version").equals(server.version));
		return app;
	}

	/**
	 * A config value as GMConfig stored it, read on a connection of the test's own: GMConfig's connection
	 * is one field that its threads share, so the test stays off it while the config loads.
	 */
	static String stored(String key) {
		String path = RuntimeEnvironment.getApplication().getDatabasePath("GMData").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select GMValue from Config where GMKey = ?", new String[] {key})) {
			// Gives "" when the key is not stored yet, so the Version wait keeps polling.
			return c.moveToFirst() ? c.getString(0) : "";
		}
	}

	static Activity game() {
		// A plain Activity is what the SDK is given as the game's own screen.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Clicks the view that shows the label, as a user does. */
	static void press(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<>();
		// Matching is on the shown text, and the first match is clicked, so a label must pick out
		// the intended view.
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		if (found.isEmpty()) {
			fail("no view shows " + label);
		}
		found.get(0).performClick();
	}

	/** The activity that the given one started last, built from that intent and shown. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent; the test fails if nothing was started or if
		// a different screen was.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		// Building the activity from the started intent lets handBack's receiveResult match it
		// back to the caller.
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
