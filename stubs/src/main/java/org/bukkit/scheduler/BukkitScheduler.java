// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs repeating tasks by server ticks: first after the delay, then every period. */
public class BukkitScheduler {
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private final List<long[]> times = new ArrayList<long[]>();
	private long now;

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.add(task);
		times.add(new long[] {now + delay, period});
		return tasks.size();
	}

	/** Advances one tick and runs the tasks that are due. */
	public void tick() {
		now++;
		for (int i = 0; i < tasks.size(); i++) {
			if (times.get(i)[0] <= now) {
				times.get(i)[0] = now + times.get(i)[1];
				tasks.get(i).run();
			}
		}
	}
}
