/*
 * Lazily built singleton pool of WorkerThreads, sized from the static fields, which take effect
 * only if set before the first getInstance.
 */
package com.velronia.commons.util.pool;

public class WorkerPool extends ObjectPool{

	private static WorkerPool instance = null;
	public static int minSize2 = 1;
	public static int maxSize2 = 5000;
	public static int growthStep = 1;

	public static WorkerPool getInstance() {
		if (instance == null) {
			instance = new WorkerPool();
		}
		return instance;
	}

	private WorkerPool() {
		super(minSize2, maxSize2, growthStep);
	}

	@Override
	public Object createResource() {
		// Started at once, so it sits waiting until a borrower interrupts it.
		WorkerThread btw = new WorkerThread();
		btw.start();
		return btw;
	}
}
