package com.velronia.commons.synamerge;

import com.velronia.commons.util.Hashes;

import unnamed.StringDecoder;

public class BlockMatch implements Comparable<BlockMatch>{

	/**
	 * Index (block number) of the matched block
	 */
	int index = -1;

	long position;

	boolean valid; 
	
	long offset; 
	
	int blockSize;
	
	int lastIndex; 
	
	byte[] digest;

	public BlockMatch() {
		
		this.lastIndex=-2;  // Initialize with a negative value lower than -1
		this.valid=false;
		this.offset=-1;
		this.position=0;
		this.blockSize=0;
 		
	}
	
	/**
	 * Offset is zero based. For example if the offset is 5,423,654 bytes and the block size is 4096
	 * then the block count is 1324 blocks (or chunks).
	 * 
	 * @return the block count, -1 if the offset is not set, -2 if the block size is zero
	 */
	public int getBlockCount() {
		
		if (offset < 0) return -1;
		if (blockSize == 0) return -2;
		int blockCount = (int) (offset/blockSize);
		
		return blockCount;
	}
	
	public String toString() {
		return new StringBuilder(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).append(lastIndex).append(StringDecoder.decode("")).append
				(offset).append(StringDecoder.decode("")).append(
						blockSize).append(StringDecoder.decode("")).append(valid?StringDecoder.decode(""):StringDecoder.decode("")).append(StringDecoder.decode("")).append(Hashes.toHex(digest)).toString();
	}
	public boolean isValid() {
		return valid;
	}
	public boolean isMatch() {
		
		if (valid &&index  == lastIndex) return true;
		return false;
		
	}
	@Override
	public int compareTo(BlockMatch o) {
		if (o.index == index) return 0;
		return index > o.index ? 1 : -1;
		
	}
	
	public void reset() {
		this.valid = false;
		this.offset = -1;
		this.blockSize=0;
		this.lastIndex = -2;
	}
}
