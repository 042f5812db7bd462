// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.event;

/** An event; the server applies the action's own effect only when it was not cancelled. */
public class Event {
	private boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
