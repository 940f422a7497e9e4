package com.velronia.commons.contract;

/**
 * Told how far a download (or a merge, copy) has come.
 */
public interface DownloadFileStatus {
	public void updateDownloadStatus(long totalLength, long downloadedSoFar);
}
