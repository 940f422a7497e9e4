/*
 * Drives a fixed sequence of performance and log calls through LoggingFW for manual testing, after
 * enabling remote performance logging on port 7500. main repeats the scenario 100 times. Each
 * round is followed by a random pause and a wait for console input.
 */
package com.velronia.commons.util.logging;

import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

/**
 * This class generates log messages for testing purposes
 */
public class LogTester {
	/**
	 * Six perf calls with 1 open the sequence, and six with 0 close it, indented to show the
	 * nesting. In between there is one log call at each level from 10000 to 50000, separated by
	 * pauses.
	 */
	private void runScenario() { // It calls log() methods with some preset messages

		LoggingFW.perf(1, this, StringDecoder.decode(""));
			pause();
			LoggingFW.perf(1, this, StringDecoder.decode(""));
				LoggingFW.log(10000, this, StringDecoder.decode(""));
	
				pause();
				LoggingFW.perf(1, this, StringDecoder.decode(""));
					LoggingFW.log(20000, this, StringDecoder.decode(""));
	
					pause();
					LoggingFW.perf(1, this, StringDecoder.decode(""));
						LoggingFW.log(30000, this, StringDecoder.decode(""));
	
						pause();
						LoggingFW.perf(1, this, StringDecoder.decode(""));
							LoggingFW.log(40000, this, StringDecoder.decode(""));
	
							pause();
							LoggingFW.perf(1, this, StringDecoder.decode(""));
								LoggingFW.log(50000, this, StringDecoder.decode(""));
	
								pause();
							LoggingFW.perf(0, this, StringDecoder.decode(""));
						LoggingFW.perf(0, this, StringDecoder.decode(""));
					LoggingFW.perf(0, this, StringDecoder.decode(""));
				LoggingFW.perf(0, this, StringDecoder.decode(""));
			LoggingFW.perf(0, this, StringDecoder.decode(""));
		LoggingFW.perf(0, this, StringDecoder.decode(""));
	}

	private void pause() {	
		try {
			// Math.random() lies in [0,1), so after the cast the sleep lasts 0 to 999 ms. An
			// interrupt just ends the pause early.
			Thread.sleep((long)(Math.random() * 1000));
		} catch (InterruptedException e) {}
	}

	public static void main(String s[]) {
		LoggingFW.enableRemoteLoggingForPerformance(StringDecoder.decode(""), 7500);
		LoggingFW.log(20000, StringDecoder.decode(""), StringDecoder.decode(""));

		LogTester logTester = new LogTester();
		for(int i = 0; i < 100; i++) {
			logTester.runScenario();
			logTester.pause();
		

			try {
				System.out.println(StringDecoder.decode(""));
				// Blocks until a character is available on standard input, so each round waits for
				// the user.
				new InputStreamReader(System.in).read();
			}catch(IOException ioe) {}
		}
	}
}
