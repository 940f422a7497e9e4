package com.velronia.commons.listener;

/** Told how far a download or copy has come. */
public interface DownloadListener {
	void updateDownloadStatus(long done, long total);
}
