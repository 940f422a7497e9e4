package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Zipper;
import com.velronia.xeams.config.AppConfig;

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
 * Separate process that copies patches from the patches directory into lib and webfront, then
 * launches the server.
 */
public class EngineStarter {
	
	public static boolean 		restarting				= false;
	public static boolean		shutdownInProgress		= false;
	
	public static String		requestIP				= "unknown";

	/**
	 * 
	 * Converts long time to formatted date time.
	 *
	 */
	private static String formatDate(long timeValue) {
		try	 {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(timeValue));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}	
	}
	
	public static void main(String[] args) {

		// Output goes to log files unless -Dnoredir is set to something other than "false".
		if (System.getProperty("noredir", "false").equals("false")) {
			redirectStandardOutputs();
		}
		
		// Load up restart.properties into the system properties
		File propFile = new File(AppConfig.getConfigPath() + "restart.properties");
		try {
			if (propFile.exists()) {
				FileInputStream fis = new FileInputStream(AppConfig.getConfigPath() + "restart.properties");
				// restart.properties is loaded into the system properties before
				// xeams.restart.sleep.time is read, so the file can set that delay.
				System.getProperties().load(fis);
				fis.close();
			}
		} catch (Exception e) {
			System.err.println("Unable to apply setting from restart.properties" + e.getMessage());
		}
		
		// Waits for the previous process to exit, so its jars can be renamed.
		try {Thread.sleep(5000);} catch (InterruptedException ie) {}
		
		System.out.println("Starting patch work... ");

		if (System.getProperty("xeams.restart.sleep.time")!= null) {
			try {
				// A non-numeric value is logged and no extra sleep happens.
				int		sleepTime	=	Integer.parseInt(System.getProperty("xeams.restart.sleep.time"));
				System.out.println("Sleeping for " + sleepTime + " milliseconds");
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				System.err.println("Unable to sleep: " + e.getMessage());
			}
		}
		
		try {
			EngineStarter es = new EngineStarter();
			es.startRulesEngine();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Error: " + e.getMessage());
		}
		
		try {Thread.sleep(10000);} catch (InterruptedException ie) {}
		System.out.println("Engine Starter terminating");
		// The redirected streams are buffered without autoflush, and System.exit does not flush
		// them.
		System.out.flush();
		System.err.flush();
		// The exit status is 0 even when the engine could not be started.
		System.exit(0);
	}
	

	/**
	 * Redirects standard output and error to the log files in the logs directory.
	 */
	private static void redirectStandardOutputs() {
		PrintStream		stdout, stderr;

		try {
			// Paths are relative to the working directory and opened in append mode. If logs is
			// missing, the exception is caught and output stays on the console.
			stdout		=	new PrintStream(new BufferedOutputStream(new FileOutputStream("logs/starterOut.log", true)));
			stderr		=	new PrintStream(new BufferedOutputStream(new FileOutputStream("logs/starterErr.log", true)));
			System.setErr(stderr);
			System.setOut(stdout);
			System.out.println("------------- New Session ------------- " + formatDate(System.currentTimeMillis()));
		} catch (IOException ex) {
			System.out.println("Could not set the output file");
		}

	}
	
	/**************************************************************************************************************************************
	 * 
	 * Spawns another Engine Starter based on whether there is a ControlPanel.jar or Patcher.jar found inside patches directory
	 * 
	 */
	public static void spawnEngineStarter() {
	
		File		cpJar		=	new File("patches/ControlPanel.jar");
		File		patcher		=	new File("patches/Patcher.jar");

		String cmdLine;
		
		// Patcher.jar is preferred, then ControlPanel.jar
		
		if (patcher.exists()) {
			// Patcher.jar wins over ControlPanel.jar, and cp/ControlPanel.jar is the fallback.
			// exec splits this string on whitespace, so the JVM path must not contain spaces. The
			// doubled space is harmless.
			cmdLine	= AppConfig.getInstance().getJvmPath() + " " +  " -cp patches/Patcher.jar com.velronia.xeams.util.EngineStarter";
		} else if (cpJar.exists()){
			cmdLine	= AppConfig.getInstance().getJvmPath() + " " +  " -cp patches/ControlPanel.jar com.velronia.xeams.util.EngineStarter";
		} else {
			cmdLine	= AppConfig.getInstance().getJvmPath() + " " +  " -cp cp/ControlPanel.jar com.velronia.xeams.util.EngineStarter";
		}


		try {
			System.out.println("Command line = " + cmdLine);   
			// The child is not waited for, and its output streams are not read.
			Runtime.getRuntime().exec(cmdLine, null);
		} catch (IOException ex) {
			System.err.println("Could not spawn Engine Starter. " + ex.getMessage());
		}

	}

	/**************************************************************************************************************************************
	 * 
	 * Spawns a temporary Xeams process (XeamsTempStarter) from lib/Xeams.jar. Does nothing if lib/Xeams.jar is missing.
	 * 
	 * @param paramCode -  an integer passed to the TempStarter as its argument
	 * 
	 */
	public static void spawnEngineStarterWithXeamsJar(int paramCode) {
	
		File		xeamsJar		=	new File("lib/Xeams.jar");
		String 		cmdLine;
		
		if (xeamsJar.exists()) {
			// paramCode is passed as the only program argument.
			cmdLine	= AppConfig.getInstance().getJvmPath() + " " +  " -cp lib/Xeams.jar com.velronia.xeams.util.XeamsTempStarter " + paramCode;
		} else {
			return;
		}

		try {
			System.out.println("Command line = " + cmdLine);   
			Runtime.getRuntime().exec(cmdLine, null);
		} catch (IOException ex) {
			System.err.println("Could not spawn Engine Starter. " + ex.getMessage());
		}

	}

	/**
	 * 
	 * Patches files in the patching directory. Jars are moved to lib (backing up the old ones), webfront.zip is extracted.
	 * Returns true on success or false otherwise
	 *
	 */
	private boolean applyPatch() {
		
		// 1. See if the patch directory exists
		
		File patchDir  = new File("patches");
		
		if (!patchDir.exists()) {
			boolean success = patchDir.mkdir();
			
			if (!success) {
				return false;  // Can't make the patchDir
			}
		}
		
		// 2. Any files? Only look for files that ends with .jar, .zip extension
		String list[] = patchDir.list(new FilenameFilter() {
			public boolean accept(File dir, String fileName){
				// Don't accept the control panel or patcher files
				if (fileName.toLowerCase().startsWith("controlpanel")) {
					return false;
				}
				if (fileName.toLowerCase().startsWith("patcher")) {
					return false;
				}
				if (!fileName.endsWith(".jar") && !fileName.endsWith(".zip")) {
					return false;
				}
				return true;
			}
		});
		
		// list is null only when patches is not a readable directory. An empty directory gives an
		// empty array, which also ends in true.
		if (list == null) {
			System.out.println("No files found that requires patching");
			return true;
		}
		
		System.out.println("Total file count in the patches directory is " + list.length);
		
		boolean success	 = true;
		
		for (int i = 0 ; i < list.length ; i++) {
			
			String fileName = list[i];
			
			if (fileName.endsWith(".jar")) {  // Patch jars
								
				System.out.println("Patching " + fileName);
				
				// 3. Backup the jar in lib and move the new one from the patches directory
				boolean result = patchJarFiles(fileName);
				
				if (result == false) {
					success	 = false;  // keep processing the little bit of patches we can apply
					System.out.println("Unable to patch " + fileName);
				} else {
					System.out.println("Successfully patched " + fileName);
				}
			} else if (fileName.equalsIgnoreCase("webfront.zip")) {
				boolean result = patchWebFront(fileName);
				
				if (result == false) {
					success	 = false;  // keep processing the little bit of patches we can apply
					System.out.println("Unable to patch " + fileName);
				} else {
					System.out.println("Successfully patched " + fileName);
				}
			}
		}
		
		// Each failure is reported per file, and one failure makes the caller retry the whole
		// pass.
		if (success == false) {			
			
			showError("Unable to apply the new patches to Rules engine. Try stopping\n" + 
					  "the engine manually, wait a few seconds and then start again");
			
			return false;
		} else 
			return true;
	}
	
	/**
	 * Returns the String representation of the class build path, which is nothing but the all the jar file names from the lib directory
	 *
	 */
	private String buildClassPath() throws VelroniaException {
		
		StringBuffer 	buffer 	= 	new StringBuffer(512);
		String 			JARS[];
		
		File dir = new File("lib");

		// Does the library directory exist?

		if (!dir.exists()) {
			String msg = "lib directory not found. Cannot start the Rules Engine. Current directory is " + System.getProperty("user.dir"); 
			throw new VelroniaException(msg); // Quit. Nothing to do
		}

		// Load up the list of files
		
		JARS = dir.list(new FilenameFilter() {
			public boolean accept(File f, String name){
				// File.list gives no fixed order, so the jar order in the class path can vary
				// between runs.
				if (name.endsWith(".jar") || name.endsWith(".zip")) {
					return true;
				} else {
					return false;
				}
			}
		});

		for (int i = 0 ; i < JARS.length ; i++) {
			// Every entry, the last one included, is followed by the separator.
			buffer.append("lib/").append(JARS[i]).append(TGlob.PATH_SEP);
		}
		
		System.out.println("Class path for Rules Engine = " + buffer.toString());
		
		return buffer.toString();
	}

	/**
	 * 
	 * Patches the jar files. Assumes, the new versions of the jars are located in the patches directory
	 * while the old versions are in the lib directory. This method uses renameTo
	 * to backup the old jar and moves the new file from patches directory -> lib
	 * 
	 * @param fileName - the file name of the jar that is to be patched.
	 * @return true on success, false otherwise
	 */
	private boolean patchJarFiles(String fileName) {
		
		// Backup the file (if it exists in the lib)
		File oldFile = new File("lib/" + fileName);
		File newFile = new File("patches" + TGlob.FILE_SEP +  fileName);
		
		boolean retValue =  true;
		
		if (oldFile.exists()) {
			// If we can't backup the original the jar, we are stuck!
			
			String		oldFileName		=	oldFile.getAbsolutePath();
			// Drops the last 4 characters. For example, /x/lib/mail.jar is backed up as
			// /x/lib/mail.bak.
			String		backupFileName	=	oldFileName.substring(0, oldFileName.length() - 4) + ".bak";
			File		backupFile		=	new File(backupFileName); 
			
			// Only one backup per jar is kept, and an older one is replaced.
			if (backupFile.exists()) {
				backupFile.delete();
			}
			
			// 1. Backup the old one first. 
			if (oldFile.renameTo(backupFile)) {
				// If this rename fails after the backup succeeded, the jar exists only under its
				// .bak name.
				if (!newFile.renameTo(oldFile)) {
					System.out.println("Unable to copy file from the patches directory to lib");
					retValue = false;
				}
			} else {
				System.out.println("Unable to backup the original jar file " + oldFile.getName());
				retValue = false;
			}
		} else { // Doesn't exist in the lib directory, copy the one from patch, to lib directory
			if (!newFile.renameTo(oldFile)) {
				System.out.println("Unable to copy file from the patches directory to lib");
				retValue = false;
			}
		}
		
		return retValue;
	}

	/**
	 * Patches up the webfront directory.
	 *
	 * @param fileName - the name of the zip file in the patches directory
	 * @return true if files were extracted, false otherwise
	 */
	private boolean patchWebFront(String fileName) {

		try {

			// Step 1. Get the file from the Patches directory

			File webfrontFile = new File("patches" + TGlob.FILE_SEP + fileName);

			if ( !webfrontFile.exists()) {
				return false;
			}

			// Step 2. Extract the new version of the WebFront

			int fileCount = Zipper.extractZipFile(webfrontFile.getAbsolutePath(), "");

			// Remove image folders other than the current image path
			File webFrontImageDir = new File(System.getProperty("user.dir") + File.separator + "webfront" + File.separator + "webapps" + File.separator + 
					SMFrontResourceHandler.getInstance().getResourceValue("webapp") + File.separator);

			if ( webFrontImageDir.exists())
			{
				// listFiles is called only for its filter's side effects, and the returned array
				// is discarded. Directories starting with "images", other than the current image
				// path, are emptied and removed. "/images2/" compares as "images2".
				webFrontImageDir.listFiles(new FilenameFilter()
				{
					public boolean accept(File f, String name)
					{
						if( !name.equals( SMFrontResourceHandler.getInstance().getImagePath().replace('/',' ').trim() ) )
						{
							File temp = new File(System.getProperty("user.dir")
									+ File.separator + "webfront" + File.separator + "webapps"
									+ File.separator
									+ SMFrontResourceHandler.getInstance().getResourceValue("webapp")
									+ File.separator + name + File.separator );

							if( !temp.isDirectory() || !name.startsWith("images") )
							{
								return true;
							}
							else
							{
								// Only files are deleted, so a subdirectory keeps temp from being
								// removed by the delete below.
								File[] files = temp.listFiles();

								for( int i = 0; i < files.length; i++ )
								{
									files[i].delete();
								}

								temp.delete();
								return false;
							}
						}
						return true;
					}
				});
			}
			
			// The zip is removed only when something was extracted, so a failed update stays for
			// the next run.
			if (fileCount > 0) {
				webfrontFile.delete();
				return true;
			} else {
				return false;
			}

		} catch (VelroniaException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private void showError(String msg) {
		System.err.println("ERROR: " + msg);
	}
	
	/**
	 * Launches Xeams service from in a separate process.
	 */

	private int spawnXeams(boolean isNTService, String cmdLine) {

		try {

			StreamPumper 	errorGobbler = null;// For gobbling stream

			Process 		proc;

			System.out.println("Executing: " + cmdLine );

			proc = Runtime.getRuntime().exec(cmdLine, null);

			// Both streams are drained on their own threads, so the child does not stall on a full
			// pipe.
			errorGobbler = new StreamPumper(proc.getErrorStream(), "ERROR: ");
			StreamPumper outputGobbler = new StreamPumper(proc.getInputStream(), "");

			errorGobbler.start();// Start gobbling
			outputGobbler.start();// Start gobbling

			// Only service mode waits and returns the real exit code. Otherwise, and after an
			// interrupt or IOException, 0 is returned.
			if (isNTService) {
				// Wait for the server to terminate

				try {
					int exitCode= proc.waitFor();
					System.out.println("Exit code = " + exitCode);
					return exitCode;
				} catch (InterruptedException ex) {
					System.out.println("Unable to wait for spawned Xeams. " + ex.getMessage());
				}
			} else {
				// Else, just wait for 5 seconds and exit
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ie) {}
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return 0;

	}

	/**
	 * Applies the patches and launches the rules engine.
	 * 
	 * @return false if the patches or the class path could not be prepared, true otherwise
	 */
	public boolean startRulesEngine() {
		
		boolean patchApplied = false;
		boolean isNTService  = false;

		System.out.println("Current working directory = " + System.getProperty("user.dir"));
		
		// Up to 4 patch passes run 5 seconds apart. A failed last pass still waits before giving
		// up.
		for (int i = 0 ; i < 4 ; i++) {
			if (applyPatch()) {
				patchApplied = true;
				break;
			}
			
			// Couldn't apply patch. Maybe because, Xeams is not dead yet. Let it sleep for another 5 sec
			try {Thread.sleep(5000);} catch (InterruptedException ie) {}
		}
		
		if (!patchApplied) {
			System.err.println("Could not apply patches. Will exit");
			return false;
		}
		
			
		String		cp	= "";
		
		try {
			cp = buildClassPath();
		} catch (VelroniaException ex) {
			showError(ex.getMessage());
			return false;
		}
		

		/*****************************************************************************************************************************************************
		 * 
		 * Launch the rules engine
		 * 
		 */
		String		cmdLine	= AppConfig.getInstance().getJvmPath() + " " + AppConfig.getInstance().getVmParams() + " -cp " + cp + " com.velronia.xeams.ServerStarter";
		
		// A service command longer than 3 characters replaces the whole command line, and the
		// class path built above is then unused.
		if (AppConfig.getInstance().getNtServiceCommand().length() > 3) {
			cmdLine		=	AppConfig.getInstance().getNtServiceCommand();
			isNTService	=	true;
		}


		int		maxAttempts		=	10;
		
		// Relaunches happen only on a non-zero code, which only service mode can produce. There
		// are at most 10 launches with 15 seconds between them.
		for (int i = 1 ; i <= maxAttempts ; i++) {

			int		retVal		=	spawnXeams(isNTService, cmdLine);
	
			
			if (retVal == 0) {
				break;  // Launched successfully
			}
			
			// Try again
			try {
				System.out.println("Will attempt to restart Xeams Service in about 15 seconds. Last exit code: " + retVal);
				Thread.sleep(15000);
				
				if (i == maxAttempts) {
					System.out.println("Unsuccessfully made " + maxAttempts + " to start Xeams. Giving up." );
				} else {
					System.out.println("Attempting to restart now. Attempt # " + (i + 1));
				}
	
			} catch (InterruptedException ie) {};
			
		} // End for
		// Returns true even after all launch attempts failed.
		return true;
	}

}
