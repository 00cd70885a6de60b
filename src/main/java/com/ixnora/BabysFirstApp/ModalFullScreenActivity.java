/*
 * Base activity whose subclasses call addFlags to show their window full screen.
 */
package com.ixnora.BabysFirstApp;

import android.app.Activity;
import android.view.WindowManager;

public class ModalFullScreenActivity extends Activity {

	// Puts the window full screen, with the status bar hidden.
	protected void addFlags() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
