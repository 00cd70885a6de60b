/*
 * Drives the grid on Main's screen with touch events sent through dispatchTouchEvent, so
 * interception, panning and tile clicks run as they would on a device. Checks tile coverage,
 * movement, recolouring and cells below zero.
 */
package com.ixnora.BabysFirstApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class EndlessGridViewTest extends HostSetup {

	private EndlessGridView grid() {
		return start(Main.class).findViewById(R.id.grid);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	// Every point of the grid lies on a tile.
	private static void assertCovered(EndlessGridView grid) {
		// Samples every 16 pixels, so a gap narrower than that could go unnoticed.
		for (int x = 0; x < grid.getWidth(); x += 16) {
			for (int y = 0; y < grid.getHeight(); y += 16) {
				boolean covered = false;
				for (int i = 0; i < grid.getChildCount(); i++) {
					View tile = grid.getChildAt(i);
					covered |= new Rect(tile.getLeft(), tile.getTop(), tile.getRight(), tile.getBottom()).contains(x, y);
				}
				assertTrue(covered);
			}
		}
	}

	@Test
	public void dragMovesTilesEveryWayAndRecoloursKeptOnes() {
		EndlessGridView grid = grid();
		assertCovered(grid);
		Set<View> first = new HashSet<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			first.add(grid.getChildAt(i));
		}
		View kept = grid.getChildAt(0);
		int left = kept.getLeft();

		// A drag down and to the right moves the tiles with the finger and brings in new cells.
		touch(grid, MotionEvent.ACTION_DOWN, 10, 10);
		touch(grid, MotionEvent.ACTION_MOVE, 30, 30); // taken from the tile as a drag
		touch(grid, MotionEvent.ACTION_MOVE, 160, 160);
		touch(grid, MotionEvent.ACTION_UP, 160, 160);
		// The pan is measured from the DOWN point, so the tile moves by 160 - 10 = 150 pixels,
		// including the part before interception.
		assertEquals(left + 150, kept.getLeft());
		assertCovered(grid);
		boolean added = false;
		for (int i = 0; i < grid.getChildCount(); i++) {
			added |= !first.contains(grid.getChildAt(i));
		}
		assertTrue(added);

		// Each move by a cell passes the kept tiles through changeBGColor, which recolours some.
		boolean recoloured = false;
		touch(grid, MotionEvent.ACTION_DOWN, 300, 300);
		// This first move passes the slop, so the moves that follow pan the grid from the DOWN
		// point at y 300.
		touch(grid, MotionEvent.ACTION_MOVE, 300, 250);
		for (int step = 1; step <= 40 && !recoloured; step++) {
			int before = ((ColorDrawable) kept.getBackground()).getColor();
			// Odd steps move to y 170 and even steps move back to 300, so the grid swings 130
			// pixels each way. The loop stops once the kept tile's colour changes, or after 40
			// swings.
			int y = 300 - (step % 2) * 130;
			touch(grid, MotionEvent.ACTION_MOVE, 300, y);
			recoloured = before != ((ColorDrawable) kept.getBackground()).getColor();
		}
		assertTrue(recoloured);
	}

	@Test
	public void tapReachesTheTileAndCellsBelowZeroStillMapToTiles() {
		EndlessGridView grid = grid();
		Main.numberofbackpresses = 4;
		touch(grid, MotionEvent.ACTION_DOWN, 10, 10);
		// A DOWN then an UP with no move is never intercepted, so the tile handles it as a click.
		// Idling the main looper runs any work that was posted.
		touch(grid, MotionEvent.ACTION_UP, 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		// The exit tile counts a Back press; any other tile resets the count.
		assertNotEquals(4, Main.numberofbackpresses);

		// Negative offsets exercise floorDiv and floorMod, which keep the row, column and position
		// valid below zero.
		grid.scrollTo(-1000, -1000);
		assertCovered(grid);
		assertFalse(grid.getChildCount() == 0);
	}
}
