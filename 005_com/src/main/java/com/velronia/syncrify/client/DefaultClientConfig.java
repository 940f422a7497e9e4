/*
 * Settings whose title is read from AppSettings at construction and whose enabled answer depends
 * first on a system property, then on ClientConfig.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.base.BaseSettings;
import com.velronia.syncrify.util.AppSettings;

import unnamed.StringDecoder;

public class DefaultClientConfig extends BaseSettings implements ResultCodes {

	@Override
	public boolean isEnabled() {
		// The property is compared case-insensitively and reads as empty when missing; on a match
		// the answer is false whatever the configuration says, otherwise ClientConfig's
		// include-hidden flag.
		if (System.getProperty(StringDecoder.xorDecode(""), "").equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			return false;
		} else {
			return ClientConfig.getInstance().getIncludeHidden();
		}
	}

	/*================================================================
		Constructor	
	==================================================================*/
	public DefaultClientConfig() {
		super();
		// title is the field inherited from BaseSettings.
		title = AppSettings.getInstance().getPropertyWithFallback(StringDecoder.xorDecode(""));
	}

}
