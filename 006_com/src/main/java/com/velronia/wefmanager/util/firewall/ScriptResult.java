/*
 * Carries the exit code of a script run and, optionally, its stdout parsed as an XmlConfig; the
 * one-argument constructor leaves the output null, and toString then returns a fixed text instead
 * of printing the document.
 */
package com.velronia.wefmanager.util.firewall;

import com.velronia.commons.util.xml.XmlConfig;

import unnamed.StringDecoder;

public class ScriptResult {
	private int exitCode;
	private XmlConfig output = null;
	public int getExitCode() {
		return exitCode;
	}
	
	public XmlConfig getOutput() {
		return output;
	}
	
	public void setOutput(XmlConfig output) {
		this.output = output;
	}
	
	public ScriptResult(int exitCode) {
		this.exitCode=exitCode;
	}
	
	public String toString() {
		if ( output == null )
			return StringDecoder.decode("");
		
		return output.printDocument();
	}
	
	public ScriptResult(int exitCode, XmlConfig output) {
		this.exitCode=exitCode;
		this.output=output;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
}
