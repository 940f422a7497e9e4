package com.velronia.sradef.util;

import com.velronia.commons.ant.AntWorker;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * Applies any pending patch (patches/step2.xml, run through ANT) and then
 * spawns the main application with the jars found in the "lib" directory, or
 * with the configured NT service command.
 */
public class ApplicationStarter implements BuildListener {

	public static boolean restarting = false;

	public static boolean shutdownInProgress = false;

	public static String requestIP = "unknown";

	private static PrintStream stdout;

	private static PrintStream stderr;

	/**
	 * Runs the step2.xml file from the patches folder, if present.
	 * 
	 * @return true if there is nothing to run or the run succeeded, false
	 *         otherwise.
	 */
	private boolean applyPatch() {

		System.out.println("Applying the patch...");

		File patchesDir = StaticConfig.getInstance().getPatchesFolder();
		File step2File = new File(patchesDir, "step2.xml");
		if (!step2File.exists()) {
			return true;
		}

		AntWorker worker = new AntWorker();
		try {
			System.out.println("About to run ANT tasks");
			// Passing this as the BuildListener echoes ANT progress to stdout, which goes to the
			// starter log when output is redirected.
			worker.work(step2File.getAbsolutePath(), this, null);
			return true;
		} catch (Exception ex) {
			System.err
					.println(new StringBuilder(
							"Application starter is unable to run step2.xml file. ")
							.append(ex.getMessage()).toString());
			// Returning false makes startMainApplication retry after a pause.
			return false;
		}
	}

