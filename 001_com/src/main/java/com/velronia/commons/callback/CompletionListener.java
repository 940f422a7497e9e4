/*
 * Callback contract with a single no-argument, no-result method named for completion.
 */
package com.velronia.commons.callback;

public interface CompletionListener {
	void onFinished();
}
