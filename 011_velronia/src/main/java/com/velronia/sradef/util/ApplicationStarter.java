/*
 * Applies any pending patch and then launches the main application as a separate JVM process. main
 * optionally redirects standard output and error to log files and calls startMainApplication. That
 * method retries applyPatch, builds a class path from lib, and executes either the BootLoader
 * command or a configured NT service command. applyPatch runs patches/step2.xml through AntWorker
 * with this object as the BuildListener, so every Ant event is printed to the current standard
 * output. spawnApplicationStarter starts a fresh JVM running this same class from the patches
 * jars.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.AntWorker;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.sradef.backup.StreamGobbler;
import com.velronia.sradef.config.AppConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * This class first makes sure that the patch if available is applied. Then it starts the main
 * application that is 'Radar Engineering Web Server'
 */
public class ApplicationStarter implements BuildListener {

	// A static flag that indicates if application is going to restart
	public static boolean restarting = false;
	
	public static boolean shutdownInProgress=false;
	
	public static String requestIP = "unknown";
	
	/**
	 * Kept as fields so main can flush these buffered streams before System.exit; unflushed log
	 * lines would otherwise be lost.
	 */
	private static PrintStream stdout;
	private static PrintStream stderr;
	
	/**
	 * Apply the patch if one is available
	 */
	private boolean applyPatch() {
		System.out.println("Applying the patch...");
		File step2File = new File("patches/step2.xml");
		// A missing step2.xml counts as success, so when no patch is pending the retry loop in
		// startMainApplication ends on its first attempt.
		if( !step2File.exists() ) return true;
		
		AntWorker worker = new AntWorker();
		try {
			System.out.println("About to run ANT tasks");
			worker.work("patches/step2.xml", this, null);
			return true;
		} catch (Exception ex) {
			System.err.println("Application starter is unable to run step2.xml file. " + ex.getMessage());
			// Returning false makes startMainApplication sleep 5 seconds and try again.
			return false;
		}

	}
	
