package com.velronia.syncrify.util.firewall;

import com.velronia.commons.util.config.ConfigFile;

/**
 * Status object returned by the execution of each PowerShell script.
 * It lets FirewallPortManager know the exit code of the script and the
 * output it produced.
 *
 */
public class ScriptResult {
 	private int exitCode;
 	private ConfigFile output = null;
 
 	/**
	 * @return the exit code of the command e.g -1, 1, 0 etc.
	 */
	public int getExitCode() {
		return exitCode;
	}

	/**
	 * Set the configuration file
	 */
	public void setOutput(ConfigFile output) {
		this.output = output;
	}

	public ScriptResult(int exitCode, ConfigFile output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/**
	 * Get the configuration file
	 */
	public ConfigFile getOutput() {
		return output;
	}

	/**
	 * Set the status code
	 */
	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public ScriptResult(int exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * Returns the content read from the Standard output from the script execution
	 */
	@Override
	public String toString() {
		if (output == null) {
			return unnamed.G.L("");
		}
		return output.printDocument();
	}

}
