/*
 * Pairs a message text with a numeric status code; two code values are predefined.
 */
package com.velronia.syncrify.client.syncribox;

public class StatusMessage{

	static final int STATUS_RETRY = 2;
	static final int STATUS_OK = 1;
	String message;
	int code;
	StatusMessage(String message, int code){
		this.message = message;
		this.code = code;
	}
	
}
