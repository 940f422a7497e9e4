package com.velronia.commons.synamerge;

/**
 * Callback notified of a match
 */
public interface MatchListener{
	
	public void onMatch( int lastByte, int beyondLastByte, int weight );
}
