package com.velronia.commons.progress;

/**
 * Told how many bytes a copy has written so far.
 */
public interface ProgressListener3 {

	public void onProgress(long bytesCopied);
}
