// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.block.Block;

/** A point in a world; equal when the world and the coordinates are. */
public class Location {
	private final World world;
	private final double x, y, z;

	public Location(World world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public Block getBlock() {
		return new Block(world, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	/** The plain map that config.yml holds for this location. */
	public Map<String, Object> serialize() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("world", world.getName());
		map.put("x", x);
		map.put("y", y);
		map.put("z", z);
		return map;
	}

	public static Location deserialize(Map<?, ?> map) {
		return new Location(Bukkit.getServer().getWorld((String) map.get("world")), num(map, "x"), num(map, "y"), num(map, "z"));
	}

	private static double num(Map<?, ?> map, String key) {
		return ((Number) map.get(key)).doubleValue();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Location && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return world.getName() + " " + x + " " + y + " " + z;
	}
}
