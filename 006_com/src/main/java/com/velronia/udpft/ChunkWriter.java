/*
 * Builds a file of numbered text chunks and writes it to disk. buildChunks assembles every chunk
 * in memory and concatenates them. writeChunks then sends that whole array to the file in a single
 * write.
 */
package com.velronia.udpft;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ChunkWriter {
	
	public void writeChunks( File f, short chunkSize, int fileSize ) {
		OutputStream out;
		try {
			out = new BufferedOutputStream(new FileOutputStream(f));
			out.write( buildChunks(chunkSize, fileSize ) );
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private int countChunks( short chunkSize, int fileSize ) {
		int iChunksWithFullSize = fileSize / chunkSize;
		int iBonusChunk = fileSize % chunkSize == 0 ? 0 : 1;
		return iChunksWithFullSize + iBonusChunk;
	}
	
	/**
	 * For fileSize 2500 and chunkSize 1000 this yields chunks of 1000, 1000 and 500 bytes. A
	 * fileSize of 0 yields no chunks and an empty array.
	 */
	public byte[] buildChunks( short chunkSize, int fileSize ) {
		int iChunks = countChunks(chunkSize, fileSize);
		int iChunkLength = 0;
		byte[] chunkBytes = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		for ( int iChunkNo = 1; iChunkNo <= iChunks; iChunkNo++ ) {

			StringBuffer s = new StringBuffer();
			// The loop stops only once the text has more characters than chunkSize, so it is
			// longer than any chunk length it is cut to below.
			while ( s.length() == 0 || s.length() <= chunkSize ) {
				s.append(iChunkNo).append(unnamed.I.d(""));
			}
			iChunkLength = iChunkNo == iChunks && fileSize % chunkSize > 0 ? fileSize % chunkSize : chunkSize;
			chunkBytes = Arrays.copyOf(s.toString().getBytes(), iChunkLength);
			
			try {
				// Overwriting the final byte ends every chunk with '_'.
				chunkBytes[chunkBytes.length - 1] = '_';
				bout.write(chunkBytes);
			} catch (IOException e) {
				System.out.println(unnamed.I.d("")+e.getMessage());
			}
		}
		return bout.toByteArray();
	}
}
