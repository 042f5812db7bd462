// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** A title and a fixed number of slots; a null slot and an AIR stack are both empty. */
public class Inventory {
	private final String title;
	private final ItemStack[] slots;
	private final List<Player> viewers = new ArrayList<Player>();

	public Inventory(int size, String title) {
		this.title = title;
		this.slots = new ItemStack[size];
	}

	public String getTitle() {
		return title;
	}

	/** The players who have it open on screen. */
	public List<Player> getViewers() {
		return viewers;
	}

	public ItemStack[] getContents() {
		return slots.clone();
	}

	public void setItem(int slot, ItemStack item) {
		slots[slot] = item;
	}

	/** Puts each stack into the first empty slot; returns, by argument index, those that found none. */
	public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
		HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getType() == Material.AIR) {
				continue;
			}
			int slot = 0;
			while (slot < slots.length && slots[slot] != null && slots[slot].getType() != Material.AIR) {
				slot++;
			}
			if (slot < slots.length) {
				slots[slot] = items[i];
			}
			else {
				left.put(i, items[i]);
			}
		}
		return left;
	}

	/** Takes each stack's amount of its material away, as far as it is there. */
	public void removeItem(ItemStack... items) {
		for (ItemStack item : items) {
			int amount = item.getAmount();
			for (int slot = 0; slot < slots.length && amount > 0; slot++) {
				if (slots[slot] != null && slots[slot].getType() == item.getType()) {
					int taken = Math.min(amount, slots[slot].getAmount());
					amount -= taken;
					slots[slot] = taken == slots[slot].getAmount() ? null : new ItemStack(item.getType(), slots[slot].getAmount() - taken);
				}
			}
		}
	}

	/** "TITLE" (N slots): each filled slot with its index. */
	@Override
	public String toString() {
		String text = "\"" + title + "\" (" + slots.length + " slots):";
		for (int slot = 0; slot < slots.length; slot++) {
			if (slots[slot] != null && slots[slot].getType() != Material.AIR) {
				text += " " + slot + "=" + slots[slot];
			}
		}
		return text;
	}
}
