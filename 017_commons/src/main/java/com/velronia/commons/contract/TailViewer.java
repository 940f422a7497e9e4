package com.velronia.commons.contract;

/**
 * Given each new piece of a followed file; returning false stops the following.
 */
public interface TailViewer {
	public boolean processTail(String data, long iterationNumber);
}
