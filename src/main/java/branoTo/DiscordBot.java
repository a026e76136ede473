/*
 * Bridges server chat with Discord text channels over the Discord gateway WebSocket and REST API.
 * The constructor reads guild and channel names from the Guilds config section. connect then
 * fetches the gateway address and opens the socket, which identifies or resumes; onText gathers
 * frame fragments and handlePayload acts on each payload. A READY dispatch starts the heartbeat
 * thread, fetches each listed guild and its channels over REST, and resolves the configured names
 * to text channels, whose ids filter incoming MESSAGE_CREATE events into server broadcasts.
 * reflectMessage posts player chat to the same channels while ready is set, and a missed heartbeat
 * ACK rebuilds the connection.
 */
package branoTo;

import static branoTo.Main.plugin;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;

public class DiscordBot implements WebSocket.Listener {
	private Gson gson = new Gson();
	/**
	 * Fragments of the text frame being received, in arrival order; replaced by a fresh list once
	 * the last fragment has been handled.
	 */
	private List<CharSequence> message = new ArrayList<>();
	/**
	 * One future is shared by every fragment of a message and is completed only after the whole
	 * message is handled, telling the socket the fragments may be reused.
	 */
	private CompletableFuture<?> accumulatedMessage = new CompletableFuture<>();
	/**
	 * Set by READY and used by resume; while it is null, a connect in resume mode identifies
	 * instead.
	 */
	private String sessionID;
	/**
	 * Sequence number of the newest dispatch, sent with every heartbeat and resume; null until the
	 * first dispatch arrives.
	 */
	private Integer lastEvent = null;
	/**
	 * The running heartbeat thread; connect, READY, RESUMED and stop interrupt it before anything
	 * replaces it, so an old thread does not keep sending on a new socket.
	 */
	private Thread heartbeat = null;
	/**
	 * Channels resolved on READY: the channel objects drive outgoing posts, and the id set filters
	 * incoming messages.
	 */
	private HashSet<Channel> mergedChannels;
	private HashSet<Long> mergedChannelIds;
	
	/**
	 * Milliseconds from the Hello payload; Hello must come before READY or RESUMED, because those
	 * start the heartbeat with this value.
	 */
	int heartbeatInterval;

	/**
	 * Id of the bot's own user from READY, used to drop the bot's own messages so text posted by
	 * reflectMessage is not broadcast back into the server.
	 */
	Long botUserID;
	
	/**
	 * Set by a heartbeat ACK and cleared by the heartbeat loop before each send after the first;
	 * the loop reconnects when it finds this false.
	 */
	boolean alive = false;
	/**
	 * True from READY or RESUMED until connect or stop; it gates reflectMessage and the check that
	 * identify schedules.
	 */
	boolean ready = false;
	
	HttpClient client;
	WebSocket webSocket;
	
	/**
	 * Guilds fetched over REST mapped to their channels; config names are matched against it by
	 * linear scans.
	 */
	HashMap<Guild, HashSet<Channel>> availableGuildChannels;
	/**
	 * Config guild name mapped to the set of channel names requested for it.
	 */
	HashMap<String, HashSet<String>> requestedGuildChannels = new HashMap<>();
	/**
	 * Id to name maps, filled on READY and used for the merged channel log.
	 */
	HashMap<Long, String> guildNames;
	HashMap<Long, String> channelNames;
	
