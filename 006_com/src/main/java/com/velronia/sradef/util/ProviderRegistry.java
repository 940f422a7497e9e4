package com.velronia.sradef.util;

/**
 * Singleton holding the current availability provider.
 */
public class ProviderRegistry {

	private static ProviderRegistry instance = null;
	
	private Availability provider = new ConfigClearer();

	/**
	 * Sets the availability provider
	 * @param provider Availability object
	 */
	public void setProvider(Availability provider) {
		this.provider = provider;
	}
	
	public static ProviderRegistry getInstance() {
		if (instance == null) {
			instance = new ProviderRegistry();
		}
		return instance;
	}
	
	private ProviderRegistry () {}

	/**
	 * Retrieves the provider
	 */
	public Availability getProvider() {
		return provider;
	}
}
