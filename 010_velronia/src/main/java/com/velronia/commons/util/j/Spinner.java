/*
 * Prints the prompt when constructed. While running, it prints a decoded string followed by '*'
 * every 10 ms at maximum priority, until stopSpinning is called or the thread is interrupted. The
 * thread's original priority is restored on exit.
 */
package com.velronia.commons.util.j;

import unnamed.StringDecoder;

public class Spinner extends Thread {
	private char spinChar = '*';
	/**
	 * Volatile so that stopSpinning, called from the reading thread, is seen by the loop in run.
	 */
	private volatile boolean running;

	public void stopSpinning () {
		running = false;
	}

	public void run () {
		int p = Thread.currentThread().getPriority();

		Thread.currentThread().setPriority (Thread.MAX_PRIORITY);
		try {
			running = true;
			while (running) {
				System.out.print(StringDecoder.decode("") + spinChar);
				try {
					Thread.sleep (10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt(); // very important to preserve and restore the status
					return;
				}
			}
		} finally {
			Thread.currentThread().setPriority (p);
		}
	}

	public Spinner(String prompt) {
		System.out.print (prompt);
	}
}
