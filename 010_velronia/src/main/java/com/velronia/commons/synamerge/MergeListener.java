package com.velronia.commons.synamerge;

import java.io.File;

/**
 * The interface provides a way to respond to the Merge API.  
 *
 */
public interface MergeListener {
	
	/**
	 * Reports the file being processed
	 * @param f - The file
	 */
	public void reportFile(File f);
	
	/**
	 * Reports the total number of bytes
	 * @param bytes - The total number of bytes.
	 */
	public void reportTotalBytes(long bytes);

	/**
	 * Reports the number of bytes that have been processed so far
	 * @param bytes - The number of bytes processed so far
	 */
	public void reportBytesDone(long bytes);

	/**
	 * Reports that processing is done.
	 */
	public void reportDone();

	/**
	 * Reports total elapsed time for the activity
	 * @param millis The elapsed time in milliseconds
	 */
	public void reportElapsed(long millis);

	public void reportTotalBlocks(int totalMoreBlocks);

	public void reportBlocksDone(int blockDoneCount);

	/**
	 * Reports the number of blocks processed so far
	 * @param processedRecordCount - The number of records processed so far
	 */
	public void reportBlock(int processedRecordCount);

}
