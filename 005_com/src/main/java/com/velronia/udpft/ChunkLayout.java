package com.velronia.udpft;

/** Utility class to hold the division of a file w.r.t. chunks. */
public class ChunkLayout {
	public int chunkSize;
	public long chunkCount;
	/** Size of the last (or only) chunk. */
	public int lastChunkSize;

	public ChunkLayout(int chunkSize, long totalLength) {
		this.chunkSize = chunkSize;
		this.lastChunkSize = (int) (totalLength % chunkSize);
		this.chunkCount = (this.lastChunkSize == 0) ? (totalLength / chunkSize) : (totalLength / chunkSize + 1);

		if (lastChunkSize == 0)
			lastChunkSize = chunkSize;

	}
}
