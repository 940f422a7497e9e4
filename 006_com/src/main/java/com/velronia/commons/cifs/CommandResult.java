/*
 * Holds the outcome of one command run: the command text set at construction, plus exit code,
 * standard output and standard error filled in afterwards through the setters.
 */
package com.velronia.commons.cifs;

public class CommandResult {

	public final static int DEFAULT_PORT = 1222;
	
	/**
	 * Stays 0 until setExitCode is called, so a zero here alone does not show that the command
	 * ran.
	 */
	private int exitCode;  
	private String stdout;
	private String stderr;
	private String command;
		
	
	public int getExitCode() {
		return exitCode;
	}
	public String getStderr() {
		return stderr;
	}
	public void setStderr(String stderr) {
		this.stderr = stderr;
	}
	public String getStdout() {
		return stdout;
	}
	public void setStdout(String stdout) {
		this.stdout = stdout;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
	public CommandResult(String command) {

		this.command = command;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}	
	
	
}
