package org.bukkit.entity;

/**
 * Stand-in for Bukkit's Player: a name typed on the host's console.
 */
public class Player {
	private final String name;

	public Player(String name) {
		this.name = name;
	}
	public String getDisplayName() {
		return name;
	}
}
