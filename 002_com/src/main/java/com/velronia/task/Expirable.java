/*
 * Declares a timeout callback that is passed a long count of expirables.
 */
package com.velronia.task;

public interface Expirable {
	public void onTimeout(long expirablesCount);
}
