/*
 * Turns bookshelf blocks into small storage containers on a Bukkit server. A right-click opens a
 * chest-like inventory for the shelf, and closing it writes the contents to the plugin config
 * under a key built from the block's string form plus ".data", with the shelf's location added to
 * the "Blocks" list. Break, explosion and piston handlers keep that stored data from being
 * stranded. A repeating task moves one stack per run between tracked shelves and hoppers above or
 * below them. The shared map inventoryBlocks ties each open inventory to its shelf, and both the
 * close handler and the hopper task read it. The op-only "/bookshelf" command edits the config
 * flags, the inventory size, the enabled-world list "aWorlds" and backups.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Hopper;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Both the plugin and its own event listener, registered on itself in onEnable. All state is kept
 * in the fields below and in the plugin config, which every handler re-reads and saves on each
 * change.
 */
public class Main extends JavaPlugin implements Listener{
	/**
	 * Shelves the hopper task polls. It is filled from the saved "Blocks" locations at enable, by
	 * block placement and by closing a shelf. The task removes any entry that has no hopper above
	 * or below it.
	 */
	ArrayList<Block> allBlocks = new ArrayList<Block>();

	/**
	 * Only ops get past the first check. The handler dispatches on the number of arguments (0 to
	 * 3) and always returns true, so Bukkit never shows the usage text for this command.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if(cmd.getName().equalsIgnoreCase("Bookshelf")) {
			if (sender.isOp()) {
				// With no arguments the command lists its subcommands.
				if(args.length == 0) {
					sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Below is a list of all commands:");
					sender.sendMessage(ChatColor.BOLD + "------------------ V1.4.0 -------------------");		
					sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" size " + ChatColor.GRAY +"NUMBER");	
					sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" silkDrop");	
					sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" hopper");
					sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" autoBackup");
					sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" manualBackup");
					sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" world add"+ChatColor.GRAY+" WORLDNAME");
					sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" world remove"+ChatColor.GRAY+" WORLDNAME");
					sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" world list");
					sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" sound");
					sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" onlyBookItems");
					sender.sendMessage(ChatColor.BOLD + "-------------------------------------------");		
				}
				else if(args.length == 1) {
					if(args[0].equalsIgnoreCase("size")) {
						sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Please specify a size!");		
					}
					else if(args[0].equalsIgnoreCase("onlyBookItems")) {
						// The "item" flag, when true, lets the close handler and the hopper task
						// accept any material, not just the allowed list. This branch flips the
						// stored value and saves it at once.
						Boolean enabled = getConfig().getBoolean("item");

						if(enabled) {
							getConfig().set("item", false);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Enabled onlyBookItems, no other items apart from specifics may be inserted into bookshelves.");		
						}
						else {
							getConfig().set("item", true);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Disabled onlyBookItems, all items may be inserted into a bookshelf.");		
						}
						
					}
					else if(args[0].equalsIgnoreCase("world")) {
						sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Below is a list of all WORLD commands:");
						sender.sendMessage(ChatColor.BOLD + "------------------------------------");
						sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" world add"+ ChatColor.GRAY +" WORLDNAME");
						sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" world remove"+ ChatColor.GRAY +" WORLDNAME");
						sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD + "/Bookshelf"+ChatColor.YELLOW +" world list");
						sender.sendMessage(ChatColor.BOLD + "------------------------------------");

					}
					else if(args[0].equalsIgnoreCase("silkdrop")) {
						// When "Drop" is true, breakBookShelf swaps the vanilla break for a single
						// bookshelf item drop. This branch inverts the flag.
						Boolean enabled = getConfig().getBoolean("Drop");

						if(enabled) {
							getConfig().set("Drop", false);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Disabled silkDrop, books will now drop when bookshelf is broken.");		
						}
						else {
							getConfig().set("Drop", true);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Enabled silkDrop, a bookshelf item will drop when broken.");		
						}
					}
					else if(args[0].equalsIgnoreCase("sound")) {
						// The open and close handlers read "sound" as "sound off", so a true value
						// silences the chest sounds. This branch inverts it.
						Boolean enabled = getConfig().getBoolean("sound");

						if(enabled) {
							getConfig().set("sound", false);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Enabled sound, sounds will now be played when opening/closing bookshelves");		
						}
						else {
							getConfig().set("sound", true);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Disabled sound, sounds will no longer be played when opening/closing bookshelves");		
						}						
					}
					else if(args[0].equalsIgnoreCase("hopper")) {
						// "Hopper" gates the whole body of the repeating task; while it is false,
						// tracked shelves are neither filled nor drained.
						Boolean enabled = getConfig().getBoolean("Hopper");

						if(enabled) {
							getConfig().set("Hopper", false);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Disabled hopper, hoppers will no longer interact with bookshelves.");		
						}
						else {
							getConfig().set("Hopper", true);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Enabled hopper, hoppers will now interact with bookshelves.");		
						}
					}
					else if(args[0].equalsIgnoreCase("autoBackup")) {
						// onEnable calls backup() only while "backup" is false and the backUps
						// folder already exists. This branch inverts the stored value.
						Boolean enabled = getConfig().getBoolean("backup");

						if(enabled) {
							getConfig().set("backup", false);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Enabled backup, the plugin will now create back-up files when the server starts.");		
						}
						else {
							getConfig().set("backup", true);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Disabled backup, the plugin will no longer back-up the data file.");		
						}						
					}
					else if(args[0].equalsIgnoreCase("manualBackup")) {
						sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Starting to back-up data file to backUps directory in dataFolder.");		
						
						// This repeats the copy done by backup(). The timestamp has one-second
						// resolution, so two backups in the same second map to the same file name,
						// and REPLACE_EXISTING lets the second copy overwrite the first.
						File source = new File(this.getDataFolder() + "//config.yml");
						if(source.exists()) {
							DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
							Date date = new Date();						
							File dest = new File((this.getDataFolder()) + "//backUps"+"//backUp-"+dateFormat.format(date)+".yml");
							
							// An IO failure, such as a missing backUps folder, is only printed to
							// the console; the sender sees no error message.
							try  { Files.copy(source.toPath(), dest.toPath(),StandardCopyOption.REPLACE_EXISTING); } catch (IOException e) { e.printStackTrace(); }
						}
					}
				}
				else if(args.length == 2) {
					// Only the second word is checked, so any first word followed by "list" prints
					// the enabled worlds.
					if(args[1].equalsIgnoreCase("list")) {
						sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Below is a list of all enabled worlds");
						sender.sendMessage(ChatColor.BOLD + "------------------------------------");
						// Stored names are lowercase because the add branch and onEnable
						// lower-case them. That is why each loaded world's name is lower-cased
						// before the contains test.
						List<String> worlds = (List<String>) getConfig().getList("aWorlds");
						
						boolean least = false;
						
						// Numbers come from a world's position among all loaded worlds, not among
						// the enabled ones. For example, with three loaded worlds where only the
						// first and third are enabled, the lines read 1 and 3.
						for(int i = 0; i < Bukkit.getWorlds().size(); i++) {
							String worldName = Bukkit.getWorlds().get(i).getName().toLowerCase();
							String displayName = Bukkit.getWorlds().get(i).getName();
							
							if(!worlds.isEmpty() && worlds.contains(worldName)) {
								least = true;
								
								sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD +ChatColor.BOLD+ (i+1) + ": "+ChatColor.YELLOW+displayName);
							}
						}
						
						// If no loaded world matched, a placeholder line is shown. onEnable
						// refills an empty list with every world on the next start.
						if(!least) {
							sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GOLD +ChatColor.BOLD + "#" + ": "+ChatColor.YELLOW+"No worlds added to list, will add all on reload!");
						}
						
						sender.sendMessage(ChatColor.BOLD + "------------------------------------");

					}
					
					// "add" or "remove" with no world name only gets a prompt.
					if(args[1].equalsIgnoreCase("add")|| args[1].equalsIgnoreCase("remove")) {
						sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Please specify worldname!");
					}
					// Sizes must be a multiple of 9 from 9 to 54, the row sizes a Bukkit chest
					// inventory takes. The accepted value is stored in "Size" and read when a
					// shelf is next opened.
					if(args[0].equalsIgnoreCase("size")) {
						// A non-numeric size reads as 0 and gets the range message below.
						int size = 0;
						try { size = Integer.parseInt(args[1]); } catch (NumberFormatException e) { }
						
						if(size%9 == 0 && size < 55 && size > 0) { // Size divisible by 9 and between 9 and 54.
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Succesfully changed the size to: " + size);		
							getConfig().set("Size", size);
							saveConfig();
						}
						else {
							// Worked cases: 20 gives 20 % 9 = 2, so the divisibility message is
							// sent. 63 and 0 pass the modulo but fail the range, so the range
							// message is sent. -9 gives -9 % 9 = 0 in Java and is not above 0, so
							// it also gets the range message.
							if(size%9 != 0) {
								sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Inventory size must be divisible by 9!");		
							}
							else if(size < 9 || size > 54) {
								sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Size must be at least 9 and max 54");		
								
							}
						}
					}
					else if(args[0].equalsIgnoreCase("silkDrop") || args[0].equalsIgnoreCase("hopper") || args[0].equalsIgnoreCase("autoBackup") || args[0].equalsIgnoreCase("manualBackup")) {
						sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Too many arguments!");						
					}
				}
				else if(args.length == 3) {
					
					// The name must match a loaded world, ignoring case. A duplicate check against
					// "aWorlds" also ignores case, and the new entry is stored lowercase so that
					// the lowercase lookups in the list, open and break handlers find it.
					if(args[1].equalsIgnoreCase("add")) {
						String worldName = args[2];
						boolean found=false;
						for(World w:Bukkit.getWorlds()) {
							if(w.getName().equalsIgnoreCase(worldName)) {
								found=true;
							}
						}
						
						if(!found) {
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Invalid worldName! World does not exist!");		
						}
						else {
							boolean exists=false;
							// getList gives null when the key is absent, so both loops below guard
							// against that before iterating.
							List<String> worlds = (List<String>) getConfig().getList("aWorlds");

							if(worlds!=null) {
								for(String s:worlds) {
									if(s.equalsIgnoreCase(worldName)) {
										exists = true;
										break;
									}
								}
							}
							
							if(exists) {
								sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "This world is already in the list of worlds!");		
							}
							else {
								sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Succesfully added "+worldName+" to the list of worlds!");		

								// A fresh list is built from the old entries plus the new name and
								// set back under "aWorlds", instead of changing the list returned
								// by getList.
								List<String> newWorlds = new ArrayList<String>();
								
								if(worlds!=null) {
									for(String s:worlds) {
										newWorlds.add(s);
									}
								}

								newWorlds.add(worldName.toLowerCase());
								getConfig().set("aWorlds", newWorlds);
								saveConfig();
							}
						}
					}
					
					// The existence and membership checks ignore case, but List.remove below
					// matches the exact lowercase string. For example, "/bookshelf world remove
					// World" removes the stored entry "world".
					if(args[1].equalsIgnoreCase("remove")) {
						String worldName = args[2];
						boolean found=false;
						for(World w:Bukkit.getWorlds()) {
							if(w.getName().equalsIgnoreCase(worldName)) {
								found=true;
							}
						}
						
						if(!found) {
							sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Invalid worldName! World does not exist!");		
						}
						else {
							boolean exists=false;
							List<String> worlds = (List<String>) getConfig().getList("aWorlds");

							if(worlds!=null) {
								for(String s:worlds) {
									if(s.equalsIgnoreCase(worldName)) {
										exists = true;
										break;
									}
								}
							}
							
							if(!exists) {
								sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "This world isn't in the list of worlds!");		
							}
							else {
								sender.sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "Succesfully removed "+worldName+" from the list of worlds!");		

								List<String> newWorlds = new ArrayList<String>();
								
								if(worlds!=null) {
									for(String s:worlds) {
										newWorlds.add(s);
									}
								}
								
								newWorlds.remove(worldName.toLowerCase());
								getConfig().set("aWorlds", newWorlds);
								saveConfig();
							}
						}
					}
				}
			}
			else {
				// Non-ops get only this message; nothing is changed.
				sender.sendMessage(ChatColor.RED + "You do not have permissions to perform that command!");
			}
		}
		// true is also returned for commands other than "Bookshelf", so Bukkit never prints usage
		// for this plugin.
		return true;
	}
	
	/**
	 * On block placement, adds a shelf to the hopper poll list. A placed hopper tracks the shelf
	 * directly above it, or, only if there is none, the shelf directly below it. Each placement
	 * tracks at most one shelf.
	 */
	@EventHandler
	public void readd(BlockPlaceEvent event) {
		Block b = event.getBlock();
		
		if(b.getType() == Material.HOPPER) {
			// The hopper's coordinates shifted up by one; y - 1 is tried further down only when
			// this block is not a shelf.
			Location loc = new Location(b.getWorld(),b.getX(),b.getY()+1,b.getZ());

			if(loc.getBlock().getType()==Material.BOOKSHELF) {
				Block c = loc.getBlock();
				if(!allBlocks.contains(c)) {
					allBlocks.add(c);
				}
			}
			else {
				Location loc2 = new Location(b.getWorld(),b.getX(),b.getY()-1,b.getZ());

				if(loc2.getBlock().getType()==Material.BOOKSHELF) {
					Block c = loc2.getBlock();
					if(!allBlocks.contains(c)) {
						allBlocks.add(c);
					}
				}
			}
		}
		else if(b.getType()==Material.BOOKSHELF) {
			// A placed shelf is tracked right away so the poll can find hoppers placed next to it
			// later, once.
			if(!allBlocks.contains(b)) {
				allBlocks.add(b);
			}
		}
	}
	
