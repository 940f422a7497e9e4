package com.velronia.commons.synamerge;

import java.io.File;

/**
 * Receives setup values and progress for block matching. Block counts are int; byte counts and
 * start time are long.
 */
public interface MatchingMonitor {

	/**
	 * Sets the input file
	 * @param file
	 */
	abstract public void setInputFile(File file);
	
	/**
	 * Sets the total number of blocks
	 * @param total
	 */
	abstract public void setTotalBlocks(int total);

	/**
	 * Sets number of matched block
	 * @param matched
	 */
	abstract public void setMatchedBlocks(int matched);
	
	/**
	 * Sets the block size
	 * @param blockSize
	 */
	abstract public void setBlockSize(int blockSize);
	
	abstract public void setMatchingCompleted();

	/**
	 * Sets number of bytes processed so far
	 * @param processedBytes
	 */
	abstract public void setProcessedBytesSoFar(long processedBytes);

	/**
	 * Sets the number of dangling bytes, the ones leftover at the end after processing everything
	 * @param danglingBytes
	 */
	abstract public void setDanglingBytes(long danglingBytes);
		
	/**
	 * Sets the time when the process began
	 * @param startTime
	 */
	abstract public void setStartTime(long startTime);

	
}
