// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.block;

public enum BlockFace {
	NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0);

	/** The step one block toward this face, used by the server's pistons. */
	public final int dx, dy, dz;

	BlockFace(int dx, int dy, int dz) {
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}
}
