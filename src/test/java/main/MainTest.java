/*
 * Runs the plug-in end to end as one player would. Before each test, start builds a fresh Server
 * over a new temporary folder, which loads the compiled plug-in and enables it, and then makes the
 * player op. Each test plays text actions through run and checks four things: the lines printed,
 * config.yml as reloaded from disk by saved and data, the items dropped into world.drops, and the
 * files in the backUps folder. Only the server, the world and the temporary folder carry state
 * between calls, and start replaces all three for every test.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the plug-in does, played through the stand-in server as a player would. */
class MainTest {
	/**
	 * JUnit gives every test its own empty folder, so no config.yml or backup ever carries over
	 * from one test to the next.
	 */
	@TempDir
	File dir;
	Server server;
	World world;

	@BeforeEach
	void start() throws Exception {
		// The plug-in is loaded from target/classes together with its plugin.yml, so it must be
		// compiled before the tests run. Enabling it here writes the first config.yml, which is
		// why enableListsWorlds can read aWorlds before any action.
		server = new Server(new File("target/classes"), dir);
		world = server.getWorlds().get(0);
		// The server starts Steve as non-op, and the /bookshelf commands are refused to non-ops
		// (see helpForOpsOnly), so most tests need this.
		run("op");
	}

	/** Plays the lines and gives what was printed meanwhile. */
	String run(String... lines) {
		// Marks where the log ends before these actions, so only their own lines come back. For
		// example, with 4 lines already logged and 2 printed now, subList(4, 6) gives those 2
		// lines joined by a newline.
		int from = server.log.size();
		for (String line : lines) {
			server.run(line);
		}
		return String.join("\n", server.log.subList(from, server.log.size()));
	}

	/** config.yml as it is on disk. */
	FileConfiguration saved() {
		// A new FileConfiguration rereads the file on every call, so a change shows here only once
		// the plug-in has saved it.
		return new FileConfiguration(new File(dir, "plugins/ShelfStorage/config.yml"));
	}

	List<?> data(int x, int y, int z) {
		// Shelf contents sit under "<block text>.data", for example "Block{world,0,64,0}.data".
		// The block text holds commas and no dots, so it stays one path part. The result is null
		// once nothing is stored for that block.
		return saved().getList(new Block(world, x, y, z) + ".data");
	}

	File[] backups() {
		// listFiles gives null when the folder is missing, so tests that read length depend on the
		// plug-in having created backUps.
		return new File(dir, "plugins/ShelfStorage/backUps").listFiles();
	}

	/** A shelf at 0 64 0 holding five books, saved on close. */
	String shelfWithBooks() {
		// The put goes into slot 0 of the 9-slot default GUI. The close is what saves the books,
		// so later tests read them from disk.
		return run("place 0 64 0 BOOKSHELF", "click 0 64 0", "put 0 BOOK 5", "close");
	}

	@Test
	void enableListsWorldsAndBacksUpOnLaterStartsUnlessAutoBackupIsOff() {
		// The order matches the order in which the server creates its worlds.
		assertEquals(Arrays.asList("world", "world_nether", "world_the_end"), saved().getList("aWorlds"));
		// The first enable on an empty folder makes no backup. The reload below enables a new
		// instance over the same data, and that one does.
		assertEquals(0, backups().length);
		run("reload");
		assertEquals(1, backups().length);
		// The backup is deleted so that the count after the next reload starts from zero again.
		backups()[0].delete();
		assertTrue(run("/bookshelf autoBackup", "reload").contains("Disabled backup"));
		assertEquals(0, backups().length);
	}

	@Test
	void helpForOpsOnly() {
		assertTrue(run("/bookshelf").contains("------------------ V1.4.0"));
		// After deop the whole output is the op line plus the refusal, so nothing else runs and
		// nothing else is printed.
		assertEquals("op: false\n[Steve] You do not have permissions to perform that command!", run("deop", "/bookshelf size 27"));
	}

	@Test
	void sizeIsStoredAndUsedByTheGui() {
		assertTrue(run("/bookshelf size 27").contains("Succesfully changed the size to: 27"));
		assertEquals(27, saved().getInt("Size"));
		// The GUI opens with 27 slots, which comes from the stored Size.
		assertTrue(run("place 0 64 0 BOOKSHELF", "click 0 64 0").contains("opens \"Bookshelf\" (27 slots)"));
		for (int slot = 0; slot < 10; slot++) {
			run("put " + slot + " BOOK 1");
		}
		// The books sit in slots 0 to 9. Reopening at size 9 leaves no room for slot 9, so exactly
		// that one book is dropped into the world.
		run("close", "/bookshelf size 9", "click 0 64 0", "close");
		assertEquals(Arrays.asList(new ItemStack(Material.BOOK, 1)), world.drops);
	}