	/**
	 * Copies config.yml, which holds every shelf's stored items, to backUps/backUp-<timestamp>.yml
	 * in the data folder. It does nothing when the config file does not exist yet. The copy needs
	 * the backUps folder, which onEnable creates on first start.
	 */
	public void backup() {
		File source = new File(this.getDataFolder() + "//config.yml");
		if(source.exists()) {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			Date date = new Date();						
			File dest = new File((this.getDataFolder()) + "//backUps"+"//backUp-"+dateFormat.format(date)+".yml");
			
			try  {
				Files.copy(source.toPath(), dest.toPath(),StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Startup order matters. The world list is seeded and backups run before anything else.
	 * Listeners are registered before the allowed materials and tracked shelves are filled, and
	 * the hopper task starts last, once allBlocks holds the saved shelves.
	 */
	@Override
	public void onEnable() {
		
		// A missing or empty "aWorlds" is replaced by every loaded world's name in lowercase. This
		// makes the plugin active in all worlds until an op removes some.
		List<String> worlds = (List<String>) this.getConfig().getList("aWorlds");
		List<String> newWorlds = new ArrayList<String>();
		
		if(worlds == null || worlds.isEmpty()) {
			for(World w: Bukkit.getWorlds()) {
				newWorlds.add(w.getName().toLowerCase());
			}
			
			this.getConfig().set("aWorlds", newWorlds);
			this.saveConfig();
		}		
		
		// On the first start the folder is created and no backup is made. On later starts a backup
		// is made when "backup" reads false. The boolean result of mkdir is not checked.
		File theDir = new File(this.getDataFolder() + "//backUps");
		if (!theDir.exists()) {
		    try{
		        theDir.mkdir();
		    } 
		    catch(SecurityException se){
		        
		    }        
		}
		else {
			Boolean backupEnabled = this.getConfig().getBoolean("backup");
			
			if(!backupEnabled) {
				backup();
			}
		}
		
		Bukkit.getPluginManager().registerEvents(this, this);
		
		// When "item" is false, these materials are the only ones the close handler keeps and the
		// hopper task pulls in.
		this.allow(Material.BOOK);
		this.allow(Material.BOOK_AND_QUILL);
		this.allow(Material.PAPER);
		this.allow(Material.MAP);
		this.allow(Material.EMPTY_MAP);
		this.allow(Material.ENCHANTED_BOOK);
		this.allow(Material.WRITTEN_BOOK);
		this.allow(Material.LAPIS_BLOCK);

		// Saved locations are turned back into blocks so that shelves filled in earlier sessions
		// are polled again. The list may hold the same location more than once only if it was
		// saved that way, because the close handler skips duplicates.
		List<Location> savedBlocks = (List<Location>) getConfig().getList("Blocks");
		if(savedBlocks!=null) {
			for(Location location: savedBlocks) {
				Block block = location.getBlock();
				allBlocks.add(block);
			}
		}

		// Runs on the main server thread with no delay and then every 2 ticks, so it may safely
		// touch blocks and the config. In each run, each tracked shelf can take in one stack from
		// a hopper above and give one stack to a hopper below.
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {				
				
				Boolean hopperEnabled = getConfig().getBoolean("Hopper");

				if(hopperEnabled) {
					for(int i = 0; i < allBlocks.size(); i++) {
						Block b = allBlocks.get(i);
						
						Location hopperAboveLoc = new Location(b.getWorld(),b.getX(),b.getY()+1,b.getZ());
						
						// A tracked shelf that was broken or blown up takes nothing in.
						if(b.getType()==Material.BOOKSHELF && hopperAboveLoc.getBlock().getType()==Material.HOPPER) {
							Hopper hopper = ((Hopper) hopperAboveLoc.getBlock().getState());
	
							// Only non-AIR entries count toward capacity, because the close
							// handler pads empty slots with AIR stacks. For example, with Size 9
							// and a saved list of 4 books plus 5 AIR placeholders, count is 4 and
							// there is room. A shelf with no saved list always has room.
							List<ItemStack> stored = (List<ItemStack>) getConfig().getList(b+".data");
							boolean hasSpace=false;
							
							if(stored!=null) {								
								int count=0;								
								for (ItemStack stack: stored) {
									if(stack!=null) {
										if(stack.getType()!=Material.AIR) {
											count++;
										}
									}
								}
								
								// An unset "Size" reads as 0 and falls back to 9, the same default
								// that the open handlers use.
								int size = getConfig().getInt("Size");
								if(size==0) {
									size=9;
								}
								
								if(size>count) {
									hasSpace=true;
								}
							}
							else {
								hasSpace=true;
							}
							
							if(hasSpace) {
								ItemStack item = null;
	
	
								// The loop keeps overwriting item, so the last non-empty hopper
								// slot is chosen, and its whole stack moves at once.
								for (ItemStack stack: hopper.getInventory().getContents()) {
									if(stack!=null) {
										if(stack.getType()!=Material.AIR) {
											item=stack;
										}
									}
								}
								
								if(item!=null) {
									// A shelf whose inventory is open is skipped. The close
									// handler writes the GUI contents over ".data", so a hopper
									// change made meanwhile would be lost.
									if(!inventoryBlocks.containsValue(b)) {
										
										Boolean allItems = getConfig().getBoolean("item");

										if(allowed.contains(item.getType()) || allItems) {
											
											// The list is rebuilt without nulls but keeps the AIR
											// placeholders. The new stack is appended at the end,
											// saved, and then taken out of the hopper.
											List<ItemStack> savedData = (List<ItemStack>) getConfig().getList(b+".data");
											List<ItemStack> newData = new ArrayList<ItemStack>();					
	
											if(savedData!=null) {
												if(!savedData.isEmpty()) {
													for(ItemStack savedStack:savedData) {
														if(savedStack!=null) {
															newData.add(savedStack);
														}
													}
												}
											}
											
											if(item!=null) {
												newData.add(item);
												getConfig().set(b+".data", newData);
												saveConfig();
												hopper.getInventory().removeItem(item);
											}
										}
									}
								}
							}			
						}	
						
						// Output side: a hopper directly below the shelf is fed from the stored
						// items.
						Location hopperBelowLoc = new Location(b.getWorld(),b.getX(),b.getY()-1,b.getZ());
						
						if(hopperBelowLoc.getBlock().getType()==Material.HOPPER) {
							Hopper hopper = ((Hopper) hopperBelowLoc.getBlock().getState());
							
							// The hopper counts as full only when every slot holds a non-AIR
							// stack, even a partial one; one empty slot is enough to feed it.
							boolean full = true;
							
							for(ItemStack item:hopper.getInventory().getContents()) {
								if(item==null) {
									full = false;
								}
								else if(item.getType()==Material.AIR) {
									full = false;
								}
							}
							
							if(!full) {
								if(!inventoryBlocks.containsValue(b)) {

									// The first non-AIR stored stack is moved. List.remove drops
									// the first equal entry from the copy, the shortened list is
									// saved, and the stack is given to the hopper.
									List<ItemStack> savedData = (List<ItemStack>) getConfig().getList(b+".data");
									
									if(savedData!=null) {
										
										List<ItemStack> newData = new ArrayList<ItemStack>();					
	
										for(ItemStack savedStack:savedData) {
											newData.add(savedStack);
										}
	
										ItemStack item = null;
										
										for (ItemStack stack: newData) {
											if(stack!=null) {
												if(stack.getType()!=Material.AIR) {
													item = stack;
													break;
												}
											}
										}
								
										if(item!=null) {
											newData.remove(item);
											getConfig().set(b+".data", newData);
											saveConfig();
											hopper.getInventory().addItem(item);
										}
									}							
								}
							}								
						}
						else {
							// With no hopper below and none above, the shelf stops being polled. i
							// steps back because removal shifts later entries down. For example,
							// in [A, B, C], removing B at i = 1 moves C to index 1, and i-- makes
							// the loop visit it next.
							if(hopperAboveLoc.getBlock().getType() != Material.HOPPER) {
								allBlocks.remove(b);
								i--;
							}
							else {
								if(!allBlocks.contains(b)) {
									allBlocks.add(b);
								}
							}
						}	
					}
				}
			} 
		}, 0L, 2L);
	}
	
	/**
	 * Moves a shelf's stored items one block toward the given face and makes the target block a
	 * bookshelf. NORTH is z - 1, SOUTH is z + 1, WEST is x - 1, EAST is x + 1, UP is y + 1 and
	 * DOWN is y - 1. Any other face changes nothing.
	 */
	public void moveData(Block prev, BlockFace bf) {
				
		if(bf.equals(BlockFace.NORTH)) {
			Location to = new Location(prev.getWorld(), prev.getX(), prev.getY(), prev.getZ()-1);
			to.getBlock().setType(Material.BOOKSHELF);
			
			// The list is read before the old key is cleared. If the source shelf had no data,
			// null is written for the target, which leaves the target with no entry.
			List<ItemStack> array = (List<ItemStack>) getConfig().getList(prev+".data");
			
			getConfig().set(prev+".data", null);
			getConfig().set(to.getBlock()+".data", array);
			this.saveConfig();
		}
		else if(bf.equals(BlockFace.SOUTH)) {
			Location to = new Location(prev.getWorld(), prev.getX(), prev.getY(), prev.getZ()+1);
			to.getBlock().setType(Material.BOOKSHELF);
			
			List<ItemStack> array = (List<ItemStack>) getConfig().getList(prev+".data");
			
			getConfig().set(prev+".data", null);
			getConfig().set(to.getBlock()+".data", array);
			this.saveConfig();
		}
		else if(bf.equals(BlockFace.WEST)) {
			Location to = new Location(prev.getWorld(), prev.getX()-1, prev.getY(), prev.getZ());
			to.getBlock().setType(Material.BOOKSHELF);
			
			List<ItemStack> array = (List<ItemStack>) getConfig().getList(prev+".data");
			
			getConfig().set(prev+".data", null);
			getConfig().set(to.getBlock()+".data", array);
			this.saveConfig();
		}
		else if(bf.equals(BlockFace.EAST)) {
			Location to = new Location(prev.getWorld(), prev.getX()+1, prev.getY(), prev.getZ());
			to.getBlock().setType(Material.BOOKSHELF);
			
			List<ItemStack> array = (List<ItemStack>) getConfig().getList(prev+".data");
			
			getConfig().set(prev+".data", null);
			getConfig().set(to.getBlock()+".data", array);
			this.saveConfig();
		}
		else if(bf.equals(BlockFace.UP)) {
			Location to = new Location(prev.getWorld(), prev.getX(), prev.getY()+1, prev.getZ());
			to.getBlock().setType(Material.BOOKSHELF);
			
			List<ItemStack> array = (List<ItemStack>) getConfig().getList(prev+".data");
			
			getConfig().set(prev+".data", null);
			getConfig().set(to.getBlock()+".data", array);
			this.saveConfig();
		}
		else if(bf.equals(BlockFace.DOWN)) {
			Location to = new Location(prev.getWorld(), prev.getX(), prev.getY()-1, prev.getZ());
			to.getBlock().setType(Material.BOOKSHELF);
			
			List<ItemStack> array = (List<ItemStack>) getConfig().getList(prev+".data");
			
			getConfig().set(prev+".data", null);
			getConfig().set(to.getBlock()+".data", array);
			this.saveConfig();
		}		
	}
	
	/**
	 * Any piston push that would move a shelf is cancelled. Stored items are keyed by the block,
	 * so they would not follow a moved shelf.
	 */
	@EventHandler
	public void push(BlockPistonExtendEvent event) {
		for(Block b:event.getBlocks()) {
			if(b.getType()==Material.BOOKSHELF) {
				event.setCancelled(true);
			}
		}
	}
	
	/**
	 * The same guard for retracting pistons that pull blocks.
	 */
	@EventHandler
	public void pull(BlockPistonRetractEvent event) {
		for(Block b:event.getBlocks()) {
			if(b.getType()==Material.BOOKSHELF) {
				event.setCancelled(true);
			}
		}
	}
	
	/**
	 * Appends a material to the accepted list without checking for duplicates; duplicates do not
	 * change the contains checks.
	 */
	public void allow(Material material) {
		allowed.add(material);
	}
	
	/**
	 * Maps each open shelf inventory to its block. gui and add insert entries, and the close
	 * handler removes an entry when the last viewer closes. The hopper task skips any shelf found
	 * among the values.
	 */
	public HashMap<Inventory, Block> inventoryBlocks = new HashMap<>();

	/**
	 * Opens a fresh inventory filled from a shelf's saved stacks and registers it in
	 * inventoryBlocks before showing it. addItem merges and fills the first matching or free
	 * slots, so stacks do not keep their saved slot positions.
	 */
	public void gui (Player p, List<ItemStack> array, Block b) {
		int size = this.getConfig().getInt("Size");
		if(size==0) {
			size=9;
		}
		
		// The title "Bookshelf" is what the close handler matches, together with the map entry.
		Inventory inv = Bukkit.createInventory(p, size, "Bookshelf");
		inventoryBlocks.put(inv, b);
		
		for(ItemStack item : array) {
			if(item!=null) {
				// Stacks beyond a lowered size drop at the shelf instead of being lost on close.
				for(ItemStack left : inv.addItem(item).values()) {
					b.getWorld().dropItemNaturally(b.getLocation(), left);
				}
			}
		}
		
		p.openInventory(inv);
	}
	
	/**
	 * Opens a shelf's inventory on a right-click. The player's world must be in "aWorlds", and the
	 * player must not be sneaking, so a sneaking click falls through to normal behaviour such as
	 * placing a block against the shelf. Cancelling the event stops the vanilla interaction.
	 */
	@EventHandler
	public void add(PlayerInteractEvent event) {
		Player p = event.getPlayer();
		
		List<String> worlds = (List<String>) getConfig().getList("aWorlds");
		String worldName = event.getPlayer().getWorld().getName().toLowerCase();
		if(worlds!=null && worlds.contains(worldName)) {							
			if(!p.isSneaking()) {
				if(event.getAction() == Action.RIGHT_CLICK_BLOCK) {
					if(event.getClickedBlock().getType() == Material.BOOKSHELF) {
						event.setCancelled(true);
						
						Boolean soundOff = getConfig().getBoolean("sound");
						
						if(!soundOff) {
							p.playSound(event.getClickedBlock().getLocation(), Sound.BLOCK_CHEST_OPEN, 0.2F, 2F);
						}
						
						// Saved stacks are looked up under the clicked block's ".data" key, the
						// same key the close handler writes.
						List<ItemStack> array = (List<ItemStack>) getConfig().getList(event.getClickedBlock()+".data");
						// A shelf another player has open is shared, like a chest.
						Inventory open = null;
						// If more than one open inventory points at this shelf, the last one found
						// in iteration order is used.
						for(Inventory inv : inventoryBlocks.keySet()) {
							if(inventoryBlocks.get(inv).equals(event.getClickedBlock())) {
								open = inv;
							}
						}
						
						if(open!=null) {
							p.openInventory(open);
						}
						else if(array!=null) {
							gui(p, array, event.getClickedBlock());
						}
						else {
							// A shelf with no saved data gets an empty inventory of the configured
							// size, registered in the map so that closing it saves its contents.
							int size = this.getConfig().getInt("Size");
							if(size==0) {
								size=9;
							}
							
							Inventory inv = Bukkit.createInventory(p, size, "Bookshelf");
							inventoryBlocks.put(inv, event.getClickedBlock());
							
							p.openInventory(inv);
						}
					}
				}
			}
		} 		
	}

	/**
	 * Handles explosions caused by entities; the next handler does the same for explosions caused
	 * by blocks.
	 */
	@EventHandler
	public void entityExplode(EntityExplodeEvent event) {
		// Stored items but the AIR placeholders drop at the shelf and its ".data" entry is
		// cleared. The location stays in "Blocks".
		for(Block b: event.blockList()) {
			if(b.getType() == Material.BOOKSHELF) {
				List<ItemStack> array = (List<ItemStack>) getConfig().getList(b+".data");
				
				if(array!=null) {
					for(ItemStack toDrop: array) {
						if(toDrop!=null && toDrop.getType() != Material.AIR) {
							b.getLocation().getWorld().dropItemNaturally(b.getLocation(), toDrop);
						}
					}

					getConfig().set(b+".data", null);
					this.saveConfig();
				}
			}
		}
	}
	
	/**
	 * Same as entityExplode, for block-caused explosions. Tracked shelves that are destroyed stay
	 * in allBlocks until the hopper task finds no hopper around them.
	 */
	@EventHandler
	public void explode(BlockExplodeEvent event) {
		for(Block b: event.blockList()) {
			if(b.getType() == Material.BOOKSHELF) {
				List<ItemStack> array = (List<ItemStack>) getConfig().getList(b+".data");
				
				if(array!=null) {
					for(ItemStack toDrop: array) {
						if(toDrop!=null && toDrop.getType() != Material.AIR) {
							b.getLocation().getWorld().dropItemNaturally(b.getLocation(), toDrop);
						}
					}

					getConfig().set(b+".data", null);
					this.saveConfig();
				}
			}
		}
	}
	
	/**
	 * When "Drop" is on and the player's world is enabled, the vanilla break is cancelled. The
	 * block is set to AIR by hand, and one bookshelf item drops unless the player is in creative
	 * mode. In every case the stored stacks then drop and the shelf's saved entries are cleared.
	 */
	@EventHandler
	public void breakBookShelf(BlockBreakEvent event) {
		if(event.getBlock().getType() == Material.BOOKSHELF) {
			
			boolean dropSilk = getConfig().getBoolean("Drop");
			if(dropSilk) {
				List<String> worlds = (List<String>) getConfig().getList("aWorlds");
				String worldName = event.getPlayer().getWorld().getName().toLowerCase();
				if(worlds!=null && worlds.contains(worldName)) {				
					event.setCancelled(true);
					event.getBlock().setType(Material.AIR);
					
					if(event.getPlayer().getGameMode()!=GameMode.CREATIVE) {
						event.getBlock().getLocation().getWorld().dropItemNaturally(event.getBlock().getLocation(), new ItemStack(Material.BOOKSHELF,1));
					}
				}
			}
			
			List<ItemStack> array = (List<ItemStack>) getConfig().getList(event.getBlock()+".data");
			
			if(array!=null) {
				// AIR placeholders and nulls are skipped, so only real items drop.
				for(ItemStack toDrop: array) {
					if(toDrop!=null) {
						if(toDrop.getType() != Material.AIR) {
							event.getBlock().getLocation().getWorld().dropItemNaturally(event.getBlock().getLocation(), toDrop);
						}
					}
				}
				
				getConfig().set(event.getBlock()+".data", null);
				
				// The "Blocks" list is copied, the first location equal to the broken block's
				// location is removed, and the list is saved again. This is done only when the
				// shelf had saved data.
				List<Location> newBlocks = new ArrayList<Location>();
				
				List<Location> savedBlocks = (List<Location>) getConfig().getList("Blocks");
				if(savedBlocks!=null) {
					for(Location location:savedBlocks) {
						newBlocks.add(location);
					}
				}
				
				newBlocks.remove(event.getBlock().getLocation());
				getConfig().set("Blocks", newBlocks);
				this.saveConfig();
			}
		}
	}
	
	/**
	 * Materials accepted when "item" is false; onEnable fills this list through allow.
	 */
	ArrayList<Material> allowed = new ArrayList<Material>();
	
	/**
	 * Saves a shelf inventory to the config when it is closed. Disallowed stacks go back to the
	 * player, empty slots are saved as AIR placeholders, and the shelf's location is recorded so
	 * it is polled again after a restart.
	 */
	@EventHandler
	public void put(InventoryCloseEvent event) {
		// Matched by title, ignoring case, and by the map filled when the GUI opened. A shelf
		// shared by several players is saved when the last of them closes it.
		if(event.getInventory().getTitle().equalsIgnoreCase("Bookshelf") && inventoryBlocks.containsKey(event.getInventory()) && event.getInventory().getViewers().size() == 1) {
			
			// One entry is added per slot, in slot order, so the saved list is as long as the
			// inventory. For example, a 9-slot shelf with books in slots 0 and 4 saves a book,
			// three AIR stacks, a book and four more AIR stacks.
			List<ItemStack> array = new ArrayList<ItemStack>();
			boolean rejected =false;
			
			Block closedBlock = inventoryBlocks.get(event.getInventory());
			// Closing a shelf re-tracks it for hopper polling, once.
			if(!allBlocks.contains(closedBlock)) {
				allBlocks.add(closedBlock);
			}
			
			Boolean soundOff = getConfig().getBoolean("sound");
			
			if(!soundOff) {
			((Player)event.getPlayer()).playSound(closedBlock.getLocation(), Sound.BLOCK_CHEST_CLOSE, 0.2F, 2F);
			}
			
			Boolean allItems = getConfig().getBoolean("item");

			for(ItemStack item:event.getInventory().getContents()) {
				if(item!=null) {
					// A stack is kept only if its material is allowed or "item" is true. Rejected
					// stacks are given back to the player rather than saved.
					if(!allowed.contains(item.getType()) && !allItems) {
						// What does not fit in the player's inventory drops at the shelf.
						for(ItemStack left : ((Player)event.getPlayer()).getInventory().addItem(item).values()) {
							closedBlock.getWorld().dropItemNaturally(closedBlock.getLocation(), left);
						}
						rejected=true;
					}
					else {
						array.add(item);					
					}
				}
				else {
					array.add(new ItemStack(Material.AIR,1));
				}
			}
			
			if(rejected) {
				event.getPlayer().sendMessage(ChatColor.YELLOW + "[" + ChatColor.GOLD + "Bookshelf" + ChatColor.YELLOW + "]" + ChatColor.WHITE+": " + ChatColor.ITALIC + "You can only store Books, Maps and Paper in a bookshelf!");		
			}
			
			// The closed shelf's location goes first, followed by the other saved ones.
			List<Location> newBlocks = new ArrayList<Location>();
			// Locations already in the list are skipped, so the saved "Blocks" list holds each
			// shelf once.
			newBlocks.add(closedBlock.getLocation());
			
			List<Location> savedBlocks = (List<Location>) this.getConfig().getList("Blocks");
			if(savedBlocks!=null) {
				for(Location location:savedBlocks) {
					if(!newBlocks.contains(location)) {
						newBlocks.add(location);
					}
				}				
			}
		
			// The entry is removed before the save, so the hopper task can fill and drain this
			// shelf again from its next run.
			inventoryBlocks.remove(event.getInventory());
			
			if(!array.isEmpty()) {
				this.getConfig().set(closedBlock+".data", array);
				this.getConfig().set("Blocks", newBlocks);
				this.saveConfig();
			}
			else {
				this.getConfig().set(closedBlock+".data", null);
				this.getConfig().set("Blocks", newBlocks);
				this.saveConfig();
			}
		}
	}
	
	/**
	 * Offers the same eight subcommand names at every argument position, with no filtering by what
	 * has been typed. For other commands it returns null, which lets Bukkit use its default
	 * completion.
	 */
	@Override
	public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
		if(cmd.getName().equalsIgnoreCase("bookshelf")) {
			List<String> toReturn = new ArrayList<String>();
			
			toReturn.add("hopper");
			toReturn.add("silkDrop");
			toReturn.add("autoBackup");
			toReturn.add("manualBackup");
			toReturn.add("size");
			toReturn.add("world");
			toReturn.add("sound");
			toReturn.add("onlyBookItems");
			return toReturn;
		}
		return null;
	}
}
