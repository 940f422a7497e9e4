package com.velronia.commons.listener;

/**
 * Told how far a copy or download has got.
 */
public interface DownloadListener {

	/**
	 * @param total bytes in all
	 * @param done bytes copied so far
	 */
	public void updateDownloadStatus(long total, long done);
}
