// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit;

public enum ChatColor {
	GRAY('7'), GOLD('6'), RED('c'), YELLOW('e'), WHITE('f'), BOLD('l'), ITALIC('o');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
