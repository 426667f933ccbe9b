/*
 * Runs GriffinInfluxDBSetup in a child JVM through this class's main, with HOME set to a temporary
 * folder and a stubs directory put first on PATH. The child's merged output goes to a file, and
 * run loads it into lines and returns the exit code. Inside the child, a background thread fills
 * in the PasswordDialog. The tests then check the output lines and the files under the temporary
 * folder.
 */
package com.norsavia.influxdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPasswordField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GriffinInfluxDBSetupTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private List<String> lines;

	/** The child JVM: answers the PasswordDialog with args[0] and OK, or Cancel when there is none. */
	public static void main(final String args[]) throws Exception {
		// Polls every 200 ms on its own thread because setup main runs on this thread. It answers
		// the first showing PasswordDialog once and then ends.
		new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(200);
					for (Window w : Window.getWindows()) {
						if (w instanceof PasswordDialog && w.isShowing()) {
							// Touches the Swing components on the event dispatch thread. With no
							// argument, the field is set empty and Cancel is clicked.
							EventQueue.invokeAndWait(() -> answer(w, args.length > 0 ? args[0] : "", args.length > 0 ? "OK" : "Cancel"));
							return;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}).start();
		GriffinInfluxDBSetup.main(args);
	}

	/**
	 * Walks the component tree depth-first, sets every password field, and clicks each button
	 * whose label matches exactly.
	 */
	private static void answer(final Container c, final String password, final String button) {
		for (Component part : c.getComponents()) {
			if (part instanceof JPasswordField) {
				((JPasswordField) part).setText(password);
			} else if (part instanceof JButton && ((JButton) part).getText().equals(button)) {
				((JButton) part).doClick();
			} else if (part instanceof Container) {
				answer((Container) part, password, button);
			}
		}
	}

	/**
	 * Passes zero or one argument to the child, and none means the dialog is cancelled.
	 */
	private int run(final String... password) throws Exception {
		File dir = folder.getRoot();
		// mkdir returns false when cfg already exists, as in setsUpInfluxDBTokensAndBuckets, and
		// the result is ignored.
		new File(dir, "cfg").mkdir();
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), getClass().getName());
		builder.command().addAll(List.of(password));
		builder.environment().put("HOME", dir.getPath());
		// Any command found in both the stubs folder and the inherited PATH is taken from stubs.
		builder.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
		File out = new File(dir, "out");
		Process pr = builder.directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// Fails the test if the child has not exited within 120 seconds.
		assertTrue(pr.waitFor(120, TimeUnit.SECONDS));
		lines = Files.readAllLines(out.toPath());
		return pr.exitValue();
	}

	private String read(final String path) throws Exception {
		return Files.readString(new File(folder.getRoot(), path).toPath());
	}

	@Test
	public void setsUpInfluxDBTokensAndBuckets() throws Exception {
		// A token file that already exists must stay unchanged after setup.
		Files.writeString(folder.newFolder("cfg").toPath().resolve("readonly.token"), "kept\n");
		assertEquals(0, run("griffin-admin"));
		assertEquals(List.of("Setting up InfluxDB...", "Done setting up InfluxDB.", "Setting up admin token...",
				"Done setting up admin token."), lines.subList(0, 4));
		assertEquals(11, lines.stream().filter("Done setting up bucket."::equals).count());
		// The admin token written to cfg must equal the content of the default file under HOME.
		assertEquals(read(".influxdbv2/default"), read("cfg/admin.token"));
		assertNotEquals(read("cfg/admin.token"), read("cfg/readwrite.token"));
		assertEquals("kept\n", read("cfg/readonly.token"));
		assertTrue(read(".influxdbv2/buckets").contains("griffin_1year_data\t366d"));
	}

	@Test
	public void refusedSetupIsReported() throws Exception {
		// A refused setup still exits 0, and each of the 11 buckets reports its own error.
		assertEquals(0, run("short"));
		assertTrue(lines.contains("Error: password is too short: it needs at least 8 characters"));
		assertTrue(lines.contains("Error setting up InfluxDB."));
		assertFalse(new File(folder.getRoot(), "cfg/admin.token").exists());
		assertEquals(11, lines.stream().filter(l -> l.startsWith("Error setting up bucket griffin_")).count());
	}

	@Test
	public void cancelEndsBeforeSetup() throws Exception {
		// Cancel makes the child exit 1 after printing only the first line.
		assertEquals(1, run());
		assertEquals(List.of("Setting up InfluxDB..."), lines);
	}
}
