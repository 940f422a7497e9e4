/*
 * Callback for showing a message, either by title alone or with details.
 */
package com.velronia.ajaxfe.client;

public interface MessageHandler
{

	void onMessage(String title);
	void onMessageDetail(String title, String details);
}
