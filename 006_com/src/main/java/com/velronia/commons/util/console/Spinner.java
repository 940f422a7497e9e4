package com.velronia.commons.util.console;

import unnamed.StringDecoder;

/**
 * A Thread implementation that would print a '*' on the console at regular intervals
 * 
 */
public class Spinner extends Thread {

	private volatile boolean running;
	private char marker = '*';

	public void requestStop() {
		this.running = false;
	}

	public Spinner(String message) {
		System.out.print(message);
	}

	public void run() {

		/**
		 * Raise the priority while the spinner is running
		 */
		int criticality = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		try {
			this.running = true;
			while (running) {
				System.out.print(StringDecoder.decode("") + marker);
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt(); // Restore the interrupted
													// status
					return;
				}
			}
		} finally {
			// After the control is back here, set the criticality back to what
			// it was originally
			Thread.currentThread().setPriority(criticality);
		}

	}

}
