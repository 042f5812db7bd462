// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event {
	private final Block block;

	public BlockPlaceEvent(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}
}
