package branoTo;

import com.google.gson.annotations.SerializedName;

/**
 * Identify quota from gateway/bot; reset_after is the exact JSON key.
 */
public class SessionStartLimit {
	int total;
	int remaining;
	@SerializedName("reset_after") int resetAfter;
}
