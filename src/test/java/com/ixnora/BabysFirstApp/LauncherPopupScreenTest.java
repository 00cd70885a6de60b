/*
 * Starts the popup screen and checks that its centred text mentions Home. It also checks that
 * creating the screen already starts a home intent with action MAIN and category HOME.
 */
package com.ixnora.BabysFirstApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;

public class LauncherPopupScreenTest extends HostSetup {

	@Test
	public void showsPressHomeCentredAndSendsHome() {
		LauncherPopupScreen screen = start(LauncherPopupScreen.class);
		TextView text = screen.findViewById(R.id.presshomebutton);
		assertTrue(text.getText().toString().contains("Home"));
		assertEquals(Gravity.CENTER, text.getGravity());
		Intent home = nextStarted();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}
}
