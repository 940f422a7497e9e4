/*
 * Builds a line-structured baseline file and several edited copies of it, then checks that
 * DeltaSync can describe each copy against the baseline and rebuild it byte for byte. setUp writes
 * the baseline only when it is absent, then recreates the copies by streaming the baseline in
 * 4096-byte chunks and editing the stream: chunks are dropped, lines are added, another file's
 * content is spliced in, or a chunk is moved. testRoundTrip hashes the baseline once into a map
 * that all six copy scenarios share. Each scenario resets that map, collects hashes, generates and
 * writes the delta and map, rebuilds from the baseline and compares digests. An optional last
 * scenario repeats this on two large files and logs how long each phase takes.
 */
package com.velronia.checksum.app;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.delta.DeltaSync;
import com.velronia.delta.StrongDigest;
import com.velronia.util.FileDigest;
import com.velronia.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Every generated file lives under workDir, and each test run depends on setUp having refreshed
 * the copies from the current baseline.
 */
public class RsyncTest extends TestCase {
	private File workDir = new File(StringDecoder.decode(""));
	/**
	 * Used both for the hashing block size and in setUp's line-period arithmetic, so changing it
	 * changes the baseline content as well as the delta granularity.
	 */
	private int blockSize = 1000;
	private File sourceFile = new File(workDir, StringDecoder.decode(""));
	private File firstFile = new File(workDir, StringDecoder.decode(""));
	private File secondFile = new File(workDir, StringDecoder.decode(""));
	private File thirdFile = new File(workDir, StringDecoder.decode(""));
	private File fourthFile = new File(workDir, StringDecoder.decode(""));
	private File rebuiltFile = new File(workDir, StringDecoder.decode(""));
	private File fifthFile = new File(workDir, StringDecoder.decode(""));
	private File sixthFile = new File(workDir, StringDecoder.decode(""));

	/**
	 * Counts the characters of blank lines that setUp adds to fourthFile; testRoundTrip checks
	 * fourthFile's length against the baseline length plus this total.
	 */
	long totalBytes = 0;;

	/**
	 * The baseline is kept between runs, but the copies and rebuilt output are deleted and
	 * regenerated, so they always derive from the baseline now on disk.
	 */
	protected void setUp() throws Exception {
		super.setUp();

		/**
		 * Generate main sourceFile, baseline.
		 */
		if (!sourceFile.exists()) {
			FileOutputStream fos = new FileOutputStream(sourceFile);
			int y = 0;
			// Writes 10000 lines numbered 1 to 10000, each tagged with a period counter y.
			for (int x = 0; x < 10000; x++) {
				if (x > 0) {
					if ((x * 50) % blockSize == 0) {
						y = y + 1;
					}
				}
				byte[] buffer = buildLine(x+1, y);
				fos.write(buffer);
			}
			fos.close();
		}

		/**
		 * Generate the modified copies of the source file.
		 */
		StringDecoder.decode("");
		String blankLine = StringDecoder.decode("");
		if (firstFile.exists()) {
			firstFile.delete();
		}
		if (secondFile.exists()) {
			secondFile.delete();
		}
		if (thirdFile.exists()) {
			thirdFile.delete();
		}
		if (fourthFile.exists()) {
			fourthFile.delete();
		}
		if (fifthFile.exists()) {
			fifthFile.delete();
		}
		// sixthFile is written only when it doesn't exist yet; if it already exists, sixthFos
		// stays null and every write to it below is skipped.
		FileOutputStream sixthFos = null;
		if (!sixthFile.exists()) {
			sixthFos = new FileOutputStream(sixthFile, false);
		}
		if (rebuiltFile.exists()) {
			rebuiltFile.delete();
		}
		// Clears three more working files so that nothing from an earlier run is read by the round
		// trips.
		new File(workDir, StringDecoder.decode("")).delete();
		new File(workDir, StringDecoder.decode("")).delete();
		new File(workDir, StringDecoder.decode("")).delete();

		// The baseline is read once in 4096-byte chunks and every copy is built from the same
		// pass; pos counts the chunks.
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos1 = new FileOutputStream(firstFile, false);
		FileOutputStream fos2 = new FileOutputStream(secondFile, false);
		FileOutputStream fos3 = new FileOutputStream(thirdFile, false);
		FileOutputStream fos4 = new FileOutputStream(fourthFile, false);
		FileOutputStream fos5 = new FileOutputStream(fifthFile, false);

		/* Adding blank line at the beginning */
		fos4.write(blankLine.getBytes());
		// Character count of the blank line; it matches the bytes written as long as getBytes
		// yields one byte per character.
		totalBytes = totalBytes + blankLine.length();

		byte[] buf = new byte[4096];
		// Keeps chunk 5 so it can be appended at the end of sixthFile.
		byte[] fifththousandBytebuffer = new byte[4096];
		int len = -1;
		int pos = 0;
		while ((len = fis.read(buf)) != -1) {
			// secondFile leaves out chunks 1 and 2, so bytes 4096 to 12287 of the baseline are
			// missing from it.
			if (pos<1 || pos >= 3) {
				fos2.write(buf, 0, len);
			}
			fos1.write(buf, 0, len);
			fos3.write(buf, 0, len);
			fos4.write(buf, 0, len);
			fos5.write(buf, 0, len);
			// Chunk 5 goes to the holding buffer instead of sixthFile, which moves it from the
			// middle to the end.
			if (pos == 5) {
				System.arraycopy(buf, 0, fifththousandBytebuffer, 0, len);
			} else if (sixthFos != null) {
				sixthFos.write(buf, 0, len);
			}
			pos++;

			/* Adding blank line in the middle */
			if (pos % 100 == 0) {
				// pos was already incremented, so a blank line goes in after the 100th, 200th, …
				// chunk.
				fos4.write(blankLine.getBytes());
				totalBytes += blankLine.length();
			}

			/* Adding another file's contents in the middle */
			if (pos == 100) {
				// After the 100th chunk, fifthFile receives another file's whole content in the
				// middle of the baseline data.
				fos5.write(FileUtils.readFile(new File(workDir, StringDecoder.decode(""))));
			}
		}

		/* Adding blank line in the end */
		fos4.write(blankLine.getBytes());
		totalBytes += blankLine.length();

		/* Adding busted line in the end */
		fos3.write(buildLine(-1, -1));

		/* Adding another file's contents at the end */
		fos5.write(FileUtils.readFile(new File(workDir, StringDecoder.decode(""))));
		/* Moving the sixth chunk to the end */
		if (sixthFos != null) {
			// The whole 4096-byte buffer is appended, not just the length that was read for chunk
			// 5.
			sixthFos.write(fifththousandBytebuffer);
		}

		fis.close();
		fos1.close();
		fos2.close();
		fos3.close();
		fos4.close();
		fos5.close();
		if (sixthFos != null) {
			sixthFos.close();
		}
	}

