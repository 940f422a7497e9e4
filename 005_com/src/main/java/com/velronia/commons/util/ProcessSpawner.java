/*
 * Runs an operating-system command through Runtime.exec and returns its standard output as one
 * string, each line ending with TGlob.LINE_SEP; standard error is not read, and reading stops
 * after a line limit.
 */
package com.velronia.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessSpawner {

	private String command;
	private int maxLines = 500;

	public ProcessSpawner(String command) {
		this.command = command;
	}

	public static void main(String[] arg) {
		ProcessSpawner ps = new ProcessSpawner("cmd /C dir");
		System.out.println(ps.run());
		
	}

	public String run() {
		BufferedReader in = null;
		StringBuffer result = new StringBuffer(1024);
		try {
			Runtime r = Runtime.getRuntime();
			Process p = r.exec(command);
			if ( p == null ) {
				result.append("Unable to execute " + command);
				return result.toString();
			}
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			int lineCount = 0;
			while ((line = in.readLine()) != null) {
				result.append(line).append(TGlob.LINE_SEP);
				lineCount++;
				// The check comes after the append, so with the default limit of 500 the result
				// holds up to 501 lines.
				if (lineCount > maxLines) {
					break;
				}
			}
			in.close();
		} catch (IOException io) {
			result.append(io.getMessage());
		}
		return result.toString();
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

}
