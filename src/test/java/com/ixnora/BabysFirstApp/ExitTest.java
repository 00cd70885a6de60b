/*
 * Checks the exit screen: its header, that Back neither finishes it nor starts anything, that the
 * leave button starts the popup screen and a home intent and then finishes, and that the credits
 * dialog opens and closes.
 */
package com.ixnora.BabysFirstApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ExitTest extends HostSetup {

	@Test
	public void exitScreenStaysOnBack() {
		Exit exit = start(Exit.class);
		assertEquals("Goodbye!", ((TextView) exit.findViewById(R.id.ExitTextHeader)).getText().toString());
		exit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		exit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back is sent both as key events and as a direct call, so both paths are checked.
		exit.onBackPressed();
		assertFalse(exit.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void leaveShowsHomeChooserThenPressHomeScreen() {
		Exit exit = start(Exit.class);
		exit.findViewById(R.id.leaveappbutton).performClick();
		// The popup screen was started last, so it comes out first; the home intent follows.
		assertEquals(LauncherPopupScreen.class.getName(), nextStarted().getComponent().getClassName());
		Intent home = nextStarted();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(exit.isFinishing());
	}

	@Test
	public void creditsDialogOpensAndCloses() {
		Exit exit = start(Exit.class);
		exit.findViewById(R.id.viewcreditsbutton).performClick();
		Dialog credits = ShadowDialog.getLatestDialog();
		assertTrue(credits.isShowing());
		LinearLayout body = credits.findViewById(R.id.DialogBody);
		// Child 1 of the dialog body holds the credits text.
		assertTrue(((TextView) body.getChildAt(1)).getText().toString().contains("Hamster March"));
		credits.findViewById(R.id.closeDialog).performClick();
		assertFalse(credits.isShowing());
	}
}
