package com.velronia.commons.util.m;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * A thread held by the ThreadPool. It waits until it is interrupted, then
 * passes its job to its handler and returns itself to the pool.
 *
 */
public class PooledThread extends Thread {
	
	private volatile Object job ;
	private volatile ResultHandler handler;

	
	public void setJob(Object anObject) {
		job = anObject;
	}
	
	/**
	 * This method waits for us to give it a job and then hands the job to the
	 * handler, if one is set. It really is up to the pool user to supply both.
	 */
	@Override
	public void run() {
		
		while ( true ) {
			
			// If at any point we have nothing to do, wait
			awaitJob();

			if ( handler != null ) {
				try {
					handler.handle(job);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				ThreadPool.getInstance().giveBack(this);
			} catch(RuntimeException se ) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + se.getMessage() + StringDecoder.decode("") + Thread.currentThread().getName());
			}
			
		}
	}

	public void setHandler(ResultHandler h) {
		handler = h;
	}
	
	protected synchronized void awaitJob() {
		try {
			wait();
		} catch(InterruptedException ignore) {} // we happily fall through and run the job
	}


}
