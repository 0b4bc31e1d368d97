/*
 * Drives GMApp start-up against SdkTest's fake HTTP server, covering config loading and
 * re-fetching by version, the built-in fallback, analysis calls, forced update, the crash handler
 * and crash-log upload. Each test builds a game activity and starts the SDK. Because the SDK
 * answers on its own threads, each test then polls server.requests or stored values with waitFor.
 * Before each GMApp is made, the server is steered through server.version and server.configExtras.
 * sdkThreadsEnd is called before any count or value that must not change later is checked. The
 * crash tests share CRASH_LOG and push the main looper forward so that delayed work and dialogs
 * run.
 */
package com.quadanor.sdk;

import static com.quadanor.sdk.LoginTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.facebook.appevents.AppEventsLogger;

import java.io.FileWriter;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.shadows.ShadowDialog;

public class StartupTest extends SdkTest {

	/**
	 * Counts the recorded requests, so far, whose path equals the given one; every recorded map
	 * must carry a path entry.
	 */
	static long requests(String path) {
		return server.requests.stream().filter(r -> r.get("path").equals(path)).count();
	}

	@Test
	public void newGmAppKeepsItsKeyLoadsTheConfigAndStartsFacebook() throws Exception {
		Activity game = game();
		startGame(game, "");
		GMData data = new GMData(game);
		assertEquals("test-pay-key", data.get("PayKey"));
		assertEquals("mol-app", data.get("MOL_Application_Code"));
		assertEquals("googleplay", data.get("PackageType"));
		assertEquals("2", stored("PaymentMode"));
		assertEquals("http://127.0.0.1:" + server.port() + "/v2/SDKPayAPI.ashx", stored("PayAPIURL"));
		// The config file is expected as the second recorded request, with the package type
		// googleplay in its name even though startGame was given an empty type.
		assertEquals("/Android/Config/100061/googleplay_1.json", server.requests.get(1).get("path"));
		assertTrue(AppEventsLogger.events.contains("activateApp"));

		// A further GMApp on the same game is expected to send the activation call to the Adwords
		// endpoint. The call arrives from another thread, so its arrival is waited for before its
		// fields are read.
		new GMApp(game, gmKey(), "googleplay");
		waitFor("the activation", () -> server.lastRequest("/API/Analysis/GoogleAdwords.ashx") != null);
		Map<String, String> activation = server.lastRequest("/API/Analysis/GoogleAdwords.ashx");
		assertEquals("activation", activation.get("AdAction"));
		assertEquals("device42", activation.get("AdRdid"));
		assertEquals("com.quadanor.android.quest", activation.get("AdBundleId"));
		assertEquals("1.0", activation.get("appversion"));
		assertEquals("3", activation.get("SystemId"));
	}

	@Test
	public void configIsFetchedAgainOnlyForANewVersion() throws Exception {
		Activity game = game();
		startGame(game, "googleplay");
		new GMApp(game, gmKey(), "googleplay");
		waitFor("the version", () -> requests("/Android/Version/100061/googleplay.txt") == 2);
		sdkThreadsEnd();
		assertEquals(1, requests("/Android/Config/100061/googleplay_1.json"));

		// Raising the answered version to 2 and changing LoginTimeout makes the next start
		// download the new config and store 600.
		server.version = "2";
		server.configExtras.put("LoginTimeout", "600");
		new GMApp(game, gmKey(), "googleplay");
		waitFor("the new config", () -> stored("Version").equals("2"));
		assertEquals("600", stored("LoginTimeout"));

		server.version = null; // no answer: the downloaded config stays
		new GMApp(game, gmKey(), "googleplay");
		sdkThreadsEnd();
		assertEquals("600", stored("LoginTimeout"));

		server.version = "3";
		server.configExtras.put("LoginTimeout", "{"); // a broken download leaves version 2, to be fetched again
		new GMApp(game, gmKey(), "googleplay");
		sdkThreadsEnd();
		assertEquals("2", stored("Version"));
		// With a valid value, the same version 3 is downloaded again on the next start. This shows
		// that the broken download never stored version 3.
		server.configExtras.put("LoginTimeout", "300");
		new GMApp(game, gmKey(), "googleplay");
		waitFor("the new config", () -> stored("Version").equals("3"));
		assertEquals("300", stored("LoginTimeout"));
	}

	@Test
	public void noVersionOnTheServerLoadsTheBuiltInConfig() throws Exception {
		server.version = null;
		Activity game = game();
		new GMApp(game, gmKey(), "googleplay");
		waitFor("the built-in config", () -> stored("PaymentMode").equals("2"));
		sdkThreadsEnd();
		new GMApp(game, gmKey(), "quadanor");
		waitFor("the built-in config", () -> stored("PayTypeList").contains("167"));
		assertEquals("0", stored("PaymentMode"));
	}

