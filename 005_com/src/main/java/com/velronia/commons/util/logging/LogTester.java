package com.velronia.commons.util.logging;

import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

/**
 * Drives LoggingFW by hand. main calls enableRemoteLoggingForPerformance with 7500, then runs the
 * scenario 100 times and waits for a keypress after each run. Each scenario alternates perf calls
 * whose first argument is 1 with log calls at five increasing level values, separated by random
 * sleeps, and ends with six perf calls whose first argument is 0.
 */
public class LogTester {
	private void runScenario() {
		LoggingFW.perf(1, this, StringDecoder.toString("")); //$NON-NLS-1$
		randomSleep();

		LoggingFW.perf(1, this, StringDecoder.toString("")); //$NON-NLS-1$
		LoggingFW.log(10000, this, StringDecoder.toString("")); //$NON-NLS-1$
		randomSleep();

		LoggingFW.perf(1, this, StringDecoder.toString("")); //$NON-NLS-1$
		LoggingFW.log(20000, this, StringDecoder.toString("")); //$NON-NLS-1$
		randomSleep();

		LoggingFW.perf(1, this, StringDecoder.toString("")); //$NON-NLS-1$
		LoggingFW.log(30000, this, StringDecoder.toString("")); //$NON-NLS-1$
		randomSleep();

		LoggingFW.perf(1, this, StringDecoder.toString("")); //$NON-NLS-1$
		LoggingFW.log(40000, this, StringDecoder.toString("")); //$NON-NLS-1$
		randomSleep();

		LoggingFW.perf(1, this, StringDecoder.toString("")); //$NON-NLS-1$
		LoggingFW.log(50000, this, StringDecoder.toString("")); //$NON-NLS-1$
		randomSleep();

		// One call with 0 for each of the six calls with 1 made above.
		LoggingFW.perf(0, this, StringDecoder.toString("")); //$NON-NLS-1$
		LoggingFW.perf(0, this, StringDecoder.toString("")); //$NON-NLS-1$
		LoggingFW.perf(0, this, StringDecoder.toString("")); //$NON-NLS-1$
		LoggingFW.perf(0, this, StringDecoder.toString("")); //$NON-NLS-1$
		LoggingFW.perf(0, this, StringDecoder.toString("")); //$NON-NLS-1$
		LoggingFW.perf(0, this, StringDecoder.toString("")); //$NON-NLS-1$
	}

	/**
	 * Method main.
	 * 
	 * @param args
	 *            String[]
	 */
	public static void main(String[] args) {
		LoggingFW.enableRemoteLoggingForPerformance(StringDecoder.toString(""), 7500); //$NON-NLS-1$
		LoggingFW.log(20000, StringDecoder.toString(""), StringDecoder.toString("")); //$NON-NLS-1$

		LogTester log = new LogTester();

		// Generate logs, then wait for input after each run
		for (int i = 0; i < 100; i++) {
			log.runScenario();
			log.randomSleep();

			try {
				System.out.println(StringDecoder.toString("")); //$NON-NLS-1$ 
				// A new reader on each pass reads one character, so main blocks until input
				// arrives; at end of stream read returns -1 at once and the loop goes on.
				InputStreamReader reader = new InputStreamReader(System.in);
				reader.read();
			} catch (IOException e) {
			}
		}
	}

	private void randomSleep() {
		try {
			// Pauses from 0 to just under 1000 ms, since Math.random is in [0,1) and the cast
			// truncates.
			Thread.sleep((long) (Math.random() * 1000));
		} catch (InterruptedException e) {
		}
	}

}
