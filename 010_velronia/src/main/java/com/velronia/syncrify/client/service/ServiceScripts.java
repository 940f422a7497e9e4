package com.velronia.syncrify.client.service;

import java.io.File;

import unnamed.StringDecoder;

public class ServiceScripts {

	private static final String STOP_SCRIPT_PROPERTY = "service.stop.script";
	private static final String START_SCRIPT_PROPERTY = "service.start.script";

	/**
	 * Returns the command that stops the service: the script named by the system property
	 * if that file exists, otherwise the default script with its argument, or null when
	 * neither exists.
	 */
	public String[] getStopScript() {
		File scriptFile;
		if (System.getProperty(STOP_SCRIPT_PROPERTY) != null) {
			scriptFile = new File(System.getProperty(STOP_SCRIPT_PROPERTY));
			if (scriptFile.exists()) {
				return new String[] {scriptFile.getAbsolutePath()};
			}
		}
		scriptFile = getScriptFile();
		if (scriptFile.exists()) {
			return new String[] {scriptFile.getAbsolutePath(), StringDecoder.decode("")};
		}
		return null;
	}
	
	private File getScriptFile() {
		String scriptPath = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		return new File(scriptPath);
	}

	/**
	 * Returns the command that starts the service: the script named by the system property
	 * if that file exists, otherwise the default script with its argument, or null when
	 * neither exists.
	 */
	public String[] getStartScript() {
		File scriptFile = null;
		if (System.getProperty(START_SCRIPT_PROPERTY) != null) {
			scriptFile = new File(System.getProperty(START_SCRIPT_PROPERTY));
			if (scriptFile.exists()) {
				return new String[] {scriptFile.getAbsolutePath()};
			}
		}
		scriptFile = getScriptFile();
		if (scriptFile.exists()) {
			return new String[] {scriptFile.getAbsolutePath(), StringDecoder.decode("")};
		}
		return null;
	}

}
