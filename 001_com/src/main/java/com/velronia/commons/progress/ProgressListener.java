package com.velronia.commons.progress;

import java.io.File;

/**
 * Told after each buffer of a copy that starts at an offset.
 */
public interface ProgressListener {

	/**
	 * @param file file being copied
	 * @param copied bytes copied so far
	 * @param lastRead bytes of the last read
	 * @param loops reads so far
	 * @param done true on the last call
	 */
	public void onProgress(File file, long copied, int lastRead, int loops, boolean done);
}
