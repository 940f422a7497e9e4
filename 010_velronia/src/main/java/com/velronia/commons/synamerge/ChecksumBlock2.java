package com.velronia.commons.synamerge;

import com.velronia.commons.util.HashUtil;

import unnamed.StringDecoder;

/**
 * Defines a checksum block. A checksum block contains the following information:
 * <ul>
 * <li>The index of the block.</li>
 * <li>The expected index, used while searching.</li>
 * <li>A weak hash (checksum)</li>
 * <li>A strong hash</li>
 * <li>The length and a count used to compute a ratio.</li>
 * </ul>
 */
public class ChecksumBlock2 implements Comparable<ChecksumBlock2> {


	public ChecksumBlock2(){

		index         = -1;  // index of the block
		expectedIndex = -2;  // This similar to "index", but only valid during the search
		matched       = false; // Is the block used
		length        = -1;    // Byte count, -1 when unknown
		checksum      = 0;
		count         = 0;

	}


	/**
	 * The block index
	 */
	int           index;


	/**
	 * The length (in bytes)
	 */
	long          length;


	/**
	 * The weak hash value
	 */
	long          checksum;


	/**
	 * The strong hash value
	 */
	byte[]        strongHash;


	int           count;


	/**
	 * The expected index as found within the same list
	 */
	int           expectedIndex;

	boolean       matched;



	/**
	 * Returns the ratio of length and count.
	 * @return the ratio, -1 if the length is unknown, -2 if the count is zero
	 */
	public int getRatio(){
		if (length < 0){
			return -1;
		} else if (count == 0){
			return -2;
		} else {
			return (int)(length / count);
		}
	}

	
	public boolean isConfirmed(){
		return (matched && index == expectedIndex) ? true : false;
	}
	
	
	public void reset(){
		expectedIndex = -2;
		matched       = false;
		length        = -1;
		count         = 0;
	}


	/**
	 * @see Comparable#compareTo
	 */
	public int compareTo(ChecksumBlock2 r) {
		if (r.index == index){
			return 0;
		} else if (index > r.index){
			return 1;
		} else{
			return -1;
		}

	}

	public boolean isMatched() {
		return matched;
	}

	
	/**
	 * @see Object#toString()
	 */
	public String toString(){
		return StringDecoder.decode("")     + index
				+ StringDecoder.decode("")   + expectedIndex
				+ StringDecoder.decode("")  + length
				+ StringDecoder.decode("") + count
				+ StringDecoder.decode("")  + (matched ? StringDecoder.decode("") : StringDecoder.decode(""))
				+ StringDecoder.decode("")  + HashUtil.toHexString(strongHash); 
	}

}
