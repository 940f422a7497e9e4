package com.velronia.synssl;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.Provider;

import unnamed.StringDecoder;

public class ProviderLoader {

	public ProviderLoader() {
	}
	/* Tries the first provider class; falls back to the second one if that fails. */
	public Provider createProvider() {
		try {
			return (Provider)Class.forName(StringDecoder.xorDecode("")).newInstance();
		}
		catch (Throwable t) {
			try {
				return (Provider)Class.forName(StringDecoder.xorDecode("")).newInstance();
			}
			catch (Throwable t2) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(t2.getClass().getName()).append(StringDecoder.xorDecode("")).append(t2.getMessage()).toString());
			}
		}
		return null;
	}
}
