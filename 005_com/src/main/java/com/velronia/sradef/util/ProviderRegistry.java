/*
 * Holds one replaceable Verifiable in a lazily created singleton. It starts as a ConfigResetter
 * until setProvider swaps it, and getProvider returns the current one.
 */
package com.velronia.sradef.util;

public class ProviderRegistry {
	
	private static ProviderRegistry instance = null;
	
	private Verifiable provider = new ConfigResetter();
	
	private ProviderRegistry() {
	}
	
	public Verifiable getProvider() {
		return provider;
	}

	public static ProviderRegistry getInstance() {
		if (instance == null) {
			instance = new ProviderRegistry();
		}
		return instance;
	}
	
	public void setProvider(final Verifiable verifiable) {
		provider = verifiable;
	}
}
