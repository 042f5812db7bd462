// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;

/** Static access to the one running server. */
public class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}

	public static List<World> getWorlds() {
		return server.getWorlds();
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	public static Inventory createInventory(Player owner, int size, String title) {
		return new Inventory(size, title);
	}
}
