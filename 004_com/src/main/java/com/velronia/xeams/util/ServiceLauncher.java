/*
 * Starts the application JVM from a launcher process. main may send output to log files, loads
 * extra system properties from a file in the configuration path, waits, then calls runService and
 * exits after a further pause. runService first applies pending files from an update folder,
 * retrying up to four times. It then joins library archives into a class path, builds the launch
 * command from AppConfig, and reruns that command while it returns a nonzero code, up to ten
 * times. Pending archives are unzipped by cleanUpOldInstall, and other pending files replace
 * installed copies through swapFileVersions. The two public static methods start a separate JVM
 * without waiting for it.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ZipUtil;
import com.velronia.xeams.config.AppConfig;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Applies pending file updates, builds the class path and launches the application JVM.
 */
public class ServiceLauncher {

	public static boolean jvmStarted = false;
	public static boolean serviceRunning = false;
	public static String lastStatus = "";
	/** Set when a restart was asked for before the server exits. */
	public static boolean restartRequested = false;

	/**
	 * Launches a JVM with the given code as its last argument, if the required file exists.
	 * 
	 * @param code
	 */
	public static void startJvmProcess(int code) {

		// The process is started only when this file exists; otherwise the method returns without
		// output.
		File wmParams = new File(StringDecoder.decode(""));

		if (wmParams.exists()) {
			String cmd = AppConfig.getInstance().getJvmPath() + " " + StringDecoder.decode("") + code;
			try {
				System.out.println(StringDecoder.decode("") + cmd);
				// exec returns at once: the child's output is not read and its exit code is not
				// awaited.
				Runtime.getRuntime().exec(cmd, null);
			} catch (IOException e) {
				System.err.println(StringDecoder.decode("") + e.getMessage());
			}
		}
	}

	/**
	 * Applies the pending files found in the update folder.
	 * 
	 * @return false if the folder could not be created or any file could not be applied
	 */
	private boolean verifyInstallFiles() {
		// A missing update folder is created; if that fails, the pass reports failure, so
		// runService sleeps and tries again.
		File updt = new File("");
		if (!updt.exists()) {
			boolean created = updt.mkdir();
			if (!created) {
				return false;
			}
		}
		// Names beginning with either of two prefixes are dropped, compared in lower case; of the
		// rest, only names ending with either of two suffixes are kept, compared case-sensitively.
		String[] files = updt.list(new FilenameFilter() {
			public boolean accept(File d, String f) {
				String lc = f.toLowerCase();
				if (lc.startsWith(StringDecoder.decode(""))) return false;
				if (lc.startsWith(StringDecoder.decode(""))) return false;
				if (f.endsWith(StringDecoder.decode("")) || f.endsWith(StringDecoder.decode(""))) return true;
				return false;
			}
		});

		// File.list returns null when the path is not a readable directory; that counts as nothing
		// to apply, so the pass still succeeds.
		if (files == null) {
			System.out.println(StringDecoder.decode(""));
			return true;
		}
		System.out.println(StringDecoder.decode("") + files.length);

		boolean noErrors = true;
		// Each file is handled by its suffix or its exact name, and names matching neither branch
		// are left in place. One failure does not stop the loop, so every other file is still
		// tried.
		for (String file : files) {
			if (file.endsWith(StringDecoder.decode(""))) {
				System.out.println(StringDecoder.decode("") + file);
				if (!swapFileVersions(file)) {
					noErrors = false;
					System.out.println(StringDecoder.decode("") + file);
				} else {
					System.out.println(StringDecoder.decode("") + file);
				}
			} else if (file.equalsIgnoreCase("")) {
				if (!cleanUpOldInstall(file)) {
					noErrors = false;
					System.out.println(StringDecoder.decode("") + file);
				} else {
					System.out.println(StringDecoder.decode("") + file);
				}
			}
		}
		// A single failed file fails the whole pass, and runService then waits five seconds and
		// runs the pass again over whatever is left.
		if (!noErrors) {
			logError(StringDecoder.decode(""));
			return false;
		}

		return true;
	}

