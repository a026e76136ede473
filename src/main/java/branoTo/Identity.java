/*
 * Data of the identify payload, serialized by Gson from its final fields. The token and properties
 * are read when an instance is built, so each identify takes the current config, and Main.plugin
 * must already be set; SerializedName supplies the dollar-prefixed keys.
 */
package branoTo;

import static branoTo.Main.plugin;

import com.google.gson.annotations.SerializedName;

public final class Identity {
	final String token = plugin.getConfig().getString("Discord Bot Token");
	final Properties properties = new Properties();
	final int intents = 512; // 1 << 9
	final class Properties {
		@SerializedName("$os") final String os = System.getProperty("os.name");
		@SerializedName("$browser") final String browser = "BranoTo";
		@SerializedName("$device") final String device = System.getProperty("java.vm.name");
	}
}
