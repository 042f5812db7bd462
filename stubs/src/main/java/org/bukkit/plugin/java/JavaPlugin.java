// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/** A plug-in: its data folder is plugins/<name in plugin.yml>, its settings config.yml there. */
public class JavaPlugin {
	/** Set by the server before onEnable. */
	public File dataFolder;
	private FileConfiguration config;

	public File getDataFolder() {
		return dataFolder;
	}

	/** Reads config.yml on first use; empty when there is none. */
	public FileConfiguration getConfig() {
		if (config == null) {
			config = new FileConfiguration(new File(dataFolder, "config.yml"));
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onEnable() {
	}

	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		return false;
	}

	public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
		return null;
	}
}
