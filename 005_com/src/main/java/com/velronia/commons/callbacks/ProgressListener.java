/*
 * Reports per-thread progress: percent done and the name currently being processed.
 */
package com.velronia.commons.callbacks;

public interface ProgressListener {
	public void updatePercentDone(int threadNumber, int percent);

	public void updateCurrentlyProcessing(int threadNumber, String name);

}
