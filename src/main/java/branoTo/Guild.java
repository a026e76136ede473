/*
 * Guild fetched over REST; DiscordBot keys its channel map by these objects and matches their
 * names against config.
 */
package branoTo;

public class Guild {
	Long id;
	String name;
	Channel[] channels;
}
