package com.velronia.commons.synamerge;

import java.io.File;

/**
 * This is a listener which can be called back as the synamerge utility works
 * through the merging task
 */
public interface ProgressListener {

	public void onProgress(int percentComplete);

	public default void onStart() {
	}

	public default void reportProgress(long bytesProcessed) {
	}

	public default void reportBytes(long bytesProcessed) {
	}

	public default void reportCount(int matches) {
	}

	public default void reportOffset(long offset) {
	}

	public default void reportIndex(int i) {
	}

	public default void reportStep(int matchType) {
	}

	public default void onFile(File f) {
	}
}
