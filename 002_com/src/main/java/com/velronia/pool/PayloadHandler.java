package com.velronia.pool;

/**
 * Callback that receives the payload handed over to a worker thread
 */
public interface PayloadHandler {
	public void handle(Object obj);
}
