/*
 * Callbacks through which a merge reports its settings, byte counts, matches, elapsed time,
 * progress and completion.
 */
package com.velronia.commons.synamerge;

import java.io.File;

public interface MergeListener {

	void setBlockSize(int blockSize);

	void setOutputFile(File outputFile);

	void finish();

	void setTotalLength(long length);

	void setBytesCopied(long copiedOrMatched);

	void setElapsed(long duration);

	void setMatchCount(int stats);

	void setProgress(int progress);

}
