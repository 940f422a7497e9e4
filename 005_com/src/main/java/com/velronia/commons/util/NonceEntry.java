package com.velronia.commons.util;

/**
 * A single entry in the nonce store
 */
class NonceEntry {
	/**
	 * Timestamp when the nonce was stored
	 */
	long timestamp = System.currentTimeMillis();
	/**
	 * Flag to indicate whether the nonce has been used before
	 */
	boolean used = false;
}