	@Test
	public void analysisCallsFillEveryPlaceholder() throws Exception {
		Activity game = game();
		GMApp app = startGame(game, "googleplay");
		loggedIn("analyst1");
		GMApp.setExtra("zone2");
		app.Analysis_ExitApp();
		waitFor("ExitApp before a role", () -> server.lastRequest("/API/Analysis/App.ashx") != null);
		assertEquals("ExitAppNum", server.lastRequest("/API/Analysis/App.ashx").get("Action"));
		assertEquals("100061", server.lastRequest("/API/Analysis/App.ashx").get("GameId"));
		// Clearing drops the role-less ExitApp call, so the loop below checks only calls made
		// after Analysis_InGame set the role.
		server.requests.clear();

		// The role name mixes spaces, an ampersand and non-ASCII text, so the loop shows that it
		// reaches the server unchanged.
		app.Analysis_InGame("7", "role9", "Bo Ran & 勇敢的血风", 12);
		waitFor("InGame", () -> server.lastRequest("/API/Analysis/App.ashx") != null);
		// InGame is also expected to store role level 12 on the current login record.
		assertEquals("12", new GMUsersManage(game).getCurrentLogin("").get("RoleLevel"));
		// Counts rise by one per call after the clear: InGame makes 1, InApp 2, ExitApp 3 and
		// OpenRegister 4.
		app.Analysis_InApp();
		waitFor("InApp", () -> requests("/API/Analysis/App.ashx") == 2);
		app.Analysis_ExitApp();
		waitFor("ExitApp", () -> requests("/API/Analysis/App.ashx") == 3);
		new GMAPI(game).Analysis_OpenRegister();
		waitFor("OpenRegister", () -> requests("/API/Analysis/App.ashx") == 4);
		new GMAPI(game).Analysis_AdWords("registered");
		waitFor("registered", () -> requests("/API/Analysis/GoogleAdwords.ashx") == 1);

		List<String> actions = List.of("InGameNum", "InAppNum", "ExitAppNum", "OpenRegNum");
		for (Map<String, String> call : server.requests) {
			if (call.get("path").equals("/API/Analysis/App.ashx")) {
				assertTrue(actions.contains(call.get("Action")));
				assertEquals("3", call.get("SystemId"));
				assertEquals("100061", call.get("GameId"));
				assertEquals("7", call.get("ServerId"));
				assertEquals("Bo Ran & 勇敢的血风", call.get("RoleName"));
				assertEquals("role9", call.get("RoleId"));
				// Lang and AdsId must be present but empty in every role-bearing call.
				assertEquals("", call.get("Lang"));
				assertEquals("", call.get("AdsId"));
			}
		}
		assertEquals("registered", server.lastRequest("/API/Analysis/GoogleAdwords.ashx").get("AdAction"));
		assertEquals("device42", server.lastRequest("/API/Analysis/GoogleAdwords.ashx").get("AdRdid"));
	}

	/** Refuses System.exit, as the device would end the app, and keeps its status. */
	static class NoExit extends SecurityManager {
		/**
		 * Status of the last refused System.exit, or null if no exit was attempted.
		 */
		Integer status;

		@Override
		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("exit " + status);
		}

		/**
		 * Every other permission check passes, so installing this manager blocks only exiting.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}
	}

	/** Starts the game with the ForcedUpdateInfo and lets 3 seconds pass; the exit status, or null. */
	Integer startWithForcedUpdate(Activity game, String forcedUpdateInfo) throws Exception {
		server.configExtras.put("ForcedUpdateInfo", forcedUpdateInfo);
		NoExit noExit = new NoExit();
		// Installed before startGame so that an exit during start-up or the 3 idle seconds is
		// refused and recorded. The finally block removes it so that later code can exit normally.
		System.setSecurityManager(noExit);
		try {
			startGame(game, "googleplay");
			// Advances the main looper's clock by 3 seconds, running every task posted with a
			// delay up to that.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		} finally {
			System.setSecurityManager(null);
		}
		return noExit.status;
	}

	@Test
	public void forcedUpdateOpensTheUpdateAndEndsAnOldApp() throws Exception {
		Activity game = game();
		// With updates on and UpdateMiniTargetVersion 1, the test expects a browser view of
		// UpdateClientUrl and exit status 1.
		Integer exit = startWithForcedUpdate(game, "{\"isUpdateClient\":1,\"UpdateMiniTargetVersion\":1,\"UpdateClientUrl\":\"http://127.0.0.1/update\"}");
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/update", browser.getDataString());
		assertEquals(Integer.valueOf(1), exit);
	}

