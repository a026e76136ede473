package org.bukkit.plugin;

import java.util.Map;

/**
 * Stand-in for Bukkit's PluginDescriptionFile: plugin.yml as read by the host.
 */
public class PluginDescriptionFile {
	private final Map<String, Object> yaml;

	public PluginDescriptionFile(Map<String, Object> yaml) {
		this.yaml = yaml;
	}
	public String getVersion() {
		return String.valueOf(yaml.get("version"));
	}
}
