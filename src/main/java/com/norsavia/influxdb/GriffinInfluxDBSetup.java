/*
 * Sets up a local InfluxDB instance by running the influx.exe command-line tool as child processes
 * in a fixed order. main first sets the Swing look and feel. It then removes the "default" CLI
 * config and asks for an admin password in a dialog. Next it runs setup for the Griffin org and
 * saves the admin token, plus read-only and read-write tokens if their files are missing, under
 * cfg/. Finally it creates eleven buckets, whose retention periods come from two parallel arrays.
 */
package com.norsavia.influxdb;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.swing.ToolTipManager;

public class GriffinInfluxDBSetup {
	private final static String ORG_NAME = "Griffin";

	private final static String[] BUCKETS = {
		"griffin_1hr_data",
		"griffin_6hr_data",
		"griffin_12hr_data",
		"griffin_24hr_data",
		"griffin_7days_data",
		"griffin_30days_data",
		"griffin_90days_data",
		"griffin_1year_data",
		"griffin_3year_data",
		"griffin_5year_data",
		"griffin_10year_data"
	};

	/**
	 * Parallel to BUCKETS: index i gives the retention for BUCKETS[i], so both arrays must keep
	 * the same length and order; for example, index 7 pairs griffin_1year_data with 366d.
	 */
	private final static String[] BUCKETS_RETENTION = {
		"1h",
		"6h",
		"12h",
		"24h",
		"7d",
		"30d",
		"90d",
		"366d",
		"1096d",
		"1827d",
		"3653d"
	};

	/**
	 * Runs influx auth create with read permission, plus write permission when readwrite is true,
	 * and writes the new token to the matching cfg file. Any exception, such as a missing cfg
	 * directory, is caught and dropped, and then no token file may be written.
	 */
	private static void createToken(boolean readwrite) {
		try {
			final String[] createReadOnly = {
					"influx.exe",
					"auth",
					"create",
					"-o",
					ORG_NAME,
					"--read-buckets",
					"-d",
					"Griffin Read Only"
			};

			final String[] createReadWrite = {
					"influx.exe",
					"auth",
					"create",
					"-o",
					ORG_NAME,
					"--read-buckets",
					"--write-buckets",
					"-d",
					"Griffin Read Write"
			};

			String readOnlyTokenFile = "cfg/readonly.token";
			String readWriteTokenFile = "cfg/readwrite.token";

			ProcessBuilder builder = new ProcessBuilder(readwrite ? createReadWrite : createReadOnly);
			Process pr = builder.start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
				// First line is the header; the token is the third column of the second line.
				String line = reader.readLine();
				line = reader.readLine();
				if (line != null) {
					String[] columns = line.split("\\t");
					if (columns.length > 2) {
						try (PrintWriter out = new PrintWriter(readwrite ? readWriteTokenFile : readOnlyTokenFile)) {
							out.println(columns[2]);
						}
					}
				}
			}
			// The output is read before waiting for the process, so the second line is consumed
			// while the process is still running.
			pr.waitFor();

		} catch (Exception ex) {
		}
	}

	public static void main(final String args[]) throws Exception {
		// invokeAndWait blocks until the look and feel and the tool tip delay are set on the event
		// thread, so the dialog created below already uses them.
		java.awt.EventQueue.invokeAndWait(() -> {
					try {
						javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());

						// Don't make user wait so long for tool tips.
						ToolTipManager.sharedInstance().setInitialDelay(150);
					} catch (Exception ex) {
						System.err.println(ex.getMessage());
						ex.printStackTrace(System.err);
					}
				});

		try {
			System.out.println("Setting up InfluxDB...");

			// The exit code of this removal is not checked, so the run continues when no default
			// config exists.
			ProcessBuilder builder = new ProcessBuilder("influx.exe", "config", "rm", "default");
			Process pr = builder.start();
			int exitCode = pr.waitFor();

			PasswordDialog dialog = new PasswordDialog(new javax.swing.JFrame(), true);
			Dimension screenSize = dialog.getToolkit().getScreenSize();
			Dimension size = dialog.getSize();
			// Centers the dialog: a 1920x1080 screen and a 400x200 dialog give x = 960 - 200 = 760
			// and y = 540 - 100 = 440.
			int y = (screenSize.height / 2) - (size.height / 2);
			int x = (screenSize.width / 2) - (size.width / 2);
			dialog.setLocation(x, y);
			dialog.setVisible(true);
			// Any user action other than OK ends the program with status 1 before setup runs.
			if (dialog.getUserAction() != javax.swing.JOptionPane.OK_OPTION) {
				System.exit(1);
			}

			// --force skips the CLI's confirmation prompt, so setup needs no further input.
			builder = new ProcessBuilder("influx.exe",
					"setup",
					"--org",
					ORG_NAME,
					"--bucket",
					"griffin_data",
					"--username",
					"admin",
					"--password",
					dialog.getPassword(),
					"--force");
			pr = builder.start();
			exitCode = pr.waitFor();
			if (exitCode != 0) {
				// The error stream is read only after the process exits, and only when the exit
				// code is nonzero.
				try (BufferedReader errReader = new BufferedReader(new InputStreamReader(pr.getErrorStream()))) {
					String line = null;
					while ((line = errReader.readLine()) != null) {
						System.err.println(line);
					}
				}
				System.out.println("Error setting up InfluxDB.");
			} else {
				System.out.println("Done setting up InfluxDB.");
			}

			System.out.println("Setting up admin token...");
			// As in createToken, the token is taken from the third tab-separated column of the
			// second output line, after the header.
			builder = new ProcessBuilder("influx.exe", "auth", "list", "-u", "admin");
			pr = builder.start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
				String line = reader.readLine();
				line = reader.readLine();
				if (line != null) {
					String[] columns = line.split("\\t");
					if (columns.length > 2) {
						try (PrintWriter out = new PrintWriter("cfg/admin.token")) {
							out.println(columns[2]);
						}
					}
				}
			}
			exitCode = pr.waitFor();
			if (exitCode != 0) {
				System.out.println("Error setting up admin token.");
			} else {
				System.out.println("Done setting up admin token.");
			}

			// Existing token files are kept, so a rerun creates no new authorization for them.
			File f = new File("cfg/readonly.token");
			if (!f.exists()) {
				createToken(false);
			}
			f = new File("cfg/readwrite.token");
			if (!f.exists()) {
				createToken(true);
			}

			// A failed bucket, for example one that already exists, is reported and the loop moves
			// on to the next.
			for (int i = 0; i < BUCKETS.length; ++i) {
				System.out.println("Setting up bucket " + BUCKETS[i]);
				builder = new ProcessBuilder("influx.exe",
						"bucket",
						"create",
						"--name",
						BUCKETS[i],
						"--retention", BUCKETS_RETENTION[i]);
				pr = builder.start();
				exitCode = pr.waitFor();
				if (exitCode != 0) {
					System.out.println("Error setting up bucket " + BUCKETS[i]);
				} else {
					System.out.println("Done setting up bucket.");
				}
			}

			// Status 0 is returned even when a setup or bucket step reported an error; only an
			// exception leads to status 1.
			System.exit(0);
		} catch (Exception ex) {
			System.exit(1);
		}
	}
}