	/**
	 * When restartOnFailure is false, it waits five seconds and returns 0 whatever the process
	 * does. When true, it blocks until the process exits and returns the exit code. An interrupt
	 * or an exec failure also returns 0, which runService treats as success.
	 */
	private int runCommand(boolean restartOnFailure, String cmd) {

		Process p = null;
		int rc = 0;
		int code = restartOnFailure ? 1 : 0;

		try {
			System.out.println(StringDecoder.decode("") + cmd);
			p = Runtime.getRuntime().exec(cmd, null);

			// Both child streams are handed to StreamPumper threads, which are started before any
			// waiting begins.
			StreamPumper outHandler = new StreamPumper(p.getErrorStream(), StringDecoder.decode(""));
			StreamPumper errHandler = new StreamPumper(p.getInputStream(), "");

			outHandler.start();
			errHandler.start();

			// without waiting, give the process a few seconds and report success
			if (code == 0) {
				try {
					Thread.sleep(5000);
					return 0;
				} catch (InterruptedException e) {
					return 0;
				}
			}
			try {
				rc = p.waitFor();
				System.out.println(StringDecoder.decode("") + rc);
				return rc;
			} catch (InterruptedException e) {
				System.out.println(StringDecoder.decode("") + e.getMessage());
				return 0;
			}

		} catch (IOException e1) {
			e1.printStackTrace();
			return 0;
		}
	}