	/**
	 * Builds one CRLF-terminated line: a decoded prefix, then the line number padded with '+' to
	 * width 10, then the period padded with '#' to width 8; setUp passes -1, -1 to get a line that
	 * doesn't fit the baseline sequence.
	 */
	private byte[] buildLine(int line, int period) {
		String str = StringDecoder.decode("") +
				FileUtils.pad(String.valueOf(line), 10, '+')
				+ FileUtils.pad(String.valueOf(period), 8, '#') + "\r\n";
		byte[] ret = str.getBytes();
		return ret;
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * The do*Test flags turn single scenarios on or off; each enabled scenario overwrites
	 * rebuiltFile and the shared delta and map files.
	 */
	public void testRoundTrip() {
		boolean keepDeltaFile = true;
		boolean doFirstTest = true,
				doSecondTest = true,
				doThirdTest = true,
				doFourthTest = true,
				doFifthTest = true,
				doSixthTest = true;
		boolean doSeventhTest = true;

		// Shows that fourthFile is exactly the baseline plus the blank lines counted in totalBytes
		// before any delta work starts.
		assertEquals(StringDecoder.decode(""), sourceFile.length() + totalBytes, fourthFile.length());

		try {
			/* Generate hash */
			DeltaSync rsync = new DeltaSync();
			// The baseline hashes and the map built from them are made once, and the first six
			// scenarios use them again.
			StrongDigest[] baselineHashes = rsync.generateHashes(sourceFile, blockSize);
			Map sigMap = rsync.buildHashMap(baselineHashes);

			/***************************************************
			 * Generate delta, rebuild the file and verify output first
			 ***************************************************/
			if (doFirstTest) {
				// The map is shared across scenarios, so it is reset before each new target file
				// is matched against it.
				rsync.resetHashMap(sigMap);
				// The hash list is collected before generateDelta runs and is then handed to
				// writeDelta for the same target.
				List hashCollection = rsync.collectHashes(sigMap, (byte)3);
				rsync.generateDelta(firstFile, sigMap, blockSize, null, baselineHashes.length,false,true);
				rsync.writeMap(sigMap, new File(workDir, StringDecoder.decode("")));
				OutputStream os = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
				BufferedOutputStream bos = new BufferedOutputStream(os);
				// When keepDeltaFile is true, writeDelta also gets the buffered stream; otherwise
				// it gets null.
				rsync.writeDelta(firstFile, new File(workDir, StringDecoder.decode("")), sigMap, hashCollection, blockSize, keepDeltaFile?bos:null);
				rsync.writeMap(sigMap, new File(workDir, StringDecoder.decode("")));
				// Rebuilds from the baseline plus the delta output; the scenario passes only if
				// the rebuilt file's digest equals the target's.
				rsync.rebuildFile(baselineHashes, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
				bos.close();
				assertEquals(StringDecoder.decode(""), FileDigest.digest(firstFile),
						FileDigest.digest(rebuiltFile));
			}

			/***************************************************
			 * Generate delta, rebuild the file and verify output second
			 ***************************************************/
			if (doSecondTest) {
				// Target has chunks 1 and 2 missing, so the delta must pass over a gap in the
				// baseline.
				rsync.resetHashMap(sigMap);
				List hashCollection = rsync.collectHashes(sigMap, (byte)3);
				rsync.generateDelta(secondFile, sigMap, blockSize, null, baselineHashes.length,false,true);
				rsync.writeMap(sigMap, new File(workDir, StringDecoder.decode("")));
				OutputStream os = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
				BufferedOutputStream bos = new BufferedOutputStream(os);
				rsync
						.writeDelta(secondFile, new File(workDir, StringDecoder.decode("")), sigMap, hashCollection, blockSize, keepDeltaFile?bos:null);
				rsync.writeMap(sigMap, new File(workDir, StringDecoder.decode("")));
				bos.close();
				rsync.rebuildFile(baselineHashes, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
				assertEquals(StringDecoder.decode(""), FileDigest.digest(secondFile),
						FileDigest.digest(rebuiltFile));
			}

			/***************************************************
			 * Generate delta, rebuild the file and verify output third
			 ***************************************************/
			if (doThirdTest) {
				// Target is the baseline with one extra line at the end.
				rsync.resetHashMap(sigMap);
				List hashCollection = rsync.collectHashes(sigMap, (byte)3);
				rsync.generateDelta(thirdFile, sigMap, blockSize, null, baselineHashes.length,false,true);
				OutputStream os = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
				BufferedOutputStream bos = new BufferedOutputStream(os);
				rsync.writeMap(sigMap, new File(workDir, StringDecoder.decode("")));
				rsync.writeDelta(thirdFile, new File(workDir, StringDecoder.decode("")), sigMap, hashCollection, blockSize, keepDeltaFile?bos:null);
				rsync.rebuildFile(baselineHashes, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
				rsync.writeMap(sigMap, new File(workDir, StringDecoder.decode("")));
				bos.close();
				assertEquals(StringDecoder.decode(""), FileDigest.digest(thirdFile),
						FileDigest.digest(rebuiltFile));
			}

			/***************************************************
			 * Generate delta, rebuild the file and verify output fourth
			 ***************************************************/
			if (doFourthTest) {
				// Target has blank lines at its start, after every 100 chunks and at its end, so
				// every block after the first insertion sits at a shifted offset.
				rsync.resetHashMap(sigMap);
				List hashCollection = rsync.collectHashes(sigMap, (byte)3);
				rsync.generateDelta(fourthFile, sigMap, blockSize, null, baselineHashes.length,false,true);
				OutputStream os = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
				BufferedOutputStream bos = new BufferedOutputStream(os);
				rsync.writeMap(sigMap, new File(workDir, StringDecoder.decode("")));
				rsync.writeDelta(fourthFile, new File(workDir, StringDecoder.decode("")), sigMap, hashCollection, blockSize, keepDeltaFile?bos:null);
				rsync.rebuildFile(baselineHashes, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
				bos.close();
				assertEquals(StringDecoder.decode(""), FileDigest.digest(fourthFile),
						FileDigest.digest(rebuiltFile));
			}

			/***************************************************
			 * Generate delta, rebuild the file and verify output Fifth
			 ***************************************************/
			if (doFifthTest) {
				// Target has another file's content spliced in after chunk 100 and appended at the
				// end.
				rsync.resetHashMap(sigMap);
				List hashCollection = rsync.collectHashes(sigMap, (byte)3);
				rsync.generateDelta(fifthFile, sigMap, blockSize, null, baselineHashes.length,false,true);
				OutputStream os = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
				BufferedOutputStream bos = new BufferedOutputStream(os);
				rsync.writeDelta(fifthFile, new File(workDir, StringDecoder.decode("")), sigMap, hashCollection, blockSize, keepDeltaFile?bos:null);
				rsync.writeMap(sigMap, new File(workDir, StringDecoder.decode("")));
				rsync.rebuildFile(baselineHashes, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
				bos.close();
				assertEquals(StringDecoder.decode(""), FileDigest.digest(fifthFile),
						FileDigest.digest(rebuiltFile));
			}

			/***************************************************
			 * Generate delta, rebuild the file and verify output sixth
			 ***************************************************/
			if (doSixthTest) {
				// Target has the baseline's chunk 5 moved to the end of the file.
				rsync.resetHashMap(sigMap);
				List hashCollection = rsync.collectHashes(sigMap, (byte)3);
				rsync.generateDelta(sixthFile, sigMap, blockSize, null, baselineHashes.length,false,true);
				OutputStream os = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
				BufferedOutputStream bos = new BufferedOutputStream (os);
				rsync.writeDelta(sixthFile, new File(workDir, StringDecoder.decode("")), sigMap, hashCollection, blockSize, keepDeltaFile?bos:null);
				rsync.writeMap(sigMap, new File(workDir, StringDecoder.decode("")));
				bos.close();
				rsync.rebuildFile(baselineHashes, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, rebuiltFile);
				assertEquals(StringDecoder.decode(""), FileDigest.digest(sixthFile),
						FileDigest.digest(rebuiltFile));
			}

			if (!doSeventhTest){
				return;
			}

			File big1 = new File(workDir, StringDecoder.decode(""));
			File big2 = new File(workDir, StringDecoder.decode(""));
			File rebuilt = new File(workDir, StringDecoder.decode(""));
			// If either large file is missing, the method prints a message and returns, so the
			// test passes without running this scenario.
			if (!big1.exists() || !big2.exists()) {
				System.out.println(StringDecoder.decode(""));
				return;
			}
			if (rebuilt.exists()) {
				rebuilt.delete();
			}
			// Each logElapsed call returns the current time, which becomes the start of the next
			// phase, so every logged figure covers one phase only.
			long startTime = System.currentTimeMillis();
			StrongDigest[] baseHash = rsync.generateHashes(big1, blockSize);
			long elapsedBaseHash = logElapsed(StringDecoder.decode("") + baseHash.length
					+ StringDecoder.decode("") + blockSize + StringDecoder.decode(""),
					startTime);
			Map baseMap = rsync.buildHashMap(baseHash);
			long elapsedMap = logElapsed(StringDecoder.decode(""), elapsedBaseHash);
			List hashCollection = rsync.collectHashes(baseMap, (byte)3);
			long elapsedCol = logElapsed(StringDecoder.decode(""), elapsedMap);
			rsync.generateDelta(big2, baseMap, blockSize, null, baseHash
					.length, false,true);
			long elapsedDelta = logElapsed(StringDecoder.decode(""), elapsedCol);
			OutputStream os = new FileOutputStream(new File(workDir, StringDecoder.decode("")), false);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			rsync.writeDelta(big2, new File(workDir,StringDecoder.decode("")), baseMap, hashCollection, blockSize, keepDeltaFile?bos:null);
			long elapsedDeltaOutput = logElapsed(StringDecoder.decode(""), elapsedDelta);
			rsync.writeMap(baseMap, new File(workDir, StringDecoder.decode("")));
			// The stream is only closed when it was given to writeDelta.
			if (keepDeltaFile){
				bos.close();
			}

			rsync.rebuildFile(baseHash, blockSize, new File(workDir, StringDecoder
					.decode("")), big1, rebuilt);
			long elapsedRebuild = logElapsed(StringDecoder.decode(""), elapsedDeltaOutput);

			assertEquals(StringDecoder.decode(""), FileDigest.digest(big2),
					FileDigest.digest(rebuilt));
			logElapsed(StringDecoder.decode(""), elapsedRebuild);

		} catch (ErrorCodeException e) {
			// Both checked exception types are turned into test failures that carry the exception
			// message.
			fail(StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			fail(StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Prints the time since startTime and returns a fresh timestamp so the caller can chain
	 * phases.
	 */
	private long logElapsed(String msg, long startTime) {
		long currentTime = System.currentTimeMillis();
		System.out.println(msg + StringDecoder.decode("")
				+ (currentTime - startTime) + StringDecoder.decode(""));
		return System.currentTimeMillis();
	}
}
