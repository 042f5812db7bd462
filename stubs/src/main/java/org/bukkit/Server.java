// Stand-in for a Minecraft server, written for Main.java: it loads one plug-in jar through its
// plugin.yml and plays one player's actions read from standard input. Not the real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** Worlds world, world_nether and world_the_end; one player in world, not op, in survival. */
public class Server {
	/** Every line printed, in order. */
	public final List<String> log = new ArrayList<String>();
	public final Player player;
	private final List<World> worlds = new ArrayList<World>();
	private final File pluginFile, root;
	private PluginManager pluginManager;
	private BukkitScheduler scheduler;
	/** The plug-in enabled last, for the calls other plug-ins make. */
	public JavaPlugin plugin;
	private Map<?, ?> description;

	/** Loads and enables the plug-in in the jar (or classes folder), with its data under root/plugins. */
	public Server(File pluginFile, File root) throws Exception {
		this.pluginFile = pluginFile;
		this.root = root;
		// Every new Server overwrites this static field, so each test gets its own server.
		// Bukkit's setServer instead refuses to replace a server once one is set.
		Bukkit.server = this;
		for (String name : new String[] {"world", "world_nether", "world_the_end"}) {
			worlds.add(new World(name));
		}
		player = new Player("Steve", worlds.get(0));
		load();
	}

