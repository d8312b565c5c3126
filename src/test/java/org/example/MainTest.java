package org.example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MainTest {
	/** Runs Main.main in this JVM and returns its standard output and standard error. */
	private static String[] runMain() {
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
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "org.example.Main").redirectErrorStream(true);
		Map<String, String> env = pb.environment();
		if (home == null) env.remove("VKDAQ_HOME"); else env.put("VKDAQ_HOME", home);
		Process p = pb.start();
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return text;
	}

	@Test
	void sessionAcquiresAMillionSamplesAndCleansUp() {
		String[] r = runMain();
		String[] lines = r[0].split("\n");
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
		assertTrue(runChild(System.getenv("VKDAQ_HOME") + "\\").endsWith("End of program, quit\n"));
	}
}
