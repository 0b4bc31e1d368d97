/*
 * Builds the launcher screen in Robolectric, waits for the stored Version value to appear, and
 * prints the screen's Content log and the loaded config for a person to read; it asserts nothing.
 */
package com.quadanor.sdk;

import android.widget.EditText;

import com.quadanor.sdk.ac.GMTestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (run with -Dtest=AppStart, kept out of the test run): GMTestActivity, the launcher activity,
 * as its users start it, against the stand-in platform server; prints its log and the config that loaded.
 */
public class AppStart extends SdkTest {

	@Test
	public void start() throws Exception {
		GMTestActivity screen = Robolectric.buildActivity(GMTestActivity.class).setup().get();
		// An empty Version means the config from the server has not been stored yet.
		waitFor("the config from the platform server", () -> !stored("Version").isEmpty());
		System.out.println("== GMTestActivity's log (Content) ==");
		System.out.println(((EditText) screen.findViewById(Comm.getIdResIDByName(screen, "Content"))).getText());
		System.out.println("== the config that loaded (GMConfig.printConfig) ==");
		System.out.println(GMApp.getGMConfig().printConfig());
	}
}
