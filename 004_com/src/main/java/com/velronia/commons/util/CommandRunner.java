/*
 * Runs one command string through Runtime.exec and returns its standard output as text, each line
 * followed by TGlob.LINE_SEP. The command is fixed at construction, and setMaxLines must be called
 * before execute to change the cap.
 */
package com.velronia.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.TextDecoder;

public class CommandRunner {
	private String command;
	private int maxLines = 500;

	public static void main (String[] args) {
		CommandRunner d = new CommandRunner (TextDecoder.decode(""));
		System.out.println(d.execute());
	}

	/**
	 * Executes the command
	 * @return the output of the command, or the error message if it could not be run
	 */
	public String execute () {
		StringBuffer ret = new StringBuffer (1024);
		int count = 0;
		try {
			Runtime rt = Runtime.getRuntime();
			Process pr = rt.exec(command);
			if (pr == null) {
				ret.append (TextDecoder.decode("") + command);
				return ret.toString();
			}

			BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			String line=null;
			while(((line=input.readLine()) != null)) {
				count++;				
				ret.append (line).append (TGlob.LINE_SEP);
				// The check comes after appending, so with the default 500 up to 501 lines are
				// kept.
				if (count > maxLines) {
					break;
				}
			}

			input.close();
		}
		catch(IOException e) {
			// This message is appended after any lines already collected.
			ret.append (e.getMessage());
		}
		return ret.toString();
	}

	public CommandRunner (String command) {
		this.command = command;
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}
}