	/**
	 * Reads all the .jar and .zip files found in "lib" directory and builds the
	 * class path.
	 * 
	 * @return file names delimited by the path separator. This string is ready
	 *         to be used in building the command line to spawn the Java process.
	 * 
	 * @throws VelroniaException
	 *             If "lib" directory is not found.
	 */
	private String buildClassPath() throws VelroniaException {

		// The path is relative to the working directory. The class path below uses relative "lib/"
		// names too, and exec without a directory starts the child in the same working directory.
		File libDir = new File("lib");
		if (!libDir.exists()) {
			throw new VelroniaException(
					new StringBuilder(
							"lib directory not found. Cannot start the application. Current directory is ")
							.append(System.getProperty("user.dir")).toString());
		}

		// File.list gives no defined order, so jar order on the class path is unspecified.
		String[] jarNames = libDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {

				if (!name.endsWith(".jar") && !name.endsWith(".zip")) {
					return false;
				}

				return true;
			}
		});

		StringBuffer buffer = new StringBuffer(512);
		for (int i = 0; i < jarNames.length; i++) {
			// Every entry, including the last, is followed by the separator. For a.jar and b.jar
			// the result is "lib/a.jar" sep "lib/b.jar" sep.
			buffer.append("lib/").append(jarNames[i]).append(TGlob.PATH_SEP);
		}

		System.out.println(new StringBuilder("Class path for main application = ").append(buffer.toString()).toString());

		return buffer.toString();
	}

	public static void main(String[] args) {

		boolean redirOccurred = true;
		// "NoRedir" as the first argument keeps output on the console. Any other argument, or
		// none, sends it to the logs folder.
		if (args.length > 0 && args[0].equals("NoRedir")) {

			System.out.println("Upon user's request, no redirection will occur");
			redirOccurred = false;
		} else {
			redirectStandardOutputs();
		}

		try {
			Thread.sleep(5000);
		} catch (InterruptedException ie) {
		}

		System.err.println(new StringBuilder(
				"----------------- Error log start - ")
				.append(TGlob.formatDate(System.currentTimeMillis()))
				.append(" -----------------").toString());
		System.out.println(new StringBuilder(
				"----------------- Output log start - ")
				.append(TGlob.formatDate(System.currentTimeMillis()))
				.append(" -----------------").toString());

		ApplicationStarter es = new ApplicationStarter();
		es.startMainApplication();

		// Give the main application time to run before the starter exits.
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}

		System.out.println("Application Starter terminating");
		// The log streams are buffered without autoflush, so without this flush System.exit would
		// drop their last lines.
		if (redirOccurred) {
			if (stderr != null) {
				stderr.flush();
			}
			if (stdout != null) {
				stdout.flush();
			}
		}

		System.exit(0);
	}

	private static String getJvmPath() {

		// The custom.jvm.path system property overrides jvmPath from AppConfig.
		return System.getProperty("custom.jvm.path", AppConfig.getInstance()
				.getStringValue("jvmPath"));
	}

	private static void redirectStandardOutputs() {
		try {
			// Both files are truncated on every start. If the logs directory is missing, the open
			// fails and output stays on the console.
			stdout = new PrintStream(new BufferedOutputStream(
					new FileOutputStream("logs/starterOut.log")));
			stderr = new PrintStream(new BufferedOutputStream(
					new FileOutputStream("logs/starterErr.log")));

			System.setErr(stderr);
			System.setOut(stdout);

		} catch (IOException ex) {
			System.out.println("Could not set the output file");
		}
	}

	private void showError(String msg) {
		System.err.println(msg);
	}

	public static void spawnApplicationStarter() {

		// Relaunches this class in a separate JVM from patches/AppLauncher.jar. No arguments are
		// passed, so the child redirects its output. The child is not waited on and its output is
		// not read.
		File cpJar = new File(StaticConfig.getInstance().getPatchesFolder(),
				"AppLauncher.jar");
		String[] cmdLine = new String[4];

		if (cpJar.exists()) {

			cmdLine[0] = getJvmPath();
			cmdLine[1] = "-cp";
			cmdLine[2] = cpJar.getAbsolutePath();
			cmdLine[3] = "com.velronia.sradef.util.ApplicationStarter";

			try {
				System.out
						.println(new StringBuilder("Command line = ").append(
								String.join(" ", cmdLine)).toString());
				Runtime.getRuntime().exec(cmdLine, null);
			} catch (IOException ex) {
				System.err
						.println(new StringBuilder(
								"Could not spawn Engine Starter. ").append(
								ex.getMessage()).toString());
			}
		} else {
			System.out
					.println("patches/AppLauncher.jar file was not found. Cannot start the application.");
		}
	}

	/**
	 * Applies the patch (up to four attempts) and then starts the main
	 * application. When running as an NT service, waits for the spawned
	 * process to exit.
	 * 
	 * @return false if the patch could not be applied or the class path could
	 *         not be built, true otherwise.
	 */
	public boolean startMainApplication() {

		boolean patchApplied = false;
		boolean isNTService = false;

		System.out.println(new StringBuilder("Current working directory = ")
				.append(System.getProperty("user.dir")).toString());

		// Up to four attempts, 5 seconds apart. The pause also runs after the fourth failure, so
		// giving up takes about 20 seconds.
		for (int i = 0; i < 4; i++) {

			if (applyPatch()) {
				patchApplied = true;
				System.out
						.println(new StringBuilder(
								"Patch applied successfully in attempt number ")
								.append(i + 1).toString());
				break;
			}

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}
		if (!patchApplied) {
			showError("Could not apply patches. Will exit");
			return false;
		}

		String cp;
		List<String> cmdLine = new ArrayList<String>();
		try {
			// This runs even when an NT service command will replace the command line, so a
			// missing lib directory still stops the start.
			cp = buildClassPath();
		} catch (VelroniaException ex2) {
			showError(ex2.getMessage());
			return false;
		}

		// Add the required java command line.
		cmdLine.add(getJvmPath());
		cmdLine.addAll(TGlob.wordsToList(AppConfig.getInstance().getStringValue(
				"vmParams")));
		cmdLine.add("-cp");
		cmdLine.add(cp);
		cmdLine.add("com.velronia.sradef.BootLoader");

		// A value longer than 3 characters replaces the whole java command line, including the
		// class path and VM parameters.
		if (AppConfig.getInstance().getStringValue("ntServiceCommand").length() > 3) {

			cmdLine.clear();
			cmdLine.addAll(TGlob.wordsToList(AppConfig.getInstance()
					.getStringValue("ntServiceCommand")));
			isNTService = true;
		}
		try {
			String[] dummy = new String[0];

			System.out.println(new StringBuilder("Executing: ").append(
					TGlob.listToCSV(cmdLine, " ")).toString());

			Process proc = Runtime.getRuntime().exec(
					cmdLine.toArray(dummy),
					null);
			// Gobble the streams so the child process doesn't block on full
			// output buffers.

			StreamGobbler errorGobbler = new StreamGobbler(
					proc.getErrorStream(), "ERROR: ");
			StreamGobbler outputGobbler = new StreamGobbler(
					proc.getInputStream(), "");
			errorGobbler.start();
			outputGobbler.start();

			// As a service, the starter blocks until the child exits. Otherwise it waits 5 seconds
			// and returns.
			if (isNTService) {
				try {
					int exitCode = proc.waitFor();
					System.out
							.println(new StringBuilder("Exit code = ").append(
									exitCode).toString());
				} catch (InterruptedException ex1) {
				}

			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}

		} catch (IOException ioe) {

			showError(new StringBuilder(
					"Error: Unable to start main application. ").append(
					ioe.getMessage()).toString());
		}
		// This returns true even when exec failed, because that error is only shown.
		return true;
	}

	public void buildFinished(BuildEvent event) {
		System.out.println(new StringBuilder("Build finished - ").append(event.getMessage()).toString());
	}

	public void buildStarted(BuildEvent event) {
		System.out.println(new StringBuilder("Build started - ").append(event.getMessage()).toString());
	}

	public void messageLogged(BuildEvent event) {
		System.out.println(new StringBuilder("ANT message - ").append(event.getMessage()).toString());
	}

	public void targetFinished(BuildEvent event) {
		System.out.println(new StringBuilder("Target finished - ").append(event.getTarget().getName()).toString());
	}

	public void targetStarted(BuildEvent event) {
		System.out.println(new StringBuilder("Target started - ").append(event.getTarget().getName()).toString());
	}

	public void taskFinished(BuildEvent event) {
		System.out.println(new StringBuilder("Task finished - ").append(event.getTask().getTaskName()).toString());
	}

	public void taskStarted(BuildEvent event) {
		System.out.println(new StringBuilder("Task started - ").append(event.getTask().getTaskName()).toString());
	}
}
