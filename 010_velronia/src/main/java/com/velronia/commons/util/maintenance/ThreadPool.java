/*
 * Lazily created pool whose items are PoolWorker objects, each started as soon as it is created.
 * The static sizes and keep-alive reach the superclass constructor only when getInstance first
 * builds the pool.
 */
package com.velronia.commons.util.maintenance;

public class ThreadPool extends ObjectPool {

	private static ThreadPool instance = null;

	/** Core size */
	public static int coreSize = 1;
	
	/** Five seconds */
	public static int keepAliveMillis = 1000 * 5;
	
	public static int maxSize2 = 1;


	private ThreadPool() {
		super(coreSize, keepAliveMillis, maxSize2);
	}

	public static ThreadPool getInstance() {
		if (instance == null)
			instance = new ThreadPool();
		return instance;
	}

	@Override
	public Object createItem() {
		PoolWorker worker = new PoolWorker();
		worker.start();
		return worker;
	}
}
