/*
 * Callback for byte-copy progress on a file, with count, total and percent.
 */
package com.velronia.commons.callback;

import java.io.File;

public interface ByteProgressListener {
	public boolean bytesCopiedSoFar(File file, long no, long total, int percent, boolean status);
}
