/*
 * Round-trip test of the block-checksum delta sync in ChecksumUtils. setUp writes a 10000-line
 * server file, test.txt, and derives local variants from it with content that is the same,
 * removed, appended, inserted or moved. testRsync then handles each variant in turn: it hashes the
 * server blocks, searches the local file against them, writes delta.txt, rebuilds the local file
 * from test.txt plus the delta, and asserts that the MD5 of the rebuilt file matches the local
 * file. Tests 1 to 6 share one blocks array and one hashedBlocks map built from test.txt, so each
 * test resets the map first. Test 7 repeats the flow on optional larger files and prints how long
 * each step took.
 */
package com.velronia.commons.rsync;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.ChecksumUtils;
import com.velronia.commons.synamerge.MD5AndIndexHolder;
import com.velronia.commons.util.DigestUtils;
import com.velronia.commons.util.TGlob;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * 
 * Tests the rsync algorithm
 * 
 *
 */
public class RsyncTester extends TestCase {

	/**
	 * Paths are relative to the working directory, and image.gif, fileOne.dat and fileTwo.dat must
	 * already be here, since this class reads them but never creates them.
	 */
	private File testDataFolder = new File("TestData/rsync");
	/**
	 * Used both to chunk the server file and to number lines in setUp; with 50-byte lines, one
	 * block holds 20 lines.
	 */
	private int blockSize = 1000;
	
	/**
	 * Written only when absent, so an existing test.txt is kept across runs and every variant is
	 * derived from whatever it holds.
	 */
	private File testFileOnServer = new File(testDataFolder, "test.txt");

	private File inputFile1 = new File(testDataFolder, "test1.txt");
	private File inputFile2 = new File(testDataFolder, "test2.txt");
	private File inputFile3 = new File(testDataFolder, "test3.txt");
	private File inputFile4 = new File(testDataFolder, "test4.txt");
	private File finalOutputFile = new File(testDataFolder, "finalOutputFile.txt");
	private File inputFile5 = new File(testDataFolder, "test5.txt");
	/**
	 * Unlike the other local files, test6.txt is never deleted in setUp and is written only when
	 * it is missing.
	 */
	private File inputFile6 = new File(testDataFolder, "test6.txt");

	/**
	 * Running total of the inserted bytes written into test4.txt; testRsync checks that this
	 * file's length equals the server file's length plus this value.
	 */
	long extraBytesInOutput4 = 0;
	
	/**
	 * Returns a line of text (bytes) 
	 * 
	 * @param lineNumber
	 * @param block
	 * @return
	 */
	private byte[] getLine(int lineNumber, int block) {
		// The fixed text is 30 characters and CRLF adds 2; with the two fields given widths of 10
		// and 8, a line comes to the 50 bytes that setUp's block numbering assumes.
		String answer = "OneTwoThreeFourFiveSixSeven";
		answer = answer + "Ten";
		answer = answer + TGlob.padStringR(lineNumber + "", 10, '+');
		answer = answer + TGlob.padStringR(block + "", 8, '#');		
		answer = answer + "\r\n";
		return answer.getBytes();
	}

