/*
 * Callback handed a ThreadValueHolder that carries a result to process.
 */
package com.velronia.commons.callback;

import com.velronia.commons.util.ThreadValueHolder;

public interface ResultHandler {
	public void handle(ThreadValueHolder response);
}
