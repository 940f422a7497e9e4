/*
 * A callback interface with one method for each direction of server messages.
 */
package com.velronia.commons.util.net;

public interface EmailValidationViewer {

	public abstract void receivedFromServer(String message);
	public abstract void sentToServer(String message);

}
