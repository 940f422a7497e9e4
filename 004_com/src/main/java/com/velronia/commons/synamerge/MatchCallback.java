package com.velronia.commons.synamerge;

/**
 * 
 * MatchCallback interface defines a callback function that acts on each
 * matched block.
 *
 */ 

public interface MatchCallback {
	
	public void onBlock(int src, int dest, int length);

}
