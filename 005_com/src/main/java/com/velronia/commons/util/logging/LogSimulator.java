/*
 * Generates log load from several threads through LoggingFW. start launches threadCount - 1 worker
 * threads and uses the calling thread as one more logger, each writing loopCount messages with a 1
 * ms pause between them. It then sleeps five seconds without joining the workers and logs a
 * summary with both counts.
 */
package com.velronia.commons.util.logging;

import unnamed.StringDecoder;

public class LogSimulator {
 
	
	
	int counter = 0;
	/**
	 * Synchronized so each worker gets a distinct identifier, starting at 1.
	 */
	synchronized private int nextCount() {
		counter ++;
		return counter;		
	}
	
	/**
	 * Number of threads generating log messages
	 */
	int threadCount;
	
	/**
	 * How many messages does each thread put
	 */
	int loopCount;
	
	
	public LogSimulator(int threadCount, int loopCount) {
		this.threadCount = threadCount;
		this.loopCount = loopCount;
	}
	
	private void logMessages(String identifier) {
		// With loopCount zero or less nothing is logged; otherwise exactly loopCount messages,
		// numbered 0 to loopCount - 1.
		boolean b = loopCount > 0;
		int i = 0;
		while(b) {
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.toString("")).append(identifier).append(StringDecoder.toString("")).append(i).toString());			

			
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			
			i++;
			
			if(i >= loopCount) {
				b = false;
			}
		}
		
	}

	public void start() {
		Runnable template = new Runnable() {			
			public void run() {
				String identifier =  new StringBuilder(StringDecoder.toString("")).append(nextCount()).toString();
				logMessages(identifier);
			}
		};		
		
		int i = 1;
		// Example: with threadCount 3, the test passes with i at 1 and at 2, starting two threads,
		// and the caller is the third.
		while(i++ < threadCount) { // Main thread will also generate messages
			Thread td = new Thread(template);
			td.start();
		}

		// Main thread generates the additional below
		logMessages(StringDecoder.toString(""));
		
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
		
		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.toString("")).append(loopCount).append(StringDecoder.toString("")).append(threadCount).append(StringDecoder.toString("")).toString());						
		
	}

	
	
	
}