	@Test
	void sizeErrors() {
		assertTrue(run("/bookshelf size").contains("Please specify a size!"));
		assertTrue(run("/bookshelf size 10").contains("Inventory size must be divisible by 9!"));
		assertTrue(run("/bookshelf size 63").contains("Size must be at least 9 and max 54"));
		assertTrue(run("/bookshelf size 0").contains("Size must be at least 9 and max 54"));
		// None of the refused sizes reaches disk, since getInt gives 0 for a missing key.
		assertEquals(0, saved().getInt("Size"));
	}

	@Test
	void onlyBookItemsReturnsOtherItemsUntilToggledOff() {
		// "inv" prints Steve's own inventory after the close. It shows the stone handed back into
		// his slot 0, while the book stays in the shelf.
		String out = run("place 0 64 0 BOOKSHELF", "click 0 64 0", "put 0 BOOK 5", "put 1 STONE 1", "close", "inv");
		assertTrue(out.contains("You can only store Books, Maps and Paper in a bookshelf!"));
		assertTrue(out.contains("\"Inventory\" (36 slots): 0=STONE x1"));
		assertFalse(data(0, 64, 0).contains(new ItemStack(Material.STONE, 1)));
		// Once onlyBookItems is toggled off, the same stone is kept and saved with the shelf.
		assertTrue(run("/bookshelf onlyBookItems", "click 0 64 0", "put 1 STONE 1", "close").contains("Disabled onlyBookItems"));
		assertTrue(data(0, 64, 0).contains(new ItemStack(Material.STONE, 1)));
	}

	@Test
	void silkDropDropsOneShelfAndTheContentsButNothingInCreative() {
		shelfWithBooks();
		assertTrue(run("/bookshelf silkDrop").contains("Enabled silkDrop"));
		run("break 0 64 0");
		// Only the shelf item and its 5 books drop. The server's own 3-book drop for a broken
		// bookshelf does not appear.
		assertEquals(Arrays.asList(new ItemStack(Material.BOOKSHELF, 1), new ItemStack(Material.BOOK, 5)), world.drops);
		world.drops.clear();
		// In creative the block still turns to air, but nothing at all is dropped.
		run("gamemode creative", "place 0 64 0 BOOKSHELF", "break 0 64 0");
		assertEquals(Material.AIR, new Block(world, 0, 64, 0).getType());
		assertTrue(world.drops.isEmpty());
	}

	@Test
	void soundPlaysUntilTurnedOff() {
		// The chest sound is heard while the shelf opens or closes, and it stops once sound is
		// toggled off.
		assertTrue(shelfWithBooks().contains("hears BLOCK_CHEST_OPEN"));
		String out = run("/bookshelf sound", "click 0 64 0", "close");
		assertTrue(out.contains("Disabled sound"));
		assertFalse(out.contains("hears"));
	}

	@Test
	void manualBackupCopiesTheConfig() {
		run("/bookshelf size 18", "/bookshelf manualBackup");
		// The backup is itself a readable config, so the Size of 18 set just before it is found
		// inside.
		assertEquals(18, new FileConfiguration(backups()[0]).getInt("Size"));
	}

	@Test
	void worldsAreListedAddedAndRemoved() {
		assertTrue(run("/bookshelf world").contains("Below is a list of all WORLD commands:"));
		// The list numbers worlds from 1, so world_nether, second in aWorlds, is shown as 2.
		assertTrue(run("/bookshelf world list").contains("- 2: world_nether"));
		// "World" with a capital letter still matches "world", so the name is matched without
		// regard to case.
		assertTrue(run("/bookshelf world remove World").contains("Succesfully removed World from the list of worlds!"));
		assertEquals(Arrays.asList("world_nether", "world_the_end"), saved().getList("aWorlds"));
		assertTrue(run("/bookshelf world add world").contains("Succesfully added world"));
		// A re-added world goes to the end of aWorlds, not back to its old place.
		assertEquals(Arrays.asList("world_nether", "world_the_end", "world"), saved().getList("aWorlds"));
	}

	@Test
	void worldRefusals() {
		assertTrue(run("/bookshelf world add nowhere").contains("Invalid worldName! World does not exist!"));
		assertTrue(run("/bookshelf world remove nowhere").contains("Invalid worldName! World does not exist!"));
		assertTrue(run("/bookshelf world add world").contains("This world is already in the list of worlds!"));
		run("/bookshelf world remove world");
		// This second removal finds "world" already gone.
		assertTrue(run("/bookshelf world remove world").contains("This world isn't in the list of worlds!"));
		assertTrue(run("/bookshelf world add").contains("Please specify worldname!"));
	}

