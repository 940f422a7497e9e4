package com.velronia.commons.net;

/**
 * Applications should implement this Interface to receive update of downloading progress 
 * and also have the chance to decide if the downloading should continue  
 *
 */
public interface HttpPostAndGetListener {

	/**
	 * @param total If known, how many bytes are we expecting to download
	 * @param progress How many bytes have been downloaded so far
	 * @param percent Download progress in percent
	 * @return true to continue on with the downloading, false to stop downloading
	 */
	public boolean downloadStatusUpdate(long total, long progress, int percent);
	
}
