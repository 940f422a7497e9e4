/*
 * A reusable worker that blocks on its own monitor until woken, runs the callback with the
 * argument, then hands itself back through ThreadPool.getInstance().release, and loops forever.
 * Callers set the callback and argument before notifying this object.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * This is a poolable thread object.
 */
public class WorkerThread  extends Thread {

	/**
	 * volatile so that values set by another thread are seen by run after the wake-up.
	 */
	private volatile Callback2 callback;
	private volatile Object argument;

	@Override
	public void run( ){
		
		while( true ) {
			awaitWork( );
			// The callback and argument are not cleared, so the next wake-up reruns them unless
			// they are replaced.
			if( callback != null ) {
				try {
					callback.accept(argument);
				}catch( Exception e ) {
					e.printStackTrace();
				}
			}
			try {
				ThreadPool.getInstance().release( this );
			} catch( RuntimeException e ) {
				LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + e.getMessage() + StringDecoder.xorDecode("") + Thread.currentThread().getName() );
			}
		}
	} 
	
	public void setCallback( Callback2 callback ) {
		this.callback = callback;
	}
	public void setArgument( Object argument ) {
		this.argument = argument;
	}
	
	protected synchronized void awaitWork( ){
		try {
			wait( );
		} catch( InterruptedException e ){
		}
	}
}
