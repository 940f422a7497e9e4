package com.velronia.archive.progress;

import java.io.File;

/** Told of each chunk read from a file: bytes so far, chunk length, chunk count, and whether it was the last. */
public interface ProgressListener {
	void onProgress(File file, long totalRead, long chunkLength, int count, boolean done);
}
