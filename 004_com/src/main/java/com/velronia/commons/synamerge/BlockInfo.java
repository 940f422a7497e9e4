package com.velronia.commons.synamerge;

public class BlockInfo {
	
	/**
	 * starting byte of the block
	 */
	long start;
	
	/**
	 * length of the block
	 */
	int length;

}
