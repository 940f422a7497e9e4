package com.velronia.commons.util.d;

import unnamed.StringDecoder;

public class Spinner extends Thread {

	private volatile boolean m_isRunning;
	private char m_symbol = '*';

	/**
	 * Use this method to tell the thread to stop
	 */
	public void halt() {
		m_isRunning = false;
	}

	/**
	 * Prints the prompt
	 */
	public Spinner(String arg_prompt) {
		System.out.print(arg_prompt);
	}

	/**
	 * Keeps printing the mask symbol until it is told to stop. 
	 */
	@Override
	public void run() {
		// Give the progress indicator the highest priority while it runs
		int l_priority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
		try { 
			m_isRunning = true;

			while (m_isRunning) {
				System.out.print(StringDecoder.decode("") + m_symbol);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt(); // restore the interrupted status
					break;					
				}
			}
		} finally {
			// Reset priority
			Thread.currentThread().setPriority(l_priority );
		}
	}
}
