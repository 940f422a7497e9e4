package com.velronia.commons.app;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Program helps find null blocks in a file. 
 * 
 */
public class NullFinder {
	public static void main(String[] args) {

		NullFinder nf = new NullFinder();
		// Make sure we have args
		if (args.length == 0) {
			nf.displayUsage();
			// Exits with status 1 when no file name is given.
			System.exit(1);
		}
		//
		// Create the utility and run
		//
		nf.findNulls(args[0]);
	}



	/**
	 * Find out where the nulls reside in the file 
	 */
	private void findNulls(String fileName) {
		// Positions count the bytes read so far, so the first byte is position 1. Example: zeros
		// at positions 5..7 followed by a non-zero byte at 8 give start 5 and a block size of 8 -
		// 5 = 3.
		long maxBlockSize, currentPosition, totalBlocks, start;
		File inputFile = new File(fileName);
		// Read the file byte by byte
		try {
			// State flags
			int ST_ZERO = 1;
			int ST_NON_ZERO = 2;
			// 
			int state = ST_NON_ZERO;
			// 
			start = -1;
			currentPosition = 0;
			totalBlocks = 0;
			maxBlockSize = 0;
			
			// Buffered, so reading one byte at a time does not cost one system read per byte.
			InputStream fInput = new BufferedInputStream(new FileInputStream(inputFile));
			
			// logic goes here
			while (true) {
				int oneByte = fInput.read();
				//
				// Checks 
				//
				if (oneByte == -1) {
					// EOF: Exit the loop
					break;
				}
				//
				// Process
				// 
				currentPosition++;
				//
				if ( oneByte == 0 && state == ST_NON_ZERO ) {
					state = ST_ZERO;
					start = currentPosition;
					continue;
				}
				if ( oneByte != 0 && state == ST_ZERO) {
					state = ST_NON_ZERO;
					// zero block above
					long blockSize = currentPosition - start;
					// Did we just cross something?
					if (  blockSize > 200000 ) {
						System.out.println(start + " - " + currentPosition + ", Block size: " + blockSize );
					}
					// record the max block size
					if ( blockSize > maxBlockSize) {
						maxBlockSize = blockSize;
					}
					totalBlocks++;
				}
			}
			// Close the stream
			fInput.close();
			
			System.out.println("Finished reading " + currentPosition + " bytes. Total zero blocks: " + totalBlocks + ", maxBlockSize: " + maxBlockSize );
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	

	private void displayUsage() {
		System.out.println("Usage: NullFinder FileName");
	}


	
}
