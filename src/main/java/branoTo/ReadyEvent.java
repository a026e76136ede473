/*
 * Data of the READY dispatch; DiscordBot reads user, sessionId and guilds.
 */
package branoTo;

import com.google.gson.annotations.SerializedName;

public class ReadyEvent {
	int v;
	User user;
	@SerializedName("private_channels") Object[] privateChannels;
	UnavailableGuild[] guilds;
	@SerializedName("session_id") String sessionId;
	int[] shard;
}
