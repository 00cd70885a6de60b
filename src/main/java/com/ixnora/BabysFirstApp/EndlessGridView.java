/*
 * Shows an unbounded grid of adapter tiles and pans it by touch. A drag changes the pixel offset
 * in offsetX and offsetY, and every such change, like every layout pass, runs fillTiles. fillTiles
 * works out which cells are visible, removes the tiles that left that range, gets views from the
 * adapter for newly visible cells, and places every visible tile relative to the view's top-left
 * corner. A tile keeps its view for as long as its cell stays on screen.
 */
package com.ixnora.BabysFirstApp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A grid of tiles that scrolls in every direction without end. The offset is kept here, not in
 * View's own scroll, and only the cells that show have a tile, laid out relative to the view.
 */
public class EndlessGridView extends ViewGroup {

	public static final int MAX_INT = Integer.MAX_VALUE;

	// Each row starts this many positions after the one above, so neighbouring cells differ.
	private static final long ROW_STRIDE = 97;

	private Main.IconGridAdapter adapter;
	private int itemWidth;
	private int itemHeight;
	private long offsetX;
	private long offsetY;
	/**
	 * The top-left visible cell from the last fill, which fillTiles compares against to tell
	 * whether the grid crossed a cell boundary. Both start at 0, so the first fill at offset 0
	 * does not count as a move.
	 */
	private long firstRow;
	private long firstColumn;
	private final Map<Long, View> tiles = new HashMap<Long, View>();

	private final int touchSlop;
	private float lastX;
	private float lastY;
	private boolean dragging;

	public EndlessGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Main.IconGridAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
	}

	//128dp tiles measured by the panel's dpi, as the adapter and the tile cache size them
	public void setItemSize(DisplayMetrics dm) {
		// For example, an xdpi of 320 gives 320 × 128 / 160 = 256 pixels per tile.
		itemWidth = (int) (dm.xdpi * 128.0 / DisplayMetrics.DENSITY_DEFAULT);
		itemHeight = (int) (dm.ydpi * 128.0 / DisplayMetrics.DENSITY_DEFAULT);
		requestLayout();
	}

	@Override
	public void scrollTo(int x, int y) {
		offsetX = x;
		offsetY = y;
		fillTiles();
	}

	// The adapter position of a cell: always 0 or more, and every icon comes round.
	private int positionAt(long row, long column) {
		// floorMod keeps negative cells in range: with 20 items, row -1 and column 0 give -97 mod
		// 20 = 3. The adapter must report at least one item, or the modulus cannot be taken.
		return (int) Math.floorMod(row * ROW_STRIDE + column, (long) adapter.getCount());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		fillTiles();
	}

	// Gives every cell that shows a tile, drops the tiles of cells that no longer show, and
	// passes the kept ones through changeBGColor when the grid has moved by a cell.
	private void fillTiles() {
		if (adapter == null || itemWidth <= 0 || itemHeight <= 0 || getWidth() == 0) {
			return;
		}
		// floorDiv rounds toward negative infinity, so an offsetY of -10 with 100-pixel tiles
		// gives row -1, not row 0.
		long top = Math.floorDiv(offsetY, itemHeight);
		long left = Math.floorDiv(offsetX, itemWidth);
		// The minus one stops an exact fit from adding an extra cell: offset 0, height 200 and
		// tile height 100 give a bottom row of 1.
		long bottom = Math.floorDiv(offsetY + getHeight() - 1, itemHeight);
		long right = Math.floorDiv(offsetX + getWidth() - 1, itemWidth);
		boolean moved = top != firstRow || left != firstColumn;
		firstRow = top;
		firstColumn = left;

		Iterator<Map.Entry<Long, View>> it = tiles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, View> tile = it.next();
			// The arithmetic shift and the int cast restore negative values, so row -1 and column
			// -2 pack into one key and unpack to -1 and -2 again.
			long row = tile.getKey() >> 32;
			long column = (int) (long) tile.getKey();
			if (row < top || row > bottom || column < left || column > right) {
				removeViewInLayout(tile.getValue());
				it.remove();
			} else if (moved) {
				adapter.changeBGColor(tile.getValue());
			}
		}

		for (long row = top; row <= bottom; row++) {
			for (long column = left; column <= right; column++) {
				Long key = (row << 32) | (column & 0xFFFFFFFFL);
				View tile = tiles.get(key);
				if (tile == null) {
					tile = adapter.getView(positionAt(row, column), null, this);
					// addViewInLayout adds the child without requesting another layout, which
					// would run fillTiles again in the middle of this one.
					addViewInLayout(tile, -1, new LayoutParams(itemWidth, itemHeight), true);
					tiles.put(key, tile);
				}
				tile.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
				int x = (int) (column * itemWidth - offsetX);
				int y = (int) (row * itemHeight - offsetY);
				tile.layout(x, y, x + itemWidth, y + itemHeight);
			}
		}
		invalidate();
	}

	// A drag past the touch slop is taken from the tiles; a tap still reaches the tile's click.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.hypot(ev.getX() - lastX, ev.getY() - lastY) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	// Every gesture starts with onInterceptTouchEvent's ACTION_DOWN, which records where it began.
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// On the first move here, lastX and lastY still hold the DOWN point, so the distance
			// inside the slop is panned as well. Moving the finger right lowers offsetX and shifts
			// the tiles right.
			offsetX -= Math.round(ev.getX() - lastX);
			offsetY -= Math.round(ev.getY() - lastY);
			lastX = ev.getX();
			lastY = ev.getY();
			fillTiles();
		}
		return true;
	}
}
