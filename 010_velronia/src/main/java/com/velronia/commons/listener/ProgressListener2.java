package com.velronia.commons.listener;

import java.io.File;

/** Told after each buffer of a file copy, and once more with done set at the end. */
public interface ProgressListener2 {
	void onProgress(File source, long bytesSoFar, int bufferSize, int buffers, boolean done);
}
