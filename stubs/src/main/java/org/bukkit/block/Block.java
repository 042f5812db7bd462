// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.block;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;

/** A position in a world; its type is what the world holds there. */
public class Block {
	private final World world;
	private final int x, y, z;

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	public Material getType() {
		Material type = world.blocks.get(this);
		return type == null ? Material.AIR : type;
	}

	public void setType(Material type) {
		world.blocks.put(this, type);
		if (type != Material.HOPPER) {
			world.hoppers.remove(this);
		}
		Bukkit.getServer().print("block " + this + " is now " + type);
	}

	/** A hopper's state holds the 5-slot inventory that the world keeps for this position. */
	public BlockState getState() {
		if (getType() != Material.HOPPER) {
			return new BlockState() {
			};
		}
		if (!world.hoppers.containsKey(this)) {
			world.hoppers.put(this, new Inventory(5, "Hopper"));
		}
		final Inventory inventory = world.hoppers.get(this);
		return new Hopper() {
			public Inventory getInventory() {
				return inventory;
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Block && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/** Used by Main as a config key, so it holds no '.'. */
	@Override
	public String toString() {
		return "Block{" + world.getName() + "," + x + "," + y + "," + z + "}";
	}
}
