// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit;

public enum Material {
	AIR, STONE, BOOKSHELF, HOPPER, BOOK, BOOK_AND_QUILL, WRITTEN_BOOK, ENCHANTED_BOOK, PAPER, MAP, EMPTY_MAP, LAPIS_BLOCK
}
