package com.velronia.commons.merge.test;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaSyncEngine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HashUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * <p>Description: Simulates several ways in which a file may change and checks that the checksum based merge
 * rebuilds each changed file from the source file.
 * </p>
 */
public class ChecksumMergeTest extends TestCase {

	private int blockSize = 1000;			// Size of each block

	private File workDir = new File(StringDecoder.decode(""));
	private File sourceFile = new File(workDir, StringDecoder.decode(""));			// Generated sample data, 10000 records

	private File plainCopy = new File(workDir, StringDecoder.decode(""));
	// Exact copy of the source file
	private File skippedCopy = new File(workDir, StringDecoder.decode(""));
	// Copy with read chunks 1 and 2 (4096 bytes each) skipped
	private File markedCopy = new File(workDir, StringDecoder.decode(""));
	// Copy with one extra record appended
	private File prefixedCopy = new File(workDir, StringDecoder.decode(""));
	// Copy with a marker at the start, after every 100 chunks and at the end
	private File scratchFile = new File(workDir, StringDecoder.decode(""));
	// Used as a scratch file (merge output).
	private File interleavedCopy = new File(workDir, StringDecoder.decode(""));
	// Copy with the contents of another file inserted after chunk 100 and at the end
	private File stubFile = new File(workDir, StringDecoder.decode(""));
	// Copy with chunk 5 moved to the end; only created if it does not exist yet

	long bytesWritten = 0;			// Bytes of marker text added to prefixedCopy



	/** Format a record using supplied parameters */
	private byte[] formatRecord1(int lineNo, int padString) {
		String buf = StringDecoder.decode("");
		buf = buf + FileUtil.padLeft("" + lineNo, 10, '+');
		buf = buf + FileUtil.padLeft("" + padString, 8, '#');
		buf = buf + "\r\n";
		return buf.getBytes();
	}


