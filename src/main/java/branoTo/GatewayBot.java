/*
 * Gson target for the gateway/bot response; only url is read, to open the WebSocket.
 */
package branoTo;

import com.google.gson.annotations.SerializedName;

public class GatewayBot {
	String url;
	int shards;
	@SerializedName("session_start_limit") SessionStartLimit sessionStartLimit;
}
