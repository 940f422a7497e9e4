package com.velronia.commons.util;

/**
 * Reports whether something is ready.
 */
public interface Readiness {
	/**
	 * Returns true when ready.
	 */
	boolean isReady();
}
