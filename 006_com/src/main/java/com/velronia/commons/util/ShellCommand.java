/*
 * Executes one command string through Runtime.exec and returns its standard output as a single
 * string, with a line separator after each line read. The command is fixed by the constructor,
 * while setMaxLines may change the line cap before runCommand is called.
 */
package com.velronia.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

/**
 * Runs a shell command and collects its output.
 */
 
public class ShellCommand 
{
	private String command;

	/** Maximum number of output lines to read. */
	private int maxLines = 500;

	/**
	* Runs a given shell command.
	*/
     
    public String runCommand() {
        BufferedReader reader = null;
        StringBuffer results = new StringBuffer(1024);
        int linesProcessed = 0;
        try {
            // Execute the commands and read the outputs.
            Runtime runtime = Runtime.getRuntime();
            // An IOException from starting the process or reading its output is caught below, and
            // its message is appended to whatever output was already collected.
            Process process = runtime.exec(command);
            if (process == null) {
                results.append(StringDecoder.decode("") + command);
            } else {
                reader =  new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                while (null != (line = reader.readLine())) {
                    linesProcessed++;
                    results.append(line).append(CommonUtil.LINE_SEPARATOR);
                    // The check follows the append, so with the default cap of 500 the loop stops
                    // after keeping 501 lines.
                    if (linesProcessed > maxLines)
                        break;
                }
                reader.close();
            }
        } catch (IOException ie) {
            results.append(ie.getMessage());
        }
 
        return (results.toString());
    }

    public void setMaxLines(final int in_maxLines) { this.maxLines = in_maxLines; }
	
	// Simple test of this class.
	public static void main(final String[] argv) {
		final ShellCommand shellCommand = new ShellCommand(StringDecoder.decode(""));
		System.out.println(shellCommand.runCommand());
	}
	
	// Constructor
	public ShellCommand(final String command) {
		this.command = command;
	}
}
