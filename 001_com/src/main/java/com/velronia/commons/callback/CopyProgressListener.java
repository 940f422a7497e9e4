/*
 * Callback for per-file copy progress that returns a boolean to its caller.
 */
package com.velronia.commons.callback;

import java.io.File;

public interface CopyProgressListener {
	boolean bytesCopiedSoFar(File file, long bytesCopied, long total, int directionOrStatus, boolean isFinished);
}
