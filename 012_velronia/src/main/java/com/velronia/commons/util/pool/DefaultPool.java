/*
 * Lazily creates one shared pool of started PoolWorker objects, passing AbstractPool an initial
 * size of 1, a wait of 5000 and a growth step of 1.
 */
package com.velronia.commons.util.pool;

/**
 * A pool of PoolWorker objects.
 */
public final class DefaultPool extends AbstractPool{

	private static DefaultPool instance = null;
	
	private static int initialSize = 1;
	private static int maxWaitMs = 5000;
	private static int growthStep = 1;
	
	private DefaultPool(){
		super( initialSize, maxWaitMs, growthStep );
	}
	
	public static DefaultPool getInstance(){
		if( instance == null ){
			instance = new DefaultPool();
		}
		return instance;
	}
	
	@Override
	public final Object createObject(){
		PoolWorker item = null;
		item = new PoolWorker();
		// Each worker is started before the pool receives it.
		item.start();
		return item;
	}
	
}
