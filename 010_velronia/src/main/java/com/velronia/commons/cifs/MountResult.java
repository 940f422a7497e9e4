/*
 * Carries the outcome of one mount attempt: exit code, captured standard output and error text,
 * and a label.
 */
package com.velronia.commons.cifs;

public class MountResult {	
	/* Exit code used when no mount command was run */
	public static final int NOT_RUN = 1222;
	
	private int exitCode;
	private String errorText;
	private String output;
	private String command;
		
	public void setCommand(String command) {
		this.command = command;
	}
	
	public String getCommand() {
		return command;
	}
	
	public int getExitCode() {
		return exitCode;
	}
	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}
	public String getOutput() {
		return output;
	}
	public String getErrorText() {
		return errorText;
	}
	/**
	 * mountHolder passes the holder's friendly name here; exitCode stays 0 until setExitCode is
	 * called.
	 */
	public MountResult(String command) {
		this.command = command;
	}
	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
	public void setOutput(String output) {
		this.output = output;
	}

	
	
}
