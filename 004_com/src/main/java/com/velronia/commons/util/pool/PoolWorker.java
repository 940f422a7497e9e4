/*
 * Pooled thread that waits until interrupted, then runs its callback with the stored result and
 * returns itself to WorkerPool, forever. The fields are volatile so values set by the acquiring
 * thread are visible here.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class PoolWorker extends Thread {
	
	private volatile PoolCallback callback;
	private volatile Object result;
	
	public void setResult(Object result) {
		this.result = result;
	}
	
	protected synchronized void awaitTask() {
		try {
			this.wait();
		} catch (InterruptedException e) {
			// An interrupt is how the worker is woken up for a task
		}
	}
	
	@Override
	public void run() {
		while (true) {
			awaitTask();

			try {
				if (this.callback != null) {
					this.callback.accept(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Release me back into the wild !
			try {
				// release throws when this thread is not among the pool's items; that is logged
				// and the loop goes on.
				WorkerPool.getInstance().release(this);
			} catch (RuntimeException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + Thread.currentThread().getName());
			}
			
		}		
	}
	
	public void setCallback(PoolCallback c) {
		callback = c;
	}
	
}
