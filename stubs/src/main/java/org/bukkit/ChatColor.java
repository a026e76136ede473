package org.bukkit;

/**
 * Stand-in for Bukkit's ChatColor: the two colours the plugin uses, and stripColor.
 */
public enum ChatColor {
	DARK_PURPLE('5'), RESET('r');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}
	@Override
	public String toString() {
		return "\u00A7" + code;
	}
	/**
	 * Drops every colour or format code, a section sign and the character after it.
	 */
	public static String stripColor(String input) {
		return input == null ? null : input.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", "");
	}
}
