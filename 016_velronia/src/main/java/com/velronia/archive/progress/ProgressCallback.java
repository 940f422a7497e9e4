package com.velronia.archive.progress;

/** Told how many bytes a copy has processed so far. */
public interface ProgressCallback {
	void reportProgress(long bytesProcessed);
}
