package com.velronia.syncrify.bean;

import com.velronia.syncrify.client.Localizer;

public class TranslatorBean {
	/**
	 * Returns the localized message for the given key.
	 */
	public static String getMessage( String key )
	{
		return Localizer.getInstance().getMessage( key );
	}
}