	@Test
	void extraArgumentsAreRefused() {
		// The whole output is this one line. The toggle does not run, so Drop stays unset and
		// getBoolean gives false.
		assertEquals("[Steve] [Bookshelf]: Too many arguments!", run("/bookshelf silkDrop x"));
		assertFalse(saved().getBoolean("Drop"));
	}

	@Test
	void tabCompletesTheSubcommands() {
		// Completions come back in this fixed order.
		assertEquals("completions: [hopper, silkDrop, autoBackup, manualBackup, size, world, sound, onlyBookItems]", run("tab /bookshelf"));
	}

	@Test
	void aShelfOpensWithItsItemsAndStoresThemOnClose() throws Exception {
		shelfWithBooks();
		assertEquals(new ItemStack(Material.BOOK, 5), data(0, 64, 0).get(0));
		// Closing a shelf records its location in Blocks, once for each shelf.
		assertEquals(Arrays.asList(new Block(world, 0, 64, 0).getLocation()), saved().getList("Blocks"));
		assertTrue(run("click 0 64 0").contains("opens \"Bookshelf\" (9 slots): 0=BOOK x5"));
		Player alex = new Player("Alex", world);
		// Alex opens the same shelf while Steve's view is still open, so two players share one
		// shelf.
		server.getPluginManager().callEvent(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_BLOCK, new Block(world, 0, 64, 0)));
		run("take 0", "close");
		alex.open.setItem(1, new ItemStack(Material.PAPER, 2));
		alex.closeInventory();
		// Steve took the books from slot 0 and Alex then put 2 paper in slot 1. The saved list
		// holds both changes, and the empty slot is saved as AIR x1.
		assertEquals(Arrays.asList(new ItemStack(Material.AIR, 1), new ItemStack(Material.PAPER, 2)), data(0, 64, 0).subList(0, 2));
		// A 27-slot "Bookshelf" inventory tied to no block is opened. Closing it and polling the
		// hoppers must print no error.
		server.player.openInventory(Bukkit.createInventory(server.player, 27, "Bookshelf"));
		assertFalse(run("close", "/bookshelf hopper", "tick 2").contains("error"));
	}

	@Test
	void sneakingOrAWorldLeftOutOpensNothing() {
		run("place 0 64 0 BOOKSHELF");
		assertFalse(run("sneak", "click 0 64 0").contains("opens"));
		// The second "sneak" toggles sneaking back off, so here it is the removed world alone that
		// keeps the shelf shut.
		assertFalse(run("sneak", "/bookshelf world remove world", "click 0 64 0").contains("opens"));
	}

	@Test
	void breakingAShelfDropsItsItemsAndClearsIt() {
		shelfWithBooks();
		run("break 0 64 0");
		// Books from the shelf's contents drop first, then the server's own 3 books for a broken
		// bookshelf.
		assertEquals(Arrays.asList(new ItemStack(Material.BOOK, 5), new ItemStack(Material.BOOK, 3)), world.drops);
		assertNull(data(0, 64, 0));
		assertTrue(saved().getList("Blocks").isEmpty());
		// The shelf is no longer tracked, so the hopper above its empty spot keeps its paper after
		// the poll, with no error.
		assertTrue(run("place 0 65 0 HOPPER", "fill 0 65 0 PAPER 3", "/bookshelf hopper", "tick 2", "look 0 65 0").endsWith("0=PAPER x3"));
	}

	@Test
	void explosionsDropTheItems() {
		shelfWithBooks();
		// The explosion's 3x3x3 cube around 1 64 0 takes in the shelf at 0 64 0, and the one
		// around 5 65 0 takes in 5 64 0.
		run("explode 1 64 0");
		run("place 5 64 0 BOOKSHELF", "click 5 64 0", "put 0 PAPER 2", "close", "blockexplode 5 65 0");
		assertTrue(world.drops.contains(new ItemStack(Material.BOOK, 5)));
		assertTrue(world.drops.contains(new ItemStack(Material.PAPER, 2)));
		assertNull(data(0, 64, 0));
		assertNull(data(5, 64, 0));
	}

	@Test
	void hoppersMoveOneStackInAndOneOutAPollWhileTurnedOn() {
		shelfWithBooks();
		// Hopper handling is still off here, so two ticks leave the shelf unchanged.
		run("place 0 65 0 HOPPER", "fill 0 65 0 PAPER 3", "fill 0 65 0 MAP 1", "place 0 63 0 HOPPER", "tick 2");
		assertEquals(new ItemStack(Material.BOOK, 5), data(0, 64, 0).get(0));
		String out = run("/bookshelf hopper", "tick 2", "look 0 65 0", "look 0 63 0");
		assertTrue(out.startsWith("[Steve] [Bookshelf]: Enabled hopper"));
		// After two ticks with hoppers on, the upper hopper still holds PAPER x3 in slot 0 and the
		// lower one has the 5 books from shelf slot 0.
		assertTrue(out.endsWith("0=PAPER x3\nblock Block{world,0,63,0} is HOPPER, holding \"Hopper\" (5 slots): 0=BOOK x5"));
		// The map from the upper hopper lands in shelf slot 8, the last of the 9 default slots.
		assertEquals(new ItemStack(Material.MAP, 1), data(0, 64, 0).get(8));
	}

	@Test
	void hoppersLeaveFullAndOpenShelvesAlone() {
		// Steve still has the shelf open during these ticks, so the paper stays in the hopper.
		run("/bookshelf hopper", "place 0 64 0 BOOKSHELF", "click 0 64 0", "place 0 65 0 HOPPER", "fill 0 65 0 PAPER 3", "tick 2");
		assertTrue(run("look 0 65 0").endsWith("0=PAPER x3"));
		for (int slot = 0; slot < 9; slot++) {
			run("put " + slot + " BOOK 1");
		}
		// All 9 slots now hold a book, so after the close the full shelf takes nothing in.
		assertTrue(run("close", "tick 2", "look 0 65 0").endsWith("0=PAPER x3"));
	}

	@Test
	void placingAHopperTracksTheShelfAgain() {
		shelfWithBooks();
		// The hopper is placed only after hoppers are switched on, and it is still served on the
		// next poll.
		run("/bookshelf hopper", "tick 2", "place 0 63 0 HOPPER", "tick 2");
		assertTrue(run("look 0 63 0").endsWith("0=BOOK x5"));
	}

	@Test
	void closingAShelfAgainTracksItOnce() {
		shelfWithBooks();
		run("click 0 64 0", "close", "/bookshelf hopper", "place 0 65 0 HOPPER", "fill 0 65 0 PAPER 1", "fill 0 65 0 MAP 1", "tick 2");
		assertTrue(run("look 0 65 0").endsWith("0=PAPER x1"));
		// Opening and closing the shelf again does not add a second Blocks entry.
		assertEquals(1, saved().getList("Blocks").size());
	}

	@Test
	void pistonsDoNotMoveShelves() {
		run("place 0 64 0 BOOKSHELF", "place 1 64 0 STONE");
		// The push from 1 64 0 toward the west would carry the shelf at 0 64 0 along, so it is
		// refused. Pulling the shelf itself is refused too.
		assertTrue(run("push 1 64 0 WEST").contains("the piston did not move"));
		assertTrue(run("pull 0 64 0 EAST").contains("the piston did not move"));
		assertEquals(Material.BOOKSHELF, new Block(world, 0, 64, 0).getType());
		// Pushing the stone east moves it alone, since no shelf is involved, so the push goes
		// through.
		assertTrue(run("push 1 64 0 EAST").contains("block Block{world,2,64,0} is now STONE"));
	}

	@Test
	void contentsSettingsAndTrackingSurviveARestart() {
		shelfWithBooks();
		// The size, the hopper switch and the tracked shelf are all read back by the reloaded
		// instance. The two ticks then move the books down into the hopper below.
		run("place 0 63 0 HOPPER", "/bookshelf size 18", "/bookshelf hopper", "reload", "tick 2");
		assertTrue(run("look 0 63 0").endsWith("0=BOOK x5"));
		assertTrue(run("click 0 64 0").contains("(18 slots)"));
	}

	@Test
	void otherPluginsCallThePublicMethods() {
		// The instance enabled last, which is the one that handled every action above.
		Main main = (Main) server.plugin;
		Block shelf = new Block(world, 0, 64, 0);
		// Allowing STONE lets it into a shelf even while onlyBookItems is on.
		main.allow(Material.STONE);
		assertFalse(run("place 0 64 0 BOOKSHELF", "click 0 64 0", "put 0 STONE 1", "close").contains("You can only store"));
		// Opens the GUI with given contents for a shelf. The close then saves those contents to
		// that block.
		main.gui(server.player, Arrays.asList(new ItemStack(Material.MAP, 2)), shelf);
		assertTrue(run("close").contains("closes \"Bookshelf\" (9 slots): 0=MAP x2"));
		// The shelf and its data move one block east. The old key is gone and the new block
		// becomes a bookshelf.
		main.moveData(shelf, BlockFace.EAST);
		assertEquals(Material.BOOKSHELF, new Block(world, 1, 64, 0).getType());
		assertEquals(new ItemStack(Material.MAP, 2), data(1, 64, 0).get(0));
		assertNull(data(0, 64, 0));
		// Called directly, the backup writes one file right away, with no reload needed.
		main.backup();
		assertEquals(1, backups().length);
	}
}
