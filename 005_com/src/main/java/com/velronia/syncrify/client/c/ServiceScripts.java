/*
 * Builds the command that stops or starts the service. It returns the absolute path of the script
 * named by a JVM property when that file exists. Otherwise it returns the default service script
 * plus one extra argument, or null when neither file exists.
 */
package com.velronia.syncrify.client.c;

import static unnamed.StringDecoder.xorDecode;

import java.io.File;

public class ServiceScripts {
	
	// List of properties that should be set in the JVM before loading client. These parameters can be used to specify
	// custom start and stop service commands.
	private static final String STOP_SCRIPT_KEY = "service.stop.script";
	private static final String START_SCRIPT_KEY = "service.start.script";
	
	public String[] getStopCommand() {
		File stopCmdFile = null;
		
		// A property that names a missing file falls through to the default script instead of
		// failing.
		if (System.getProperty(STOP_SCRIPT_KEY) != null) {
			stopCmdFile = new File(System.getProperty(STOP_SCRIPT_KEY));
			if (stopCmdFile.exists()) {
				return new String[] {stopCmdFile.getAbsolutePath()};
			}
		}
		
		stopCmdFile = serviceScriptFile();
		if (stopCmdFile.exists()) {
			return new String[] {stopCmdFile.getAbsolutePath(), xorDecode("")};
		}
		
		return null;
	}
	
	public String[] getStartCommand() {
		File startCmdFile = null;
		
		if (System.getProperty(START_SCRIPT_KEY) != null) {
			startCmdFile = new File(System.getProperty(START_SCRIPT_KEY));
			if (startCmdFile.exists()) {
				return new String[] {startCmdFile.getAbsolutePath()};
			}
		}
		
		startCmdFile = serviceScriptFile();
		if (startCmdFile.exists()) {
			return new String[] {startCmdFile.getAbsolutePath(), xorDecode("")};
		}
		
		return null;
	}
	
	private File serviceScriptFile () {
		// The default script path comes from a system property, with a fallback when that property
		// is unset.
		return new File (System.getProperty(xorDecode(""), xorDecode("")));
	}
	
}