	/** Constructor */
	public ChecksumMergeTest() {}


	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}


	/**
	 * setUp
	 *
	 * @throws Exception
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();

		boolean enableSourceGeneration = false;
		if  (!sourceFile.exists()) {
			enableSourceGeneration = true;
		}
		// Prepare sample file if needed
		if  (enableSourceGeneration) {
			FileOutputStream fos = new FileOutputStream(sourceFile);
			int lastBlockNo = 0;		// Last recorded Block Number
			int C2 = 0;
			for  (int i = 0; i < 10000; i++) {
				if  (i > 0 && ((i * 50) % blockSize) == 0) {					lastBlockNo++; // Block Number
				}

				fos.write(formatRecord1(++C2, lastBlockNo)); // Write record (line number + block number)
			}
			fos.close();
		}

		// Marker strings
		String recordToAdd = StringDecoder.decode("");
		String contentToAddAsMarker = StringDecoder.decode("");

		if  (plainCopy.exists()) {
			plainCopy.delete();
		}
		if  (skippedCopy.exists()) {
			skippedCopy.delete();
		}
		if  (markedCopy.exists()) {
			markedCopy.delete();
		}
		if  (prefixedCopy.exists()) {
			prefixedCopy.delete();
		}
		if  (interleavedCopy.exists()) {
			interleavedCopy.delete();
		}

		FileOutputStream fos_stub = null;
		if  (!stubFile.exists()) {
			fos_stub = new FileOutputStream(stubFile, false);
		}

		if  (scratchFile.exists()) {
			scratchFile.delete();
		}

		// Delete the output files of a previous run (if they exist)
		File deltaReportFile = new File(workDir, StringDecoder.decode(""));
		File deltaContentFile = new File(workDir, StringDecoder.decode(""));

		deltaReportFile.delete();
		deltaContentFile.delete();

		File sourceF = new File(workDir, StringDecoder.decode(""));
		sourceF.delete();

		// Create the changed copies of the source file
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos_A = new FileOutputStream(plainCopy, false);
		FileOutputStream fos_B = new FileOutputStream(skippedCopy, false);
		FileOutputStream fos_C = new FileOutputStream(markedCopy, false);
		FileOutputStream fos_D = new FileOutputStream(prefixedCopy, false);
		FileOutputStream fos_E = new FileOutputStream(interleavedCopy, false);

		// Write the marker at the start of D
		fos_D.write(contentToAddAsMarker.getBytes());
		bytesWritten += contentToAddAsMarker.length();

		byte[] stubBytesBlock1 = new byte[4096];
		byte[] stubBytesBlock2 = new byte[4096];

		int bytesRead = 0;
		int J = 0;
		while  ( (bytesRead = fis.read(stubBytesBlock2)) != -1) {
			if  (J < 1 || J >= 3) {
				fos_B.write(stubBytesBlock2, 0, bytesRead); // Chunks 1 and 2 are never written
			}
			fos_A.write(stubBytesBlock2, 0, bytesRead); // A is an exact copy

			fos_C.write(stubBytesBlock2, 0, bytesRead);
			fos_D.write(stubBytesBlock2, 0, bytesRead);
			fos_E.write(stubBytesBlock2, 0, bytesRead);

			if  (J == 5) {
				System.arraycopy(stubBytesBlock2, 0, stubBytesBlock1, 0, bytesRead);
			}
			else {
				if  (fos_stub != null) {
					fos_stub.write(stubBytesBlock2, 0, bytesRead);		// Chunk 5 is held back for the end
				}
			}
			J++;

			if  (J % 100 == 0) {		// Write after every 100 chunks
				fos_D.write(contentToAddAsMarker.getBytes());
				bytesWritten += contentToAddAsMarker.length();
			}

			if  (J == 100) {
				// Insert the contents of another file after chunk 100
				fos_E.write(FileUtil.readBytes(new File(workDir, StringDecoder.decode(""))));
			}
		} // while

		// Write the marker at the end of D
		fos_D.write(contentToAddAsMarker.getBytes());
		bytesWritten += contentToAddAsMarker.length();

		// Append one extra record to C
		fos_C.write(formatRecord1(-1, -1));

		// Append the contents of another file to E
		fos_E.write(FileUtil.readBytes(new File(workDir, StringDecoder.decode(""))));

		if  (fos_stub != null) {
			// Append the held-back chunk
			fos_stub.write(stubBytesBlock1);
		}

		// Close all the streams
		fis.close();
		fos_A.close();
		fos_B.close();
		fos_C.close();
		fos_D.close();
		fos_E.close();
		if  (fos_stub != null) {
			fos_stub.close();
		}
	} // setUp


	/**
	 * Print the number of milliseconds elapsed between now and specified time
	 * @param prefix
	 * @param startTime
	 * @return long - Current time
	 */
	private long logElapsed(String prefix, long startTime) {
		System.out.println(prefix + " " + (System.currentTimeMillis() - startTime) + StringDecoder.decode(""));
		return System.currentTimeMillis();
	}



	/**
	 *  Runs each merge scenario and compares the merged file with the changed copy
	 */
	public void testMerge() {
		int bufferMerged = 1;		// Non-zero passes a buffered stream for the merged file
		// Flags selecting which scenarios run (indexes 1 to 7)
		int ca1[] = new int[]{1000, 1, 1, 1, 1, 1, 0, 1};
		int ca2[] = new int[]{1000, 0, 0, 0, 0, 0, 1, 1};
		int ca[] = new int[]{1000, 1, 1, 1, 1, 1, 1, 1};

		assertEquals(StringDecoder.decode(""), sourceFile.length() + bytesWritten, prefixedCopy.length()); // bytesWritten counts the markers inserted into D

		// Calculate checksum for the source file
		try {
			DeltaSyncEngine dSE = new DeltaSyncEngine();

			// Load checksum of all blocks
			ChecksumBlock sourceBlocks[] = dSE.computeBlocks(sourceFile, blockSize);
			Map sourceBlockMap = dSE.indexBlocksByChecksum(sourceBlocks);

			try {
				if  (ca[1] == 1) {
					// plainCopy of source file
					dSE.resetEntries(sourceBlockMap);
					List blksArr = dSE.collectBlocks(sourceBlockMap, (byte) 3);
					dSE.scanFile(plainCopy, sourceBlockMap, blockSize, null, sourceBlocks.length, false, true);

					dSE.writeReport(sourceBlockMap, new File(workDir, StringDecoder.decode("")));

					FileOutputStream fos = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream mergedFileBOS = new BufferedOutputStream(fos);
					dSE.writeNewFile(plainCopy, new File(workDir, StringDecoder.decode("")), sourceBlockMap, blksArr, blockSize, bufferMerged != 0 ? mergedFileBOS : null);
					dSE.writeReport(sourceBlockMap, new File(workDir, StringDecoder.decode("")));

					// Now apply merge
					dSE.mergeFiles(sourceBlocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, scratchFile);
					mergedFileBOS.close();

					assertEquals(StringDecoder.decode(""), HashUtil.hashFileWithLog(plainCopy), HashUtil.hashFileWithLog(scratchFile));
				}

				if  (ca[2] == 1) {
					// TEST 2 - skippedCopy (copy Source and skip 2 chunks)
					dSE.resetEntries(sourceBlockMap);
					List blksArr2 = dSE.collectBlocks(sourceBlockMap, (byte) 3);
					dSE.scanFile(skippedCopy, sourceBlockMap, blockSize, null, sourceBlocks.length, false, true);

					dSE.writeReport(sourceBlockMap, new File(workDir, StringDecoder.decode("")));

					FileOutputStream fos2 = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream mergedFile2BOS = new BufferedOutputStream(fos2);
					dSE.writeNewFile(skippedCopy, new File(workDir, StringDecoder.decode("")), sourceBlockMap, blksArr2, blockSize, bufferMerged != 0 ? mergedFile2BOS : null);

					dSE.writeReport(sourceBlockMap, new File(workDir, StringDecoder.decode("")));
					mergedFile2BOS.close();

					// Now apply merge
					dSE.mergeFiles(sourceBlocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, scratchFile);

					// Compare
					assertEquals(StringDecoder.decode(""), HashUtil.hashFileWithLog(skippedCopy), HashUtil.hashFileWithLog(scratchFile));
				}

				if  (ca[3] == 1) {
					// TEST 3 - markedCopy
					dSE.resetEntries(sourceBlockMap);

					List blksArr3 = dSE.collectBlocks(sourceBlockMap, (byte) 3);
					dSE.scanFile(markedCopy, sourceBlockMap, blockSize, null, sourceBlocks.length, false, true);

					FileOutputStream fos3 = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream mergedFile3BOS = new BufferedOutputStream(fos3);
					dSE.writeReport(sourceBlockMap, new File(workDir, StringDecoder.decode("")));

					dSE.writeNewFile(markedCopy, new File(workDir, StringDecoder.decode("")), sourceBlockMap, blksArr3, blockSize, bufferMerged != 0 ? mergedFile3BOS : null);

					// Now apply merge
					dSE.mergeFiles(sourceBlocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, scratchFile);
					dSE.writeReport(sourceBlockMap, new File(workDir, StringDecoder.decode("")));
					mergedFile3BOS.close();

					assertEquals(StringDecoder.decode(""), HashUtil.hashFileWithLog(markedCopy), HashUtil.hashFileWithLog(scratchFile));
				} // if ca[3]

				if  (ca[4] == 1) {
					// TEST 4 - prefixedCopy
					dSE.resetEntries(sourceBlockMap);
					List blksArr4 = dSE.collectBlocks(sourceBlockMap, (byte) 3);
					dSE.scanFile(prefixedCopy, sourceBlockMap, blockSize, null, sourceBlocks.length, false, true);

					FileOutputStream fos4 = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream mergedFile4BOS = new BufferedOutputStream(fos4);
					dSE.writeReport(sourceBlockMap, new File(workDir, StringDecoder.decode("")));

					dSE.writeNewFile(prefixedCopy, new File(workDir, StringDecoder.decode("")), sourceBlockMap, blksArr4, blockSize, bufferMerged != 0 ? mergedFile4BOS : null);

					// Now apply merge
					dSE.mergeFiles(sourceBlocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, scratchFile);
					mergedFile4BOS.close();

					// Compare
					assertEquals(StringDecoder.decode(""), HashUtil.hashFileWithLog(prefixedCopy), HashUtil.hashFileWithLog(scratchFile));
				}

				if  (ca[5] == 1) {
					// TEST 5 - interleavedCopy
					dSE.resetEntries(sourceBlockMap);
					List blksArr5 = dSE.collectBlocks(sourceBlockMap, (byte) 3);

					dSE.scanFile(interleavedCopy, sourceBlockMap, blockSize, null, sourceBlocks.length, false, true);

					FileOutputStream fos5 = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream mergedFile5BOS = new BufferedOutputStream(fos5);
					dSE.writeNewFile(interleavedCopy, new File(workDir, StringDecoder.decode("")), sourceBlockMap, blksArr5, blockSize, bufferMerged != 0 ? mergedFile5BOS : null);
					dSE.writeReport(sourceBlockMap, new File(workDir, StringDecoder.decode("")));


					// Now apply merge
					dSE.mergeFiles(sourceBlocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, scratchFile);
					mergedFile5BOS.close();

					assertEquals(StringDecoder.decode(""), HashUtil.hashFileWithLog(interleavedCopy), HashUtil.hashFileWithLog(scratchFile));
				}

				// TEST 6 - stubFile
				if  (ca[6] == 1) {
					dSE.resetEntries(sourceBlockMap);
					List blksArr6 = dSE.collectBlocks(sourceBlockMap, (byte) 3);

					dSE.scanFile(stubFile, sourceBlockMap, blockSize, null, sourceBlocks.length, false, true);

					FileOutputStream fos6 = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
					BufferedOutputStream mergedFile6BOS = new BufferedOutputStream(fos6);

					dSE.writeNewFile(stubFile, new File(workDir, StringDecoder.decode("")), sourceBlockMap, blksArr6, blockSize, bufferMerged != 0 ? mergedFile6BOS : null);
					dSE.writeReport(sourceBlockMap, new File(workDir, StringDecoder.decode("")));
					mergedFile6BOS.close();

					// Now apply merge
					dSE.mergeFiles(sourceBlocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, scratchFile);


					assertEquals(StringDecoder.decode(""), HashUtil.hashFileWithLog(stubFile), HashUtil.hashFileWithLog(scratchFile));
				}


				if  (ca[7] == 1) {
					// TEST T-SERIES - merge an existing source/target pair, if both files are present
					File T_Source = new File(workDir, StringDecoder.decode(""));
					File T_Target = new File(workDir, StringDecoder.decode(""));
					File T_Output = new File(workDir, StringDecoder.decode(""));

					if  (T_Source.exists() && T_Target.exists()) {
						if  (T_Output.exists()) {
							T_Output.delete();
						}

						long beginTime = System.currentTimeMillis();
						ChecksumBlock[] targetBlocksArr = dSE.computeBlocks(T_Source, blockSize);
						beginTime = logElapsed(StringDecoder.decode("") + targetBlocksArr.length + StringDecoder.decode("") + blockSize + StringDecoder.decode(""), beginTime);

						sourceBlockMap = dSE.indexBlocksByChecksum(targetBlocksArr);
						beginTime = logElapsed(StringDecoder.decode(""), beginTime);

						List blksArr7 = dSE.collectBlocks(sourceBlockMap, (byte) 3);
						beginTime = logElapsed(StringDecoder.decode(""), beginTime);

						// Compute the delta
						dSE.scanFile(T_Target, sourceBlockMap, blockSize, null, targetBlocksArr.length, false, true);
						beginTime = logElapsed(StringDecoder.decode(""), beginTime);

						// Now write out the file Target to a temp file
						FileOutputStream fos7 = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
						BufferedOutputStream mergedFile7BOS = new BufferedOutputStream(fos7);
						dSE.writeNewFile(T_Target, new File(workDir, StringDecoder.decode("")), sourceBlockMap, blksArr7, blockSize, bufferMerged != 0 ? mergedFile7BOS : null);
						beginTime = logElapsed(StringDecoder.decode(""), beginTime);
						dSE.writeReport(sourceBlockMap, new File(workDir, StringDecoder.decode("")));

						if  (bufferMerged != 0) {
							mergedFile7BOS.close();
						}
						// Now apply merge
						dSE.mergeFiles(targetBlocksArr, blockSize, new File(workDir, StringDecoder.decode("")), T_Source, T_Output);
						beginTime = logElapsed(StringDecoder.decode(""), beginTime);

						// Now compare the merged file. This file should be exactly like the Target
						assertEquals(StringDecoder.decode(""), HashUtil.hashFileWithLog(T_Target), HashUtil.hashFileWithLog(T_Output));
						beginTime = logElapsed(StringDecoder.decode(""), beginTime);
					}
					else {
						System.out.println(StringDecoder.decode(""));
					}
				}
			} catch (VelroniaException se) {
				fail(StringDecoder.decode("") + se.getMessage());
			}
		} catch (IOException e) {
			fail(StringDecoder.decode("") + e.getMessage());
		}
	} // mergeTest

}
