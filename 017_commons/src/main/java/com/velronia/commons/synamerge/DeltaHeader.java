package com.velronia.commons.synamerge;

/**
 * Stores information about a block of bytes served as a part of the delta
 * 
 */

public class DeltaHeader { 
	
	/**
	 * Package-private fields; code in this package reads and writes them directly.
	 */
	int blockNumber;
	long dataLength;

}
