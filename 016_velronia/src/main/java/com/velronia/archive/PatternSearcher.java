package com.velronia.archive;

/** Finds a byte pattern in data. */
public class PatternSearcher {

	/** Index of the first occurrence of the pattern in the data, or -1. */
	public int indexOf(byte[] data, byte[] pattern) {
		return FileUtils.indexOfBytes(data, pattern, 0);
	}
}
