package com.velronia.commons.synamerge;

import com.velronia.commons.util.Digests;
import unnamed.StringDecoder;

public class BlockInfo implements Comparable<BlockInfo>{
	int 		index, 		// What is the index of this block in the F2 file
				matchIndex; 
	long 	 	totalLength, 	// How long (in bytes) are the matches that used this block
				lastOffset;
	int 		count;
	
	boolean matched;	// True if we found a match for this block
	byte[] hash;
	public BlockInfo(){
		index = -1;
		matchIndex = -2;
		matched = false;	// Initially set to false
		totalLength = -1; 
		lastOffset = 0;
		count = 0;
	}
	
	public boolean isMatched() {
		return matched;
	}
	
	public int averageLength(){
		if (totalLength < 0) return -1;
		if (count == 0) return -2;
		return (int) (totalLength/count);
	}

	public int compareTo( BlockInfo other ){
		if (other.index == index ) return 0;
		if (index > other.index) return 1;
		return -1;
	}
	
	public void reset(){
		matched = false;
		totalLength = -1;
		count = 0;
		matchIndex = -2;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder( StringDecoder.decode( "" ) );
		sb.append( index ).append( StringDecoder.decode( "" ));
		sb.append( matchIndex ).append( StringDecoder.decode( "" ));
		sb.append(totalLength).append( StringDecoder.decode( "" ));
		sb.append(count);
		sb.append( "" );
		sb.append(this.matched ? StringDecoder.decode( "" ) : StringDecoder.decode( "" ));
		sb.append( "" );
		sb.append( Digests.toHex( hash ));
		return sb.toString();
	}

	public boolean isMatchConfirmed(){
		if (matched && index == matchIndex) return true;
		return false;
	}
}
