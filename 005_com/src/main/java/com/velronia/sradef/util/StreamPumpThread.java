/*
 * Thread that reads an input stream line by line until end of stream. Each line is printed to
 * System.out after the prefix and, when an output stream was given, also written without the
 * prefix to that stream.
 */
package com.velronia.sradef.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

class StreamPumpThread extends Thread {
	InputStream input;
	String prefix;
	OutputStream output;	

	// ============================
	StreamPumpThread(InputStream input, String prefix, OutputStream ouptupStream) {
		this.input = input;
		this.prefix = prefix;
		this.output = ouptupStream;
	}

	// ============================
	StreamPumpThread(InputStream input, String prefix) {
		// Passes null as the output stream, so lines are only echoed to the console.
		this(input, prefix, null);
	}

	// ============================
	public void run() {
		try {
			PrintWriter printWriter = null;
			if(output != null){
				printWriter = new PrintWriter(output);
			}
			
			InputStreamReader inputStreamReader = new InputStreamReader(input);
			BufferedReader bufOut = new BufferedReader(inputStreamReader); 
			String line = null;
			while ((line = bufOut.readLine()) != null) {
				if(printWriter != null) { 
					printWriter.println(line);
				}
				// A null prefix prints as "null" before each line.
				System.out.println(prefix + line);
			}
	
			// Flushes once, after end of input. An IOException skips the flush and only prints the
			// stack trace.
			if (printWriter != null) {
				printWriter.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