	/**
	 * Replaces System.out and System.err with buffered streams that append to two files, so output
	 * from earlier runs is kept. Because the streams are buffered, main flushes both before it
	 * exits.
	 */
	private static void redirectLogs() {
		try {
			PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(StringDecoder.decode(""), true)));
			PrintStream err = new PrintStream(new BufferedOutputStream(new FileOutputStream(StringDecoder.decode(""), true)));
			System.setErr(err);
			System.setOut(out);
			System.out.println(StringDecoder.decode("") + formatTimestamp(System.currentTimeMillis()));
		} catch (IOException e) {
			System.out.println(StringDecoder.decode(""));
		}
	}
	/**
	 * Returns the given time using the short date and short time style.
	 */
	private static String formatTimestamp(long ts) {
		try {
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			return formatter.format(new Date(ts));
		}
		catch (Exception e) {
			// Any formatting failure is printed and yields an empty string.
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Joins every matching archive in the library folder into one class-path string. Each entry
	 * gets a prefix and is followed by the path separator, so the result ends with a separator:
	 * two jars give prefix+a SEP prefix+b SEP. If the folder is missing it throws, and runService
	 * stops.
	 */
	private String buildClassPath() throws VelroniaException {

		File libDir = new File(StringDecoder.decode(""));
		if (!libDir.exists()) {
			throw new VelroniaException(StringDecoder.decode("") + System.getProperty(StringDecoder.decode(""))); 
		}

		String[] jars = libDir.list(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				if (name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode(""))) {
					return true;
				}
				return false;
			}
		});

		StringBuffer cp = new StringBuffer(512);
		// Entries follow the order File.list gives, which is not guaranteed to be sorted.
		for (int i = 0; i < jars.length; i++) {
			cp.append(StringDecoder.decode("")).append(jars[i]).append(TGlob.PATH_SEP);
		}
		System.out.println(StringDecoder.decode("") + cp.toString());

		return cp.toString();

	}

	/**
	 * Unzips the pending archive from the update folder, prunes some generated subfolders of the
	 * branded folder, and deletes the archive only when unzip returns a positive result. A missing
	 * archive or a result of zero or less returns false, so the pass fails and is retried.
	 */
	private boolean cleanUpOldInstall(String file) {

		try {

			File f = new File("" + TGlob.FILE_SEP + file);
			if (!f.exists()) return false;

			int rc = ZipUtil.unzip(f.getAbsolutePath(), "");
			File oldHtmlBldg = new File(System.getProperty(StringDecoder.decode("")) + File.separator + StringDecoder.decode("")
					+ File.separator + StringDecoder.decode("") + File.separator 
					+ BrandingSettings.getInstance().getSetting("") + File.separator);	

			// removes matching old folders; the filter's result is not used
			if (oldHtmlBldg.exists()) {
				oldHtmlBldg.listFiles(new FilenameFilter() {
					public boolean accept(File folder, String name) {
						File ff = null;
						// The folder whose name matches the image path, with slashes turned to
						// spaces and trimmed, is left untouched.
						if (name.equals(BrandingSettings.getInstance().getImagePath().replace('/', ' ').trim())) {
							return true;
						}

						if ((ff = new File(System.getProperty(StringDecoder.decode("")) + File.separator + StringDecoder.decode("")
								+ File.separator + StringDecoder.decode("") + File.separator 
								+ BrandingSettings.getInstance().getSetting("") + File.separator + name + File.separator)).isDirectory()) {
							// Only the folder's direct entries are deleted before the folder
							// itself, and File.delete removes a directory only when it is empty.
							if (name.startsWith(StringDecoder.decode(""))) {
								File[] genfiles = ff.listFiles();
								for (int j = 0; j < genfiles.length; j++) {
									genfiles[j].delete();
								}
								ff.delete();
								return false;
							}
						}
						return true;
					}
				});
			}

			// The pruning above runs even when unzip fails; only the archive's deletion and the
			// return value depend on rc.
			if (rc <= 0) {
				return false;
			} else {
				f.delete();
				return true;
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Applies pending files, builds the class path and runs the launch command, retrying while it fails.
	 * 
	 * @return false if the files could not be applied or the class path could not be built
	 */
	public boolean runService() {

		// This flag picks how runCommand waits: false for the direct JVM command, true when a
		// service command replaces it.
		boolean service = false;
		/**
		 * 1. Verify that all files exist <br>
		 * 
		 */

		System.out.println(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));

		// Up to four passes with five-second pauses between them, so about fifteen seconds of
		// waiting before giving up.
		int maxRetry = 4;
		boolean status = false;
		for (int i = 0; i < maxRetry; i++) {
			if (verifyInstallFiles()) {
				status = true;
				break;
			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {

				}
			}
		}

		if (!status) {
			System.err.println(StringDecoder.decode(""));
			return false;
		}
		/**
		 * 2. Build class path
		 */
		String cp;
		try {
			cp = buildClassPath();
		} catch (VelroniaException e1) {
			logError(e1.getMessage());
			return false;
		}

		// 4. invoke command 

		String cmd = AppConfig.getInstance().getJvmPath() + " " + AppConfig.getInstance().getVmParams() + StringDecoder.decode("") + cp + StringDecoder.decode("");		
		
		// if ServiceLauncher is being launched as NT service 
		if (AppConfig.getInstance().getNtServiceCommand().length() > 3) {			
			// A configured service command longer than three characters replaces the JVM command
			// and makes runCommand wait for its exit code.
			service = true;
			cmd = AppConfig.getInstance().getNtServiceCommand();
		}

		// Each nonzero result sleeps fifteen seconds and retries, for at most ten runs, and the
		// method returns true even if every run failed. In direct mode runCommand always returns
		// 0, so there is exactly one run.
		int retryDelay = 15000;
		int max = 10;
		int rc = 0;
		for (int i = 1; i <= max; i++) {
			rc = runCommand(service, cmd);
			if (rc != 0) {
				try {
					System.out.println(StringDecoder.decode("") + rc);
					Thread.sleep(retryDelay);
					if (i == max) {
						System.out.println(StringDecoder.decode("") + max + StringDecoder.decode(""));
					} else System.out.println(StringDecoder.decode("") + (i + 1));
					continue;
				} catch (InterruptedException e) {
					continue;
				}
			}
			break;
		}

		return true;
	}
	/**
	 * Entry point for ServiceLauncher program.
	 * 
	 * @param args
	 */

	public static void main(String[] args) {
		
		// Output is redirected when the property is absent or empty.
		if (System.getProperty(StringDecoder.decode(""), "").equals("")) ServiceLauncher.redirectLogs();		// redirect only if not already configured

		// 1. locate the properties file
		File configFile = new File(AppConfig.getConfigPath() + StringDecoder.decode(""));

		// 2. load it into the system properties
		try {
			if (configFile.exists()) {
				FileInputStream fis = new FileInputStream(AppConfig.getConfigPath() + StringDecoder.decode(""));
				// Loaded values merge into the system properties, so the System.getProperty
				// lookups below also see entries from this file.
				System.getProperties().load(fis);
				fis.close();
			}
		} catch (Exception e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
		
		/**
		 * sleep for 5 seconds before going on
		 */
		try {
			Thread.sleep(5000);
		}
		catch (InterruptedException e) {

		}

		System.out.println(StringDecoder.decode(""));

		// 4. Sleep if requested. 
		if (System.getProperty(StringDecoder.decode("")) != null) {
			try {
				// A non-numeric or negative value throws and is only reported, and startup
				// continues without the extra sleep.
				int sleep =  Integer.parseInt(System.getProperty(StringDecoder.decode("")));
				System.out.println(StringDecoder.decode("") + sleep + StringDecoder.decode(""));
				Thread.sleep(sleep);
			} catch (Exception e) {				
				System.err.println(StringDecoder.decode("") + e.getMessage());
			}
		}

		// 5. Start service
		try {
			ServiceLauncher sl = new ServiceLauncher();
			// The result of runService is ignored: the launcher exits the same way on success or
			// failure.
			sl.runService();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}

		// 6. Wait 10 seconds, then bring down the JVM.
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e1) {}
		System.out.println(StringDecoder.decode(""));

		// Flushing is needed because redirectLogs installed buffered streams, and System.exit does
		// not write out their pending contents.
		System.out.flush();
		System.err.flush();
		System.exit(0);

	}

	private void logError(String msg) {
		System.err.println(StringDecoder.decode("") + msg);
	}

	/**
	 * Replaces the installed copy with the new file from the update folder. The installed copy is
	 * renamed to a backup named by cutting its last four characters and adding a suffix, so
	 * lib.jar becomes lib plus the suffix. If the backup rename fails, the new file stays in the
	 * update folder and false is returned.
	 */
	private boolean swapFileVersions(String file) {
		File oldFile = new File(StringDecoder.decode("") + file);
		File newFile = new File("" + TGlob.FILE_SEP + file);

		boolean renamed = true;

		if (oldFile.exists()) {
			// rename oldFile
			String name = oldFile.getAbsolutePath();
			String backupFileName = name.substring(0, name.length() - 4) + StringDecoder.decode("");

			File oldBackup = new File(backupFileName);

			// if found, delete it
			if (oldBackup.exists()) {
				// An earlier backup is removed first, because renameTo can fail when the target
				// already exists.
				oldBackup.delete();
			}

			boolean success = oldFile.renameTo(oldBackup);
			if (!success) {
				System.out.println(StringDecoder.decode("") + oldFile.getName());
				renamed = false;
			} else {
				// move the new file into place
				if (!newFile.renameTo(oldFile)) {
					System.out.println(StringDecoder.decode(""));
					renamed = false;
				}
			}
		} else {
			if (!newFile.renameTo(oldFile)) {
				System.out.println(StringDecoder.decode(""));
				renamed = false;
			}
		}

		return renamed;
	}

	/**
	 * Launches a JVM with one of three argument sets, depending on which files exist.
	 */
	public static void launchJvm() {
		String cmd;
		File templateFile = new File(StringDecoder.decode(""));

		// The first of two marker files that exists picks the argument set; if neither exists, a
		// third set is used.
		if (new File(StringDecoder.decode("")).exists()) {
			cmd = AppConfig.getInstance().getJvmPath() + " " + StringDecoder.decode("");

		} else if (templateFile.exists()) {
			cmd = AppConfig.getInstance().getJvmPath() + " " + StringDecoder.decode("");
		}
		else {
			cmd = AppConfig.getInstance().getJvmPath() + " " + StringDecoder.decode("");
		}

		try {
			System.out.println(StringDecoder.decode("") + cmd);
			// exec returns at once, without waiting for the launched JVM.
			Runtime.getRuntime().exec(cmd, null);
		} catch (IOException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}

	}
}
