package branoTo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin in the host stand-in, with no config.yml and so no Discord.
 */
class MainTest {
	@TempDir
	Path folder;

	@Test
	void firstStartWritesDefaultConfigAndRelaysNothing() throws Exception {
		try (Console host = new Console(folder, "org.bukkit.Server")) {
			host.expect("[SEVERE] [ChatMerge] \"config.yml\" did not exist.");
			// The file written to the plugin's data folder must match the config.yml resource on
			// the classpath exactly.
			assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
					Files.readString(folder.resolve("plugins/ChatMerge/config.yml")));
			// expect below must read only the stop answer, so this chat line produced no output at
			// all.
			host.type("<Steve> hello");
			host.type("dcm stop");
			assertEquals(List.of("Discord Chat Merge is already stopped"), host.expect("already stopped"));
		}
	}
	@Test
	void dcmAnswersWithCommandsAndUsage() throws Exception {
		try (Console host = new Console(folder, "org.bukkit.Server")) {
			host.expect("did not exist");
			host.type("dcm");
			assertEquals(List.of("Commands are: dcm reload, dcm reconnect, dcm stop", "/dcm reload|reconnect|stop"), host.expect("/dcm"));
			host.type("dcm foo");
			assertEquals(List.of("/dcm reload|reconnect|stop"), host.expect("/dcm"));
			host.type("dcm stop");
			assertEquals(List.of("Discord Chat Merge is already stopped"), host.expect("already stopped"));
		}
	}
}
