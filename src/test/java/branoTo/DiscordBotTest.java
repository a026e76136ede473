package branoTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin in the host stand-in against the Discord stand-in, with stubs/config.yml.
 */
class DiscordBotTest {
	/**
	 * Channel ids used by the posts: the tests expect GENERAL's messages in the game and never
	 * OFF_TOPIC's.
	 */
	static final String GENERAL = "720000000000000001", OFF_TOPIC = "720000000000000002";
	@TempDir
	Path folder;
	int restPort, gatewayPort;
	Console discord;
	Console host;

	@BeforeEach
	void startDiscord() throws Exception {
		// Port 0 has the system pick a free port; both sockets close at the end of the try so
		// Discord can bind those numbers.
		try (ServerSocket rest = new ServerSocket(0); ServerSocket gateway = new ServerSocket(0)) {
			restPort = rest.getLocalPort();
			gatewayPort = gateway.getLocalPort();
		}
		startDiscord(gatewayPort);
	}
	void startDiscord(int gatewayPort) throws Exception {
		// Arguments go REST port first, then gateway port, as DiscordServer.main reads them.
		discord = new Console(folder, "discord.DiscordServer", "" + restPort, "" + gatewayPort);
		discord.expect("Discord stand-in");
	}
	@AfterEach
	void stop() {
		discord.close();
		if (host != null) host.close();
	}
	void startHost(String token) throws Exception {
		// The host runs in folder and gives the plugin plugins/<name from plugin.yml> as its data
		// folder, so config.yml must be there first.
		Path config = folder.resolve("plugins/ChatMerge/config.yml");
		Files.createDirectories(config.getParent());
		Files.writeString(config, Files.readString(Path.of("stubs/config.yml"))
				.replace("8090", "" + restPort).replace("stand-in-bot-token", token));
		host = new Console(folder, "org.bukkit.Server");
	}
	/**
	 * A person's message, posted with Alex's token.
	 */
	void post(String channel, String content) throws Exception {
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + restPort + "/api/v6/channels/" + channel + "/messages"))
				.header("Authorization", "Bot stand-in-alex-token").POST(BodyPublishers.ofString("{\"content\": \"" + content + "\"}")).build(),
				BodyHandlers.ofString());
	}
	/**
	 * Checks both ways of the chat, each line reaching the other side once.
	 */
	void assertRelays(String text) throws Exception {
		host.type("<Steve> " + text);
		// Discord prints one line per merged channel, in no fixed order, so two reads are compared
		// as a set: for "x", "#general <ChatMerge> <Steve> x" and "#chat <ChatMerge> <Steve> x".
		Set<String> seen = Set.of(last(discord.expect("<Steve> " + text)), last(discord.expect("<Steve> " + text)));
		assertEquals(Set.of("#general <ChatMerge> <Steve> " + text, "#chat <ChatMerge> <Steve> " + text), seen);
		post(GENERAL, text);
		// A second post marks the end: expect reads up to it and the filter keeps Alex's lines, so
		// a first message relayed twice or lost changes the list.
		post(GENERAL, "end of " + text);
		assertEquals(List.of("<\u00A75Discord: \u00A7rAlex> " + text, "<\u00A75Discord: \u00A7rAlex> end of " + text),
				host.expect("end of " + text).stream().filter(line -> line.contains("Alex>")).collect(Collectors.toList()));
	}
	static String last(List<String> lines) {
		return lines.get(lines.size() - 1);
	}
	@Test
	void startMergesTheConfiguredTextChannels() throws Exception {
		startHost("stand-in-bot-token");
		assertEquals(List.of("[INFO] [ChatMerge] Connecting to Discord API", "[INFO] [ChatMerge] Connection Established",
				"[INFO] [ChatMerge] Sending heartbeat every 2.0 seconds"), host.expect("Sending heartbeat"));
		List<String> ready = host.expect("Discord Bot Ready");
		assertEquals(Set.of("[WARNING] [ChatMerge] No such channel \"news\" exists in guild \"Craft Hall\"",
				"[WARNING] [ChatMerge] Channel \"Lounge\" in guild \"Craft Hall\" is not a text channel",
				"[WARNING] [ChatMerge] Discord Bot does not have access to Guild: Redstone Club"), Set.copyOf(ready.subList(0, 3)));
		assertEquals("[INFO] [ChatMerge] Merging chat from:", ready.get(3));
		assertEquals(Set.of("[INFO] [ChatMerge] \tCraft Hall: general", "[INFO] [ChatMerge] \tBuilders: chat"), Set.copyOf(ready.subList(4, 6)));
		// Five seconds spans two of the 2.0-second heartbeats before the command is typed.
		Thread.sleep(5000);
		host.type("dcm foo");
		// An unknown subcommand makes onCommand return false, so the host prints plugin.yml's
		// usage.
		assertEquals(List.of("/dcm reload|reconnect|stop"), host.expect("/dcm"));
	}
	@Test
	void discordMessagesReachGameChat() throws Exception {
		startHost("stand-in-bot-token");
		host.expect("Discord Bot Ready");
		host.type("<Steve> from the game");
		discord.expect("#chat <ChatMerge> <Steve> from the game");
		// Off-topic isn't merged: the exact list below shows it never reached the game.
		post(OFF_TOPIC, "not merged");
		// A frame over the JDK's 16 KB read buffer reaches onText in parts.
		String longText = "word ".repeat(4000).trim();
		// 4000 words joined by single spaces make 19999 characters, past 16 KB before any JSON
		// framing.
		post(GENERAL, longText);
		post(GENERAL, "hello");
		assertEquals(List.of("<\u00A75Discord: \u00A7rAlex> " + longText, "<\u00A75Discord: \u00A7rAlex> hello"), host.expect("hello"));
	}
	@Test
	void gameChatReachesEveryMergedChannelWithoutColours() throws Exception {
		startHost("stand-in-bot-token");
		host.expect("Discord Bot Ready");
		host.type("<Steve> hello \u00A7cred");
		assertEquals(Set.of("#general <ChatMerge> <Steve> hello red", "#chat <ChatMerge> <Steve> hello red"),
				Set.of(last(discord.expect("hello red")), last(discord.expect("hello red"))));
	}
	@Test
	void unknownTokenIsRefused() throws Exception {
		startHost("no-such-token");
		assertEquals(List.of("[INFO] [ChatMerge] Connecting to Discord API",
				"[SEVERE] [ChatMerge] \"Discord Bot Token\" is not valid in config.yml. Ensure it exists and is correct."), host.expect("SEVERE"));
	}
	@Test
	void stopReconnectAndReload() throws Exception {
		startHost("stand-in-bot-token");
		host.expect("Discord Bot Ready");
		host.type("dcm stop");
		assertEquals(List.of("[INFO] [ChatMerge] Stopping heartbeat.", "Discord Chat Merge stopped"), host.expect("stopped"));
		discord.expect("Gateway: socket closed");
		host.type("<Steve> while stopped");
		host.type("dcm reconnect");
		host.expect("Discord Bot Ready");
		assertRelays("after reconnect");
		host.type("dcm reload");
		assertEquals("[INFO] [ChatMerge] Stopping heartbeat.", host.expect("Connecting to Discord API").get(1));
		host.expect("Discord Bot Ready");
		assertFalse(discord.expect("identified").toString().contains("while stopped"));
		host.type("stop");
		discord.expect("Gateway: socket closed");
	}
	@Test
	void reconnectWhileRunningResumesAndRelays() throws Exception {
		startHost("stand-in-bot-token");
		host.expect("Discord Bot Ready");
		host.type("dcm reconnect");
		List<String> reconnect = host.expect("Sending heartbeat");
		assertTrue(reconnect.containsAll(List.of("Reconnecting to Discord API", "[INFO] [ChatMerge] Stopping heartbeat.",
				"[INFO] [ChatMerge] Reconnecting to Discord API")), reconnect.toString());
		assertTrue(reconnect.stream().anyMatch(line -> line.matches(".*Resuming Discord API Session: \\w+ with seq: \\d+")), reconnect.toString());
		discord.expect("Gateway: ChatMerge resumed");
		assertRelays("after reconnect");
		host.type("dcm reconnect");
		host.type("dcm reconnect");
		// Two reconnects typed back to back; the pause lets both settle, and assertRelays fails if
		// a line then arrives twice.
		Thread.sleep(3000);
		assertRelays("after two");
	}
	/**
	 * Discord goes away, comes back with its gateway refusing sockets, then comes back whole and
	 * has forgotten the session.
	 */
	@Test
	void discordDownAndBackIsRejoined() throws Exception {
		startHost("stand-in-bot-token");
		host.expect("Discord Bot Ready");
		discord.close();
		host.expect("Discord Unresponsive");
		host.expect("Retrying later.");
		// With the REST port also as gateway port, gateway/bot points the host at the HTTP server
		// itself, where no WebSocket handshake succeeds, while REST still works.
		startDiscord(restPort);
		assertEquals(List.of("[INFO] [ChatMerge] Reconnecting to Discord API", "[WARNING] [ChatMerge] Could not build Discord WebSocket.",
				"Retrying later."), host.expect("Retrying later."));
		discord.close();
		// A new process starts with an empty sessions map, so the resume gets op 9 and the host
		// must identify again.
		startDiscord(gatewayPort);
		assertTrue(host.expect("Discord Bot Ready").stream().anyMatch(line -> line.contains("Resuming Discord API Session")));
		assertRelays("after Discord's restart");
	}
}
