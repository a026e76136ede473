/*
 * Gson-parsed channel from a guild's channel list, which DiscordBot matches against config by name
 * and type.
 */
package branoTo;

import com.google.gson.annotations.SerializedName;

public class Channel {
	Long id;
	String name;
	int type;
	@SerializedName("guild_id") Long guildId;
}
