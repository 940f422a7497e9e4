/*
 * Callback reporting a download's progress as a byte count and a total.
 */
package com.velronia.commons.callbacks;

public interface DownloadStatusListener {
	public void updateDownloadStatus(long bytes, long total);
}
