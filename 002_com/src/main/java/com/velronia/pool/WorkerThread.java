package com.velronia.pool;

import com.velronia.commons.util.logging.LoggingFW;
/**
 * A thread that is meant to run multiple times. It is stored in a pool
 * like a database connection or a thread. The Worker Pool creates
 * these threads and stores them in a worker pool for consumers.
 */
public class WorkerThread extends Thread {

	// Object to be handed over to this thread
	private volatile Object payload;

	// Called with the payload once the thread is woken up
	private volatile PayloadHandler callback;

	/**
	 * The infinite loop inside the thread waits until interrupted by
	 * a consumer. Once awakened, it starts processing the data provided
	 * by the consumer. The implementation makes sure that the thread
	 * returns to the pool in <b>all</b> cases.
	 */
	@Override
	public void run() {

		while (true) {

			// Having the Thread waiting here means that if the thread is sitting
			// in the pool, it is not consuming cpu cycles
			awaitWork();

			// Do the work
			if (callback != null) {
				try {
					callback.handle(payload);
				} catch (Exception e) {
					// Unintended exception - just spit it out
					e.printStackTrace();
				}
			}

			// Important: must return itself back to the pool
			try {
				WorkerPool.getInstance().release(this);

			} catch (RuntimeException re) { // Nothing should stop from release
				LoggingFW.log(40000, this, unnamed.b.g("") + re.getMessage() + unnamed.b.g("") + Thread.currentThread().getName());
			}
		}
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}


	protected synchronized void awaitWork() {
		try {
			wait();
		} catch (InterruptedException ignored) { }
	}

	public void setCallback(PayloadHandler callback) {
		this.callback = callback;
	}
}
