/*
 * Declares callbacks for reporting work on a source file: totals, counts of bytes and parts added,
 * a percentage, and a reset.
 */
package com.velronia.commons.synamerge;

import java.io.File;

public interface ProgressReporter {
	void setSourceFile(File sourceFile);
	void reset();
	void setPartCount(int partCount);
	void setTotalBytes(long totalBytesLong);
	void addBytes(long incomingCountLong);
	void addParts(int incomingCountInt);
	void setPercent(int percentInt);
	void setBytesDone(long bytesDoneLong);
}
