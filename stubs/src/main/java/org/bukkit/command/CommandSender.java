// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.command;

public interface CommandSender {
	boolean isOp();

	void sendMessage(String message);
}
