/*
 * Single-method hook a PoolWorker calls with its stored result.
 */
package com.velronia.commons.util.pool;

public interface PoolCallback {
	void accept(Object obj);
}
