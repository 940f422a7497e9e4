package com.velronia.commons.synamerge;

/**
 * Progress callback for delta comparison; every count is in blocks, not bytes.
 */
public interface BlockSearchStatus {
	
	/**
	 * Provides realtime status information on the progress of the complete
	 * process of delta comparison
	 * 
	 * @param total
	 *            total number of blocks
	 * @param processedSoFar
	 *            number of blocks processed so far
	 * @param matchesSoFar
	 *            number of matches found so far
	 */
	void blockSearchUpdate(int total, int processedSoFar, int matchesSoFar);

}
