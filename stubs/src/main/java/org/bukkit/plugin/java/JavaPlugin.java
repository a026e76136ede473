package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for Bukkit's JavaPlugin: what the host hands a plugin, its config.yml and its log on
 * the console.
 */
public abstract class JavaPlugin {
	private Server server;
	private File dataFolder;
	private PluginDescriptionFile description;
	private Logger logger;
	private ConfigurationSection config;

	/**
	 * The host's part, before onEnable.
	 */
	public final void init(Server server, File dataFolder, PluginDescriptionFile description, String name) {
		this.server = server;
		this.dataFolder = dataFolder;
		this.description = description;
		logger = Logger.getLogger(name);
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				System.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		});
	}
	public void onEnable() {
	}
	public void onDisable() {
	}
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
	public Server getServer() {
		return server;
	}
	public File getDataFolder() {
		return dataFolder;
	}
	public PluginDescriptionFile getDescription() {
		return description;
	}
	public Logger getLogger() {
		return logger;
	}
	public ConfigurationSection getConfig() {
		if (config == null) reloadConfig();
		return config;
	}
	/**
	 * Reads only the data folder's file, where Bukkit's reloadConfig also sets the jar's
	 * config.yml as defaults for paths the file lacks.
	 */
	public void reloadConfig() {
		config = ConfigurationSection.load(new File(dataFolder, "config.yml"));
	}
	/**
	 * Copies the config.yml of the plugin's classpath into the data folder, unless one is there.
	 */
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) return;
		try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
			dataFolder.mkdirs();
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}
}
