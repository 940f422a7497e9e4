package com.velronia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.b;

/**
 * This class 
 * <ul> 
 * <li> runs the given command 
 * <li> reads the output generated into a buffer
 * <li> stops once more than the maximum number of lines was read or the output ends
 * <li> reports the result so far 
 * </ul>
 */

public class CommandOutputReader {
	private int maxLines = 500;
	private String command;
	
	

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	public static void main(String args[]) {
		CommandOutputReader wor = new CommandOutputReader(b.g("")
				);
		System.out.println(wor.run());
	}

	public CommandOutputReader(String command){
		this.command = command;
	}
	
	public String run(){
		BufferedReader input = null;
		StringBuffer sb = new StringBuffer(1024); // initial capacity
		try {

			Runtime rt = Runtime.getRuntime();
			Process process = rt
					.exec(command);

			if (process == null) {
					sb.append(b.g("") + command);
				return sb.toString();
			}

			input = new BufferedReader(new InputStreamReader(process
					.getInputStream()));

			String line;


			int lines = 0;
			while ((line = input.readLine()) != null) {
				
				lines++;

				sb.append(line).append(FileUtils.LINE_SEPARATOR);
				
				if ( lines > maxLines ) {
					break;
				}
				
			}

			/*
			 * closing the bufferedreader
			 */
			input.close();

		} catch (IOException e) {
			sb.append(e.getMessage());
			return sb.toString();
		}
		
		return sb.toString();
		

	}

	  
}

// class
