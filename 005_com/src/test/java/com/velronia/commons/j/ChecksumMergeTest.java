/*
 * Checks that DeltaMerger can rebuild several modified copies of a generated input file from that
 * file plus a delta. setUp creates the 10000-line input if it is missing and then writes the
 * variants: an exact copy, a copy without chunks 1 and 2, a copy with an extra line, a copy with
 * delimiters inserted, a copy with another file inserted, and a copy with one chunk moved.
 * testMerge computes 1000-byte block checksums of the input once. For each enabled variant it
 * resets the entries, matches blocks, writes and applies a delta, and compares file hashes. A
 * final timed run uses files that already sit in baseDir.
 */
package com.velronia.commons.j;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.FileUtils2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ChecksumMergeTest extends TestCase {
	private File blocksOutput;
	private File shuffledOutput;
	private File reverseOutput;
	private File appendOutput;
	private File partialOutput;
	private File sideOutput;
	private File checksumFile;
	private File baseDir = new File(StringDecoder.xorDecode(""));
	private File inputFile = new File(baseDir, StringDecoder.xorDecode(""));
	/**
	 * This one size is used both for the merger's checksum blocks and for grouping the generated
	 * lines.
	 */
	private int blockSize = 1000;
	/**
	 * Holds the delimiter bytes added to the shuffled copy, so testMerge can predict that copy's
	 * length.
	 */
	long extraBytes;

	/**
	 * All files live under baseDir. extraBytes starts at zero and is increased only by setUp.
	 */
	public ChecksumMergeTest() {
		blocksOutput = new File(baseDir, StringDecoder.xorDecode(""));
		sideOutput = new File(baseDir, StringDecoder.xorDecode(""));
		reverseOutput = new File(baseDir, StringDecoder.xorDecode(""));
		shuffledOutput = new File(baseDir, StringDecoder.xorDecode(""));
		checksumFile = new File(baseDir, StringDecoder.xorDecode(""));
		appendOutput = new File(baseDir, StringDecoder.xorDecode(""));
		partialOutput = new File(baseDir, StringDecoder.xorDecode(""));
		extraBytes = 0L;
	}

	protected void setUp() throws Exception {
		super.setUp();

		// The input is generated only when absent, so later runs reuse the existing file.
		if (!inputFile.exists()) {
			FileOutputStream fos = new FileOutputStream(inputFile);
			int totalLines = 10000;
			int lineNum = 0;
			int fileNum = 0;
			for (int i = lineNum; i < totalLines; lineNum++,i++) {
				if (lineNum > 0 && (lineNum * 50) % blockSize == 0) {
					fileNum++;
				}
				fos.write(generateLine(lineNum + 1, fileNum));
			}
			fos.close();
		}
		
		// The return value is discarded.
		StringDecoder.xorDecode("");
		String delimiter = StringDecoder.xorDecode("");
		
		if (blocksOutput.exists()) blocksOutput.delete();
		if (sideOutput.exists()) sideOutput.delete();
		if (reverseOutput.exists()) reverseOutput.delete();
		if (shuffledOutput.exists()) shuffledOutput.delete();
		if (appendOutput.exists()) appendOutput.delete();
		
		FileOutputStream fosPartial = null;
		// The partial copy is written only when it does not exist yet. Otherwise fosPartial stays
		// null, every partial write below is skipped, and the earlier file is kept.
		if (!partialOutput.exists()) {
			fosPartial = new FileOutputStream(partialOutput, false);
		}
			
		if (checksumFile.exists()) checksumFile.delete();
		
		new File(baseDir, StringDecoder.xorDecode("")).delete();
		new File(baseDir, StringDecoder.xorDecode("")).delete();
		new File(baseDir, StringDecoder.xorDecode("")).delete();
		
		FileInputStream fis = new FileInputStream(inputFile);
		FileOutputStream fosBlocks = new FileOutputStream(blocksOutput, false); // exact copy of the input
		FileOutputStream fosSide = new FileOutputStream(sideOutput, false); // blocks 1 and 2 are omitted
		FileOutputStream fosReverse = new FileOutputStream(reverseOutput, false); // an extra line is appended at the end
		FileOutputStream fosShuffled = new FileOutputStream(shuffledOutput, false); // delimiters has been put in
		FileOutputStream fosAppend = new FileOutputStream(appendOutput, false);

		fosShuffled.write(delimiter.getBytes());

		extraBytes += delimiter.length();
		
		byte[] beginningOfFile = new byte[1024 * 4];

		byte[] buffer2 = new byte[1024 * 4];
		int totalRead = 0;
		int iterator2 = 0;
		// The input is copied in 4096-byte chunks, and iterator2 counts chunks starting at 0. That
		// chunk index decides what is omitted, moved, or inserted in each variant.
		while ((totalRead = fis.read(buffer2)) != -1) {
			if (iterator2 <1 || iterator2 >= 3) {
				fosSide.write(buffer2, 0, totalRead);			
			}
			fosBlocks.write(buffer2, 0, totalRead);
			fosReverse.write(buffer2, 0, totalRead);
			fosShuffled.write(buffer2, 0, totalRead);
			fosAppend.write(buffer2, 0, totalRead);

			// Chunk 5 is left out of the partial copy and kept in beginningOfFile, which is
			// written at the end, so the copy holds that chunk out of place.
			if (iterator2 == 5) {
				System.arraycopy(buffer2, 0, beginningOfFile, 0, totalRead);				
			} else if (fosPartial != null) {
				fosPartial.write(buffer2, 0, totalRead);				
			}
			
			iterator2++;

			// iterator2 has already been incremented, so a delimiter follows every 100th chunk.
			// Every delimiter adds its length to extraBytes.
			if (iterator2 % 100 == 0) {
				fosShuffled.write(delimiter.getBytes());
				extraBytes += delimiter.length();				
			}
			// After the 100th chunk, the bytes of another file in baseDir are inserted into the
			// append copy. The same file is appended again at the end.
			if (iterator2 == 100) {
				fosAppend.write(FileUtils2.readFileBytes(new File(baseDir, StringDecoder.xorDecode(""))));
			}
		}
		fosShuffled.write(delimiter.getBytes());
		extraBytes += delimiter.length();
		
		fosReverse.write(generateLine(-1, -1));

		fosAppend.write(FileUtils2.readFileBytes(new File(baseDir, StringDecoder.xorDecode(""))));
		if (fosPartial != null) {
			fosPartial.write(beginningOfFile);
		}

		fis.close();
		fosBlocks.close();
		fosSide.close();
		fosReverse.close();
		fosShuffled.close();
		fosAppend.close();
		if (fosPartial != null) {
			fosPartial.close();
		}
		
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	private byte[] generateLine(int lineNum, int fileNum) {
		return (StringDecoder.xorDecode("") + FileUtils2.padLeft(lineNum + "", 10, '+') + FileUtils2.padLeft(fileNum + "", 8, '#') + "\r\n").getBytes();
	}
	
	public void testMerge() {

		boolean useBufferedOutputStream = true;

		// entries 1 to 7 switch the merge runs below on or off; jobs2 and jobs3 are unused alternatives
		int[] jobs = {1000, 1, 1, 1, 1, 1, 1, 1};
		int[] jobs2 = {1000, 1, 1, 1, 1, 1, 0, 1};
		int[] jobs3 = {1000, 0, 0, 0, 0, 0, 1, 1};
		
		// The shuffled copy must equal the input length plus all counted delimiters, or the later
		// comparisons would be meaningless.
		assertEquals(StringDecoder.xorDecode(""), inputFile.length() + this.extraBytes, shuffledOutput.length());
		
		try {
			DeltaMerger merger = new DeltaMerger();
			// The blocks and the entries map are built once from the input and shared by every run
			// below. That is why each run begins with resetAllEntries.
			ChecksumBlock[] blocks = merger.computeChecksums(this.inputFile, this.blockSize);
			Map entries = merger.indexByChecksum(blocks);
			try {
				if (jobs[1] == 1) {
					merger.resetAllEntries(entries);
					List keyList = merger.selectEntries(entries, (byte) 3);
					
					// The variant is scanned against the input's checksum entries before the delta
					// is written.
					merger.findMatches(this.blocksOutput, entries, this.blockSize, null, blocks.length, false, true);
					
					merger.writeEntries(entries, new File(baseDir, StringDecoder.xorDecode("")));
				
					FileOutputStream fos = new FileOutputStream(new File(baseDir, StringDecoder.xorDecode("")), false);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					merger.writeDelta(this.blocksOutput, new File(baseDir, StringDecoder.xorDecode("")), entries, keyList, this.blockSize, useBufferedOutputStream ? bos : null);
					merger.writeEntries(entries, new File(baseDir, StringDecoder.xorDecode("")));
					// The delta is applied to the original input, producing checksumFile. The run
					// passes when that rebuild hashes the same as the variant.
					merger.applyDelta(blocks, this.blockSize, new File(baseDir, StringDecoder.xorDecode("")), this.inputFile, this.checksumFile);
					bos.close();
					assertEquals(StringDecoder.xorDecode(""), DigestUtil.hashFile(this.blocksOutput), DigestUtil.hashFile(this.checksumFile));
				}

				if (jobs[2] == 1) {
					merger.resetAllEntries(entries);
					List keyList = merger.selectEntries(entries, (byte) 3);
					merger.findMatches(this.sideOutput, entries, this.blockSize, null, blocks.length, false, true);
					merger.writeEntries(entries, new File(baseDir, StringDecoder.xorDecode("")));
					FileOutputStream fos = new FileOutputStream(new File(baseDir, StringDecoder.xorDecode("")), false);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					merger.writeDelta(this.sideOutput, new File(baseDir, StringDecoder.xorDecode("")), entries, keyList, this.blockSize, useBufferedOutputStream ? bos : null);
					merger.writeEntries(entries, new File(baseDir, StringDecoder.xorDecode("")));
					bos.close();
					merger.applyDelta(blocks, this.blockSize, new File(baseDir, StringDecoder.xorDecode("")), this.inputFile, this.checksumFile);
					assertEquals(StringDecoder.xorDecode(""), DigestUtil.hashFile(this.sideOutput), DigestUtil.hashFile(this.checksumFile));
				}

				if (jobs[3] == 1) {
					merger.resetAllEntries(entries);
					List keyList = merger.selectEntries(entries, (byte) 3);
					merger.findMatches(this.reverseOutput, entries, this.blockSize, null, blocks.length, false, true);
					FileOutputStream fos = new FileOutputStream(new File(baseDir, StringDecoder.xorDecode("")), false);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					merger.writeEntries(entries, new File(baseDir, StringDecoder.xorDecode("")));
					merger.writeDelta(this.reverseOutput, new File(baseDir, StringDecoder.xorDecode("")), entries, keyList, this.blockSize, useBufferedOutputStream ? bos : null);
					merger.applyDelta(blocks, this.blockSize, new File(baseDir, StringDecoder.xorDecode("")), this.inputFile, this.checksumFile);
					merger.writeEntries(entries, new File(baseDir, StringDecoder.xorDecode("")));
					bos.close();
					assertEquals(StringDecoder.xorDecode(""), DigestUtil.hashFile(this.reverseOutput), DigestUtil.hashFile(this.checksumFile));
				}

				if (jobs[4] == 1) {
					merger.resetAllEntries(entries);
					List keyList = merger.selectEntries(entries, (byte) 3);
					merger.findMatches(this.shuffledOutput, entries, this.blockSize, null, blocks.length, false, true);
					FileOutputStream fos = new FileOutputStream(new File(baseDir, StringDecoder.xorDecode("")), false);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					merger.writeEntries(entries, new File(baseDir, StringDecoder.xorDecode("")));
					merger.writeDelta(this.shuffledOutput, new File(baseDir, StringDecoder.xorDecode("")), entries, keyList, this.blockSize, useBufferedOutputStream ? bos : null);
					merger.applyDelta(blocks, this.blockSize, new File(baseDir, StringDecoder.xorDecode("")), this.inputFile, this.checksumFile);
					bos.close();
					assertEquals(StringDecoder.xorDecode(""), DigestUtil.hashFile(this.shuffledOutput), DigestUtil.hashFile(this.checksumFile));
				}

				if (jobs[5] == 1) {
					merger.resetAllEntries(entries);
					List keyList = merger.selectEntries(entries, (byte) 3);
					merger.findMatches(this.appendOutput, entries, this.blockSize, null, blocks.length, false, true);
					FileOutputStream fos = new FileOutputStream(new File(baseDir, StringDecoder.xorDecode("")), false);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					merger.writeDelta(this.appendOutput, new File(baseDir, StringDecoder.xorDecode("")), entries, keyList, this.blockSize, useBufferedOutputStream ? bos : null);
					merger.writeEntries(entries, new File(baseDir, StringDecoder.xorDecode("")));
					merger.applyDelta(blocks, this.blockSize, new File(baseDir, StringDecoder.xorDecode("")), this.inputFile, this.checksumFile);
					bos.close();
					assertEquals(StringDecoder.xorDecode(""), DigestUtil.hashFile(this.appendOutput), DigestUtil.hashFile(this.checksumFile));
				}

				if (jobs[6] == 1) {
					merger.resetAllEntries(entries);
					List keyList = merger.selectEntries(entries, (byte) 3);
					merger.findMatches(this.partialOutput, entries, this.blockSize, null, blocks.length, false, true);
					FileOutputStream fos = new FileOutputStream(new File(baseDir, StringDecoder.xorDecode("")), false);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					merger.writeDelta(this.partialOutput, new File(baseDir, StringDecoder.xorDecode("")), entries, keyList, this.blockSize, useBufferedOutputStream ? bos : null);
					merger.writeEntries(entries, new File(baseDir, StringDecoder.xorDecode("")));
					bos.close();
					merger.applyDelta(blocks, this.blockSize, new File(baseDir, StringDecoder.xorDecode("")), this.inputFile, this.checksumFile);
					assertEquals(StringDecoder.xorDecode(""), DigestUtil.hashFile(this.partialOutput), DigestUtil.hashFile(this.checksumFile));
				}
				
				// The final run is skipped when jobs[7] is not 1. It also returns without failing
				// when its two input files are missing from baseDir, because setUp does not create
				// them.
				if (jobs[7] != 1) {
					return;
				}
				
				File inputFile = new File(baseDir, StringDecoder.xorDecode(""));
				File modifiedFile = new File(baseDir, StringDecoder.xorDecode(""));
				File checksumFile = new File(baseDir, StringDecoder.xorDecode(""));
				
				if (!(inputFile.exists() && modifiedFile.exists())) {
					System.out.println(StringDecoder.xorDecode(""));
					return;
				}
				if (checksumFile.exists()) {
					checksumFile.delete();
				}
				
				long start = System.currentTimeMillis();
				blocks = merger.computeChecksums(inputFile, blockSize);
				// Each logTiming result becomes the start of the next step, so every printed time
				// covers one step.
				long afterChecksums = logTiming(StringDecoder.xorDecode("") + blocks.length + StringDecoder.xorDecode("") + blockSize + StringDecoder.xorDecode(""), start);

				entries = merger.indexByChecksum(blocks);
				long afterIndexByChecksum = logTiming(StringDecoder.xorDecode(""), afterChecksums);
				
				List keysMany2One = merger.selectEntries(entries, (byte) 3);
				long afterSelectEntriesMany2One = logTiming(StringDecoder.xorDecode(""), afterIndexByChecksum);
				
				merger.findMatches(modifiedFile, entries, blockSize, null, blocks.length, false, true);
				long afterfindMatches = logTiming(StringDecoder.xorDecode(""), afterSelectEntriesMany2One);
				
				FileOutputStream fos = new FileOutputStream(new File(baseDir, StringDecoder.xorDecode("")), false);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				merger.writeDelta(modifiedFile, new File(baseDir, StringDecoder.xorDecode("")), entries, keysMany2One, blockSize, useBufferedOutputStream ? bos : null);
				long afterwriteDelta = logTiming(StringDecoder.xorDecode(""), afterfindMatches);

				merger.writeEntries(entries, new File(baseDir, StringDecoder.xorDecode("")));
				
				if (useBufferedOutputStream) bos.close();
				
				merger.applyDelta(blocks, blockSize, new File(baseDir, StringDecoder.xorDecode("")), inputFile, checksumFile);
				long afterapplyDelta = logTiming(StringDecoder.xorDecode(""), afterwriteDelta);
				// The final delta is rebuilt from the external input and must hash the same as the
				// external modified file.
				assertEquals(StringDecoder.xorDecode(""), DigestUtil.hashFile(modifiedFile), DigestUtil.hashFile(checksumFile));
				logTiming(StringDecoder.xorDecode(""), afterapplyDelta);
				
			} catch (VelroniaException ex) {
				this.fail(StringDecoder.xorDecode("") + ex.getMessage());
			}
		} catch (IOException ex) {
			this.fail(StringDecoder.xorDecode("") + ex.getMessage());
		}
	}
	
	/**
	 * Prints the elapsed time since start to the console and returns the current time in milliseconds.
	 */
	private long logTiming(String prefix, long start) {
		// For example, start 1000 and end 1250 print 250. The second currentTimeMillis call keeps
		// the printing time out of the next interval.
		long end = System.currentTimeMillis();
		System.out.println(prefix + " " + (end - start) + StringDecoder.xorDecode(""));
		return System.currentTimeMillis();
	}
	
}
