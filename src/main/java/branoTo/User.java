/*
 * Gson-parsed user; DiscordBot reads id to skip its own messages and username to label broadcasts.
 */
package branoTo;

import com.google.gson.annotations.SerializedName;

public class User {
	Long id;
	String username;
	String discriminator;
	String avatar;
	boolean bot;
	boolean system;
	@SerializedName("mfa_enabled") boolean mfaEnabled;
	String locale;
	boolean verified;
	String email;
	int flags;
	@SerializedName("premium_type") int premiumType;
	@SerializedName("public_flags") int publicFlags;
}
