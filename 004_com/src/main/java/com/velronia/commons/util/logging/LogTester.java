/*
 * Manual driver for remote logging that points the logging framework at a host on port 7500 and
 * then runs 100 cycles. Each cycle makes perf and log calls with random pauses, and the program
 * then waits for a key.
 */
package com.velronia.commons.util.logging;

import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

/**
 * LogTester is used to test the remote logging server. 
 */
public class LogTester {
	
	public static void main(String[] args) {
		LoggingFW.enableRemoteLoggingForPerformance(StringDecoder.decode(""), 7500);
		LoggingFW.log(20000, StringDecoder.decode(""), StringDecoder.decode(""));

		LogTester p = new LogTester();
		// Each pass runs a cycle, sleeps, and then blocks on a single read from standard input. An
		// IOException there is ignored and the loop goes on.
		for (int i=0; i < 100; i++) {
			p.runLoggingCycle();
			p.randomSleep();
			
			
			try {
				
				System.out.println(StringDecoder.decode(""));
   				InputStreamReader isr = new InputStreamReader(System.in);
   				isr.read();
			} catch (IOException e) {
				;
			}

		}
	}

	/**
	 * Makes six perf calls with 1, each followed by a log call for the last five at levels 10000
	 * to 50000, with a random pause after each. It ends with six perf calls with 0.
	 */
	private void runLoggingCycle() {
		LoggingFW.perf(1, this, StringDecoder.decode(""));
		randomSleep();		
		LoggingFW.perf(1, this, StringDecoder.decode(""));
		LoggingFW.log(10000, this, StringDecoder.decode(""));
		randomSleep();
		LoggingFW.perf(1, this, StringDecoder.decode(""));
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		randomSleep();
		LoggingFW.perf(1, this, StringDecoder.decode(""));
		LoggingFW.log(30000, this, StringDecoder.decode(""));
		randomSleep();
		LoggingFW.perf(1, this, StringDecoder.decode(""));
		LoggingFW.log(40000, this, StringDecoder.decode(""));
		randomSleep();
		LoggingFW.perf(1, this, StringDecoder.decode(""));
		LoggingFW.log(50000, this, StringDecoder.decode(""));
		randomSleep();
		LoggingFW.perf(0, this, StringDecoder.decode(""));
		LoggingFW.perf(0, this, StringDecoder.decode(""));
		LoggingFW.perf(0, this, StringDecoder.decode(""));
		LoggingFW.perf(0, this, StringDecoder.decode(""));
		LoggingFW.perf(0, this, StringDecoder.decode(""));
		LoggingFW.perf(0, this, StringDecoder.decode(""));
	}
	/**
	 * Sleeps from 0 to just under 1000 ms; an interrupt ends it early and is swallowed.
	 */
	private void randomSleep() {
		try {
			Thread.sleep((long) (Math.random() * 1000));
		} catch (InterruptedException e) {
		}
	}
}
