/*
 * Contract for a server that can be started, reporting success as a boolean, and stopped.
 */
package com.velronia.xeams;

public interface ServerControl{

	boolean start();

	void stop();
}
