/*
 * A command-line tool that writes test files of a given size in megabytes. It offers three modes:
 * repeated copies of a text pattern, a buffered stream written one byte at a time, or a file
 * channel fed from a reused 1 MB direct buffer. main parses the options, sets the shared static
 * lowerBound and upperBound according to a system property, then calls one writer. The writers
 * draw bytes through randomInRange with those bounds, so main or another caller must set the
 * bounds first. Progress marks and throughput lines go to standard output.
 */
package com.velronia.commons.split;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;

import unnamed.StringDecoder;

public class TestFileWriter {

	public static String formatDecimal(double d) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		return nf.format(d);
	}

	static String alphabet = "";
	static String pattern = "";
	static int lowerBound=0;
	static int upperBound=alphabet.length()-1;

	/*
	 * Return a random number within a range
	 */
	private static int randomInRange(int min, int max) {
		// Math.random returns a value in [0, 1), so i runs from 0 to max-min. For example, min 1
		// and max 250 give i from 0 to 249 and a result from 1 to 250 on the second path.
		int i = (int) (Math.random() * (max-min+1));

		// With the property unset, the result is the character code at index i in alphabet, not
		// min+i. i must then be below alphabet.length() or charAt throws.
		if (System.getProperty(StringDecoder.xorDecode("")) == null) {
			if (i >= alphabet.length()) {
				System.out.println(StringDecoder.xorDecode(""));
			}

			return alphabet.charAt(i);
		}

		// Puts the smaller bound first for the offset added below.
		if (min>max) {
			int j=min;
			min=max;
			max=j;
		}

		return (min+i);
	}

	private static void printUsage() {
		System.out.println(StringDecoder.xorDecode(""));
	}

	/*
	 * Write a file made of one block of random bytes, repeated
	 */
	public static void writeRandomFile(File fleOutput, double sizeInMB) throws IOException {

		FileOutputStream fos = new FileOutputStream(fleOutput);
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		// One megabyte is 1048576 bytes, so 2.5 MB gives 2621440 bytes.
		long bytesToWrite = (long) (sizeInMB * 1048576);

		int intBlockSize = 4096;
		byte[] bBlock = new byte[intBlockSize];
		for (int i=0; i<intBlockSize; i++) {
			if (System.getProperty(StringDecoder.xorDecode("")) == null) {
				bBlock[i] = (byte) randomInRange(0, alphabet.length()-1);
			} else {
				bBlock[i] = (byte) randomInRange(lowerBound, upperBound);
			}
		}
		
		// This is a block count, rounded down, so a tail shorter than 4096 bytes is never written.
		// 2621440 / 4096 = 640 blocks. Every block is the same 4096 bytes.
		long bytesWritten = bytesToWrite / bBlock.length;
		for (long i=0; i<bytesWritten; i++) {
			bos.write(bBlock);
		}
		bos.close();
	}

	private static String formatCount(long byteCount) {
		return NumberFormat.getInstance().format(byteCount);
	}

	/*
	 * Write a file one byte at a time
	 */
	public static void writeByteByByte(String filePath, double sizeInMB, boolean writeZeroes) throws IOException {

		FileOutputStream fos = new FileOutputStream(new File(filePath));
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		long megaByte = 1048576;
		// Uses the same megabyte conversion as writeRandomFile.
		long bytesToWrite = (long) (sizeInMB * megaByte);
		long bytesWritten =0;

		long start = System.currentTimeMillis();
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(filePath).append(StringDecoder.xorDecode("")).append(bytesToWrite).append(StringDecoder.xorDecode("")).toString());
		long lngStart = System.currentTimeMillis();

		for (long i=0; i<bytesToWrite; i++) {
			if (writeZeroes) {
				bos.write(0);
			} else {
				bos.write(randomInRange(lowerBound, upperBound));
			}

			if (i>0) {
				// Prints a progress mark every 10 MB (10485760 bytes) and a throughput line every
				// 1000 MB.
				if (i%(megaByte*10)==0) {
					System.out.print(StringDecoder.xorDecode(""));
				}

				if (i%(megaByte*1000)==0) {
					long endTime = System.currentTimeMillis();
					double elapsedTime = (double) (endTime-start)/1000;
					// 1000 MB divided by the seconds since the last report gives MB per second.
					// For example, 20 seconds gives 50.
					double speedOfWriting = (double) 1000/elapsedTime;
					System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(formatCount(bytesWritten)).append(StringDecoder.xorDecode("")).append(formatDecimal(speedOfWriting)).append(StringDecoder.xorDecode("")).toString());
					System.out.print(StringDecoder.xorDecode(""));
					start = System.currentTimeMillis();
				}
			}

			// Counting happens after the progress checks, so at report time bytesWritten equals i.
			bytesWritten++;
		}
		bos.close();

		long lngEnd = System.currentTimeMillis();
		System.out.println("");
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append((lngEnd-lngStart)).append(StringDecoder.xorDecode("")).append(bytesWritten).toString());
	}


	public static void main(String[] args) {

		// When the property is set, the bounds are the byte values 1 to 250. Otherwise they span
		// alphabet indexes.
		if (System.getProperty(StringDecoder.xorDecode("")) != null) {
			lowerBound = 1;
			upperBound = 250;
		} else {
			lowerBound = 0;
			upperBound = alphabet.length()-1;
		}

		String filePath = null;
		double sizeInMB = -1;
		boolean writeZeroes = false;
		boolean byteByByte = false;

		int iLen =  args.length;
		boolean duplicatePatternsOnly = false;
		// An option that takes a value is matched only when another argument follows it, and the
		// index then skips past that value. Unmatched arguments are ignored, and a repeated option
		// keeps its last value.
		for (int i=0; i<iLen; i++) {
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode("")) && i+1<iLen) {
				filePath = args[++i];

			} else if (args[i].equalsIgnoreCase(StringDecoder.xorDecode("")) && i+1<iLen) {
				String sizeStr = args[++i];
				try {
					sizeInMB = Double.parseDouble(sizeStr); 
				} catch (NumberFormatException nfe) {
					System.err.println(new StringBuilder(StringDecoder.xorDecode("")).append(nfe.getMessage()).toString());
					return;
				}

			} else if (args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				writeZeroes = true;
			} else if (args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				byteByByte = true;
			} else if (args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				duplicatePatternsOnly = true;
			}
		}

		// -1 marks a missing size, so an explicit -1 also prints usage.
		if (filePath ==null || sizeInMB == -1) {
			printUsage();
			return;
		}

		try {
			// Pattern mode wins over byte-by-byte mode, which wins over the channel writer.
			// Pattern mode is not given writeZeroes.
			if (duplicatePatternsOnly) {
				writeRepeatedPattern(filePath, sizeInMB);
			} else if (byteByByte) {
				writeByteByByte(filePath, sizeInMB, writeZeroes);
			} else {
				writeWithChannel(filePath, sizeInMB, writeZeroes);
			}
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
		}
	}

	/**
	 * Write a file containing repeated sequence of the same alphabets.
	 */
	static void writeRepeatedPattern(String filePath, double sizeInMB) {

		long bytesToWrite = (long) (sizeInMB * (double)1024 * (double)1024);
		try {
			FileOutputStream fos = new FileOutputStream(new File(filePath));
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			// Only whole copies of the pattern are written, so the file can exceed bytesToWrite by
			// up to one pattern length minus one byte.
			for (long i=0; i<bytesToWrite;) {
				byte[] b = pattern.getBytes();
				bos.write(b);
				i+= b.length;
			}
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static void writeWithChannel(String filePath, double sizeInMB, boolean writeZeroes) throws IOException {

		FileChannel fcOut = null;

		try {
            long megaByte = 1048576;
            // The loop below runs one block per value of block below sizeInMB, so a fraction
            // rounds up. For example, 2.5 runs blocks 0, 1 and 2 and writes 3145728 bytes.
            long bytesToWrite = (long) ((long) megaByte * sizeInMB);
			long blockSize = megaByte;

			long bytesWritten = 0;

			long start = System.currentTimeMillis();
			System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(filePath).append(StringDecoder.xorDecode("")).append(bytesToWrite).append(StringDecoder.xorDecode("")).toString());
			long lngStart = System.currentTimeMillis();

			FileOutputStream fos = new FileOutputStream(new File(filePath));
			FileChannel fcOut2 = fos.getChannel();
			// One direct 1 MB buffer is filled, drained and cleared for every block.
			ByteBuffer bb = ByteBuffer.allocateDirect((int) blockSize);
			
			for (long block=0; block<sizeInMB; block++) {

				for (int i=0; i<blockSize; i++) {
					bb.put((byte) randomInRange(lowerBound, upperBound));
					bytesWritten++;
				}

				// Prints a progress mark every 10 blocks (10 MB) and a throughput line every 1000
				// blocks.
				if (block>0) {
					if (block%10==0) {
						System.out.print(StringDecoder.xorDecode(""));
					}

					if (block%1000==0) {
						long endTime = System.currentTimeMillis();
						double elapsedTime = (double) (endTime-start)/1000;
						double speedOfWriting = (double) 1000/elapsedTime;
						System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(formatCount(bytesWritten)).append(StringDecoder.xorDecode("")).append(formatDecimal(speedOfWriting)).append(StringDecoder.xorDecode("")).toString());
						System.out.print(StringDecoder.xorDecode(""));
						start = System.currentTimeMillis();
					}
				}

				// flip readies the buffer for reading. The loop repeats because FileChannel.write
				// may write fewer bytes than remain. clear readies the buffer for the next fill.
				bb.flip();
				while (bb.hasRemaining()) {
					fcOut2.write(bb);
				}
				bb.clear();
			}
			fcOut2.close();
			fos.close();

			long lngEnd = System.currentTimeMillis();
			System.out.println("");
			System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append((lngEnd-lngStart)).append(StringDecoder.xorDecode("")).append(bytesWritten).toString());

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
