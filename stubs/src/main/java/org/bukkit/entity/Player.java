// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

/** The player; what it is told and hears is printed, colour codes stripped. */
public class Player implements CommandSender {
	public boolean op, sneaking;
	public GameMode gameMode = GameMode.SURVIVAL;
	public World world;
	/** The inventory open on screen, or null. */
	public Inventory open;
	private final String name;
	private final Inventory inventory = new Inventory(36, "Inventory");

	public Player(String name, World world) {
		this.name = name;
		this.world = world;
	}

	public boolean isOp() {
		return op;
	}

	public boolean isSneaking() {
		return sneaking;
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public World getWorld() {
		return world;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public void sendMessage(String message) {
		Bukkit.getServer().print("[" + name + "] " + message.replaceAll("\u00A7.", ""));
	}

	public void playSound(Location location, Sound sound, float volume, float pitch) {
		Bukkit.getServer().print("[" + name + "] hears " + sound + " at " + location.getBlock());
	}

	public void openInventory(Inventory inventory) {
		open = inventory;
		if (!inventory.getViewers().contains(this)) {
			inventory.getViewers().add(this);
		}
		Bukkit.getServer().print("[" + name + "] opens " + inventory);
	}

	/** The close event while this player still views the inventory on screen; then it is closed. */
	public void closeInventory() throws Exception {
		Inventory closed = open;
		open = null;
		Bukkit.getServer().print("[" + name + "] closes " + closed);
		try {
			Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
		} finally {
			closed.getViewers().remove(this);
		}
	}
}
