/*
 * Tests the baby screen: its full-screen grid and music, the switch to Open on an expired trial,
 * and tile sounds that pause and then resume the music. It also tests the Back counter, which
 * opens Exit after ten presses and resets after seven seconds or a tile tap. Most tests wait for
 * Main.player first, because the music starts on another thread.
 */
package com.ixnora.BabysFirstApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MainTest extends HostSetup {

	// The first tile in the shuffled order that plays a sound, not the exit tile.
	private static int firstSoundTile() {
		return ResourceArrays.icons[0] == R.drawable.exit_button ? 1 : 0;
	}

	@Test
	public void babyScreenIsFullScreenGridWithMusic() throws Exception {
		Main main = start(Main.class);
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		EndlessGridView grid = main.findViewById(R.id.grid);
		assertTrue(grid.getChildCount() >= 6);
		waitUntil(() -> Main.player != null && Main.player.isPlaying());
		assertTrue(Arrays.asList(ResourceArrays.songs).contains(shadowOf(Main.player).getSourceResId()));
	}

	@Test
	public void expiredTrialStartsWelcomeScreenWithoutMusic() {
		expireTrial();
		// Only create runs; it already finishes the activity and starts Open before any music
		// thread exists.
		Main main = Robolectric.buildActivity(Main.class).create().get();
		assertEquals(Open.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertNull(main.backgroundMusicThread);
	}

	@Test
	public void tappedTilePlaysItsPairedSoundThenMusicResumes() throws Exception {
		Map<Integer, Integer> soundOf = new HashMap<>();
		// icons and icon_sounds are parallel arrays, so the icon-to-sound map is built from
		// matching indices.
		for (int i = 0; i < ResourceArrays.icons.length; i++) {
			soundOf.put(ResourceArrays.icons[i], ResourceArrays.icon_sounds[i]);
		}
		Main main = start(Main.class);
		waitUntil(() -> Main.player != null);
		int index = firstSoundTile();
		// Cleared so that the wait below passes only once the tap has made a new sound player.
		Main.iconaudioplayer = null;
		// Positions past the end wrap round to the same icon and sound.
		new Main.IconGridAdapter(main).getView(index + ResourceArrays.icons.length, null, null).performClick();
		waitUntil(() -> Main.iconaudioplayer != null && Main.musicpaused);
		assertEquals(soundOf.get(ResourceArrays.icons[index]).intValue(), shadowOf(Main.iconaudioplayer).getSourceResId());
		waitUntil(() -> !Main.musicpaused);
		assertTrue(Main.player.isPlaying());
		// State END means the sound player was released after it played.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(Main.iconaudioplayer).getState());
	}

	@Test
	public void tenBackPressesOpenExitAndStopMusic() throws Exception {
		Main main = start(Main.class);
		waitUntil(() -> Main.player != null);
		// An icon's sound is still playing when the screen exits.
		new Main.IconGridAdapter(main).getView(firstSoundTile(), null, null).performClick();
		waitUntil(() -> Main.musicpaused);
		// As on a device, the song's player throws once it is released and used again.
		shadowOf(Main.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		for (int i = 0; i < 9; i++) {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		assertEquals("Click Back 1 more times to exit", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Exit.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The song's player also ends in state END, so it was released when the screen exited.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(Main.player).getState());
		waitUntil(() -> !Main.musicpaused);
	}

	@Test
	public void backCountStartsAgainAfterSevenSecondsOrATileTap() throws Exception {
		Main main = start(Main.class);
		waitUntil(() -> Main.player != null);
		for (int i = 0; i < 9; i++) {
			main.onBackPressed();
		}
		// At 6.9 s the count is still 9 and at 7.1 s it is cleared, which pins the reset to the 7
		// s mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
		assertEquals(9, Main.numberofbackpresses);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, Main.numberofbackpresses);

		// The exit tile counts as one Back press; any other tile starts the count again.
		Main.IconGridAdapter adapter = new Main.IconGridAdapter(main);
		int exit = Arrays.asList(ResourceArrays.icons).indexOf(R.drawable.exit_button);
		main.onBackPressed();
		adapter.getView(exit, null, null).performClick();
		// One Back press plus the exit tile gives 2.
		assertEquals(2, Main.numberofbackpresses);
		adapter.getView(exit + 1, null, null).performClick();
		assertEquals(0, Main.numberofbackpresses);
		// Waits for the tapped tile's sound to finish before teardown.
		waitUntil(() -> !Main.iconaudioplaying);
	}
}
