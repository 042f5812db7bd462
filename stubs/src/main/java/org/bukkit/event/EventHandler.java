// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a listener method that PluginManager calls for the event class of its one parameter. */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
}
