/*
 * Writes entries to the Windows event log by running eventcreate.exe as a child process. A static
 * initializer checks the OS and finds the executable once per class load, first on the search path
 * and then under the windir System32 folder, storing both results in static fields shared by all
 * instances. logError, logInfo and logWarning each pass an event type to logEvent. logEvent
 * returns a negative RC_ code when it cannot run and RC_SUCCESS when the tool exits with 0.
 */
package com.velronia.commons.platform;

import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.ProcessStarter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WindowsEventLog {
	public static final String ET_ERROR = "ERROR";
	public static final String ET_INFORMATION = "INFORMATION";
	public static final String ET_WARNING = "WARNING";
	public static final String LN_APPLICATION = "APPLICATION"; 
	public static final String LN_SYSTEM = "SYSTEM"; 
	/**
	 * Return codes of logEvent; only RC_SUCCESS is positive.
	 */
	public static final int RC_NOT_RUNNING_WINDOWS = -1;
	public static final int RC_EVENTCREATE_NOT_FOUND = -2;
	public static final int RC_UNABLE_TO_EXECUTE = -3;
	public static final int RC_DISABLED = -4;	
	public static final int RC_SUCCESS = 1;

	protected static final String LOG_STR = "WindowsEventLogger";
	public static void main(String[] args) {
		WindowsEventLog we = new WindowsEventLog ();
		we.logEvent ("INFORMATION", 25, "Just testing please");
	}

	/**
	 * Sent to eventcreate as the /so source and the /l log name of every event.
	 */
	protected String appName = "VelroniaApp";
	protected String logName = LN_APPLICATION;
	protected static File executable = null;
	protected static boolean runningOnWindows = false;
	
	static {
		initializeExecPath ();
	}

	/**
	 * On a system other than Windows, executable stays null and logEvent stops at its first check.
	 */
	protected static void initializeExecPath () {
		runningOnWindows = OSInfo.isWindows ();
		
		if (runningOnWindows) {
			executable = TGlob.searchPath("eventcreate.exe"); 
			if (executable == null) {
				// Fallback when eventcreate.exe is not on the search path: for example, a windir
				// of C:\Windows gives C:\Windows\System32\eventcreate.exe, used only if that file
				// exists.
				String windowsDir = System.getenv().get("windir");
				if (windowsDir != null) {
					String path = windowsDir + "\\System32\\eventcreate.exe";
					File candidate = new File (path);
					if (candidate.exists ()) {
						executable = candidate;
					}
				}
			}
			
			if (executable == null) {
				LoggingFW.log (40000, LOG_STR, "Unable to locate eventcreate.exe on the machine.");
			}
		}
	}
	
	/**
	 * A subclass can return false here, making logEvent return RC_DISABLED before any process is
	 * started.
	 */
	public boolean isEnabled () {
		return true;
	}
	
	public int logError (int eventId, String description) {
		return logEvent (ET_ERROR, eventId, description);
	}
	
	/**
	 * The checks run in a fixed order, so a non-Windows machine gets RC_NOT_RUNNING_WINDOWS even
	 * when logging is disabled.
	 */
	protected int logEvent (String type, int eventID, String description) {
		if (!runningOnWindows) {
			return RC_NOT_RUNNING_WINDOWS;
		}
		
		if (executable == null) {
			return RC_EVENTCREATE_NOT_FOUND;
		}
		
		if (!isEnabled ()) {
			return RC_DISABLED;
		}
		
		// The argument list for an error with id 25 reads: exe path, /t ERROR, /l APPLICATION, /so
		// VelroniaApp, /id 25, /d and the description, each as its own element.
		List<String> commands = new ArrayList<String> ();
		commands.add (executable.getAbsolutePath ());
		commands.add ("/t");
		commands.add (type);
		commands.add ("/l");
		commands.add (logName);
		commands.add ("/so");  
		commands.add (appName);
		commands.add ("/id");
		commands.add (""+eventID);
		commands.add ("/d");
		commands.add (description);
		String [] cmdLine = commands.toArray (new String [0]);
		ProcessStarter spawner = new ProcessStarter ();
		
		OutputStream stdout = new ByteArrayOutputStream ();
		OutputStream stderr = new ByteArrayOutputStream ();
		spawner.setCloseOutputStreamBeforeWaiting ();
		int exitCode = spawner.spawnChild (cmdLine, stdout, stderr, null);

		// ByteArrayOutputStream.toString decodes the captured bytes with the platform's default
		// charset.
		String sOut = stdout.toString ();
		String sErr = stderr.toString ();
		
		LoggingFW.log (10000, this, "STDOUT: " + sOut + ", STDERR: " + sErr);
		
		// Only exit code 0 counts as success; any other code is logged at the higher level
		// together with the captured output and mapped to RC_UNABLE_TO_EXECUTE.
		if (exitCode == 0) {
			return RC_SUCCESS;
		} else {
			LoggingFW.log (30000, this, "eventcreate.exe did not return 0. It returned "+exitCode+". Stdout: " + sOut + ", Stderr: " + sErr);
			return RC_UNABLE_TO_EXECUTE;
		}
	}
	
	public int logInfo (int eventId, String description) {
		return logEvent (ET_INFORMATION, eventId, description);
	}
	
	public int logWarning (int eventId, String description) {
		return logEvent (ET_WARNING, eventId, description);
	}
}
