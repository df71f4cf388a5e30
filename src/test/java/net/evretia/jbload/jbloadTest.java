/*
 * Integration tests that launch the jbload main class in its own JVM, using the test's classpath,
 * next to a Python dongle script that serves the serial link and writes what it receives to
 * image.bin in the temporary folder. Each test builds a firmware file and starts both processes
 * through run. It then checks the printed output and the exit code that run stores in status; the
 * success case also checks the image contents.
 */
package net.evretia.jbload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

// Runs the real program, as java starts it, against the stand-in dongle of stubs/dongle.py.
public class jbloadTest {
	private static final String LINK = "/dev/ttySjbloadtest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private int status;

	private File firmware(int length) throws Exception {
		byte[] data = new byte[length];
		// Seeding with the length gives each firmware size the same bytes on every run, so
		// failures repeat.
		new Random(length).nextBytes(data);
		File file = folder.newFile();
		Files.write(file.toPath(), data);
		return file;
	}

	// Starts the stand-in (with its option, if any) and the program; returns what the program printed.
	private String run(String dongleOption, String... args) throws Exception {
		List<String> dongle = new ArrayList<String>(Arrays.asList("python3", "stubs/dongle.py", LINK,
				new File(folder.getRoot(), "image.bin").getPath()));
		if (dongleOption != null) {
			dongle.add(2, dongleOption);
		}
		Process stub = new ProcessBuilder(dongle).inheritIO().start();

		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"net.evretia.jbload.jbload"));
		command.addAll(Arrays.asList(args));
		File output = folder.newFile();
		// Error output is merged into the same file, so the error messages asserted below are
		// found in printed too.
		Process program = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		status = program.waitFor();
		String printed = new String(Files.readAllBytes(output.toPath()), "UTF-8");

		// The script gets up to five seconds to finish writing image.bin only after a success;
		// otherwise it is destroyed at once.
		if (printed.contains("Flashed successfully.")) {
			stub.waitFor(5, TimeUnit.SECONDS);
		}
		stub.destroy();
		stub.waitFor();
		return printed;
	}

	@Test
	public void flashesFirmwareFromPage24() throws Exception {
		// 3 * 64 + 10 = 202 bytes fill three 64-byte pages and part of a fourth.
		File firmware = firmware(3 * 64 + 10);
		String printed = run(null, LINK, firmware.getPath());

		assertEquals(printed, 0, status);
		assertTrue(printed, printed.contains("Device: Z-3-v7"));
		assertTrue(printed, printed.contains("Flashed successfully."));
		byte[] image = Files.readAllBytes(new File(folder.getRoot(), "image.bin").toPath());
		byte[] data = Files.readAllBytes(firmware.toPath());
		// Page 24 starts at byte 24 * 64 = 1536; bytes after the firmware must be 0xFF, which a
		// signed byte reads as -1.
		assertArrayEquals(data, Arrays.copyOfRange(image, 24 * 64, 24 * 64 + data.length));
		for (int i = 24 * 64 + data.length; i < image.length; i++) {
			assertEquals(-1, image[i]);
		}
	}

	@Test
	public void wrongNumberOfArgumentsPrintsUsage() throws Exception {
		String printed = run(null, LINK);

		assertTrue(printed, printed.contains("Usage: jbload <serial> <firmware>"));
		assertEquals(255, status);
	}

	@Test
	public void missingPortIsReported() throws Exception {
		String printed = run(null, "com9", firmware(64).getPath());

		assertTrue(printed, printed.contains("Searching for COM9"));
		assertTrue(printed, printed.contains("Error: Serial port not found."));
		assertEquals(255, status);
	}

	@Test
	public void missingFirmwareIsReported() throws Exception {
		String missing = new File(folder.getRoot(), "missing.bin").getPath();
		String printed = run(null, LINK, missing);

		assertTrue(printed, printed.contains("Unable to open file: " + missing));
		assertEquals(255, status);
	}

	@Test
	public void pageBeyond255WrapsAndIsRefused() throws Exception {
		// Starting at page 24, 233 pages reach page 256, one past 255.
		String printed = run(null, LINK, firmware(233 * 64).getPath());

		assertTrue(printed, printed.contains("Error writing bytes to bootloader!"));
		assertEquals(255, status);
	}

	@Test
	public void dongleOutsideBootloaderIsReported() throws Exception {
		String printed = run("--no-bootloader", LINK, firmware(64).getPath());

		assertTrue(printed, printed.contains("Could not enter bootloader"));
		assertEquals(255, status);
	}
}
