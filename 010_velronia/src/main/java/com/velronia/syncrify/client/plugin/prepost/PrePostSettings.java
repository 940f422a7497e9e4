/*
 * Holds the script path, log file, order and the enabled2 switch on top of the shared plugin info;
 * PrePostPlugin reads them at run time and uses enabled2 to choose between event-time and teardown
 * runs.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.syncrify.client.plugin.PluginInfo;

import java.io.File;

/**
 * 
 * Settings for the pre/post plugin.
 *
 */
public class PrePostSettings extends PluginInfo {

	protected String scriptPath;
	protected String logFile;
	protected int order;
	protected boolean enabled2;

	public void setEnabled2(boolean value) {
		this.enabled2 = value;
	}
	public void setLogFile(String value) {
		this.logFile = value;
	}
	public void setScriptPath(String value) {
		this.scriptPath = value;
	}
	public void setOrder(int value) {
		this.order = value;
	}

	public String getScriptPath() {
		return scriptPath;
	}
	public int getOrder() {
		return order;
	}
	public boolean isEnabled2() {
		return enabled2;
	}
	public String getLogFile() {
		return logFile;
	}

	/**
	 * A null path gives false; otherwise the file must both exist and be executable by this
	 * process.
	 */
	public boolean isScriptExecutable() {
		if (scriptPath==null){
			return false;
		}
		
		File f = new File (scriptPath);
		if (f.exists()==true && f.canExecute()==true){
			return true;
		}
		return false;
	}
}
