package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;

/**
 * Allows executing PowerShell command on Windows systems.
 */

public class PowerShellExecutor {

	private static final String LOG_STR = "PowerShellExecutor";
	private static PowerShellExecutor singleton = null; 

	/**
	 * Returns an instance of this class. 
	 * @return instance of this class
	 */
	public static PowerShellExecutor getInstance(){

		// The instance is created on the first call.
		if (singleton == null){
			singleton = new PowerShellExecutor(); 
		}

		return singleton;
	}

	private File path2PS = null; 

	/**
	 * Private constructor allows singleton restrction on this class. 
	 */
	private PowerShellExecutor(){
	}

	/**
	 * Execute the specified powershell script.
	 * @param scriptName  the script to run
	 * @param stdoutString this buffer collects standard out information 
	 * @param stderrString this buffer collects standard error information
	 * @param xmlOutput If true, PowerShell is asked to produce XML output. 
	 * @return The exit code
	 */
	public int executeScript(String scriptName, StringBuffer stdoutString, StringBuffer stderrString, boolean xmlOutput) {
		
		// Nothing runs and 0 is returned; the reason appears only in stderrString.
		if (scriptName == null || scriptName.length() == 0){
			stderrString.append("Script path is either null or empty. Cannot run.");
			return 0;
		}

		// The path is looked up once and cached, even when it does not exist.
		if (path2PS == null)
			getPathToPS();

		ProcessStarter spawner = new ProcessStarter();

		// '|' is the separator handed to TokenHolder, so the XML switch starts with one to follow
		// the executable path.
		String xmlParam = xmlOutput ? "|-OutputFormat|XML" : ""; 
		// -File comes last because PowerShell treats everything after it as the script path and
		// its arguments.
		String fullPath = path2PS.getAbsolutePath() + xmlParam + "|-ExecutionPolicy|ByPass|-File|" + scriptName; 

		// Build path and arguments
		TokenHolder tokens = new TokenHolder(fullPath, "|");

		// Convert to array to run 
		String[] cmdLine = tokens.getAsStringArray(true);

		// Run the commands 
		OutputStream stdout = new ByteArrayOutputStream();
		OutputStream stderr = new ByteArrayOutputStream();

		LoggingFW.log(10000, LOG_STR,  "About to run: " + scriptName);
		
		spawner.setCloseOutputStreamBeforeWaiting();
		int exitCode = spawner.spawnChild(cmdLine, stdout, stderr, null);

		LoggingFW.log(10000, LOG_STR,  "Exit code for: " + scriptName + " is " + exitCode);
		
		// ByteArrayOutputStream.toString decodes with the platform default charset.
		stdoutString.append(stdout.toString());
		stderrString.append(stderr.toString());
		
		return exitCode; 
	}

	/**
	 * Locates powershell.exe below the Windows directory. 
	 */
	private void getPathToPS(){ 


		Map<String, String> env = System.getenv(); 
		String windowsDir = env.get("windir"); 

		// A nonexistent file is stored when windir is unset. That keeps path2PS non-null, so
		// isSupported reports false without another lookup.
		if (windowsDir == null){
			// Not running on a regular Windows installation. 
			path2PS = new File("SomeInvalidPath.notfound");
			return;
		}

		String path =  windowsDir + "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";
		path2PS = new File(path);
		
	}

	/**
	 * This method verifies whether it is possible to run PowerShell scripts on this system. 
	 * @return <code>true</code> if supported
	 */
	public boolean isSupported(){

		// Maybe some Windows machines are missing PowerShell. 
		// So the routines must fail in case PowerShell is not there. 

		if (!OSInfo.isWindows())
			return false;

		// Reuses the cached path once it has been looked up.
		if (path2PS == null)
			getPathToPS();

		return path2PS.exists();
	}

}
