/*
 * Holds one round of the puzzle and reports to the canvas through shared fields. setup fills the
 * cells and the canvas's dropsLeft. drop clears canvas.active when it bursts a cell, and flow sets
 * it again only once no droplet is left, so drops and flows alternate. wetCells counts the cells
 * still holding water, and 0 means the day is cleared.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The 6x6 grid a day is played on. A cell holds 0 (empty) to 4 units of water. A drop adds one
 * unit, and a cell pushed past 4 bursts: it empties and sends four droplets up, down, left and
 * right. Each flow() moves every droplet one cell. A droplet that enters a cell holding water is
 * absorbed there, which may burst that cell in turn, and one that leaves the grid is gone.
 */
public final class WaterGrid
{
	/**
	 * Indexed [day][row y][column x]: the water each cell holds when the day starts.
	 */
	private static final int[][][] LAYOUTS = {
		{ { 0, 0, 0, 3, 4, 3 }, { 1, 4, 0, 4, 0, 3 }, { 0, 0, 0, 1, 2, 0 }, { 0, 0, 0, 4, 4, 0 }, { 4, 3, 0, 4, 2, 2 }, { 2, 0, 0, 0, 3, 0 } },
		{ { 0, 4, 4, 0, 0, 0 }, { 0, 0, 0, 0, 4, 3 }, { 0, 0, 0, 4, 0, 4 }, { 0, 3, 1, 3, 0, 0 }, { 4, 0, 0, 4, 0, 1 }, { 0, 0, 3, 4, 4, 3 } },
		{ { 0, 4, 0, 0, 0, 0 }, { 0, 0, 4, 0, 0, 3 }, { 3, 2, 4, 0, 4, 0 }, { 0, 0, 0, 0, 4, 4 }, { 0, 0, 3, 0, 0, 1 }, { 0, 4, 0, 0, 3, 0 } },
		{ { 4, 0, 0, 2, 2, 4 }, { 0, 0, 0, 3, 4, 0 }, { 4, 0, 0, 0, 4, 0 }, { 4, 4, 3, 3, 0, 0 }, { 2, 0, 0, 2, 3, 1 }, { 0, 0, 0, 0, 0, 3 } },
		{ { 0, 0, 4, 0, 0, 3 }, { 4, 1, 0, 4, 0, 0 }, { 0, 3, 4, 0, 3, 3 }, { 0, 0, 0, 4, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 3, 0, 0, 0, 0 } },
		{ { 3, 4, 0, 4, 4, 2 }, { 0, 1, 3, 0, 0, 0 }, { 0, 2, 0, 0, 4, 2 }, { 0, 2, 3, 3, 0, 0 }, { 0, 0, 0, 4, 0, 4 }, { 4, 0, 0, 0, 4, 0 } },
		{ { 0, 3, 2, 3, 3, 4 }, { 0, 4, 3, 2, 0, 0 }, { 1, 1, 1, 4, 0, 0 }, { 0, 2, 4, 3, 4, 4 }, { 3, 1, 0, 2, 0, 2 }, { 0, 0, 0, 4, 3, 3 } },
		{ { 4, 4, 0, 2, 3, 4 }, { 0, 0, 3, 1, 0, 4 }, { 0, 0, 3, 4, 0, 0 }, { 0, 0, 0, 0, 2, 0 }, { 0, 4, 2, 0, 4, 3 }, { 0, 3, 1, 0, 0, 3 } },
		{ { 3, 1, 3, 4, 4, 0 }, { 3, 3, 0, 0, 0, 4 }, { 4, 0, 0, 2, 3, 0 }, { 4, 0, 0, 1, 0, 2 }, { 3, 0, 0, 0, 0, 2 }, { 3, 0, 4, 0, 0, 0 } },
		{ { 4, 3, 4, 0, 4, 0 }, { 2, 4, 0, 2, 4, 0 }, { 4, 3, 0, 3, 4, 4 }, { 0, 0, 1, 1, 1, 0 }, { 3, 3, 1, 2, 2, 2 }, { 4, 0, 3, 2, 0, 3 } },
		{ { 2, 2, 2, 4, 1, 2 }, { 4, 0, 2, 4, 3, 2 }, { 0, 0, 3, 0, 1, 1 }, { 3, 3, 0, 2, 0, 0 }, { 1, 0, 0, 2, 4, 2 }, { 0, 2, 4, 0, 0, 1 } },
		{ { 1, 0, 0, 4, 4, 1 }, { 0, 4, 3, 2, 2, 0 }, { 3, 0, 0, 3, 0, 4 }, { 0, 0, 3, 0, 2, 2 }, { 2, 0, 2, 3, 0, 2 }, { 3, 3, 2, 0, 0, 2 } },
		{ { 1, 1, 1, 0, 4, 2 }, { 2, 0, 0, 4, 0, 0 }, { 4, 4, 2, 0, 4, 0 }, { 0, 3, 0, 0, 2, 0 }, { 0, 0, 0, 3, 1, 2 }, { 1, 4, 0, 2, 0, 0 } },
		{ { 0, 4, 2, 4, 1, 0 }, { 2, 0, 0, 3, 3, 4 }, { 0, 0, 4, 2, 2, 2 }, { 4, 4, 1, 1, 4, 1 }, { 2, 2, 4, 2, 0, 2 }, { 1, 0, 2, 0, 0, 0 } },
		{ { 2, 3, 1, 0, 1, 3 }, { 4, 1, 2, 2, 1, 2 }, { 3, 1, 0, 2, 3, 0 }, { 2, 0, 0, 3, 3, 0 }, { 0, 4, 0, 4, 0, 3 }, { 3, 0, 4, 1, 3, 3 } },
		{ { 3, 2, 3, 1, 3, 0 }, { 3, 3, 0, 4, 0, 3 }, { 0, 1, 0, 3, 4, 0 }, { 0, 2, 0, 0, 0, 0 }, { 2, 2, 0, 0, 0, 1 }, { 3, 1, 4, 2, 0, 0 } },
		{ { 0, 0, 3, 3, 0, 1 }, { 4, 1, 2, 2, 2, 1 }, { 0, 1, 3, 2, 0, 4 }, { 3, 2, 1, 2, 0, 0 }, { 3, 4, 2, 3, 2, 3 }, { 0, 1, 3, 2, 0, 2 } },
		{ { 4, 1, 0, 2, 2, 2 }, { 0, 3, 4, 2, 2, 4 }, { 0, 0, 2, 2, 0, 3 }, { 3, 2, 0, 1, 1, 0 }, { 3, 0, 2, 1, 4, 1 }, { 0, 4, 0, 0, 2, 2 } },
		{ { 2, 3, 3, 2, 2, 3 }, { 0, 3, 1, 0, 2, 3 }, { 0, 1, 2, 3, 2, 1 }, { 0, 1, 2, 0, 1, 0 }, { 1, 2, 3, 3, 0, 0 }, { 3, 3, 4, 0, 3, 3 } },
		{ { 1, 2, 4, 2, 0, 3 }, { 2, 3, 4, 0, 2, 3 }, { 3, 3, 1, 3, 1, 1 }, { 3, 1, 1, 0, 2, 0 }, { 3, 0, 2, 1, 0, 2 }, { 2, 4, 1, 0, 2, 4 } }
	};
	/**
	 * The drops each day allows, indexed by day 0..19.
	 */
	private static final int[] ALLOWANCES = { 7, 7, 8, 8, 9, 8, 9, 9, 9, 9, 10, 9, 11, 9, 11, 10, 11, 11, 12, 11 };
	/**
	 * Each day's answer, indexed by day 0..19: rows of {x, y} drops that clear that day's layout.
	 */
	static final int[][][] levels = {
		{ { 3, 1 }, { 3, 3 }, { 0, 1 } },
		{ { 0, 4 }, { 1, 0 }, { 1, 3 } },
		{ { 4, 3 }, { 1, 0 }, { 0, 2 }, { 5, 4 } },
		{ { 1, 3 }, { 4, 0 }, { 5, 4 }, { 5, 5 } },
		{ { 2, 0 }, { 4, 2 }, { 3, 1 }, { 0, 1 }, { 1, 1 } },
		{ { 3, 0 }, { 2, 3 }, { 2, 3 }, { 1, 2 }, { 1, 1 } },
		{ { 2, 1 }, { 2, 1 }, { 3, 2 }, { 0, 4 }, { 0, 2 }, { 0, 2 } },
		{ { 1, 4 }, { 4, 4 }, { 5, 1 }, { 2, 2 }, { 3, 0 }, { 4, 3 } },
		{ { 0, 2 }, { 3, 2 }, { 3, 2 }, { 3, 3 }, { 5, 3 }, { 5, 3 } },
		{ { 4, 2 }, { 3, 4 }, { 3, 4 }, { 3, 4 }, { 3, 3 }, { 3, 3 } },
		{ { 1, 3 }, { 1, 3 }, { 0, 3 }, { 3, 3 }, { 4, 1 }, { 4, 2 }, { 4, 2 }, { 5, 4 } },
		{ { 3, 2 }, { 3, 2 }, { 3, 4 }, { 2, 3 }, { 2, 3 }, { 2, 4 }, { 1, 5 } },
		{ { 1, 2 }, { 1, 3 }, { 4, 3 }, { 4, 3 }, { 4, 4 }, { 3, 4 }, { 2, 0 }, { 2, 0 }, { 0, 1 } },
		{ { 4, 2 }, { 4, 2 }, { 4, 2 }, { 2, 4 }, { 2, 3 }, { 2, 3 }, { 0, 5 } },
		{ { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 3 }, { 1, 2 }, { 1, 2 }, { 2, 1 }, { 4, 0 }, { 2, 0 } },
		{ { 3, 2 }, { 3, 2 }, { 1, 3 }, { 1, 3 }, { 1, 3 }, { 1, 2 }, { 1, 0 }, { 3, 0 }, { 5, 4 } },
		{ { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 3 }, { 3, 3 }, { 3, 1 }, { 2, 3 }, { 2, 3 }, { 0, 1 }, { 5, 0 } },
		{ { 3, 2 }, { 3, 2 }, { 3, 2 }, { 5, 2 }, { 2, 2 }, { 3, 1 }, { 1, 3 }, { 1, 3 }, { 3, 3 }, { 4, 3 } },
		{ { 2, 3 }, { 2, 3 }, { 2, 3 }, { 2, 2 }, { 2, 2 }, { 1, 5 }, { 1, 4 }, { 2, 1 }, { 4, 1 }, { 4, 1 }, { 2, 0 } },
		{ { 2, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2 }, { 1, 1 }, { 2, 3 }, { 1, 3 }, { 3, 4 }, { 3, 4 }, { 5, 4 } }
	};
	private final WaterCanvas canvas;
	/**
	 * Indexed [y][x]. Between calls each cell holds 0..4; inside add it briefly holds 5 before a
	 * burst.
	 */
	private final int[][] cells = new int[6][6];
	/**
	 * Droplets in flight as rows of {x, y, dx, dy}. Each is one unit of water, and a round never
	 * holds more than a full grid's 144 units and the 15 drops it allows at most.
	 */
	private final int[][] droplets = new int[159][4];
	/**
	 * Rows 0..dropletCount-1 of droplets are live. The rows past it are spare arrays kept for
	 * reuse.
	 */
	private int dropletCount = 0;
	/**
	 * Refreshed only by count, at setup and after each flow. A drop that does not burst shows up
	 * here only after the next flow.
	 */
	public int wetCells;

