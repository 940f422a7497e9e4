/*
 * Callback for showing plain, error and help text messages to a user.
 */
package com.velronia.xeams.contract;

public interface MessageListener
{
	public void showMessage(String msg);
	public void showError(String msg);
	public void helpMessage(String msg);
}
