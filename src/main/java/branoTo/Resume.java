/*
 * Data of the op 6 resume payload; session is written under the session_id key.
 */
package branoTo;

import com.google.gson.annotations.SerializedName;

public class Resume {
	String token;
	@SerializedName("session_id") String session;
	int seq;
	public Resume(String token, String session, int seq) {
		this.token = token;
		this.session = session;
		this.seq = seq;
	}
}
