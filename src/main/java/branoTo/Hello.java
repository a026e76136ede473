/*
 * Data of the Hello payload; its interval in milliseconds drives the heartbeat thread's sleep.
 */
package branoTo;

import com.google.gson.annotations.SerializedName;

public class Hello {
	@SerializedName("heartbeat_interval") int heartbeatInterval;
}
