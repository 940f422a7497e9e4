package com.velronia.wefmanager.util.firewall;

import com.velronia.commons.util.xml.XmlConfig;

/** Class to represent the exit value and the xml output by the firewall script
 */
public class FirewallResult {
	
    /** The xml output of the firewall script
     */

	private XmlConfig output = null;
	
	private int exitCode = 0;
	
	public FirewallResult(int exitCode) {
		this.exitCode = exitCode;
	}
	
	public FirewallResult(int exitCode, XmlConfig xmlConfig) {
		this.exitCode = exitCode;
		this.output = xmlConfig;
	}
	public void setOutput(XmlConfig output) {
		this.output = output;
	}
	public XmlConfig getOutput() {
		return output;
	}
	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
	public int getExitCode() {
		return exitCode;
	}
	
	@Override
	public String toString() {
		if (output == null) {
			return unnamed.I.C("");
		} else {
			return output.printDocument();
		}
	}

}
