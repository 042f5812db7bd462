// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

/** A stack of one material; equal when the material and the amount are. */
public class ItemStack {
	private final Material type;
	private final int amount;

	public ItemStack(Material type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public Material getType() {
		return type;
	}

	public int getAmount() {
		return amount;
	}

	/** The plain map that config.yml holds for this stack. */
	public Map<String, Object> serialize() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("type", type.name());
		map.put("amount", amount);
		return map;
	}

	public static ItemStack deserialize(Map<?, ?> map) {
		return new ItemStack(Material.valueOf((String) map.get("type")), (Integer) map.get("amount"));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ItemStack && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return type + " x" + amount;
	}
}
