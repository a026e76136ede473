/*
 * Message data, parsed by Gson from MESSAGE_CREATE and serialized by reflectMessage; only author,
 * channelId and content are read, and only content is set.
 */
package branoTo;

import com.google.gson.annotations.SerializedName;

public class Message {
	Long id;
	@SerializedName("channel_id") Long channelId;
	@SerializedName("guild_id") Long guildId;
	User author;
	String content;
	boolean tts;
	@SerializedName("mention_everyone") boolean mentionEveryone;
	User[] mentions;
	String nonce;
	boolean pinned;
	@SerializedName("webhook_id") Long webhookId;
	int type;
	int flags;
}
