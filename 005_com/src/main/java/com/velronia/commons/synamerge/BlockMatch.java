package com.velronia.commons.synamerge;

import com.velronia.commons.util.DigestUtil;

import unnamed.StringDecoder;

/**
 * Stores <pre>
 * 		1. The block index
 * 		2. The matching index
 *      3. The number of hits it receives during matching phase
 * </pre>
 */
public class BlockMatch implements Comparable<BlockMatch> {
   		
	/**
	 * Index of this block, initially -1
	 */
	int blockIndex = -1;				
	
	/**
	 * Index of the matching block, -2 while unset
	 */
	int matchIndex; 							
	
	/**
	 * Flips to true if matched
	 */
	boolean matched;							

	/**
	 * Received checksum		 
	 */
	byte[] digest;								
	
	/**
	 * Initially set to -1 while unknown
	 */
	long totalSize;								

	
	/**
	 * For statistical purposes
	 */
	int hitCount;

	long checkpoint;		

	/**
	 * Clears the match state
	 */
	public void reset() {
		matched = false;
		totalSize = -1;
		hitCount = 0;
		matchIndex = -2;
	}

	/**
	 * Returns a display string that can be used for debugging
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(StringDecoder.xorDecode("")).append(blockIndex).append(StringDecoder.xorDecode("")).append(matchIndex);
		sb.append(StringDecoder.xorDecode("")).append(totalSize);
		sb.append(StringDecoder.xorDecode("")).append(hitCount);
		sb.append(StringDecoder.xorDecode("")).append((matched ? StringDecoder.xorDecode("") : StringDecoder.xorDecode("")));
		sb.append(StringDecoder.xorDecode("")).append(DigestUtil.toHex(digest));
		
		return sb.toString();
	}

	/**
	 * Returns true if this block is matched and the match index equals the block index
	 */
	public boolean isConfirmed(){
		if (matched && (blockIndex == matchIndex)){
			return true;
		}
		return false;
	}
	
	public int getAverage() {
		if (totalSize < 0) {
			return -1; // Insufficient Data
		}
		
		if (hitCount == 0) {
			return -2; // Division by zero not allowed
		}
		
		return (int) (totalSize / hitCount);
	}
	
	/**
	 * Returns whether this block matches with another block or not
	 * 
	 * @return true if matched
	 */
	public boolean getMatched() {
		return matched;
	}
	
	public BlockMatch() {
		matchIndex = -2;
		matched = false; 
		totalSize = -1; 
		checkpoint = 0; 
		hitCount = 0;
	}
	
	@Override
	public int compareTo(BlockMatch blockMatch) {
		if (blockMatch.blockIndex == blockIndex) {
			return 0;
		}
		
		return (blockIndex > blockMatch.blockIndex) ? 1 : -1;	
	}
	
}
