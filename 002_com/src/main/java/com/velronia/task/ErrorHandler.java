/*
 * Declares a callback that receives a NamedCounter when an error is handled.
 */
package com.velronia.task;

import com.velronia.util.NamedCounter;

public interface ErrorHandler {

	public void handleError(NamedCounter counter);

}
