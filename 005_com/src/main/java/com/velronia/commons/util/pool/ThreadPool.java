package com.velronia.commons.util.pool;

public class ThreadPool extends ObjectPool {

	public static int minSize2 = 1;	// Minimum size of the pool
	public static int maxSize2 = 5000;
	public static int batchSize2 = 1;	// By how many should pool be increased whenever needed, as long as we don't exceed maximum
	
	private static ThreadPool instance = null;

	private ThreadPool() {
		
		super(minSize2, maxSize2, batchSize2);
	}

	public static ThreadPool getInstance() {

		if (instance == null) {

			instance = new ThreadPool();
		}

		return instance;
	}
	

	@Override
	public Object createObject() {

		WorkerThread thread = new WorkerThread();
		thread.start();
		return thread;
	}

}
