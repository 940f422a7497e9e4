package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

public class WorkerThread extends Thread{
	private volatile Callback callback;
	private volatile Object argument;

	public void setArgument (Object arg) {
		this.argument = arg;
	}
	
	public void setCallback (Callback cb) {
		this.callback = cb;
	}

	protected synchronized void awaitWork() {
		try {
			wait();
		} catch (InterruptedException ex) {
			return;
		}
	}

	@Override
	public void run() {
		while(true) {
			// Wait until the borrower interrupts this thread
			awaitWork();

			// Execute the callback
			if (callback != null) {
				try {
					callback.onResult(argument);
				} catch (Exception e) {
					// Should not die
					e.printStackTrace();
				}
			}

			// Then return this thread to the pool
			try {
				WorkerPool.getInstance().release(this);
			} catch (RuntimeException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + Thread.currentThread().getName());
			}
		}
	}
}
