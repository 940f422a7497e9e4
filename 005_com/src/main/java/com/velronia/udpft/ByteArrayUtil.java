/*
 * Cuts a byte array into fixed-size chunks by index, and joins an array of chunks back into one
 * array in order.
 */
package com.velronia.udpft;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Helpers for splitting and joining byte arrays.
 */

public class ByteArrayUtil {
	private static final String EMPTY = "";

	public static byte[] copyChunk(byte[] data, int chunkIndex, int chunkSize) {
		
		// For example, index 2 with size 1000 starts at byte 2000; an index past the end of the
		// data yields an empty array.
		int curPos = chunkIndex * chunkSize;
		int nextPos = curPos + chunkSize;
		
		if (curPos >= data.length)
			return new byte[0];

		// A short final chunk is cut at the array end: 2500 bytes with size 1000 gives index 2
		// just 500 bytes.
		if (nextPos > data.length) 
			nextPos = data.length;
	
		try {	
		return Arrays.copyOfRange(data, curPos, nextPos);
		}catch (Throwable t){
			System.out.println(StringDecoder.xorDecode("") + curPos + StringDecoder.xorDecode("") + nextPos + StringDecoder.xorDecode("") + data.length);
			return null;
		}
	}

	public static byte[] concat(byte[][] arrays) throws InvalidInputException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		for (int i = 0; i < arrays.length; i++) {
			if (arrays[i] != null) {
				try {
					os.write(arrays[i]);
				} catch (IOException io) {
					LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode(""));
				}
				// Each slot is cleared once written, which empties the caller's array; a null slot
				// stops the join with that slot's index.
				arrays[i] = null;
			} else
				throw new InvalidInputException(StringDecoder.xorDecode("") + i);
		}
		return os.toByteArray();

	}
}
