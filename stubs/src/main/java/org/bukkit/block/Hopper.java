// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Hopper extends BlockState {
	Inventory getInventory();
}
