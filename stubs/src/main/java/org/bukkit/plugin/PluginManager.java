// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Calls the registered @EventHandler methods whose one parameter is the event's class. */
public class PluginManager {
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final List<Method> methods = new ArrayList<Method>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1) {
				listeners.add(listener);
				methods.add(method);
			}
		}
	}

	public void callEvent(Event event) throws Exception {
		for (int i = 0; i < methods.size(); i++) {
			if (methods.get(i).getParameterTypes()[0] == event.getClass()) {
				methods.get(i).invoke(listeners.get(i), event);
			}
		}
	}
}
