/*
 * Runs one command through Runtime.exec and returns its standard output as text, each line ended
 * by TGlob.LINE_SEP and capped by a limit setMaxLines can change before run; an IOException's
 * message is appended in place of output.
 */
package com.velronia.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Allows execution of command line programs 
 */
public class ProcessSpawner {
	private String command;
	private int maxLines = 500; 
	
	public ProcessSpawner(String command) {	this.command = command; }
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
			if (p == null) {
				result.append("Unable to execute " + command);
				return result.toString();
			}
			
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String s;
			int lineCount = 0;
			while ((s = in.readLine()) != null) {
				result.append(s).append(TGlob.LINE_SEP);
				// The check comes after appending, so one line beyond maxLines is kept: with 500,
				// up to 501 lines.
				if (++lineCount > maxLines) 
					break;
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
