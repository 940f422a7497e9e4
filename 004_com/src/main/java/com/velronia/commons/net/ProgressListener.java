package com.velronia.commons.net;

/**
 * Hook for listening to the download progress
 *
 */
public interface ProgressListener {
	/** 
	 * Method is invoked on completion of download of a chunk of the file
	 * @param totalLength expected length in bytes.
	 * @param downloadedLength bytes downloaded so far.
	 * @param chunkSize size of the last chunk in bytes.
	 * @return false, if the download should be aborted, otherwise true.
	 */
	public boolean onProgress(long totalLength, long downloadedLength, int chunkSize);
}
