package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import unnamed.StringDecoder;

public class ProcessRunner {
	
	private boolean inputClosed = false;
	
	public static void main(String args[]){
		new ProcessRunner().runCommand(StringDecoder.decode(""), System.out, System.err, null);
	}
	
	public boolean startDetached(String temp[], String env[]) {
		boolean ret = false;
		
		
		try {
			// We'll let this one to go without waiting... 
			Runtime.getRuntime().exec(temp, env);
			ret = true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} 
		return ret;
	}

	public int execute(String temp[], final OutputStream os, final OutputStream es, String env[], final String inputLines[], int timeout) {
		try {
			Process p = Runtime.getRuntime().exec(temp, env);
			
			// Pump output...
			OutputPump ep = new OutputPump(this, p.getErrorStream(), "", es); // nothing... //$NON-NLS-1$ 
			OutputPump out = new OutputPump(this, p.getInputStream(), "", os); // nothing... //$NON-NLS-1$
			ep.start();
			out.start();

			// Now if required call the input pump
			try {
				if (inputLines != null && inputLines.length > 0 ){
					final OutputStream stdin = p.getOutputStream();
					  Runnable r = new Runnable() {
					    @Override
					    public void run() {
					    	for (String inputLine : inputLines) {
					    		ByteCodec.sleep(1000);
					    		try {
									stdin.write(("" + inputLine + ByteCodec.LINE_SEPARATOR).getBytes()); //$NON-NLS-1$
									stdin.flush();
								} catch (IOException e) {
									LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage()); //$NON-NLS-1$
								}

					    	}
					    }
					  };
					  new Thread(r).start();
				}
				
				if (inputClosed) {
					p.getOutputStream().close();
				}

				if (timeout <= 0) {
					int ret = p.waitFor();
					return ret;
				} else {
					if (p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
						return p.exitValue();
					} else {
						return -100;
					}
				}
			} catch (InterruptedException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				return -1;
			} 
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return -1;
		}
	
	}
	
	
	public int captureOutputTimeout(String temp[], StringBuffer out, StringBuffer err, int timeout){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayOutputStream baoe = new ByteArrayOutputStream();
		int iStatus = runWithStreams(temp, baos, baoe, null, timeout);

		if (iStatus >= 0){
			ByteCodec.sleep(500);
			// If anything is expected in the arguments The capture it...
			if( out != null ) out.append(new String(baos.toByteArray()));
			if( err != null ) err.append(baoe.toString());
		}
		return iStatus;
	
	}

	public int run2(String c) {
		return runWithStreams(new String[]{c}, null, null, null, 0);
	}
	
	public int runWithStreams(String temp[], OutputStream os, OutputStream es, String env[], int timeout) {
		return execute(temp, os, es, env, null, timeout);
	}
	
	public int runCapture(String c, StringBuffer out, StringBuffer err) {
		return captureOutput(new String[]{c}, out, err);
	}

	public int captureOutput(String temp[], StringBuffer out, StringBuffer err) {
		return captureOutputTimeout(temp, out, err, 0);
	}
	
	public void closeStdin() {
		this.inputClosed = true;
	}
	
	public int runWithInput(String temp[], final OutputStream os, final OutputStream es, String env[]) {
		return execute(temp, os, es, env, null, 0);
	}

	public int runCommand(String s, OutputStream outputstream, OutputStream outputstream1, String env[]) {
		return runWithStreams(new String[]{s}, null, null, null, 0);
	}

	/**
	 * Alias of {@link ProcessRunner#captureOutputTimeout}.
	 */
	public int captureOutputWithTimeout(String s[], StringBuffer outputstream, StringBuffer outputstream1, int timeout) {
		return captureOutputTimeout(s, outputstream, outputstream1, timeout);
	}


}
