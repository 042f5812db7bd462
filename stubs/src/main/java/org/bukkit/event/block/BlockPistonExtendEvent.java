// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** The blocks a piston moves one block on. */
public class BlockPistonExtendEvent extends Event {
	private final List<Block> blocks;

	public BlockPistonExtendEvent(List<Block> blocks) {
		this.blocks = blocks;
	}

	public List<Block> getBlocks() {
		return blocks;
	}
}
