package com.velronia.task;

/**
 * An interface to be implemented by objects that can be refreshed.
 */
public interface Refreshable {
	public void refresh();
}