	/** Drops the plug-in's listeners and tasks, then loads a new instance and enables it. */
	private void load() throws Exception {
		// A reload here drops all listeners and tasks by building a new manager and scheduler. It
		// then enables a fresh instance without calling onDisable on the old one, while Bukkit
		// disables plug-ins before reloading them.
		pluginManager = new PluginManager();
		scheduler = new BukkitScheduler();
		URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, Server.class.getClassLoader());
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		// The main class is built by reflection and its data folder is set straight into a field.
		// In Bukkit, JavaPlugin's constructor only works under the server's plug-in class loader,
		// which is also what gives it its data folder.
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
		plugin.dataFolder = new File(root, "plugins/" + description.get("name"));
		print("enabling " + description.get("name") + " " + description.get("version"));
		plugin.onEnable();
	}

	public List<World> getWorlds() {
		return worlds;
	}

	public World getWorld(String name) {
		for (World world : worlds) {
			if (world.getName().equals(name)) {
				return world;
			}
		}
		return null;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public void print(String line) {
		log.add(line);
		System.out.println(line);
	}

	/** Plays one action; what goes wrong is printed and the server goes on. */
	public void run(String line) {
		try {
			act(line.trim().split(" +"));
		} catch (InvocationTargetException e) {
			print("error: " + e.getCause());
		} catch (Exception e) {
			print("error: " + e);
		}
	}

	private void act(String[] words) throws Exception {
		World world = player.world;
		boolean located = Arrays.asList("place", "click", "break", "explode", "blockexplode", "push", "pull", "fill", "look").contains(words[0]);
		Block block = located ? new Block(world, Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])) : null;
		if (words[0].startsWith("/") || words[0].equals("tab")) {
			boolean tab = words[0].equals("tab");
			String label = words[tab ? 1 : 0].substring(1);
			String[] args = Arrays.copyOfRange(words, tab ? 2 : 1, words.length);
			for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
				if (label.equalsIgnoreCase((String) name)) {
					Command command = new Command((String) name);
					if (tab) {
						print("completions: " + plugin.onTabComplete(player, command, label, args));
					}
					else {
						plugin.onCommand(player, command, label, args);
					}
					return;
				}
			}
			print("Unknown command: " + label);
		}
		else if (words[0].equals("op") || words[0].equals("deop")) {
			player.op = words[0].equals("op");
			print("op: " + player.op);
		}
		else if (words[0].equals("sneak")) {
			player.sneaking = !player.sneaking;
			print("sneaking: " + player.sneaking);
		}
		else if (words[0].equals("gamemode")) {
			player.gameMode = GameMode.valueOf(words[1].toUpperCase());
			print("game mode: " + player.gameMode);
		}
		else if (words[0].equals("place")) {
			block.setType(Material.valueOf(words[4].toUpperCase()));
			pluginManager.callEvent(new BlockPlaceEvent(block));
		}
		else if (words[0].equals("click")) {
			pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
		}
		else if (words[0].equals("put") || words[0].equals("take") || words[0].equals("close")) {
			Inventory open = player.open;
			if (open == null) {
				print("no inventory is open");
			}
			else if (words[0].equals("close")) {
				player.closeInventory();
			}
			else {
				int slot = Integer.parseInt(words[1]);
				ItemStack taken = open.getContents()[slot];
				open.setItem(slot, words[0].equals("put") ? new ItemStack(Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3])) : null);
				if (words[0].equals("take") && taken != null) {
					player.getInventory().addItem(taken);
				}
				print(open.toString());
			}
		}
		else if (words[0].equals("inv")) {
			print(player.getInventory().toString());
		}
		else if (words[0].equals("break")) {
			BlockBreakEvent event = new BlockBreakEvent(block, player);
			pluginManager.callEvent(event);
			Material type = block.getType();
			if (!event.isCancelled() && type != Material.AIR) {
				block.setType(Material.AIR);
				if (player.gameMode != GameMode.CREATIVE) {
					world.dropItemNaturally(block.getLocation(), type == Material.BOOKSHELF ? new ItemStack(Material.BOOK, 3) : new ItemStack(type, 1));
				}
			}
		}
		else if (words[0].equals("explode") || words[0].equals("blockexplode")) {
			List<Block> blocks = new ArrayList<Block>();
			for (int x = -1; x <= 1; x++) {
				for (int y = -1; y <= 1; y++) {
					for (int z = -1; z <= 1; z++) {
						Block near = new Block(world, block.getX() + x, block.getY() + y, block.getZ() + z);
						if (near.getType() != Material.AIR) {
							blocks.add(near);
						}
					}
				}
			}
			pluginManager.callEvent(words[0].equals("explode") ? new EntityExplodeEvent(blocks) : new BlockExplodeEvent(blocks));
			for (Block near : blocks) {
				// Exploded blocks just turn to air here and drop no items, unlike a real
				// explosion, which can drop part of the blocks it destroys.
				near.setType(Material.AIR);
			}
		}
		else if (words[0].equals("push") || words[0].equals("pull")) {
			BlockFace face = BlockFace.valueOf(words[4].toUpperCase());
			List<Block> moved = new ArrayList<Block>();
			for (Block next = block; next.getType() != Material.AIR && moved.size() < (words[0].equals("push") ? 12 : 1); next = step(next, face)) {
				moved.add(next);
			}
			Event event = words[0].equals("push") ? new BlockPistonExtendEvent(moved) : new BlockPistonRetractEvent(moved);
			pluginManager.callEvent(event);
			if (event.isCancelled()) {
				print("the piston did not move");
			}
			for (int i = moved.size() - 1; i >= 0 && !event.isCancelled(); i--) {
				step(moved.get(i), face).setType(moved.get(i).getType());
				moved.get(i).setType(Material.AIR);
			}
		}
		else if (words[0].equals("fill") || words[0].equals("look")) {
			BlockState state = block.getState();
			Inventory hopper = state instanceof Hopper ? ((Hopper) state).getInventory() : null;
			if (words[0].equals("fill") && hopper != null) {
				hopper.addItem(new ItemStack(Material.valueOf(words[4].toUpperCase()), Integer.parseInt(words[5])));
			}
			print("block " + block + " is " + block.getType() + (hopper != null ? ", holding " + hopper : ""));
		}
		else if (words[0].equals("tick")) {
			for (int i = 0; i < Integer.parseInt(words[1]); i++) {
				scheduler.tick();
			}
		}
		else if (words[0].equals("reload")) {
			load();
		}
		else {
			print("unknown action: " + words[0]);
		}
	}

	/** The block one step from the given one toward the face. */
	private static Block step(Block from, BlockFace face) {
		return new Block(from.getWorld(), from.getX() + face.dx, from.getY() + face.dy, from.getZ() + face.dz);
	}

	/** java -jar standin-server.jar PLUGIN.jar: data in plugins/ of the working folder; one action a line. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File(args[0]), new File("."));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			if (!line.trim().isEmpty()) {
				server.run(line);
			}
		}
	}
}
