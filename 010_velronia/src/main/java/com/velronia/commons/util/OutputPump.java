package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import unnamed.StringDecoder;

class OutputPump extends Thread {
	InputStream is;
	String prefix;
	OutputStream out;
	final ProcessRunner runner;
	
	@Override
	public void run() {
		try {
			PrintWriter pw = null;
			if (out != null){
				 pw =  new PrintWriter(out, true);
			}
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
            boolean lineSent = false;
			while ((line = br.readLine()) != null) {
				if (pw != null) {
					pw.println(line);
                    lineSent = true;
                }
				LoggingFW.log(10000, StringDecoder.decode(""), prefix + line);
			}
            
            if (pw != null ) {
                if (lineSent) pw.flush(); // we have to flush here...
            }
            
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	OutputPump(ProcessRunner given,InputStream is, String type, OutputStream redirect) {
		super();
		this.runner = given;
		this.is = is;
		this.prefix = type;
		this.out = redirect;
	}
	
	OutputPump(ProcessRunner given,InputStream is, String type) {
		this(given, is, type, null);
	}
}
