/*
 * Splits a byte total into fixed-size chunks. For example, 2500 bytes at 1000 per chunk gives
 * chunkCount 3 and lastChunkSize 500, while 3000 bytes gives three full chunks.
 */
package com.velronia.udpft;

public class ChunkPlan {
	
	public int lastChunkSize;
	public int chunkSize;
	public long chunkCount;

	public ChunkPlan( int defaultChunkSize, long totalByteCount ) {
		chunkSize = defaultChunkSize;
		lastChunkSize = (int)(totalByteCount % chunkSize);
		chunkCount = lastChunkSize == 0 ? (long)(totalByteCount/chunkSize) : (long)(totalByteCount/chunkSize+1);

		lastChunkSize = lastChunkSize == 0 ? chunkSize : lastChunkSize;
	}
}
