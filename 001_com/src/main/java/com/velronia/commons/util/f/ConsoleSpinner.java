package com.velronia.commons.util.f;

/**
 * Class used to show a thread spinning on the console while 
 * the system is waiting for the user to enter data
 * 
 */
public class ConsoleSpinner extends Thread {
	/** Start and Stop by looking at the value of this variable */
	private volatile boolean running;
	/** Character used to be displayed on the console prompt */
	private char spinChar = '*';
	
	public ConsoleSpinner(String msg) {
		System.out.print(msg);
	}
	
	/**
	 * Start spinning the prompt on the screen until stopSpinning is called
	 * or the thread is interrupted.
	 */
	public void run() {
		Thread thread = Thread.currentThread();
		int priority = thread.getPriority();
		thread.setPriority(Thread.MAX_PRIORITY);
		
		try {
			running = true;
			while (running) {
				System.out.print(unnamed.I.C("") + spinChar);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		finally {
			thread.setPriority(priority);
		}
	}
	
	/**
	 * Once all of the characters are received, this method is used to stop the spinning
	 * of the screen prompt.
	 */
	public void stopSpinning() {
		running = false;
	}

}
