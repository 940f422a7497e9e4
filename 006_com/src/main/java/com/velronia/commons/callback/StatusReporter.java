/*
 * Reporter taking progress as a count out of a total, or as a numbered message.
 */
package com.velronia.commons.callback;

public interface StatusReporter {
	public void report(int no, int total);
	public void reportMessage(int no, String message);
}
