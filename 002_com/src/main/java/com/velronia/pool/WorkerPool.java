package com.velronia.pool;

/**
 * A pool of simple threads
 */
public class WorkerPool extends AbstractPool {

	/** A single instance of the worker pool */
	private static WorkerPool instance = null;

	public static int minThreads = 1;
	public static int maxThreads = 5000;
	public static int growBy2 = 1;

	private WorkerPool() {
		super(minThreads, maxThreads, growBy2);
	}

	/**
	 * @return the one and only instance of this pool
	 */
	public static WorkerPool getInstance() {
		if (instance == null) {
			instance = new WorkerPool();
		}
		return instance;
	}

	/**
	 * Overriding the abstract method to create a worker thread
	 */
	@Override
	public Object createItem() {
		Object item = new WorkerThread();
		((WorkerThread) item).start();
		return item;
	}
}
