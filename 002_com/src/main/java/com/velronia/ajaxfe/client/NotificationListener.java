/*
 * Callback for notifications naming a package and class, optionally with a code.
 */
package com.velronia.ajaxfe.client;

public interface NotificationListener 
{
	public void onNotify(String package_name, String class_name);
	public void onNotifyWithCode(String package_name, int code, String class_name);
}
