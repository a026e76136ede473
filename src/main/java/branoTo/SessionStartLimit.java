package branoTo;

import com.google.gson.annotations.SerializedName;

/**
 * Identify quota from gateway/bot; reset-after is the exact JSON key.
 */
public class SessionStartLimit {
	int total;
	int remaining;
	@SerializedName("reset-after") int resetAfter;
}
