package com.velronia.commons.util.m;

/**
 * A singleton pool of {@link PooledThread} workers. An example of its usage
 * can be found in the {@link PoolTester} class.
 */
public class ThreadPool extends ObjectPool {

	public static int minThreads = 1;
	public static int maxThreads = 5000;
	public static int defaultGrowStep = 1;
	private static ThreadPool instance = null;

	@Override
	public Object createResource() {
		PooledThread aThread = new PooledThread();
		aThread.start();
		return aThread;
	}

	private ThreadPool() {
		super(minThreads, maxThreads, defaultGrowStep);
	}

	public static ThreadPool getInstance() {
		if (instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}

}
