/*
 * Callback contract: execute receives the sender object as its only argument.
 */
package com.velronia.commons.util.maintenance;

public interface CleanupCallback {

	public void execute(Object sender);

}
