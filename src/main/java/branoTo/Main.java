/*
 * Bukkit plugin entry point that owns one DiscordBot and relays player chat to it. onEnable
 * publishes the instance in the static plugin field, which DiscordBot and Identity read for
 * config, logging and scheduling, and registers the chat listener. If config.yml exists, it
 * schedules the bot's creation for the next tick on the main thread; otherwise it writes the
 * default config and tears down. onDisable stops the bot, cancels scheduler tasks, including
 * pending retries and identify checks, and unregisters the listener. The dcm command maps reload,
 * reconnect and stop onto these lifecycle methods.
 */
package branoTo;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	
	public static JavaPlugin plugin;
	
	private DiscordBot bot;
	/**
	 * True until onEnable and again after onDisable; it gates the chat relay and chooses what dcm
	 * reconnect does.
	 */
	private boolean stopped = true;
	
	@Override
	public void onEnable() {
		plugin = this;
		stopped = false;
		getServer().getPluginManager().registerEvents(this, this);
		if (new File(getDataFolder(), "config.yml").exists()) {
			this.reloadConfig();
			if (bot == null) {
				getServer().getScheduler().runTask(this, new Runnable() {
					@Override
					public void run() {
						bot = new DiscordBot();
					}
				});
				
			} else {
				getServer().getScheduler().runTask(this, new Runnable() {
					@Override
					public void run() {
						bot = new DiscordBot();
						bot.reconnect();
					}
				});
			}
		} else {
			this.saveDefaultConfig();
			this.getLogger().log(Level.SEVERE, "\"config.yml\" did not exist. Configure \"config.yml\" and reload the plugin. Plugin will auto disable.");
			// Runs the same teardown as a disable, so stopped becomes true and a later dcm
			// reconnect re-runs onEnable.
			onDisable();
		}
	}
	@Override
	public void onDisable() {
		if (bot != null) bot.stop();
		getServer().getScheduler().cancelAllTasks();
		stopped = true;
		bot = null;
		HandlerList.unregisterAll((Listener) this);
	}

	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent e) {
		// Colour codes are stripped before the text reaches Discord. A stop on the main thread may
		// clear the field meanwhile, so it is read once.
		DiscordBot bot = this.bot;
		if (bot != null && !stopped) bot.reflectMessage(e.getPlayer().getDisplayName(), ChatColor.stripColor(e.getMessage()));
	}
	@Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
        // With no arguments the help text is sent, then the else branch returns false, so Bukkit
        // also shows the command's usage.
        if(cmd.getName().equalsIgnoreCase("dcm")){
        	if (args.length == 0) sender.sendMessage("Commands are: dcm reload, dcm reconnect, dcm stop");
            if(args.length ==1){
                switch(args[0].toLowerCase()){
	                case "reload":
	                	sender.sendMessage("Reloading plugin");
	                	// onEnable re-reads config.yml and builds a fresh bot on the next tick.
	                	this.onDisable();
	                	this.onEnable();
	                	break;
	                case "reconnect":
	                	sender.sendMessage("Reconnecting to Discord API");
	                	// When stopped, the plugin is re-enabled; otherwise reconnect runs on the
	                	// main thread and blocks until the socket opens.
	                	if (stopped) {
	                		this.onEnable();
	                	} else {
	                		// bot can be null while not stopped, for example in the tick before
	                		// the scheduled task builds it.
	                		if (bot != null) bot.reconnect();
	                		else sender.sendMessage("Error reconnecting, please try again.");
	                	}
	                	break;
	                case "stop":
	                	if (stopped) sender.sendMessage("Discord Chat Merge is already stopped");
	                	else {
	                		this.onDisable();
	                    	sender.sendMessage("Discord Chat Merge stopped");
	                	}
	                	break;
	                default:
	                	return false;
                }
            } else {
            	return false;
            }
            return true;
        }
        return false;
	}
}