	@Test
	public void forcedUpdateLetsANewerAppOrUpdatesOffGoOn() throws Exception {
		Activity game = game();
		assertNull(startWithForcedUpdate(game, "{\"isUpdateClient\":1,\"UpdateMiniTargetVersion\":0,\"UpdateClientUrl\":\"http://127.0.0.1/update\"}"));
		assertNull(shadowOf(game).getNextStartedActivity());

		// A config is only downloaded for a new version. A fresh start plus version 2 therefore
		// makes the second game load the new ForcedUpdateInfo instead of keeping the stored
		// config.
		freshStart();
		server.version = "2";
		Activity other = game();
		assertNull(startWithForcedUpdate(other, "{\"isUpdateClient\":0,\"UpdateMiniTargetVersion\":1,\"UpdateClientUrl\":\"http://127.0.0.1/update\"}"));
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void crashHandlerWritesTheCrashToTheLog() throws Exception {
		startGame(game(), "googleplay");
		// An uncaught exception is handled on the dying thread itself, so the crash handler has
		// written the log by the time join returns.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom in the game");
		});
		crashing.start();
		crashing.join();
		String log = new String(java.nio.file.Files.readAllBytes(CRASH_LOG.toPath()));
		assertTrue(log, log.startsWith("Time=") && log.contains("java.lang.IllegalStateException: boom in the game"));
	}

	/** A crash log, a game started with the GMCrashLogStatus and a login, and 8 seconds passed. */
	static Map<String, String> startWithCrashLog(String status) throws Exception {
		// The folder must exist before FileWriter can create the log file.
		CRASH_LOG.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(CRASH_LOG)) {
			// A leftover log in the same Time= form that the crash handler writes.
			writer.write("Time=then\njava.lang.IllegalStateException: boom\n");
		}
		server.configExtras.put("GMCrashLogStatus", status);
		startGame(game(), "googleplay");
		Map<String, String> user = loggedIn("crashed1");
		// The 8 seconds let the SDK's delayed crash-log check run. idle() then runs whatever was
		// left due on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		shadowOf(Looper.getMainLooper()).idle();
		return user;
	}

	/**
	 * Clicks a button on the newest dialog and runs the main-looper work the click queues; the
	 * newest dialog must be an AlertDialog or the cast fails.
	 */
	static void pressDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void crashLogIsUploadedByFtpAndDeleted() throws Exception {
		FakeFtpServer ftp = new FakeFtpServer();
		// Port 0 lets the fake server pick a free port, which is read back for the GMFTP config.
		ftp.setServerControlPort(0);
		// Anonymous login with no password, rooted at /.
		UserAccount anonymous = new UserAccount("anonymous", "", "/");
		anonymous.setPasswordRequiredForLogin(false);
		ftp.addUserAccount(anonymous);
		FileSystem files = new UnixFakeFileSystem();
		// The upload target directory must exist in the fake file system.
		files.add(new DirectoryEntry("/Android"));
		ftp.setFileSystem(files);
		ftp.start();
		try {
			server.configExtras.put("GMFTP", "{\"HostName\":\"127.0.0.1\",\"Port\":" + ftp.getServerControlPort() + "}");
			Map<String, String> user = startWithCrashLog("1");
			assertEquals("Crash log", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			pressDialog(DialogInterface.BUTTON_POSITIVE);
			// The SDK deletes the log after uploading, so its absence marks the upload as done.
			waitFor("the upload", () -> !CRASH_LOG.exists());
			List<?> names = files.listNames("/Android");
			assertEquals(1, names.size());
			// The uploaded name is the game id 100061, US, 14 digits and the logged-in user's id,
			// joined by underscores, with a .log ending.
			assertTrue(names.toString(), names.get(0).toString().matches("100061_US_\\d{14}_" + user.get("UserId") + "\\.log"));
		} finally {
			ftp.stop();
		}
	}

	@Test
	public void crashLogDialogDeletesOrLeavesTheLog() throws Exception {
		startWithCrashLog("1");
		// Negative leaves the log in place; neutral, pressed next on the latest dialog, deletes
		// it.
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(CRASH_LOG.exists());
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(CRASH_LOG.exists());
	}

	@Test
	public void crashLogIsDeletedWithoutAskingForAnotherStatus() throws Exception {
		// Status 0 makes the SDK delete the old log, and none of the dialogs shown may be the
		// Crash log dialog.
		startWithCrashLog("0");
		assertFalse(CRASH_LOG.exists());
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof AlertDialog && "Crash log".equals(shadowOf((AlertDialog) shown).getTitle()));
		}
	}
}
