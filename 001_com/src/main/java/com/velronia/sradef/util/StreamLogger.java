/*
 * Drains an input stream line by line on its own thread, printing each line to standard output
 * after a prefix and, when an echo stream is given, copying it there too.
 */
package com.velronia.sradef.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

class StreamLogger extends Thread {
	InputStream is;
	OutputStream echoStream;
	String logPrefix;
	
	StreamLogger(InputStream is, String logPrefix) {
		this(is, logPrefix, null);
	}
	StreamLogger(InputStream is, String logPrefix, OutputStream echoStream) {
		this.is = is;
		this.logPrefix = logPrefix;
		this.echoStream = echoStream;
	}
	
	public void run() {
		try {
			PrintWriter pw = null;
			if (echoStream != null)
				pw = new PrintWriter(echoStream);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			
			for(String line = null; (line = br.readLine()) != null;) {
				if (pw != null) pw.println(line);
				System.out.println(logPrefix + line);
			}
			// Echoed lines sit in the writer's buffer until the input ends, so the echo stream
			// receives them only at this flush.
			if (pw != null) pw.flush();
		} catch (IOException ioe) {
			// A read failure ends the loop here and skips the flush above.
			ioe.printStackTrace();
		}
	}
}
