/*
 * Carries the name, exit code and both outputs of one mount run from CifsConfig.mountHolder to its
 * callers.
 */
package com.velronia.commons.cifs;

public class CommandResult {
	/**
	 * Stays 0, read as success, until set.
	 */
	private int exitCode;
	/**
	 * Marks a mount skipped because it is already mounted; mountAll and mountUnmounted leave such
	 * results out of their lists.
	 */
	public static final int SKIPPED_CODE = 1222;
	private String output; // standard output of the command
	private String errorOutput; // error output of the command
	private String name;
	public void setName(String name) {
		this.name = name;
	}
	public void setOutput(String output) {
		this.output = output;
	}
	public void setErrorOutput(String errorOutput) {
		this.errorOutput = errorOutput;
	}
	public CommandResult(String name) {
		this.name = name;
	}
	public int getExitCode() {
		return exitCode;
	}
	public String getOutput() {
		return output;
	}
	public String getErrorOutput() {
		return errorOutput;
	}
	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
	public String getName() {
		return name;
	}
}
