/*
 * Applies patches in two stages. installPatches first runs an optional Ant build script from the
 * patches folder, retrying on failure, then lists the matching patch files and launches an
 * external installer process with them. During the build this class acts as the listener and
 * echoes every build event to standard output. main is the standalone entry point: unless the
 * first argument matches a set value it redirects stdout and stderr to files, then waits,
 * installs, waits again, flushes the redirected streams and exits. runPatchFile is a separate
 * static path that launches one patch file, if present.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.AntBuildRunner;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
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

import unnamed.StringDecoder;

/**
 * Runs the patch build script, then launches the patch installer process.
 * Also acts as an Ant build listener that prints build events.
 */
public class PatchInstaller implements BuildListener {

	/**
	 * Set only by redirectOutput, together with outLog. main flushes both before System.exit so
	 * that their buffered output reaches the files.
	 */
	private static PrintStream errorLog;

	private static PrintStream outLog;

	public static boolean verbose = false;

	public static boolean initialized = false;

	/**
	 * Encoded once through FileUtils.encode and passed as the last argument to the process that
	 * runPatchFile starts.
	 */
	public static final String appTag = FileUtils.encode(StringDecoder.d(""));

	public static String lastMessage = "";

	public void buildStarted(final BuildEvent event) {
		System.out.println(StringDecoder.d("") + event.getMessage());
	}

	/**
	 * Launches the patch file in a separate process if it exists.
	 */
	public static void runPatchFile() {
		final File patchFile = new File(StaticConfig.getInstance().getPatchesFolder(), StringDecoder.d(""));
		String[] args;

		// Argument order is the patch home from getPatchHome, a fixed argument, the absolute patch
		// path and appTag. The process is started without waiting for it or reading its output.
		if (patchFile.exists()) {
			args = new String[4];
			args[0] = getPatchHome();
			args[1] = StringDecoder.d("");
			args[2] = patchFile.getAbsolutePath();
			args[3] = PatchInstaller.appTag;
			try {

				final String curDir = StaticConfig.getInstance().getDataFolder();
				System.out.println(StringDecoder.d("") + FileUtils.join(args, StringDecoder.d("")));
				System.out.println(StringDecoder.d("") + curDir);
				// A null or blank data folder starts the process in this JVM's working directory;
				// otherwise it runs in the data folder.
				if (curDir == null || curDir.trim().length() <= 0) {
					Runtime.getRuntime().exec(args, null);
				} else {
					Runtime.getRuntime().exec(args, null, new File(curDir));
				}
			} catch (final IOException e) {
				System.err.println(StringDecoder.d("") + e.getMessage());
			}
		} else {
			System.out.println(StringDecoder.d(""));
		}
	}

	/**
	 * Builds a string listing the patch files found in the patch directory.
	 */
	private String listPatchFiles() throws VelroniaException {
		final File directory = new File(StringDecoder.d(""));
		String path = null;

		if (!directory.exists()) {
			throw new VelroniaException(StringDecoder.d("") + System.getProperty(StringDecoder.d("")));
		} else {

			final String[] fileList = directory.list(new FilenameFilter() {
				public boolean accept(final File dir, final String filename) {
					if (filename.endsWith(StringDecoder.d("")) || filename.endsWith(StringDecoder.d(""))) {
						return true;
					}
					return false;
				}
			});

			final StringBuffer sb = new StringBuffer(512);
			final int length = fileList.length;
			for (int i = 0; i < length; i++) {
				final String fileName = fileList[i];
				// Each name gets a fixed prefix and is followed by FileUtils.SEPARATOR, so the
				// result ends with a trailing separator. installPatches passes the whole string to
				// the installer as a single argument.
				sb.append(StringDecoder.d("")).append(fileName).append(FileUtils.SEPARATOR);
			}

			System.out.println(StringDecoder.d("") + sb.toString());

			path = sb.toString();
		}
		return path;
	}

	private void logError(final String message) {
		System.err.println(message);
	}

	public boolean installPatches() {

		boolean isAntRunSuccessful = false;
		boolean waitForExit = false;
		System.out.println(StringDecoder.d("") + System.getProperty(StringDecoder.d("")));

		int retryCount = 0;
		// Makes up to four attempts and pauses 5 seconds after each failure, including the last
		// one. retryCount + 1 is the number of the attempt that succeeded; for example, success on
		// the third try prints 3.
		for (int i = 0; i < 4; i++) {

			if (runPatchBuild()) {
				isAntRunSuccessful = true;
				System.out.println(StringDecoder.d("") + (retryCount + 1));
				break;
			}
			// Retry in 5 seconds
			try {
				Thread.sleep(5000);
			} catch (final InterruptedException e) {
			}
			retryCount++;
		}

		if (!isAntRunSuccessful) {
			logError(StringDecoder.d(""));
			return false;
		}

		final List command = new ArrayList();

		final String fileList;
		try {
			fileList = listPatchFiles();
		} catch (final VelroniaException e) {
			logError(e.getMessage());
			return false;
		}

		// The default command is the patch home, the configured extra arguments split into a list,
		// a fixed flag, the patch file list and a trailing empty argument.
		command.add(PatchInstaller.getPatchHome());
		command.addAll(FileUtils.splitToList(AppConfig.getInstance().getStringValue(StringDecoder.d(""))));
		command.add(StringDecoder.d(""));
		command.add(fileList);
		command.add("");

		// Replace the command with the configured one if it is set; in that
		// case wait for the process to exit
		if (AppConfig.getInstance().getStringValue(StringDecoder.d("")).length() > 3) {
			// When the configured value checked above is longer than three characters, the default
			// command is discarded and replaced by a split configured command. That command is
			// then waited on.
			command.clear();
			command.addAll(FileUtils.splitToList(AppConfig.getInstance().getStringValue(StringDecoder.d(""))));
			waitForExit = true;
		}

		try {
			final String[] array = new String[0];
			System.out.println(StringDecoder.d("") + FileUtils.joinList(command, StringDecoder.d("")));

			final Process process = Runtime.getRuntime().exec((String[]) command.toArray(array), null);
			// Both process streams are drained on their own threads so the child does not block on
			// a full pipe buffer.
			final StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "");

			final StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "");

