/*
 * Runs as a separate program that applies pending updates and then starts the main application.
 * main may redirect output, merges a properties file into the system properties, waits, and calls
 * startService. startService retries processPendingFiles until it succeeds, builds a classpath
 * from a directory listing, and launches the application command with retries. processPendingFiles
 * sends each matching file to swapFile, which moves it into place with a backup, or to purgeFile,
 * which extracts an archive and removes superseded folders. The static launchRestart and
 * relaunchJvm start other JVM commands without waiting for them.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ZipArchiver;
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
 * Service restarter.
 */

public class ServiceRestarter {
	public static boolean pendingRestart = false;
	public static boolean verbose = false;
	public static String jvmOptions = "";
	
	public static void main(String[] args) {
		
		// Redirect the output unless the property is set
		if (System.getProperty(StringDecoder.decode(""), "").equals("")) {
			redirectOutput();
		}
		
		// Merging into System.getProperties makes these values visible to the later
		// System.getProperty lookups in main and startService. A read failure only prints a
		// message, and startup continues.
		File xeamsProps = new File(AppConfig.getConfigPath() + StringDecoder.decode(""));
		try {
			if (xeamsProps.exists()) {
				FileInputStream fis = new FileInputStream(AppConfig.getConfigPath()+ StringDecoder.decode(""));
				System.getProperties().load(fis);
				fis.close();
			}
		}
		catch (Exception e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
		
		// First wait for 5 seconds before doing anything.
		try {
			Thread.sleep(5000);
		}
		catch (InterruptedException ire) {
		}
		
		System.out.println(StringDecoder.decode(""));
		
		// An optional extra delay in milliseconds comes from a system property. A non-numeric
		// value prints a message and the delay is skipped.
		if ( System.getProperty(StringDecoder.decode("")) != null) {
			try {
				int delay = Integer.parseInt( System.getProperty(StringDecoder.decode("")));
				System.out.println(StringDecoder.decode("") + delay + StringDecoder.decode(""));
				Thread.sleep(delay);
			}
			catch (Exception e) {
				System.err.println(StringDecoder.decode("") + e.getMessage());
			}
		}
		
		try {
			ServiceRestarter sh = new ServiceRestarter();
			sh.startService();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
		
		try {
			// Wait a bit before exiting
			Thread.sleep(10000);
		}
		catch (InterruptedException ire) {
		}
		
		System.out.println(StringDecoder.decode(""));
		// Flushed explicitly because redirectOutput wraps both streams in buffers, and System.exit
		// does not flush them, so the last lines would otherwise never reach the log files.
		System.out.flush();
		System.err.flush();
		// Exits with status 0 whatever startService returned or threw.
		System.exit(0);
	}
	
	/**
	 * Returns false if the archive under TGlob.FILE_SEP is missing, if extraction reports zero or
	 * fewer entries, or if ZipArchiver throws. The archive is deleted only on the success path, so
	 * a failed one stays for the next pass.
	 */
	private boolean purgeFile(String name) {
		try {
			File file;
			if (!(file = new File(TGlob.FILE_SEP + name)).exists()) {
				return false;
			}
			int i = ZipArchiver.extractAll(file.getAbsolutePath(), "");
			
			// Delete the other matching folders, keeping the current one
			File f = new File(System.getProperty(StringDecoder.decode("")) + File.separator 
					+ StringDecoder.decode("") + File.separator
					+ StringDecoder.decode("") + File.separator
					+ AppSettings.getInstance().getFolder("")
					+ File.separator);
			if (f.exists()) {
				// The filter is used for its side effect, and the array that listFiles returns is
				// discarded. Every subdirectory whose name has the given prefix, other than the
				// current folder, has its direct children deleted and is then removed itself.
				f.listFiles(new FilenameFilter() {
					public boolean accept(File file, String path) {
						File f;
						// The current folder name is normalised by turning slashes into spaces and
						// trimming, so "/v2/" compares as "v2".
						if (path.equals(AppSettings.getInstance().getCurrentFolder().replace('/', ' ').trim())) {
							return true;
						}
						else {
							if ( (f = new File( System.getProperty(StringDecoder.decode("")) + File.separator 
									+ StringDecoder.decode("") + File.separator
									+ StringDecoder.decode("") + File.separator
									+ AppSettings.getInstance().getFolder("")
									+ File.separator + path + File.separator)).isDirectory()) {
								
								// If the folder name has the expected prefix, delete it
								if (path.startsWith(StringDecoder.decode(""))) {
									File list[] = f.listFiles();
									for (int i=0; i<list.length; i++) {
										File nextFile = list[i];
										nextFile.delete();
									}
									// Finally delete the parent folder
									f.delete();
									return false;
								}
							}
							return true;
						}
					}
				});
			}
			// Folder cleanup has already run above, so it happens even when extraction yielded
			// nothing.
			if (i <= 0) 
				return false;
			
			// All-ok at this point. Delete the input file
			file.delete();
		}
		catch (VelroniaException se) {
			se.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the pending directory if needed and returns false only if that fails or if any file
	 * could not be applied. Every listed file is still attempted after a failure, and the error is
	 * logged once at the end so that startService can retry.
	 */
	private boolean processPendingFiles() {
		File dir;
		if (!(dir = new File("")).exists()) {
			if (!dir.mkdir()) {
				return false;
			}
		}
		
		// Names with either excluded prefix are dropped, and the remaining names must end with one
		// of two suffixes to be kept.
		String[] list = dir.list( new FilenameFilter() {
			public boolean accept(File file, String name) {
				if (name.toLowerCase().startsWith(StringDecoder.decode(""))) {
					return false;
				}
				else if (name.toLowerCase().startsWith(StringDecoder.decode(""))) {
					return false;
				}
				else if (!name.endsWith(StringDecoder.decode("")) && !name.endsWith(StringDecoder.decode(""))) {
					return false;
				}
				return true;
			}
		});
		
		// File.list returns null when the directory cannot be read. That case counts as nothing to
		// do and returns true.
		if (list == null) {
			System.out.println(StringDecoder.decode(""));
			return true;
		}
		
		System.out.println(StringDecoder.decode("") + list.length);
		
		boolean error = false;
		for (int i=0; i<list.length; i++) {
			String name = list[i];
			if (name.endsWith(StringDecoder.decode(""))) {
				System.out.println(StringDecoder.decode("") + name);
				if (!swapFile(name)) {
					error = true;
					System.out.println(StringDecoder.decode("") + name);
				}
				else
					System.out.println(StringDecoder.decode("") + name);
			}
			else if (name.equalsIgnoreCase("")) {
				if (!purgeFile(name)) {
					error = true;
					System.out.println(StringDecoder.decode("") + name);
				}
				else
					System.out.println(StringDecoder.decode("") + name);
			}
		}
		if (error == true) {
			logError(StringDecoder.decode(""));
			return false;
		}
		return true;
	}
	
	/**
	 * Opens both log files in append mode, so output builds up across runs. If either open fails,
	 * neither stream is replaced and a message goes to the original standard output.
	 */
	private static void redirectOutput() {
		try {
			BufferedOutputStream bos;
			PrintStream ps;
			
			bos = new BufferedOutputStream(new FileOutputStream(StringDecoder.decode(""), true));
			ps = new PrintStream(bos);
			
			if (true) {
				bos = new BufferedOutputStream(new FileOutputStream(StringDecoder.decode(""), true));
				System.setErr( new PrintStream(bos) );
			}
			
			if (true) 
				System.setOut(ps);
			
			System.out.println(StringDecoder.decode("") + formatTimestamp(System.currentTimeMillis()));
		}
		catch (IOException ioe) {
			System.out.println(StringDecoder.decode(""));
		}
	}
	
	/**
	 * With nt false, the child is started and left running: after a 5-second pause the method
	 * returns 0 without its exit status. With nt true, it blocks in waitFor and returns the
	 * child's exit code. An IOException from exec or an interrupted wait also ends in 0, which
	 * startService treats as a successful launch.
	 */
	private int runCommand(boolean nt, String cmd) {
		try {
			Process process;
			System.out.println(StringDecoder.decode("") + cmd);
			process = Runtime.getRuntime().exec(cmd, null);
			// Both child streams are passed to StreamGobbler objects, which are started before any
			// pause or wait.
			StreamGobbler sg1 = new StreamGobbler(process.getErrorStream(), StringDecoder.decode(""));
			StreamGobbler sg2 = new StreamGobbler(process.getInputStream(), "");
			sg1.start();
			sg2.start();
			if (!nt) {
				try {
					// The launched process is not waited for; give it some time to start
					Thread.sleep(5000);
				}
				catch (InterruptedException ire) {}
				return 0;
			}
			else {
				try {
					int x = process.waitFor();
					System.out.println(StringDecoder.decode("") + x);
					return x;
				}
				catch (InterruptedException ire) {
					System.out.println(StringDecoder.decode("") + ire.getMessage());
				}
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Runs only when the script file exists, passing code as the last argument of the JVM command.
	 * The process is not waited for, and an exec failure is only printed.
	 */
	public static void launchRestart(int code) {
		File script = new File(StringDecoder.decode(""));
		if (script.exists()) {
			String sCmd = AppConfig.getInstance().getJvmPath() + " " + StringDecoder.decode("") + code;
			try {
				System.out.println(StringDecoder.decode("") + sCmd); 
				Runtime.getRuntime().exec(sCmd, null);
				return;
			} 
			catch (IOException e) {
				System.err.println(StringDecoder.decode("") + e.getMessage());
			}
		}
	}
	
	/**
	 * Tries processPendingFiles up to 4 times, 5 seconds apart, and returns false if none
	 * succeeds. A missing classpath directory also returns false. Once a command has been
	 * attempted it returns true, even if all 10 launches returned non-zero.
	 */
	public boolean startService() {
		
		System.out.println(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
		
		boolean launched = false;
		for (int i=0; i<4; i++) {
			if (processPendingFiles()) {
				launched = true;
				break;
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			} 
		}
		if (!launched) {
			System.err.println(StringDecoder.decode(""));
			return false;
		}
		
		String appPaths;
		try {
			appPaths = buildClasspath();
		} 
		catch (VelroniaException e) {
			logError(e.getMessage());
			return false;
		}
		
		String cmd = AppConfig.getInstance().getJvmPath() + " " + 
					 AppConfig.getInstance().getVmParams() +
					 StringDecoder.decode("") +
					 appPaths +
					 StringDecoder.decode("");
		
		//
		// Can/should the above command be changed to NT service command
		//
		boolean isNTService = false;
		// A configured service command of 4 or more characters replaces the JVM command.
		// isNTService then makes runCommand wait for its exit code instead of detaching.
		if (AppConfig.getInstance().getNtServiceCommand().length() > 3) {
			cmd = AppConfig.getInstance().getNtServiceCommand();
			isNTService = true;
		}
			
		int ret = 0;
		// Allows up to 10 launches, 15 seconds apart, stopping at the first 0. A detached JVM
		// launch always yields 0, so only the service command can repeat.
		for (int i=1; i<=10; i++) {
			if ((ret = runCommand(isNTService, cmd) ) == 0) {
				break;
			}
			try {
				System.out.println(StringDecoder.decode("") + ret);
				Thread.sleep(15000);
				if (i == 10)
					System.out.println(StringDecoder.decode("") + i + StringDecoder.decode(""));
				else
					System.out.println(StringDecoder.decode("") + (i + 1));
			} 
			catch (InterruptedException e) {
			} // Wait 15 seconds
		}
		
		return true;
	}
	/**
	 * Each listed file becomes a prefix plus its name followed by TGlob.PATH_SEP, so the result
	 * ends with a separator: files a and b give "<prefix>a<sep><prefix>b<sep>". A missing
	 * directory throws VelroniaException, with a system property in its message.
	 */
	private String buildClasspath() throws VelroniaException {
		File file;
		if (!(file = new File(StringDecoder.decode(""))).exists())
			throw new VelroniaException(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
		
		
		String []list = file.list( new FilenameFilter() {
			public boolean accept(File file, String name) {
				if (name.endsWith( StringDecoder.decode("")) || name.endsWith(StringDecoder.decode("")))
					return true;
				return false;
			}
		});
		
		StringBuffer sb = new StringBuffer(512);
		for (int i=0; i<list.length; i++) {
			sb.append(StringDecoder.decode("")).append(list[i]).append(TGlob.PATH_SEP);
		}
		System.out.println(StringDecoder.decode("") + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Uses the default locale's short date and time style. Any exception prints a trace and
	 * returns an empty string.
	 */
	private static String formatTimestamp(long ts) {
		try {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
			return df.format(new Date(ts) );
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * The replacement is taken from TGlob.FILE_SEP plus name. An existing target is renamed to a
	 * backup first, and a failed rename at either step returns false.
	 */
	private boolean swapFile(String name) {
		File toBeReplaced = new File(StringDecoder.decode("") + name);
		File replaceWith  = new File(TGlob.FILE_SEP + name);
		if (toBeReplaced.exists()) {

			//
			// The file to be replaced may be deleted or locked
			// Make a backup
			//
			String fname = toBeReplaced.getAbsolutePath();
			// The backup name drops the last 4 characters of the target path and appends a suffix,
			// e.g. "lib/app.xyz" becomes "lib/app" plus that suffix. Any older backup is deleted
			// first so the rename can succeed.
			fname = fname.substring(0, fname.length() - 4) + StringDecoder.decode("");
			File backupFile = new File(fname);
			if (backupFile.exists()) {
				backupFile.delete();			// Ignore the results
			}
			if (!toBeReplaced.renameTo(backupFile)) {
				System.out.println(StringDecoder.decode("") + toBeReplaced.getName());
				return false;
			}
			
			// Move the new file into place
			if (!replaceWith.renameTo(toBeReplaced)) {
				System.out.println(StringDecoder.decode(""));
				return false;
			}
		}
		else {
			// Move the new file into place
			if (!replaceWith.renameTo(toBeReplaced)) {
				System.out.println(StringDecoder.decode(""));
				return false;
			}
		}
		
		// At this point the file has been moved to the right destination
		
		return true;
	}	
	
	private void logError(String s) {
		System.err.println(StringDecoder.decode("") + s);
	}
	
	/**
	 * Picks one of three argument strings according to which of two files exists, with the first
	 * check taking priority. It then runs the JVM with that string without waiting, and exec
	 * failures are only printed.
	 */
	public static void relaunchJvm() {
		File f1;
		String sCmd;
		f1 = new File(StringDecoder.decode(""));
		if (new File(StringDecoder.decode("")).exists())
			sCmd = AppConfig.getInstance().getJvmPath() + " " + StringDecoder.decode("");
		else
			if (f1.exists())
				sCmd = AppConfig.getInstance().getJvmPath() + " " + StringDecoder.decode("");
			else
				sCmd = AppConfig.getInstance().getJvmPath() + " " + StringDecoder.decode("");
			
		try {
			System.out.println(StringDecoder.decode("") + sCmd);
			Runtime.getRuntime().exec(sCmd, null);
		} 
		catch (IOException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
	}
}
