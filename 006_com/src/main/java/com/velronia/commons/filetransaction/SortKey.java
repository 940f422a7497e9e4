/*
 * Pairs an int key with a file offset and orders instances by key alone, so SortKeys with equal
 * keys compare as 0 whatever their offsets.
 */
package com.velronia.commons.filetransaction;

public class SortKey implements Comparable<SortKey>{

	private int offset;
	private int key;

	public int getOffset() {
		return offset;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getKey() {
		return key;
	}
	
	@Override
	public int compareTo(SortKey o) {
		if (this.key - o.key < 0) return -1;
		if (this.key - o.key > 0) return 1;
		return 0;

	}

}
