package com.velronia.sradef.util;

/**
 * A single validity check, which ProviderRegistry stores and returns.
 */
public interface Verifiable {
	boolean isValid();
}
