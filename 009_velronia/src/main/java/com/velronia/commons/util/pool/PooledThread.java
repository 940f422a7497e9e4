package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
/**
 * <br><br>Class name: PooledThread
 * <br>Base classes/interfaces: Thread
 * <br>Abstract: No
 * <br>Thread safe: Assumed yes
 * <br>Singleton: No
 * <br>Immutable: No
 * <br>
 */
public final class PooledThread extends Thread {

	private volatile Task task; // The task this thread is responsible for doing...
	private volatile Object owner; // Never read; reset only clears it.

	public final void reset( Object owner ) {
		this.owner = null;
	}

	public final void setTask( Task task ) {
		this.task = task;
	}

	/**
	 * Runs forever: each cycle waits to be notified, runs the current task if one is set, then
	 * hands itself back to the ThreadPool.
	 */
	@Override
	public final void run() {
		while ( true ) {
			waitForWork();
			if ( task != null ) {
				try {
					task.execute();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
			// Release happens even when no task was set or the task threw.
			try {
				ThreadPool.getInstance().release( this );
			} catch ( RuntimeException e ) { // Hopefully this shouldn't happen, but just for a precaution...
				LoggingFW.log( 40000, this, "Error occurred while returning object back to pool. " + e.getMessage() + ". Thread name = " + Thread.currentThread().getName() );
			}
		}
	}

	/**
	 * Holds this thread's monitor because wait() requires it; an interrupt ends the wait just as a
	 * notify does.
	 */
	private synchronized void waitForWork() {
		try {
			wait();
		} catch ( InterruptedException e ) {
		}
	}
}
