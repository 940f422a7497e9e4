package com.velronia.syncrify.bean;

import com.velronia.syncrify.client.Messages;

public class TranslatorBean {
	
	/**
	 * Translates a given message code to a user visible string.
	 */
	public static String getMessage( String key ){
		return Messages.getInstance().getMessage( key );
	}
}