	/**
	 * Setups the data for the test 
	 *  
	 * @throws Exception
	 */
	protected void setUp() throws Exception {
		super.setUp();

		// Create the server file if it doesn't exist.
		if (!testFileOnServer.exists()) {
			FileOutputStream output = new FileOutputStream(testFileOnServer);
			int blockNumber = 0;
			// 10000 lines of 50 bytes make a 500,000-byte server file, which divides into exactly
			// 500 blocks of 1000 bytes.
			for (int i = 0; i < 10000; i++) {
				if (i > 0 && (i * 50) % blockSize == 0) {
					blockNumber++;
				} 
				output.write(getLine(i + 1, blockNumber));
			}
			output.close();
		}
		
		String data41block = "I think there are more than 50 characters in this line. This is just for testing. Oh Bhai, what is going on";
		data41block = "asdf";
	
		/*
		 * Delete the output files so that we don't end up appending to them     
		 */
		
		if (inputFile1.exists())
			inputFile1.delete();
		if (inputFile2.exists())
			inputFile2.delete();
		if (inputFile3.exists())
			inputFile3.delete();
		if (inputFile4.exists())
			inputFile4.delete();
		if (inputFile5.exists())
			inputFile5.delete();
		
		// output6 stays null when test6.txt already exists, and every later write to it is
		// guarded, so an existing file is reused unchanged.
		FileOutputStream output6 = null; 
		if (!inputFile6.exists()) { 
			output6 = new FileOutputStream(inputFile6, false);
		}
		
		if (finalOutputFile.exists()) 
			finalOutputFile.delete(); 
		// Outputs of the previous testRsync run are removed so every run writes fresh ones;
		// File.delete just returns false when a file is absent.
		new File(testDataFolder, "delta.txt").delete();
		new File(testDataFolder, "debug.txt").delete();
		new File(testDataFolder, "hashMap.txt").delete();
		
		/* 
		 *Read the server file and generate the local test files 
		 */
		FileInputStream input = new FileInputStream(testFileOnServer);
		
		FileOutputStream output1 = new FileOutputStream(inputFile1, false);
		FileOutputStream output2 = new FileOutputStream(inputFile2, false);
		FileOutputStream output3 = new FileOutputStream(inputFile3, false);
		FileOutputStream output4 = new FileOutputStream(inputFile4, false);
		FileOutputStream output5 = new FileOutputStream(inputFile5, false);
		
		/* Add the extra data as the first block in the new file */
		output4.write(data41block.getBytes());
		extraBytesInOutput4 += data41block.length();

		// The copy runs in 4096-byte reads, so the buffers that variants skip, move or follow are
		// 4096-byte spans, not checksum blocks; a 500,000-byte file normally takes 123 reads, the
		// last one holding 288 bytes.
		byte[] buffer = new byte[4096];
		byte[] tempBufferForOutput6 = new byte[4096];
		int iterationCount = 0;
		// All variants are built in this one pass over the server file, so they match its byte
		// layout except where each one is changed.
		while (true) {
			int bytesRead = input.read(buffer); 
			if (bytesRead == -1)   // Stop on eof
				break;
			if (iterationCount < 1 || iterationCount >= 3) {
				output2.write(buffer, 0, bytesRead);   // Skip the second and third buffers so that these blocks don't match the server file
			}
			output1.write(buffer, 0, bytesRead); 
			output3.write(buffer, 0, bytesRead);  
			output4.write(buffer, 0, bytesRead);  
			output5.write(buffer, 0, bytesRead);
			// The sixth read (iterationCount 5) is held back from test6.txt and written after the
			// loop, which moves that span to the end of the file.
			if (iterationCount == 5) {				
				System.arraycopy(buffer, 0, tempBufferForOutput6, 0, bytesRead);
			} else if (output6 != null) { 
				output6.write(buffer, 0, bytesRead);
			}
			iterationCount++;
			
			// iterationCount has already been incremented, so this runs after the 100th, 200th and
			// later reads; with 123 reads it inserts once, and with the leading and trailing
			// insertions test4.txt gains 12 bytes in all.
			if (iterationCount % 100 == 0) {
				output4.write(data41block.getBytes());
				extraBytesInOutput4 += data41block.length();
			}
			
			// test5.txt receives the whole of image.gif once after the 100th read, that is after
			// the first 409,600 bytes, and again at the end of the file.
			if (iterationCount == 100) {
				output5.write(TGlob.readFileToBytes(new File(testDataFolder, "image.gif")));
			}
				
		}
		output4.write(data41block.getBytes());
		extraBytesInOutput4 += data41block.length();
		// test3.txt therefore differs from the server file only by one extra line after a complete
		// copy.
		output3.write(getLine(-1, -1));
		output5.write(TGlob.readFileToBytes(new File(testDataFolder, "image.gif")));
		if (output6 != null) { 
			// All 4096 bytes of the held copy are written, which is the size of a full read.
			output6.write(tempBufferForOutput6);
		}

		input.close();

		output1.close();
		output2.close();
		output3.close();
		output4.close();
		output5.close();
		if (output6 != null) { 
			output6.close();
		}
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Setup and call the rsync Utility methods 
	 * 
	 */
	public void testRsync() {

		/*
		 * TEST 1: The remote file is: test.txt The local file is: test1.txt Both are same
		 */
		boolean enableDebug = true;

		// These are the tests to run. If the index is set to 1, the corresponding
		// test will be run. For example, setting position 1 to 1, runs test 1.
		int[] runArray = new int[] { 1000, 1, 1, 1, 1, 1, 1, 1 };
		 
		// Just to double check before we kick off the various tests
		assertEquals("Length of 4th file is not what it should be",
				testFileOnServer.length() + extraBytesInOutput4, inputFile4.length());
		
		// The same ChecksumUtils instance serves every test below.
		ChecksumUtils csUtils;
		// An IOException anywhere in this block, including opening or closing debug.txt, fails the
		// whole test with the message at the end.
		try {
			/*
			 * Create the MD5 Checksums of the remote file and create blocks.
			 */
			csUtils = new ChecksumUtils();

			/* Create the server blocks, stored in an array */
			ChecksumBlock[] blocks = csUtils.createChecksumBlocksOnServer(testFileOnServer,
					blockSize);

			/* This call will return a map with the block/block<offset> info */
			Map<Integer, List<MD5AndIndexHolder>> hashedBlocks = csUtils.getAdlerHash(blocks);

			/***************************************
			 * TEST 1: The remote file is: test.txt
			 * The local file is: test1.txt Both are same 
			 **************************************/
			try {
				// Tests 1 to 6 each run the same steps in order: reset the shared map, fetch the
				// holders, search the local file, write delta.txt, then rebuild finalOutputFile
				// from test.txt and the delta; no later call here reads the hashMap.txt dumps.
				if (runArray[1] == 1) {
					// hashedBlocks is the one map built from test.txt above and is reused by tests
					// 1 to 6, so it goes through resetHashedBlocks before each new local file is
					// searched against it.
					csUtils.resetHashedBlocks(hashedBlocks); 
					// The holders list is fetched before the search and later passed, with the
					// searched map, to sendDeltaToLocalFile.
					List<MD5AndIndexHolder> holders = csUtils.fetchMatchingBlocks(hashedBlocks, (byte)0x03); 
					csUtils.searchLocalFileForMatchingBlocks(inputFile1, hashedBlocks, blockSize, null, blocks.length, false, true);
					csUtils.saveBlocksToFile(hashedBlocks, new File(testDataFolder, "hashMap.txt"));

					// debug.txt is opened without append, so each test overwrites the previous
					// test's debug output; the stream is passed on only when enableDebug is true.
					FileOutputStream debugFStream = new FileOutputStream(new File(
							testDataFolder, "debug.txt"), false);
					BufferedOutputStream debug = new BufferedOutputStream(
							debugFStream);
	
					// Since inputFile1 is the same as the server file, we should get
					// one copy operation since both files are identical.
					csUtils.sendDeltaToLocalFile(inputFile1, new File(testDataFolder,					"delta.txt"), hashedBlocks, holders, blockSize,
							enableDebug ? debug : null);
					csUtils.saveBlocksToFile(hashedBlocks, new File(testDataFolder, "hashMap.txt"));
					
					// The server side rebuilds the client's file from test.txt and delta.txt, and
					// the MD5 comparison then checks that finalOutputFile reproduces test1.txt.
					csUtils.readDeltaFromClient(blocks, blockSize, new File(
							testDataFolder, "delta.txt"), testFileOnServer,
							finalOutputFile);
	
					// Closing the buffered stream flushes any debug bytes still held in its buffer
					// to debug.txt.
					debug.close();
					assertEquals("TEST 1 failed.", DigestUtils.getMD5ForAFile(inputFile1),	DigestUtils.getMD5ForAFile(finalOutputFile));
				}
				/***************************************
				 * The local file is: test2.txt Both are different
				 ************************************/
				if (runArray[2] == 1) {
					// test2.txt lacks bytes 4096 to 12287 of the server file, so server blocks
					// overlapping that range have no counterpart, and the delta must still
					// reproduce the shorter file.
					csUtils.resetHashedBlocks(hashedBlocks); 
					List<MD5AndIndexHolder> holders = csUtils.fetchMatchingBlocks(hashedBlocks, (byte)0x03); 
					csUtils.searchLocalFileForMatchingBlocks(inputFile2, hashedBlocks, blockSize, null, blocks.length, false, true);				
					csUtils.saveBlocksToFile(hashedBlocks, new File(testDataFolder, "hashMap.txt"));

					FileOutputStream debugFStream = new FileOutputStream(new File(
							testDataFolder, "debug.txt"), false);
					BufferedOutputStream debug = new BufferedOutputStream(
							debugFStream);
	
					csUtils.sendDeltaToLocalFile(inputFile2, new File(testDataFolder,
							"delta.txt"), hashedBlocks, holders, blockSize,
							enableDebug ? debug : null);
					csUtils.saveBlocksToFile(hashedBlocks,
							new File(testDataFolder, "hashMap.txt"));
					debug.close();
	
					csUtils.readDeltaFromClient(blocks, blockSize, new File(
							testDataFolder, "delta.txt"), testFileOnServer,
							finalOutputFile);
					assertEquals("Test 2 failed", DigestUtils.getMD5ForAFile(inputFile2),
							DigestUtils.getMD5ForAFile(finalOutputFile));
				}
	
				/***************************************
				 * The local file is: test3.txt Both are different (but with edits in different locations)
				 ************************************/
				if (runArray[3] == 1) {
					// test3.txt is test.txt with one line appended, so every server block can
					// match at its original offset and only the appended line is new data.
					csUtils.resetHashedBlocks(hashedBlocks); 
					List<MD5AndIndexHolder> holders = csUtils.fetchMatchingBlocks(hashedBlocks, (byte)0x03); 
					csUtils.searchLocalFileForMatchingBlocks(inputFile3, hashedBlocks, blockSize, null, blocks.length, false, true);					
					
					FileOutputStream debugFStream = new FileOutputStream(new File(
							testDataFolder, "debug.txt"), false);
					BufferedOutputStream debug = new BufferedOutputStream(
							debugFStream);
					csUtils.saveBlocksToFile(hashedBlocks,
							new File(testDataFolder, "hashMap.txt"));
					csUtils.sendDeltaToLocalFile(inputFile3, new File(testDataFolder,
							"delta.txt"), hashedBlocks, holders, blockSize,
							enableDebug ? debug : null);
	
					csUtils.readDeltaFromClient(blocks, blockSize, new File(
							testDataFolder, "delta.txt"), testFileOnServer,
							finalOutputFile);
					csUtils.saveBlocksToFile(hashedBlocks,
							new File(testDataFolder, "hashMap.txt"));
					debug.close();
					assertEquals("Test 3 failed", DigestUtils.getMD5ForAFile(inputFile3),
							DigestUtils.getMD5ForAFile(finalOutputFile));
				}
	
				
				/***************************************
				 * The local file is: test4.txt -- We added an extra block at the
				 * begining. So this tests becomes the acid test of the rsync algo.
				 ************************************/
				if (runArray[4] == 1) {
					// The 4-byte insertion at the start moves every server block 4 bytes later, so
					// matches occur only at offsets that are not multiples of 1000; the insertions
					// after the 100th read and at the end move later blocks further.
					csUtils.resetHashedBlocks(hashedBlocks); 
					List<MD5AndIndexHolder> holders = csUtils.fetchMatchingBlocks(hashedBlocks, (byte)0x03); 
					csUtils.searchLocalFileForMatchingBlocks(inputFile4, hashedBlocks, blockSize, null, blocks.length, false, true);					
					
					FileOutputStream debugFStream = new FileOutputStream(new File(
							testDataFolder, "debug.txt"), false);
					BufferedOutputStream debug = new BufferedOutputStream(
							debugFStream);
					csUtils.saveBlocksToFile(hashedBlocks,
							new File(testDataFolder, "hashMap.txt"));
	
					csUtils.sendDeltaToLocalFile(inputFile4, new File(testDataFolder,
							"delta.txt"), hashedBlocks, holders, blockSize,
							enableDebug ? debug : null);
	
					csUtils.readDeltaFromClient(blocks, blockSize, new File(
							testDataFolder, "delta.txt"), testFileOnServer,
							finalOutputFile);
	
					debug.close();
					assertEquals("Test 4 failed", DigestUtils.getMD5ForAFile(inputFile4),
							DigestUtils.getMD5ForAFile(finalOutputFile));
				}
	
				
				
				/***************************************
				 * An image is inserted in the middle and at the end of the file
				 ************************************/
				if (runArray[5] == 1) {
					// After the image inserted at byte 409,600, the remaining server blocks still
					// occur in test5.txt, but moved later by the image's length, and the image
					// bytes themselves match no block.
					csUtils.resetHashedBlocks(hashedBlocks); 
					List<MD5AndIndexHolder> holders = csUtils.fetchMatchingBlocks(hashedBlocks, (byte)0x03); 
					csUtils.searchLocalFileForMatchingBlocks(inputFile5, hashedBlocks, blockSize, null, blocks.length, false, true);					
					
					FileOutputStream debugFStream = new FileOutputStream(new File(
							testDataFolder, "debug.txt"), false);
					BufferedOutputStream debug = new BufferedOutputStream(
							debugFStream);
					
					csUtils.sendDeltaToLocalFile(inputFile5, new File(testDataFolder,
							"delta.txt"), hashedBlocks, holders, blockSize,
							enableDebug ? debug : null);

					csUtils.saveBlocksToFile(hashedBlocks,
							new File(testDataFolder, "hashMap.txt"));
	
					csUtils.readDeltaFromClient(blocks, blockSize, new File(
							testDataFolder, "delta.txt"), testFileOnServer,
							finalOutputFile);
	
					debug.close();
					assertEquals("Test 5 failed.", DigestUtils.getMD5ForAFile(inputFile5),
								  DigestUtils.getMD5ForAFile(finalOutputFile));
					
				}
				
				

				/***************************************
				 * The sixth buffer of the file is moved to the end.
				 ************************************/
				if (runArray[6] == 1) {
					// Bytes 20,480 to 24,575 of the server file appear at the end of test6.txt
					// instead of in their place, so the matching blocks occur out of order
					// relative to test.txt.
					csUtils.resetHashedBlocks(hashedBlocks); 
					List<MD5AndIndexHolder> holders = csUtils.fetchMatchingBlocks(hashedBlocks, (byte)0x03); 
					csUtils.searchLocalFileForMatchingBlocks(inputFile6, hashedBlocks, blockSize, null, blocks.length, false, true);
					

					FileOutputStream debugFStream = new FileOutputStream(new File(
							testDataFolder, "debug.txt"), false);
					BufferedOutputStream debug = new BufferedOutputStream(
							debugFStream);
	
					csUtils.sendDeltaToLocalFile(inputFile6, new File(testDataFolder,
							"delta.txt"), hashedBlocks, holders, blockSize,
							enableDebug ? debug : null);
	
					csUtils.saveBlocksToFile(hashedBlocks,
							new File(testDataFolder, "hashMap.txt"));
					debug.close();					

					csUtils.readDeltaFromClient(blocks, blockSize, new File(
							testDataFolder, "delta.txt"), testFileOnServer,
							finalOutputFile);
	
					assertEquals("Test 6 failed", DigestUtils.getMD5ForAFile(inputFile6),
							DigestUtils.getMD5ForAFile(finalOutputFile));					
				}

				/***************************************
				 * Tests rsync with fileOne.dat
				 ************************************/
				if (runArray[7] == 1) {
					// These files are not generated by setUp; when either one is missing, test 7
					// only prints a message and does not fail.
					File targetFileOnServer = new File(testDataFolder, "fileOne.dat");
					File sourceFileOnClient = new File(testDataFolder, "fileTwo.dat");
					File tempFile = new File(testDataFolder, "fileThree.dat");

					if (!targetFileOnServer.exists() || !sourceFileOnClient.exists()) {
						System.out.println("Skipping test 7. Either fileOne.dat or fileTwo.dat was not found.");
					} else {
						if (tempFile.exists())
							tempFile.delete();
						// Each printTime call prints the time elapsed since startTime and returns
						// a new start, so each printed figure covers only the step since the
						// previous call.
						long startTime = System.currentTimeMillis();
						// blocks and hashedBlocks are rebuilt from fileOne.dat and replace the
						// test.txt data; this fresh map needs no resetHashedBlocks call before the
						// search.
						blocks = csUtils.createChecksumBlocksOnServer(targetFileOnServer, blockSize);
						startTime = printTime("Total blocks: " + blocks.length
								+ ", block size: " + blockSize + ". Server blocks created in", startTime);
						hashedBlocks = csUtils.getAdlerHash(blocks);
						startTime = printTime("Hash map created in",	startTime);
						List<MD5AndIndexHolder> holders = csUtils.fetchMatchingBlocks(hashedBlocks,	(byte) 0x03);
						startTime = printTime("Holders array fetched in", startTime);
						csUtils.searchLocalFileForMatchingBlocks(sourceFileOnClient, hashedBlocks, blockSize, null, blocks.length, false, true);					
						startTime = printTime("Local blocks searched in", startTime);
						FileOutputStream debugFStream = new FileOutputStream(new File(testDataFolder, "debug.txt"), false);
						BufferedOutputStream debug = new BufferedOutputStream(debugFStream);

						csUtils.sendDeltaToLocalFile(sourceFileOnClient, new File(testDataFolder, "delta.txt"), hashedBlocks, holders,
								blockSize, enableDebug ? debug : null);
						startTime = printTime("Saved delta.txt file in",	startTime);
						csUtils.saveBlocksToFile(hashedBlocks,	new File(testDataFolder, "hashMap.txt"));

						if (enableDebug)
							debug.close();
						// The rebuilt file goes to fileThree.dat, which was deleted beforehand,
						// and the test passes when its MD5 equals that of fileTwo.dat, the
						// client's copy.
						csUtils.readDeltaFromClient(blocks, blockSize, new File(testDataFolder, "delta.txt"), targetFileOnServer, tempFile);
						startTime = printTime("Patched the target file created in", startTime);

						assertEquals("Test 7 failed", DigestUtils.getMD5ForAFile(sourceFileOnClient), DigestUtils.getMD5ForAFile(tempFile));
						startTime = printTime("Final MD5 signature matched in", startTime);
					}
				}
			} catch (VelroniaException e) {
				// A VelroniaException from any test ends testRsync at once, so the remaining tests
				// selected in runArray do not run.
				fail("Velronia Exception occurred " + e.getMessage());
			}
		} catch (IOException e2) {	
			fail("IO Exception occurred when creating checksums. " + e2.getMessage());
		}
	}
	
	/**
	 * Tells how long an operation took
	 * 
	 * @param message
	 * @param startTime
	 * @return
	 */
	private long printTime(String message, long startTime) {
		// For example, a start of 1,000 with the clock at 1,250 prints the message followed by 250
		// ms.; the method then returns a fresh clock reading, which the caller stores as the next
		// start.
		System.out.println(message + " " + (System.currentTimeMillis() - startTime) + " ms.");
		return System.currentTimeMillis();
	}
}
