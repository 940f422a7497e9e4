package com.velronia.synssl;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.Provider;

import unnamed.StringDecoder;

public class ProviderLoader {

	/**
	 * Loads the security provider, trying a second class if the first cannot be loaded.
	 * Returns null if neither is available.
	 */
	public Provider loadProvider() {
		
		Provider o = null;

		try {
			o=(Provider) Class.forName(StringDecoder.d("")).newInstance();
		} catch (Throwable e) {
			try {
				o=(Provider) Class.forName(StringDecoder.d("")).newInstance();
			} catch (Throwable ee) {
				LoggingFW.log(40000, this, StringDecoder.d("")+ee.getClass().getName()+StringDecoder.d("")+ee.getMessage());
			}
		}

		return o;
	}
}
