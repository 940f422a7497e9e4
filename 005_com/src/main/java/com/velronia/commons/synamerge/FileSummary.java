package com.velronia.commons.synamerge;

public class FileSummary {

	/**
	 * Size of the entire file in bytes
	 */
	long totalBytes;
	
	/**
	 * Number of blocks
	 */
	int blockCount;
	
}
