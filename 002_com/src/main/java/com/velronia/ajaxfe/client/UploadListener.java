/*
 * Receives every upload status change in one call that carries flags, an error code, paths, URLs
 * and a message.
 */
package com.velronia.ajaxfe.client;

public interface UploadListener {
	public void onStatusChanged(boolean added, int errorCode,
			boolean uploadInProgress, String serverPath, String message, 
			String fileName, String hash, String browserUrl, String previewUrl, 
			boolean errorRetry);
}