	/**
	 * Build the class path from the jar and zip files in the lib directory
	 * @return
	 * @throws VelroniaException
	 */
	private String buildClassPath() throws VelroniaException {
		File libDir = new File("lib");
		// Resolved against the working directory, as are every other relative path in this class.
		if( !libDir.exists() ) {
			throw new VelroniaException("lib directory not found. Cannot start the application. Current directory is " + System.getProperty("user.dir"));
		}
		
		/**
		 * Anonymous class definition for listing relevant files
		 */
		String list[] = libDir.list(new FilenameFilter() {
			public boolean accept(File f, String name) {
				if( name.endsWith(".jar") || name.endsWith(".zip")) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		StringBuffer buffer = new StringBuffer(512);
		// Every entry is prefixed with lib/ and followed by TGlob.PATH_SEP, so the result ends
		// with a separator; a.jar and b.zip give "lib/a.jar", separator, "lib/b.zip", separator.
		for(int i=0; i<list.length; i++ ) {
			buffer.append("lib/").append(list[i]).append(TGlob.PATH_SEP);
		}
		System.out.println("Class path for main application = " + buffer.toString() );
		return buffer.toString();
	}
	
	public static void main(String[] args) {
		final boolean redirOccurred;
		
		// Only an exact first argument "NoRedir" keeps output on the console; any other argument,
		// or none, redirects.
		if( args.length > 0 && args[0].equals("NoRedir") ) {
			System.out.println("Upon user's request, no redirection will occur");
			redirOccurred = false;
		} else {
			redirectStandardOutputs();
			redirOccurred = true;
		}
		
		/**
		 * Introduce a 5 seconds delay
		 */
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) { }
		
		/**
		 * Log the true start of the application
		 */
		System.err.println("----------------- Error log start - " + TGlob.formatDate(System.currentTimeMillis()) + " -----------------");
		// Printed after redirection, so when redirection succeeds these header lines start each
		// log file.
		System.out.println("----------------- Output log start - " + TGlob.formatDate(System.currentTimeMillis()) + " -----------------");
		
		ApplicationStarter es = new ApplicationStarter();
		es.startMainApplication();
		
		// Anything missed above
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {	}

		System.out.println("Application Starter terminating");
		// Flushing is only attempted when redirection was requested, and each stream is
		// null-checked because redirectStandardOutputs may have failed part way.
		if( redirOccurred ) {
			if( stderr != null ) {
				stderr.flush();
			}
			if( stdout != null ) {
				stdout.flush();
			}
		}
		System.exit(0);
	}
	
	/**
	 * Redirect standard output and error streams
	 */
	private static void redirectStandardOutputs() {
		try {
			// The logs folder must already exist; if a file cannot be opened, the IOException is
			// caught and output stays on the console.
			stdout = new PrintStream(new BufferedOutputStream(new FileOutputStream("logs/starterOut.log")));
			stderr = new PrintStream(new BufferedOutputStream(new FileOutputStream("logs/starterErr.log")));
			System.setErr(stderr);
			System.setOut(stdout);
		} catch (IOException ex) {
			System.out.println("Could not set the output file");
		}
		
	}
	
	/**
	 * Show error
	 * @param msg
	 */
	private void showError(String msg) {
		System.err.println(msg);
	}
	
	/**
	 * Spawn a new application starter process
	 */
	public static void spawnApplicationStarter() {
		// The new starter runs only from patches/AppLauncher.jar and the two Ant jars, not from
		// the jars in lib.
		File cpJar = new File("patches/AppLauncher.jar");
		if( !cpJar.exists() ) {
			System.out.println("patches/AppLauncher.jar file was not found. Cannot start the application.");
			return;
		}
		String cmdLine = AppConfig.getInstance().getStringValue("jvmPath") +
				" " + " -cp patches/AppLauncher.jar" + TGlob.PATH_SEP + "patches/ant.jar" + TGlob.PATH_SEP + "patches/ant-launcher.jar " +
				" com.velronia.sradef.util.ApplicationStarter";
		
		try {
			System.out.println("Command line = " + cmdLine);
			// The spawned process is neither waited on nor has its streams read; this method
			// returns as soon as exec returns.
			Runtime.getRuntime().exec(cmdLine, null);
		} catch( IOException ex ) {
			System.err.println("Could not spawn Engine Starter. " + ex.getMessage());
		}		

	}
	
	/**
	 * Start the new copy of the application
	 */
	public boolean startMainApplication() {

		Process proc;
		boolean patchApplied = false;
		boolean isNTService = false; 
		System.out.println("Current working directory = " + System.getProperty("user.dir"));

		// Up to four attempts, 5 seconds apart. If the first two fail and the third succeeds, the
		// message reports attempt number 3. After four failures the method returns false without
		// launching anything.
		for(int i=0; i<4; i++) { // Make 4 attempts to apply the patch
			if( this.applyPatch() ) {
				patchApplied = true;
				System.out.println("Patch applied successfully in attempt number " + (i+1));
				break;
			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ie) { /**Nothing to handle**/ }
			}
		}
		
		if( !patchApplied ) {
			showError("Could not apply patches. Will exit");
			return false;
		}


		String cp;
		try {
			cp = buildClassPath();
		} catch (VelroniaException ex2) {
			showError( ex2.getMessage());
			return false;
		}
	
		// With jvmPath "java" and vmParams "-Xmx512m" the command becomes "java -Xmx512m -cp
		// <class path> com.velronia.sradef.BootLoader".
		String cmdLine = AppConfig.getInstance().getStringValue("jvmPath") +
		" " + AppConfig.getInstance().getStringValue("vmParams") +
		" -cp " + cp + " com.velronia.sradef.BootLoader";
				
		// Override the above if NT service is to be started
		if( AppConfig.getInstance().getStringValue("ntServiceCommand").length() > 3 ) {
			// A configured command longer than three characters replaces the whole line, so the
			// computed class path and vmParams are then not used.
			cmdLine = AppConfig.getInstance().getStringValue("ntServiceCommand");
			isNTService = true;
		}
			
		try {
			System.out.println("Executing: " + cmdLine);
			proc = Runtime.getRuntime().exec(cmdLine, null);
			// Both child output streams are read by separate gobblers, tagged "ERROR: " and with
			// no prefix, so the child is not stalled by an unread pipe.
			StreamGobbler errorGobbler = new  StreamGobbler(proc.getErrorStream(), "ERROR: ");
			StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "");
			
			// Kick them off
			errorGobbler.start();
			outputGobbler.start();
			
			// A service command is waited on until it exits and its exit code is printed; a normal
			// launch is given only 5 seconds before this method returns.
			if( isNTService ) {
				try {
					int exitCode = proc.waitFor();
					System.out.println("Exit code = " + exitCode);
				} catch (InterruptedException e) {  /**...nothing to do**/  }
				
			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {  }
			}

		} catch (IOException ioe) {
			showError("Error: Unable to start main application. " + ioe.getMessage());
		}
		// Returns true even when exec throws; only patch or class path failures produce false.
		return true;		
	}
	
	
	/* (non-Javadoc)
	 * @see org.apache.tools.ant.BuildListener#buildFinished(org.apache.tools.ant.BuildEvent)
	 */
	public void buildFinished(BuildEvent event) {
		// These BuildListener callbacks are invoked by Ant while step2.xml runs. Build events
		// print their messages, target and task events print names, and messageLogged prints each
		// logged message.
		System.out.println("Build finished - " + event.getMessage());		

	}

	/* (non-Javadoc)
	 * @see org.apache.tools.ant.BuildListener#buildStarted(org.apache.tools.ant.BuildEvent)
	 */
	public void buildStarted(BuildEvent event) {
		System.out.println("Build started - " + event.getMessage());
	}

	/* (non-Javadoc)
	 * @see org.apache.tools.ant.BuildListener#messageLogged(org.apache.tools.ant.BuildEvent)
	 */
	public void messageLogged(BuildEvent event) {
		System.out.println("ANT message - " + event.getMessage());
	}

	/* (non-Javadoc)
	 * @see org.apache.tools.ant.BuildListener#targetFinished(org.apache.tools.ant.BuildEvent)
	 */
	public void targetFinished(BuildEvent event) {
		System.out.println("Target finished - " + event.getTarget().getName());
	}

	/* (non-Javadoc)
	 * @see org.apache.tools.ant.BuildListener#targetStarted(org.apache.tools.ant.BuildEvent)
	 */
	public void targetStarted(BuildEvent event) {
		System.out.println("Target started - " + event.getTarget().getName());
	}

	/* (non-Javadoc)
	 * @see org.apache.tools.ant.BuildListener#taskFinished(org.apache.tools.ant.BuildEvent)
	 */
	public void taskFinished(BuildEvent event) {
		System.out.println("Task finished - " + event.getTask().getTaskName());
	}

	/* (non-Javadoc)
	 * @see org.apache.tools.ant.BuildListener#taskStarted(org.apache.tools.ant.BuildEvent)
	 */
	public void taskStarted(BuildEvent event) {
		System.out.println("Task started - " + event.getTask().getTaskName());		
	}

}
