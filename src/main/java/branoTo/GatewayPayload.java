/*
 * Gateway frame envelope, read by Gson and built for sending. The constructor parses eventData, a
 * JSON string, into d, so callers pass already-serialized data, and a null string leaves d null; s
 * and t are set only for opcode 0.
 */
package branoTo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class GatewayPayload {
	int op; 
	Integer s = null;
	JsonElement d = null; // event data
	String t = null; // event name
	public GatewayPayload(int opcode, String eventData, Integer sequenceNumber, String eventName) {
		if (opcode == 0) {
			this.s = sequenceNumber;
			this.t = eventName;
		}
		this.op = opcode;
		d = new Gson().fromJson(eventData, JsonElement.class);
	}
}
