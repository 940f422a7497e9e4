package com.velronia.commons.listener;

import java.io.File;

/**
 * Told after each buffer of a ranged copy.
 */
public interface ProgressListener2 {

	/**
	 * @param source file being copied
	 * @param bytesRead bytes copied so far
	 * @param bufferSize size of the last buffer
	 * @param bufferCount buffers copied so far
	 * @param done true on the last call
	 */
	public void onProgress(File source, long bytesRead, int bufferSize, int bufferCount, boolean done);
}
