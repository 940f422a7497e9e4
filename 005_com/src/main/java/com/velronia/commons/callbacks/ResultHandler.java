/*
 * Callback handed a NamedThreadHolder through its single handle method.
 */
package com.velronia.commons.callbacks;

import com.velronia.commons.util.NamedThreadHolder;

public interface ResultHandler {
	public void handle(NamedThreadHolder nth);
}
