// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A named world that keeps its blocks, its hoppers' inventories and what was dropped in it. */
public class World {
	private final String name;
	public final Map<Block, Material> blocks = new HashMap<Block, Material>();
	public final Map<Block, Inventory> hoppers = new HashMap<Block, Inventory>();
	public final List<ItemStack> drops = new ArrayList<ItemStack>();

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Like a server, refuses to drop AIR. */
	public void dropItemNaturally(Location location, ItemStack item) {
		if (item.getType() == Material.AIR) {
			throw new IllegalArgumentException("Cannot drop AIR");
		}
		drops.add(item);
		Bukkit.getServer().print("drop " + item + " at " + location.getBlock());
	}
}
