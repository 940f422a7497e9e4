package com.velronia.commons.synamerge;

/**
 * These interface callbacks allow one to see what is going on under the hood
 */
public interface BlockCallback {

	public void onBlockMatch(int chunkIndex, int sourceStartIndex, int destinationStartIndex);
	
}
