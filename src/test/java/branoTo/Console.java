package branoTo;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A program of stubs/ in its own process, run as a user runs it: lines typed on its console and
 * its output read as it comes.
 */
class Console implements AutoCloseable {
	private final Process process;
	private final PrintStream input;
	private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

	Console(Path folder, String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
		input = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
				.lines().forEach(output::add));
		reader.setDaemon(true);
		reader.start();
	}
	void type(String line) {
		input.println(line);
	}
	/**
	 * Reads output up to the first line that holds text, and returns what it read, that line last.
	 */
	List<String> expect(String text) throws InterruptedException {
		List<String> read = new ArrayList<>();
		for (String line; (line = output.poll(20, TimeUnit.SECONDS)) != null;) {
			read.add(line);
			if (line.contains(text)) return read;
		}
		return fail("No \"" + text + "\" in " + read);
	}
	@Override
	public void close() {
		process.destroyForcibly();
	}
}
