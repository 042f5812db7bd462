// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** The blocks an explosion removes. */
public class EntityExplodeEvent extends Event {
	private final List<Block> blocks;

	public EntityExplodeEvent(List<Block> blocks) {
		this.blocks = blocks;
	}

	public List<Block> blockList() {
		return blocks;
	}
}
