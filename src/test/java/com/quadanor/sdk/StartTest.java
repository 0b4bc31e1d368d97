/*
 * Launches GMTestActivity under Robolectric and checks that its Content log starts with the 初始化
 * line and names the game package. It then waits until the stored config reaches Version 1 and
 * checks that GMApp's config holds PaymentMode 0.
 */
package com.quadanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quadanor.sdk.ac.GMTestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends SdkTest {

	@Test
	public void testScreenStartsAndLoadsItsConfig() throws Exception {
		GMTestActivity screen = Robolectric.buildActivity(GMTestActivity.class).setup().get();
		String log = ((EditText) screen.findViewById(Comm.getIdResIDByName(screen, "Content"))).getText().toString();
		assertTrue(log, log.startsWith("初始化\n") && log.contains("PackName=com.quadanor.android.quest"));
		waitFor("the config", () -> stored("Version").equals("1"));
		assertEquals("0", GMApp.getGMConfig().get("PaymentMode"));
	}
}
