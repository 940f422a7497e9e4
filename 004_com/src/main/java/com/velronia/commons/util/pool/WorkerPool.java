/*
 * Singleton ObjectPool whose resources are already-started PoolWorker threads. The static sizes
 * are read only when the first getInstance call builds the pool.
 */
package com.velronia.commons.util.pool;

public class WorkerPool extends ObjectPool {
	
	public static int minSize2 = 1;
	public static int maxSize2 = 5000;
	public static int growStep2 = 1;
	private static WorkerPool instance = null;
	
	@Override
	public Object createWorker() {
		PoolWorker worker = new PoolWorker();
		worker.start();
		return worker;
	}
	
	private WorkerPool() {
		super(minSize2 , maxSize2, growStep2);
	}

	public static WorkerPool getInstance() {
		if (instance == null) {
			instance = new WorkerPool();
		}
		return instance;
	}
	
}
