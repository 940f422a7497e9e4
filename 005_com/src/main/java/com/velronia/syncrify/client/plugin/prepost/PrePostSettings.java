package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.syncrify.client.plugin.PluginSettings;

import java.io.File;

public class PrePostSettings extends PluginSettings {

	protected String scriptPath; 
	protected boolean postScript;
	protected String logPath;
	protected int direction;

	/** The program that runs the script, and the arguments the script gets; empty when the script runs itself */
	protected String shell = "";
	protected String arguments = "";

	
	/** 
	 * Called by the dialog
	 * 
	 * @param newVal
	 */
	public void setDirection(int newVal) {
		this.direction = newVal;
	}
	
	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	/** 
	 * Returns true if script path exists and is executable; false otherwise.
	 * 
	 */
	public boolean isScriptExecutable() {

		if ( this.scriptPath == null ) {
			return false;
		}

		File f;				// script file, must physically exist
		
		if ( (f = new File( this.scriptPath) ).exists() == true && f.canExecute() ) {
			return true;
		}
		
		return false;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public void setPostScript(boolean b) {
		postScript = b;
	}

	public boolean isPostScript() {
		return postScript;
	}
	
	public String getScriptPath() {
		return scriptPath;
	}

	public int getDirection() {
		return direction;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setShell(String shell) {
		this.shell = shell == null ? "" : shell;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments == null ? "" : arguments;
	}

	/** @return the command that runs the script: its shell, the script and its arguments */
	public String getCommandLine() {
		if (scriptPath == null) {
			return null;
		}
		return (shell.isEmpty() ? "" : shell + " ") + scriptPath + (arguments.isEmpty() ? "" : " " + arguments);
	}
}