	public WaterGrid(final WaterCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * A fresh round lays out the day's cells and sets its allowance. A resumed one keeps its
	 * cells, droplets and drops as they were.
	 */
	public final void setup(final int day, final boolean inProgress) {
		if (inProgress) {
			return;
		}
		for (int y = 0; y < 6; ++y) {
			for (int x = 0; x < 6; ++x) {
				// day must be 0..19, the length of LAYOUTS and ALLOWANCES.
				this.cells[y][x] = LAYOUTS[day][y][x];
			}
		}
		// Without this, leftover droplets from an earlier round would keep flowing.
		this.dropletCount = 0;
		this.canvas.dropsLeft = ALLOWANCES[day];
		// Day 0, for example, starts with 18 wet cells and 7 drops.
		this.count();
	}

	public final synchronized void drop(final int x, final int y) {
		// x and y must be 0..5, or the cell lookup throws.
		if (this.add(x, y)) {
			// A burst starts a chain, so no further drop is taken until the grid settles.
			this.canvas.active = false;
		}
	}

	/**
	 * Adds one unit to the cell and bursts it when it passes 4. It returns whether it burst.
	 */
	private boolean add(final int x, final int y) {
		++this.cells[y][x];
		// For example, a cell at 3 becomes 4 and stays. A cell at 4 becomes 5 and bursts,
		// launching four droplets from its own cell.
		if (this.cells[y][x] <= 4) {
			return false;
		}
		this.cells[y][x] = 0;
		this.launch(x, y, 0, -1);
		this.launch(x, y, 0, 1);
		this.launch(x, y, -1, 0);
		this.launch(x, y, 1, 0);
		return true;
	}

	private void launch(final int x, final int y, final int dx, final int dy) {
		// Reuses the row array already in that slot and overwrites all four fields, so no droplet
		// is allocated during play.
		final int[] droplet = this.droplets[this.dropletCount++];
		droplet[0] = x;
		droplet[1] = y;
		droplet[2] = dx;
		droplet[3] = dy;
	}

	/**
	 * Moves every droplet one cell. Droplets launched by a burst during this flow are appended
	 * after the first "moving" ones and only move on the next flow. Drops come from the key
	 * thread and flows from the canvas's own, so the two do not run at once.
	 */
	public final synchronized void flow() {
		final int moving = this.dropletCount;
		int kept = 0;
		for (int i = 0; i < moving; ++i) {
			final int[] droplet = this.droplets[i];
			droplet[0] += droplet[2];
			droplet[1] += droplet[3];
			// A droplet that leaves the 0..5 range is dropped simply by not being kept.
			if (droplet[0] < 0 || droplet[0] > 5 || droplet[1] < 0 || droplet[1] > 5) {
				continue;
			}
			// Only a wet cell absorbs. A droplet over an empty cell keeps going, including a cell
			// a burst has just emptied in this flow. So when two droplets reach a cell at 4 in the
			// same flow, the first bursts it and the second passes through the emptied cell.
			if (this.cells[droplet[1]][droplet[0]] > 0) {
				this.add(droplet[0], droplet[1]);
				continue;
			}
			// kept never exceeds i, so the swap only moves a survivor down to an earlier slot.
			this.keep(i, kept++);
		}
		for (int i = moving; i < this.dropletCount; ++i) {
			// New droplets from this flow's bursts follow the survivors. For example, if one lone
			// droplet is absorbed by a cell at 4, slots 1..4 hold the new droplets; they move to
			// 0..3 and dropletCount becomes 4.
			this.keep(i, kept++);
		}
		this.dropletCount = kept;
		this.count();
		// The grid counts as settled exactly when no droplet is left, and the next drop is then
		// accepted.
		this.canvas.active = this.dropletCount == 0;
	}

	private void keep(final int from, final int to) {
		// Swapping rather than copying keeps every slot on its own array. If two slots shared one,
		// a later launch into the spare slot would overwrite a live droplet.
		final int[] droplet = this.droplets[to];
		this.droplets[to] = this.droplets[from];
		this.droplets[from] = droplet;
	}

	private void count() {
		this.wetCells = 0;
		for (int y = 0; y < 6; ++y) {
			for (int x = 0; x < 6; ++x) {
				if (this.cells[y][x] > 0) {
					++this.wetCells;
				}
			}
		}
	}

	/**
	 * Cell (x, y) is the 17x17 square at (22 + 17x, 17 + 17y). Its water is a square that grows
	 * with the amount, and a droplet is a small square in the middle of its cell.
	 */
	public final void paint(final Graphics graphics) {
		graphics.setColor(0);
		// 102 is 6 cells of 17.
		graphics.drawRect(22, 17, 102, 102);
		graphics.setColor(3381759);
		for (int y = 0; y < 6; ++y) {
			for (int x = 0; x < 6; ++x) {
				// Water grows 4 pixels per unit, centred on (30 + 17x, 25 + 17y). A full cell at
				// (0, 0) fills 16x16 from (22, 17), and an empty cell draws nothing.
				final int size = this.cells[y][x] * 4;
				graphics.fillRect(30 + x * 17 - size / 2, 25 + y * 17 - size / 2, size, size);
			}
		}
		graphics.setColor(255);
		for (int i = 0; i < this.dropletCount; ++i) {
			// A 3x3 square from (29 + 17x, 24 + 17y), centred on the same point as the water.
			graphics.fillRect(29 + this.droplets[i][0] * 17, 24 + this.droplets[i][1] * 17, 3, 3);
		}
	}

	/**
	 * The grid holds no images. The cells and droplets stay for a suspended round to resume.
	 */
	public final void release() {
		++this.canvas.offset;
		this.canvas.repaint();
	}
}
