package com.velronia.commons.util.console;

import unnamed.StringDecoder;

// This class repeatedly prints a marker character until halted
public class Spinner extends Thread {
	private volatile boolean spinning;   // Flag used to stop spinner
	private char marker = '*';
	
	public Spinner(String s) {
		System.out.print(s);
	}

	/**
	 * Prints the marker repeatedly while the flag "spinning" is set,
	 * until a call is made to halt(), which sets spinning to false.
	 */
	public void run() {
		int defaultPriority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);  // get attention
		try {
			spinning = true;
			while (spinning) {                    // ok to use a field
				System.out.print( StringDecoder.xorDecode("") + marker) ;
				try {
					sleep(10);                    // deliberate pause
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}			
		}
		finally {
			Thread.currentThread().setPriority(defaultPriority);	
		}
		return;
	}

	/**
	 * Finish spinning.
	 */
	public void halt() {
		spinning = false;
	}
}
