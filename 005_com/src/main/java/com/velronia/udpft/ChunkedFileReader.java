package com.velronia.udpft;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Utility class to read a large file into small chunks of specified size.
 */
public class ChunkedFileReader
{
	private ChunkLayout layout;
	private BufferedInputStream input;
	private int nextChunk = 1;

	public int getChunkSize()
	{
		return layout.chunkSize;
	}

	public ChunkedFileReader(File file) throws FileNotFoundException
	{
		this(file, 20 * 1024 * 1024);
	}

	/** Reads the next chunk from the file. If there are no more chunks, returns null. */
	public byte[] readChunk() throws IOException
	{
		if (nextChunk > layout.chunkCount)
			return null;

		int toRead;

		if (nextChunk < layout.chunkCount)
			toRead = layout.chunkSize;
		else
			toRead = layout.lastChunkSize;

		byte[] data = new byte[toRead];

		int read;
		if ((read = input.read(data, 0, toRead)) != toRead)
		{
			input.close(); // Make sure to close the stream
			throw new IOException(StringDecoder.xorDecode("") + toRead + StringDecoder.xorDecode("") + read);
		}

		if (++nextChunk > layout.chunkCount)
			input.close(); // Close the file

		return data;
	}

	public long getChunkCount()
	{
		return layout.chunkCount;
	}

	public int getNextChunk()
	{
		return nextChunk;
	}

	public ChunkedFileReader(File file, int chunkSize) throws FileNotFoundException
	{
		layout = new ChunkLayout(chunkSize, file.length());
		input = new BufferedInputStream(new FileInputStream(file));
	}
}
