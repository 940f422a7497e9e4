/*
 * Callbacks that report a download's progress: its start and size, status with a percentage, retry
 * messages, errors, its end and a count.
 */
package com.velronia.xeams.contract;

public interface DownloadListener {

	public void downloadStarted(String msg, int size);

	public void downloadStatus(int current, int size, int percentDownload);
	
	public void downloadError(String msg);

	public void downloadStatusMessage(String msg, int currentRetry);

	public void downloadEnded();

	public void downloadCount(int size);

}
