/*
 * Unlike Discord, no REST call here is ever rate-limited: no answer is a 429.
 */
package discord;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Discord API, on this machine only: the REST calls and gateway opcodes the
 * plugin uses, over the users, guilds and channels of discord.json. Run it with the REST port and
 * the gateway port: java discord.DiscordServer 8090 8091
 */
public class DiscordServer extends WebSocketServer {
	private final JsonObject data = JsonParser.parseReader(new InputStreamReader(
			DiscordServer.class.getResourceAsStream("/discord.json"), StandardCharsets.UTF_8)).getAsJsonObject();
	private long lastMessageId = 730000000000000000L;
	/**
	 * Every session identified since the start, by its id, for a later socket to resume.
	 */
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();

	/**
	 * A gateway session's user, once identified, and the sequence of its dispatches.
	 */
	private static class Session {
		JsonObject user;
		int seq;
	}

	DiscordServer(int port) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		setReuseAddr(true);
	}
	public static void main(String[] args) throws IOException {
		DiscordServer discord = new DiscordServer(Integer.parseInt(args[1]));
		HttpServer rest = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		rest.createContext("/api/v6/", discord::handle);
		rest.start();
		discord.start();
		System.out.println("Discord stand-in: REST on http://localhost:" + args[0] + "/api/v6, gateway on ws://localhost:" + args[1]);
	}
	/**
	 * The item of the data file's list whose key has that value, or null.
	 */
	private JsonObject find(String list, String key, String value) {
		for (JsonElement item : data.getAsJsonArray(list)) {
			if (item.getAsJsonObject().get(key).getAsString().equals(value)) return item.getAsJsonObject();
		}
		return null;
	}
	/**
	 * A user as Discord shows it, without its token.
	 */
	private static JsonObject shown(JsonObject user) {
		JsonObject shown = user.deepCopy();
		shown.remove("token");
		return shown;
	}
	/**
	 * A channel with its guild's id, as guilds/{id}/channels lists it; null if there is none.
	 */
	private JsonObject channel(String id) {
		for (JsonElement guild : data.getAsJsonArray("guilds")) {
			for (JsonElement channel : guild.getAsJsonObject().getAsJsonArray("channels")) {
				if (channel.getAsJsonObject().get("id").getAsString().equals(id)) {
					JsonObject shown = channel.getAsJsonObject().deepCopy();
					shown.add("guild_id", guild.getAsJsonObject().get("id"));
					return shown;
				}
			}
		}
		return null;
	}
	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/api/v6/".length()).split("/");
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		JsonObject user = authorization != null && authorization.startsWith("Bot ") ? find("users", "token", authorization.substring(4)) : null;
		JsonObject guild = path.length > 1 ? find("guilds", "id", path[1]) : null, channel = path.length > 1 ? channel(path[1]) : null;
		int status = 200;
		JsonElement body = null;
		if (user == null) {
			status = 401;
			body = JsonParser.parseString("{\"message\": \"401: Unauthorized\", \"code\": 0}");
		} else if (path.length == 2 && path[0].equals("gateway") && path[1].equals("bot")) {
			// The shard count and session start limit are fixed, where Discord's gateway/bot
			// reports the bot's real ones.
			body = JsonParser.parseString("{\"url\": \"ws://localhost:" + getPort() + "\", \"shards\": 1,"
					+ " \"session_start_limit\": {\"total\": 1000, \"remaining\": 999, \"reset_after\": 86400000}}");
		} else if (path[0].equals("guilds") && guild != null && (path.length == 2 || path.length == 3 && path[2].equals("channels"))) {
			JsonObject shown = guild.deepCopy();
			JsonArray channels = new JsonArray();
			shown.remove("channels").getAsJsonArray().forEach(item -> channels.add(channel(item.getAsJsonObject().get("id").getAsString())));
			body = path.length == 3 ? channels : shown;
		} else if (path.length == 3 && path[0].equals("channels") && path[2].equals("messages") && channel != null
				&& exchange.getRequestMethod().equals("POST")) {
			JsonObject message = new JsonObject();
			// Ids count up by one from a fixed start, where Discord's ids are snowflakes that
			// carry their creation time.
			message.addProperty("id", Long.toString(++lastMessageId));
			message.addProperty("channel_id", path[1]);
			message.add("guild_id", channel.get("guild_id"));
			message.add("author", shown(user));
			message.add("content", JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
					.getAsJsonObject().get("content"));
			System.out.println("#" + channel.get("name").getAsString() + " <" + user.get("username").getAsString() + "> "
					+ message.get("content").getAsString());
			// Every identified socket gets the message whatever its guilds, where Discord sends a
			// guild's messages only to sessions of bots in that guild.
			for (WebSocket connection : getConnections()) {
				if (connection.<Session>getAttachment().user != null) dispatch(connection, "MESSAGE_CREATE", message);
			}
			body = message;
		} else {
			status = 404;
			body = JsonParser.parseString("{\"message\": \"404: Not Found\", \"code\": 0}");
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
	/**
	 * Sends an op 0 event with the session's next sequence number, unless the socket is closed.
	 */
	private void dispatch(WebSocket connection, String event, JsonObject d) {
		Session session = connection.getAttachment();
		JsonObject payload = new JsonObject();
		payload.addProperty("op", 0);
		payload.add("d", d);
		synchronized (session) {
			payload.addProperty("s", ++session.seq);
			payload.addProperty("t", event);
			if (connection.isOpen()) connection.send(payload.toString());
		}
	}
	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
		connection.setAttachment(new Session());
		connection.send("{\"op\": 10, \"d\": {\"heartbeat_interval\": " + data.get("heartbeat_interval") + "}}");
	}
	@Override
	public void onMessage(WebSocket connection, String text) {
		JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
		Session session = connection.getAttachment();
		int op = payload.get("op").getAsInt();
		if ((op == 2 || op == 6) && session.user != null) {
			connection.close(4005, "Already authenticated.");
			return;
		}
		switch (op) {
		case 1: // Heartbeat
			connection.send("{\"op\": 11}");
			break;
		case 2: // Identify
			JsonObject user = find("users", "token", payload.getAsJsonObject("d").get("token").getAsString());
			if (user == null || !user.get("bot").getAsBoolean()) {
				connection.close(4004, "Authentication failed.");
				break;
			}
			session.user = user;
			JsonObject ready = new JsonObject();
			ready.addProperty("v", 6);
			ready.add("user", shown(user));
			ready.add("private_channels", new JsonArray());
			JsonArray guilds = new JsonArray();
			// All the data file's guilds are listed and no GUILD_CREATE ever follows, where
			// Discord lists only the bot's guilds and sends a GUILD_CREATE for each available one.
			data.getAsJsonArray("guilds").forEach(guild -> guilds.add(JsonParser.parseString(
					"{\"id\": \"" + guild.getAsJsonObject().get("id").getAsString() + "\", \"unavailable\": true}")));
			ready.add("guilds", guilds);
			ready.addProperty("session_id", UUID.randomUUID().toString().replace("-", ""));
			sessions.put(ready.get("session_id").getAsString(), session);
			System.out.println("Gateway: " + user.get("username").getAsString() + " identified");
			dispatch(connection, "READY", ready);
			break;
		case 6: // Resume: the session goes on on this socket, if its token is the one that identified it
			JsonObject d = payload.getAsJsonObject("d");
			Session resumed = d.has("session_id") ? sessions.get(d.get("session_id").getAsString()) : null;
			if (resumed == null || !resumed.user.get("token").equals(d.get("token"))) {
				connection.send("{\"op\": 9, \"d\": false}");
				break;
			}
			// The payload's seq is ignored and no missed dispatch is replayed before RESUMED, as
			// Discord would replay.
			connection.setAttachment(resumed);
			System.out.println("Gateway: " + resumed.user.get("username").getAsString() + " resumed");
			dispatch(connection, "RESUMED", new JsonObject());
			break;
		default:
			break;
		}
	}
	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
		System.out.println("Gateway: socket closed, " + code + " " + reason);
	}
	@Override
	public void onError(WebSocket connection, Exception e) {
		e.printStackTrace();
	}
	@Override
	public void onStart() {
	}
}
