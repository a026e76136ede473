package org.bukkit.command;

/**
 * Stand-in for Bukkit's CommandSender; the host's console is the only sender.
 */
public interface CommandSender {
	void sendMessage(String message);
}