	/**
	 * Every key under Guilds is taken as a guild name, and its Channels list holds channel names,
	 * both later matched by exact name. The constructor connects at once, so it blocks on the HTTP
	 * request and the socket handshake.
	 */
	public DiscordBot() {
		ConfigurationSection guilds = plugin.getConfig().getConfigurationSection("Guilds");
		guilds.getKeys(false).forEach((String guild) -> {
			requestedGuildChannels.put(guild, new HashSet<>());
			plugin.getConfig().getStringList("Guilds." + guild + ".Channels").forEach((String channel) -> {
				requestedGuildChannels.get(guild).add(channel);
			});
		});	
		client = HttpClient.newBuilder().build();
		connect();
	}
	/**
	 * Fetches the gateway address, then opens the socket. A network, parse or build failure
	 * retries after 200 ticks, about ten seconds. A 401 or any other status gives up without
	 * retrying.
	 */
	void connect(boolean resume) {
		// reflectMessage stops posting from here until the next READY or RESUMED.
		ready = false;
		if (resume) plugin.getLogger().log(Level.INFO, "Reconnecting to Discord API");
		else plugin.getLogger().log(Level.INFO, "Connecting to Discord API");
		if (heartbeat != null) {
			heartbeat.interrupt();
			heartbeat = null;

		}
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(plugin.getConfig().getString("Discord API URL")+"/gateway/bot"))
				.headers("Authorization", "Bot " + plugin.getConfig().getString("Discord Bot Token"), 
						"User-Agent", "BranoTo (" + plugin.getDescription().getVersion() + ")")
				.build(); 
		try {
			HttpResponse<String> response = client.send(request, BodyHandlers.ofString());
			switch (response.statusCode()) {
			case 200:
				try {
					GatewayBot gw = gson.fromJson(response.body(), GatewayBot.class);
					try {		
						client.newWebSocketBuilder()
							.header("Authorization", "Bot " + plugin.getConfig().getString("Discord Bot Token"))
							.header("User-Agent", "BranoTo (" + plugin.getDescription().getVersion() + ")")
							.buildAsync(new URI(gw.url), this).thenAcceptAsync((WebSocket ws) -> {
								// The field must be set before identify or resume, since both send
								// on it.
								webSocket = ws;
								// A resume takes the place of the identify, once a READY has given a
								// session to resume.
								if (resume && sessionID != null) resume();
								else identify();
							}).join(); // the socket is open and identified or resumed before a later stop can close it
					} catch (Exception e) {
						plugin.getLogger().log(Level.WARNING, "Could not build Discord WebSocket.\nRetrying later.");
						connectLater(resume);
					}
				} catch (Exception e) {
					plugin.getLogger().log(Level.WARNING, "Could not retrieve Discord Websocket Address.\nRetrying later.");
					connectLater(resume);
				}
				break;
			case 401: // Unauthorized
				plugin.getLogger().log(Level.SEVERE, "\"Discord Bot Token\" is not valid in config.yml. Ensure it exists and is correct.");
				break;
			default:
				break;
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			plugin.getLogger().log(Level.WARNING, "Could not retrieve Discord Websocket Address.\nRetrying later.");
			connectLater(resume);
		}
	}
	void connect() {
		connect(false);
	}
	/**
	 * Runs connect(resume) again after 200 ticks, about ten seconds.
	 */
	private void connectLater(boolean resume) {
		// The retry runs on the server's main thread, where connect blocks on the HTTP request and
		// the socket handshake.
		plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
			@Override
			public void run() {
				connect(resume);
			}
		}, 200);
	}
	/**
	 * request(1) asks for the next piece before this one is processed. The joined text is handled
	 * once, when last is true; until then each fragment gets the shared pending future.
	 */
	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence message, boolean last) {
		webSocket.request(1);
		this.message.add(message);
		if (last) {
			handlePayload(this.message);
			this.message = new ArrayList<>();
			accumulatedMessage.complete(null);
			CompletionStage<?> cf = accumulatedMessage;
			accumulatedMessage = new CompletableFuture<>();
			return cf;
		}
		return accumulatedMessage;
	}
	/**
	 * Acts on the payload's opcode. Any exception, including a failed REST call during READY, is
	 * printed and ends handling of the frame, so state set before the failure stays as it was.
	 */
	void handlePayload(List<CharSequence> message) {
		try {
			// The fragments are joined and wrapped in brackets, so a whole frame parses as a
			// one-element array.
			GatewayPayload[] payloads = gson.fromJson("[" + String.join("", message) + "]", GatewayPayload[].class);
			for (int i = 0; i < payloads.length; i++) {
				switch (payloads[i].op) {
				case 0: // Dispatch
					// Recorded for every dispatch, including unhandled ones, so heartbeats and
					// resumes carry the newest sequence.
					lastEvent = payloads[i].s;
					switch (payloads[i].t) {
					case "READY":
						ready = true;
						plugin.getLogger().log(Level.INFO, "Connection Established");
						if (heartbeat != null) {
							heartbeat.interrupt();
							heartbeat = null;
						}
						// The interval comes from the Hello that came before READY.
						heartbeat = heartBeat(heartbeatInterval);
						heartbeat.start();
						ReadyEvent readyEvent = gson.fromJson(payloads[i].d, ReadyEvent.class);
						botUserID = readyEvent.user.id;
						sessionID = readyEvent.sessionId;
						// Every table is rebuilt from scratch, so a READY after a new identify
						// replaces the merged channels rather than adding to them.
						guildNames = new HashMap<>();
						channelNames = new HashMap<>();
						availableGuildChannels = new HashMap<>();
						mergedChannels = new HashSet<>();
						mergedChannelIds = new HashSet<>();
						// Two blocking REST calls per guild fetch the guild and then its channels.
						// A non-200 answer to the first skips the guild; a non-200 answer to the
						// second leaves the guild listed with no channels. Ids are printed
						// unsigned to build the URL.
						for (UnavailableGuild unGuild : readyEvent.guilds) {
							HttpRequest request = HttpRequest.newBuilder()
									.uri(URI.create(plugin.getConfig().getString("Discord API URL")+"/guilds/"+Long.toUnsignedString(unGuild.id)))
									.headers("Authorization", "Bot " + plugin.getConfig().getString("Discord Bot Token"), 
											"User-Agent", "BranoTo (" + plugin.getDescription().getVersion() + ")")
									.build(); 
							HttpResponse<String> response = client.send(request, BodyHandlers.ofString());
							if (response.statusCode() != 200) continue;
							Guild guild = gson.fromJson(response.body(), Guild.class);
							guildNames.put(guild.id, guild.name);
							availableGuildChannels.put(guild, new HashSet<>());
							request = HttpRequest.newBuilder()
									.uri(URI.create(plugin.getConfig().getString("Discord API URL")+"/guilds/"+Long.toUnsignedString(unGuild.id)+"/channels"))
									.headers("Authorization", "Bot " + plugin.getConfig().getString("Discord Bot Token"), 
											"User-Agent", "BranoTo (" + plugin.getDescription().getVersion() + ")")
									.build(); 
							response = client.send(request, BodyHandlers.ofString());
							if (response.statusCode() != 200) continue;
							for (Channel channel : gson.fromJson(response.body(), Channel[].class)) {
								availableGuildChannels.get(guild).add(channel);
								channelNames.put(channel.id, channel.name);
							}
						}
						// Names are compared with exact, case-sensitive equality; when several
						// guilds or channels share a name, the first one the scan meets wins.
						for (String guildName : requestedGuildChannels.keySet()) {
							Guild matchedGuild = null;
							for (Guild guild : availableGuildChannels.keySet()) {
								if (guild.name.equals(guildName)) {
									matchedGuild = guild;
									break;
								}
							}
							if (matchedGuild != null) {
								for (String channelName : requestedGuildChannels.get(guildName)) {
									Channel matchedChannel = null;
									for (Channel channel : availableGuildChannels.get(matchedGuild)) {
										if (channel.name.equals(channelName)) {
											matchedChannel = channel;
											break;
										}
									}
									if (matchedChannel != null) {
										// Only type 0 is merged; the warning treats any other type
										// as not a text channel.
										if (matchedChannel.type == 0) {
											mergedChannels.add(matchedChannel);
											mergedChannelIds.add(matchedChannel.id);
										} else {
											plugin.getLogger().log(Level.WARNING, "Channel \""+channelName+"\" in guild \""+guildName+"\" is not a text channel");
										}
									} else {
										plugin.getLogger().log(Level.WARNING, "No such channel \""+channelName+"\" exists in guild \""+guildName+"\"");
									}
								}
							} else {
								plugin.getLogger().log(Level.WARNING, "Discord Bot does not have access to Guild: "+guildName);
							}
						}
						plugin.getLogger().log(Level.INFO, "Merging chat from:");
						mergedChannels.forEach((Channel c) -> {
							plugin.getLogger().log(Level.INFO, "\t"+guildNames.get(c.guildId)+": "+c.name);
						});
						plugin.getLogger().log(Level.INFO, "Discord Bot Ready");
						break;
					case "RESUMED":
						// The session and its channels stay as the last READY left them.
						ready = true;
						if (heartbeat != null) heartbeat.interrupt();
						heartbeat = heartBeat(heartbeatInterval);
						heartbeat.start();
						break;
					case "MESSAGE_CREATE":
						Message chatMessage = gson.fromJson(payloads[i].d, Message.class);
						// Long.equals compares the author id with the bot's id; only channels in
						// the merged id set are broadcast, with a purple Discord tag and the
						// author's username.
						if (!chatMessage.author.id.equals(botUserID)) {
							if (mergedChannelIds.contains(chatMessage.channelId)) {
								plugin.getServer().broadcastMessage("<"+ChatColor.DARK_PURPLE+"Discord: "+ChatColor.RESET+chatMessage.author.username+"> "+chatMessage.content);								
							}
						}
						break;
					default:
						break;
					}
					break;
				case 7: // Reconnect
					// Drops the current socket and connects again in resume mode.
					reconnect();
					break;
				case 9: // Invalid Session: the resume was refused, so a new session is identified
					identify();
					break;
				case 10: // Hello
					// Only stored here; the heartbeat starts on READY or RESUMED.
					heartbeatInterval = gson.fromJson(payloads[i].d, Hello.class).heartbeatInterval;
					break;
				case 11: // Heartbeat ACK
					// The heartbeat loop checks this flag before its next send.
					alive = true;
					break;
				default: 
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends op 2 with a freshly built Identity, then after 200 ticks, about ten seconds, checks
	 * ready on the main thread and reconnects if no READY or RESUMED has arrived.
	 */
	void identify() {
		try {
			webSocket.sendText(gson.toJson(new GatewayPayload(2, gson.toJson(new Identity()), null,  null)), true);
			plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
				@Override
				public void run() {
					if (!ready) {
						reconnect();
					}
				}
			}, 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds, but does not start, the thread that sends op 1 with the last sequence number every
	 * interval. Because alive is set from first, the first two sends need no ACK. With a 40000 ms
	 * interval, sends go out at 0 s and 40 s, and at 80 s the loop requires an ACK that arrived
	 * after alive was cleared at 40 s; otherwise it closes with 4009 and reconnects.
	 */
	Thread heartBeat(int interval) {
		return new Thread("ChatMerge Heartbeat") {
			@Override
			public void run() {
				alive = true;
				boolean first = true;
				boolean interrupted = false;
				plugin.getLogger().log(Level.INFO, "Sending heartbeat every "+interval/1000.0+" seconds");
				while (true) {
					// An interrupt ends the loop without reconnecting; only a missing ACK closes
					// the socket and reconnects.
					if (!alive || interrupted) {
						if (!interrupted) {
							plugin.getLogger().log(Level.INFO, "Discord Unresponsive. Stopping heartbeat and reconnecting.");
							webSocket.sendClose(4009, "Session timed out");
							reconnect();
						}
						break;
					}
					try {
						alive = first; // after the first heartbeat, an ACK must arrive before the next one
						webSocket.sendText(gson.toJson(new GatewayPayload(1,lastEvent!=null ? Integer.toString(lastEvent) : null, null,  null)), true);
						if (first) first = false;
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						interrupted = true;
						plugin.getLogger().log(Level.INFO, "Stopping heartbeat.");
					}
				}
			}
		};
	}
	/**
	 * Sends op 6 with the token, the session id from the last READY and the last sequence number;
	 * a refusal comes back as op 9, which handlePayload answers with identify.
	 */
	void resume() {
		try {
			plugin.getLogger().log(Level.INFO, "Resuming Discord API Session: "+sessionID+" with seq: "+ lastEvent);
			webSocket.sendText(gson.toJson(new GatewayPayload(6, gson.toJson(new Resume(plugin.getConfig().getString("Discord Bot Token"), sessionID, lastEvent)), null,  null)), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs on the calling thread: stop drops the HttpClient, so a new one is built before connect
	 * runs in resume mode.
	 */
	void reconnect() {
		stop();
		client = HttpClient.newBuilder().build();
		connect(true);
	}
	/**
	 * Clears both flags, interrupts the heartbeat and waits 5 ms for it, sends close code 1000 and
	 * then aborts the socket, and drops the HttpClient.
	 */
	public void stop() {
		ready = false;
		alive = false;
		if (heartbeat != null) {
			try {
				heartbeat.interrupt();
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			heartbeat = null;
		}
		if (webSocket != null) {
			webSocket.sendClose(1000, "Shutdown");
			webSocket.abort();
		}

		client = null;
	}
	/**
	 * Posts "<player> text" as JSON to each merged channel while ready. Gson leaves out null
	 * fields such as id but writes primitives such as tts and pinned with their defaults. Requests
	 * are sent async and responses are not read, so the chat thread does not wait on Discord.
	 */
	public void reflectMessage(String playerName, String chatmsg) {
		if (ready) {
			Message msg = new Message();
			msg.content = "<"+playerName+"> "+chatmsg;
			mergedChannels.forEach((Channel channel) -> {
				HttpRequest request = HttpRequest.newBuilder()
						.uri(URI.create(plugin.getConfig().getString("Discord API URL")+"/channels/"+Long.toUnsignedString(channel.id)+"/messages"))
						.headers("Authorization", "Bot " + plugin.getConfig().getString("Discord Bot Token"), 
								"User-Agent", "BranoTo (" + plugin.getDescription().getVersion() + ")",
								"Content-Type", "application/json")
						.POST(BodyPublishers.ofString(gson.toJson(msg)))
						.build();
				client.sendAsync(request, BodyHandlers.ofString());
			});
		}
	}
}
