// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.command;

/** A command that plugin.yml names. */
public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
