package com.velronia.commons.progress;

/** Told the number of bytes copied so far. */
public interface ProgressListener3 {
	void onProgress(long bytesCopied);
}
