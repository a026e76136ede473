/*
 * Unlike Bukkit, a chat line here only fires the event; nothing then shows or sends the message.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server, not a game: it loads the plugin that plugin.yml on its
 * classpath names, runs its tasks and reads the console. "<Steve> text" is Steve's chat, "stop"
 * (or the console's end) disables the plugin and exits, and any other line is a command.
 */
public class Server {
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();

	public PluginManager getPluginManager() {
		return pluginManager;
	}
	public BukkitScheduler getScheduler() {
		return scheduler;
	}
	/**
	 * Only prints, where Bukkit's broadcastMessage also reaches every online player and returns
	 * how many got it.
	 */
	public void broadcastMessage(String message) {
		System.out.println(message);
	}
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		Map<String, Object> yaml = new Yaml().load(ClassLoader.getSystemResourceAsStream("plugin.yml"));
		Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) yaml.get("commands");
		String name = (String) yaml.get("name");
		Server server = new Server();
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) yaml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(server, new File("plugins", name), new PluginDescriptionFile(yaml), name);
		server.scheduler.runLater(plugin::onEnable, 0).get();
		CommandSender console = System.out::println;
		Pattern chat = Pattern.compile("<(\\S+)> (.*)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.equals("stop");) {
			Matcher matcher = chat.matcher(line);
			String[] words = line.trim().split(" +");
			if (matcher.matches()) HandlerList.call(new AsyncPlayerChatEvent(new Player(matcher.group(1)), matcher.group(2)));
			else server.scheduler.runLater(() -> {
				if (!commands.containsKey(words[0])) console.sendMessage("Unknown command: " + words[0]);
				else if (!plugin.onCommand(console, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length))) {
					console.sendMessage(String.valueOf(commands.get(words[0]).get("usage")).replace("<command>", words[0]));
				}
			}, 0);
		}
		server.scheduler.runLater(plugin::onDisable, 0).get();
		System.exit(0);
	}
}
