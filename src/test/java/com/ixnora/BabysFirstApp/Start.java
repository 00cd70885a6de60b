/*
 * Uses HostSetup as its host. The activity class is found from the package name plus the simple
 * name, then polled until busy finds nothing still loading, so the picture shows the settled
 * screen.
 */
package com.ixnora.BabysFirstApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start. Robolectric stands in for Android as this app's host: this builds the activity named
 * by -Dactivity (Open, the launcher's, by default; Main for the home screen) as the system would,
 * lets its work finish, saves a picture of its window under target/screens/ and prints its texts.
 * HostSetup gives the media player its media info and stops Main's music at the end.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends HostSetup {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "Open");
		// asSubclass throws a ClassCastException when the named class is not an Activity.
		Activity activity = start(Class.forName(Start.class.getPackage().getName() + "." + name).asSubclass(Activity.class));
		View root = activity.getWindow().getDecorView();
		// Open hides its progress bar once the trial is checked; Main's tiles load through ImageLoader.
		for (int i = 0; i < 600 && busy(root); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw real pixels into the bitmap.
		root.draw(new Canvas(picture));
		File file = new File("target/screens/" + name + ".png");
		// The directory is created on the first run; FileOutputStream overwrites the file on each
		// run.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(root);
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	// Busy while the progress bar shows or a tile has no image yet.
	private static boolean busy(View view) {
		// A hidden view and its whole subtree count as done, so hidden progress bars and images
		// never block.
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view.getId() == R.id.cacheProgress || (view instanceof ImageView && ((ImageView) view).getDrawable() == null)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (busy(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void printTexts(View view) {
		// Hidden subtrees and empty texts are skipped, so only what is showing gets printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
