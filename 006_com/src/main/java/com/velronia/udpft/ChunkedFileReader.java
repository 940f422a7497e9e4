/*
 * Reads a file in order, one fixed-size chunk at a time (20 MB unless another size is given),
 * using a ChunkPlan built from the chunk size and file length for the chunk count and last chunk
 * size. Each readNextChunk call returns the next chunk; after the last one the stream is closed
 * and further calls return null.
 */
package com.velronia.udpft;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ChunkedFileReader is a utility class used to read files in chunks, 20 MB
 * by default.
 * 
 */

public class ChunkedFileReader {
	private ChunkPlan header;
	private int chunkIndex = 1; // chunks are numbered from 1.
	private BufferedInputStream input;

	public ChunkedFileReader(File f) throws FileNotFoundException {
		this(f, 1024 * 1024 * 20);
	}

	public ChunkedFileReader(File f, int chunkSize) throws FileNotFoundException {
		header = new ChunkPlan(chunkSize, f.length());
		input = new BufferedInputStream(new FileInputStream(f));
	}

	public long getChunkCount() {
		return header.chunkCount;
	}

	public int getChunkSize() {
		return header.chunkSize;
	}

	public byte[] readNextChunk() throws IOException {
		if (chunkIndex > header.chunkCount) {
			return null;
		} else {
			// Every chunk but the last is chunkSize long; the last uses lastChunkSize from the
			// plan.
			int reading = chunkIndex < header.chunkCount ? header.chunkSize : header.lastChunkSize;
			byte[] buffer = new byte[reading];
			int r = input.read(buffer, 0, reading);
			// A short read closes the stream and fails the transfer with an IOException.
			if (r != reading) {
				input.close();
				throw new IOException(unnamed.I.d("") + reading + unnamed.I.d("") + r);
			}
			chunkIndex++;
			if (chunkIndex > header.chunkCount) {
				// Close the stream after the last chunk.
				input.close();
			}
			return buffer;
		}
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

}
