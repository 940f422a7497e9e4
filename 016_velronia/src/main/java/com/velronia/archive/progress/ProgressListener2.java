package com.velronia.archive.progress;

/** Told how far a copy has come. */
public interface ProgressListener2 {
	void onProgress(long total, long written);

	void reportProgress(long total, long written);
}
