/*
 * Checks Main's console output for three cases: a normal acquisition session, a task name that is
 * already taken, and loading the library from VKDAQ_HOME. runMain calls Main.main in this JVM and
 * captures its standard output and standard error. runChild starts a separate JVM so that
 * VKDAQ_HOME can be unset or changed, which the running JVM cannot do for itself.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class MainTest {
	/** Runs Main.main in this JVM and returns its standard output and standard error. */
	private static String[] runMain() {
		// The original streams are saved and put back in the finally block, so later tests still
		// print to the console even if main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(o, true, StandardCharsets.UTF_8));
			System.setErr(new PrintStream(e, true, StandardCharsets.UTF_8));
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { o.toString(StandardCharsets.UTF_8), e.toString(StandardCharsets.UTF_8) };
	}

	/** Starts org.example.Main in a child JVM with VKDAQ_HOME set to home, or unset when null. */
	private static String runChild(String home) throws Exception {
		File out = File.createTempFile("main", ".txt");
		out.deleteOnExit();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "org.example.Main").redirectErrorStream(true).redirectOutput(out);
		Map<String, String> env = pb.environment();
		if (home == null) env.remove("VKDAQ_HOME"); else env.put("VKDAQ_HOME", home);
		Process p = pb.start();
		// destroyForcibly runs whether or not the child ended, so a hung child is killed before
		// the assertion fails; on a finished process it has no effect.
		boolean ended = p.waitFor(1, TimeUnit.MINUTES);
		p.destroyForcibly();
		assertTrue(ended, "the program did not end within a minute");
		return Files.readString(out.toPath());
	}

	@Test
	void sessionAcquiresAMillionSamplesAndCleansUp() {
		// A task configured for finite sampling stops giving samples, and the read loop never ends.
		String[] r = assertTimeoutPreemptively(Duration.ofMinutes(1), MainTest::runMain);
		String[] lines = r[0].split("\n");
		// 1004 lines are one header, 1000 progress lines (the last showing a total of 1000 × 1000
		// = 1,000,000), then the stop, clear and end lines.
		assertEquals(1004, lines.length);
		assertEquals("Acquiring samples continuously.", lines[0]);
		for (int i = 1; i <= 1000; i++) assertEquals("Acquired 1000 samples. Total " + i * 1000, lines[i]);
		assertEquals("Stopping task: VkDaqTaskHandle error: 0", lines[1001]);
		assertEquals("Clear task: VkDaqTaskHandle error: 0", lines[1002]);
		assertEquals("End of program, quit", lines[1003]);
		assertEquals("", r[1]);
	}

	@Test
	void sessionStopsWhenTheTaskNameIsTaken() {
		// Creating a task with Main's name first makes Main's own create call fail; the finally
		// block clears it so the name is free for other tests.
		assertEquals(0, VKDAQ.INSTANCE.VkDaqCreateTask("VkDaqTaskHandle"));
		try {
			String[] r = runMain();
			assertTrue(VKDAQ.INSTANCE.VkDaqGetLastErrorInfo().contains("VkDaqTaskHandle"));
			assertEquals("Error: VkDaqCreateTask failed: " + VKDAQ.INSTANCE.VkDaqGetLastErrorInfo() + "\n", r[1]);
			assertFalse(r[0].contains("End of program, quit"));
		} finally {
			VKDAQ.INSTANCE.VkDaqClearTask("VkDaqTaskHandle");
		}
	}

	@Test
	void libraryIsLoadedFromVkdaqHome() throws Exception {
		assertTrue(runChild(null).contains("The environment variable VKDAQ_HOME is not set or empty!"));
		// A VKDAQ_HOME value ending in a backslash must still let the program run to its last
		// line.
		assertTrue(runChild(System.getenv("VKDAQ_HOME") + "\\").endsWith("End of program, quit\n"));
	}
}
