/*
 * Gives every test a Robolectric host where media players report a fixed duration and async tasks
 * run inline. After each test it stops Main's music thread, runs pending main-looper work and
 * tears down the image loader.
 */
package com.ixnora.BabysFirstApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part that a device would do, shared by the tests, and the state they reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostSetup {

	/**
	 * The last Main started through start, kept so that tearDownHost can stop its music.
	 */
	private Main main;

	@Before
	public void setUpHost() {
		// The placeholder sounds last 500 ms, as a device would read from each file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// AsyncTask work runs at once on the calling thread, not on a background pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDownHost() throws InterruptedException {
		if (main != null && main.backgroundMusicThread != null) {
			main.backgroundMusicThread.stop();
			Thread.sleep(1200); // lets the music thread see its stop flag and end
			// Main.player is static, so it is cleared for the next test.
			Main.player = null;
		}
		// Runs Main's 7 s reset of the Back count, which lives in static fields.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		if (ImageLoader.getInstance().isInited()) {
			// ImageLoader is a singleton; destroying it leaves it uninitialised for the next test.
			ImageLoader.getInstance().destroy();
		}
	}

	<T extends Activity> T start(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		if (activity instanceof Main) {
			main = (Main) activity;
		}
		return activity;
	}

	static void expireTrial() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("expireTime", 1).commit();
	}

	// The most recently started first.
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Runs up to 200 rounds of 50 ms, about 10 s, advancing both the looper's clock and real
		// time so that posted work and background threads both progress. The final assert fails if
		// the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
}
