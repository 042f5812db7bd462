// Stand-in for the Bukkit API, written from the calls in Main.java; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Settings kept in a YAML file, by paths whose parts are joined with '.'. Locations and item
 * stacks are written as plain maps marked with "==" and read back as objects.
 */
public class FileConfiguration {
	private final File file;
	private Map<String, Object> root = new LinkedHashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public FileConfiguration(File file) {
		this.file = file;
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				Object loaded = read(new Yaml().load(in));
				if (loaded != null) {
					root = (Map<String, Object>) loaded;
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public boolean getBoolean(String path) {
		Object value = get(path);
		return value instanceof Boolean && (Boolean) value;
	}

	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public List<?> getList(String path) {
		Object value = get(path);
		return value instanceof List ? (List<?>) value : null;
	}

	private Object get(String path) {
		Object node = root;
		for (String key : path.split("\\.")) {
			if (!(node instanceof Map)) {
				return null;
			}
			node = ((Map<?, ?>) node).get(key);
		}
		return node;
	}

	/** Sets the value at the path, making the sections on the way; null removes it. */
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		Map<String, Object> section = root;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(section.get(keys[i]) instanceof Map)) {
				section.put(keys[i], new LinkedHashMap<String, Object>());
			}
			section = (Map<String, Object>) section.get(keys[i]);
		}
		if (value == null) {
			section.remove(keys[keys.length - 1]);
		}
		else {
			section.put(keys[keys.length - 1], value);
		}
	}

	/**
	 * Writes back to the file given when the object was built. Bukkit's FileConfiguration has no
	 * such save without arguments, only save(File) and save(String).
	 */
	public void save() throws IOException {
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file)) {
			new Yaml(options).dump(write(root), out);
		}
	}

	private static Object write(Object value) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (value instanceof ItemStack || value instanceof Location) {
			map.put("==", value.getClass().getSimpleName());
			map.putAll(value instanceof ItemStack ? ((ItemStack) value).serialize() : ((Location) value).serialize());
			return map;
		}
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(entry.getKey()), write(entry.getValue()));
			}
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				list.add(write(item));
			}
			return list;
		}
		return value;
	}

	private static Object read(Object value) {
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if ("ItemStack".equals(map.get("=="))) {
				return ItemStack.deserialize(map);
			}
			if ("Location".equals(map.get("=="))) {
				return Location.deserialize(map);
			}
			Map<String, Object> section = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				section.put(String.valueOf(entry.getKey()), read(entry.getValue()));
			}
			return section;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				list.add(read(item));
			}
			return list;
		}
		return value;
	}
}
