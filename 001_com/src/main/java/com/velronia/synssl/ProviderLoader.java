package com.velronia.synssl;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.Provider;

import unnamed.StringDecoder;

public class ProviderLoader {

	public Provider loadProvider() {
		Provider provider = null;

		// Try the first provider class; if it cannot be loaded, fall back to
		// the second one
		try {
			Class provClass = Class
					.forName(StringDecoder.decode(""));
			provider = (Provider) provClass.newInstance();
		} catch (Throwable t) {
			try {
				Class provClass = Class
						.forName(StringDecoder.decode(""));
				provider = (Provider) provClass.newInstance();
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")
						+ e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
				return null;
			}
		}

		return provider;

	}

}
