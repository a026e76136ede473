package org.bukkit.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's configuration: a YAML map whose paths join keys with dots.
 */
public class ConfigurationSection {
	private final Map<?, ?> map;

	public ConfigurationSection(Map<?, ?> map) {
		this.map = map == null ? new HashMap<>() : map;
	}
	/**
	 * Reads a YAML file; a missing file gives an empty configuration.
	 */
	public static ConfigurationSection load(File file) {
		if (!file.exists()) return new ConfigurationSection(null);
		try (InputStream in = new FileInputStream(file)) {
			return new ConfigurationSection(new Yaml().load(in));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
	}
	private Object get(String path) {
		Object value = map;
		for (String key : path.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value;
	}
	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof Map ? new ConfigurationSection((Map<?, ?>) value) : null;
	}
	/**
	 * The deep flag is ignored, so only top-level keys come back, where Bukkit with true also
	 * lists every nested path.
	 */
	public Set<String> getKeys(boolean deep) {
		@SuppressWarnings("unchecked")
		Set<String> keys = (Set<String>) map.keySet();
		return keys;
	}
	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}
	public List<String> getStringList(String path) {
		Object value = get(path);
		List<String> list = new ArrayList<>();
		if (value instanceof List) ((List<?>) value).forEach(item -> list.add(String.valueOf(item)));
		return list;
	}
}