			// kick them off
			errorGobbler.start();
			outputGobbler.start();

			if (waitForExit) {
				try {
					final int exitValue = process.waitFor();
					System.out.println(StringDecoder.d("") + exitValue);
				} catch (final InterruptedException e) {
				}
			} else {
				// Without an override the method does not wait for the process; it only pauses 5
				// seconds before returning.
				try {
					Thread.sleep(5000);
				} catch (final InterruptedException e) {
				}
			}
		} catch (final IOException e) {
			logError(StringDecoder.d("") + e.getMessage());
		}
		// Returns true once the build has succeeded and the file list was built, even if starting
		// the process threw IOException.
		return true;
	}

	public void targetFinished(final BuildEvent event) {
		System.out.println(StringDecoder.d("") + event.getTarget().getName());
	}

	public void targetStarted(final BuildEvent event) {
		System.out.println(StringDecoder.d("") + event.getTarget().getName());
	}

	public void taskStarted(final BuildEvent event) {
		System.out.println(StringDecoder.d("") + event.getTask().getTaskName());
	}

	/**
	 * @return true if the build script ran successfully or does not exist
	 */
	private boolean runPatchBuild() {
		System.out.println(StringDecoder.d(""));
		final File patchesFolder = StaticConfig.getInstance().getPatchesFolder();
		final File antFile = new File(patchesFolder, "");
		// A missing build script counts as success. Only an exception from the Ant run returns
		// false, and this object is registered as the build listener so that events are printed.
		if (antFile.exists()) {
			final AntBuildRunner pAntBuildRunner = new AntBuildRunner();
			try {
				System.out.println(StringDecoder.d(""));
				pAntBuildRunner.runBuild(antFile.getAbsolutePath(), this, null);
				return true;
			} catch (final Exception e) {
				System.err.println(StringDecoder.d("") + e.getMessage());
			}
		} else {
			return true;
		}
		return false;
	}

	public void taskFinished(final BuildEvent event) {
		System.out.println(StringDecoder.d("") + event.getTask().getTaskName());
	}

	public static void main(final String[] args) {

		boolean flush = true;
		// When the first argument matches, redirection and the final flush are both skipped and
		// output stays on the console.
		if (args.length > 0 && args[0].equals(StringDecoder.d("")))
		{
			System.out.println(StringDecoder.d(""));
			flush = false;
		} else {
			PatchInstaller.redirectOutput();
		}

		try {
			// Pauses 5 seconds before installing and 10 seconds after it.
			Thread.sleep(5000);
		} catch (final InterruptedException e) {
		}

		System.err.println(StringDecoder.d("") + FileUtils.formatTime(System.currentTimeMillis()) + StringDecoder.d(""));
		System.out.println(StringDecoder.d("") + FileUtils.formatTime(System.currentTimeMillis()) + StringDecoder.d(""));

		final PatchInstaller installer = new PatchInstaller();
		installer.installPatches();

		// Wait before exiting
		try {
			Thread.sleep(10000);
		} catch (final InterruptedException e) {
		}
		System.out.println(StringDecoder.d(""));
		if (flush) {
			if (PatchInstaller.errorLog != null) {
				PatchInstaller.errorLog.flush();
			}
			if (PatchInstaller.outLog != null) {
				PatchInstaller.outLog.flush();
			}
		}
		// Forces the JVM to exit with status 0 whatever installPatches returned.
		System.exit(0);
	}

	public void messageLogged(final BuildEvent event) {
		System.out.println(StringDecoder.d("") + event.getMessage());
	}

	/**
	 * Redirect std out and err to their respective files
	 */
	private static void redirectOutput() {
		try {
			// FileOutputStream truncates both files, so each run replaces the previous logs. If
			// either open fails, the error prints to the stdout in use when the method was called,
			// because System.setOut has not run yet.
			outLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(StringDecoder.d(""))));
			errorLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(StringDecoder.d(""))));
			// Arrange to direct all printed output to the print streams
			System.setErr(errorLog);
			System.setOut(outLog);
		} catch (final IOException e) {
			System.out.println(StringDecoder.d("") + e.getMessage());
		}
	}

	private static String getPatchHome() {
		// A system property takes precedence; the configured value is used only when that property
		// is unset.
		return System.getProperty(StringDecoder.d(""), AppConfig.getInstance().getStringValue(StringDecoder.d("")));
	}

	public void buildFinished(final BuildEvent event) {
		System.out.println(StringDecoder.d("") + event.getMessage());
	}
}
