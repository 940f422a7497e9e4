/*
 * Measures write throughput by filling a file of a requested size in megabytes and printing
 * progress and elapsed time. main picks the byte range from a system property and parses the
 * arguments. It then either writes byte by byte through a BufferedOutputStream (writeFile) or
 * fills 1 MiB direct buffers and hands them to a FileChannel (benchmarkWrite). Byte values come
 * from randomInRange, which reads the static minByte, maxByte and alphabet fields, so main sets
 * those before either writer runs. writeRandomFile instead repeats one 4096-byte random block.
 */
package com.velronia.commons.diskspeed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;

public class DiskBenchmark {
	/**
	 * Bounds that the writers pass to randomInRange; main overwrites both before any writing
	 * starts.
	 */
	static int minByte =  32;
	static int maxByte = 122;
	static String alphabet = "";
	
	
	/**
	 * The file holds one random 4096-byte block repeated fileSizeInBytes/4096 times, so the size
	 * is rounded down to whole blocks: 1 MB gives 1048576/4096 = 256 writes, while 0.001 MB (1048
	 * bytes) gives none.
	 */
	public static void writeRandomFile(File file, double fileSizeInMB) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		
		long fileSizeInBytes = (long)(fileSizeInMB*1024*1024);
		byte[] template = new byte[4096];
		int rand;
		
		for (int i=0;i<template.length;i++) {
			
			if (System.getProperty(unnamed.G.L("")) == null) {
				rand = randomInRange(0, alphabet.length()-1);
				template[i] = (byte)rand;
			} else {
				template[i] = (byte)randomInRange(minByte, maxByte);
			}
		}
		long writes = fileSizeInBytes/template.length;
		long i=0;
		while (i<writes) {
			bos.write(template);
			i++;
		}
		bos.close();
	}
	
	/**
	 * Each pass fills a 1 MiB direct buffer and writes it through the file's channel. The pass
	 * count is the smallest whole number not below fileSizeInMB, so 2.5 runs passes 0, 1 and 2 and
	 * writes 3 MiB. An IOException is printed here and is not passed on to the caller.
	 */
	public static void benchmarkWrite(String fileToWrite, double fileSizeInMB, boolean isSpecialChars) throws IOException {
		
		FileOutputStream fos = null;
		try {
			
			
			long startTime = System.currentTimeMillis();
			
			long targetBytesToWrite = (long)(fileSizeInMB * 1024 * 1024);
			long totalBytesWritten = 0;
			
			System.out.println(unnamed.G.L("") + fileToWrite + unnamed.G.L("") + (targetBytesToWrite) + unnamed.G.L(""));
			
			long startWriteTime = System.currentTimeMillis();
			long t1 = startTime;
			
			FileChannel fc = null;
			fos = new FileOutputStream(new File(fileToWrite));
				fc = fos.getChannel();
			
				ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 1024);
				long i=0; 
				while (i<fileSizeInMB) {
					long k=0;
					while(k < 1024 * 1024) {
						byte b = (byte)DiskBenchmark.randomInRange(DiskBenchmark.minByte, DiskBenchmark.maxByte);
						buffer.put(b);
						k++;
						totalBytesWritten++;
					}
					
					// Skipping pass 0 avoids a marker before any data is written. After that, a
					// marker follows every tenth pass and a rate line every thousandth, where
					// 1000/time2 is MiB per second over the last 1000 passes.
					if ( i > 0 ) {
						if ( i % 10 == 0 ) {
							System.out.print(unnamed.G.L(""));
						}
						if ( i % 1000 == 0 ) {
							long t2 = System.currentTimeMillis();
	                        double time2 = ((double)t2-(double)t1)/1000d;
	                        System.out.println( unnamed.G.L("") + DiskBenchmark.formatCount(totalBytesWritten)  + unnamed.G.L("") + DiskBenchmark.formatDecimal(1000/time2) + unnamed.G.L("") );
	                        System.out.print(unnamed.G.L(""));
							t1 = System.currentTimeMillis();
						}
					}
					
					// flip sets the limit to the bytes just put, so the channel reads exactly
					// those; the clear after the write resets the position for the next pass,
					// without which put would overflow the buffer.
					buffer.flip();
					
					// A single channel write may take fewer bytes than remain, so it repeats until
					// the buffer is drained.
					while (buffer.hasRemaining()) {
						fc.write(buffer);
					}
					buffer.clear();
					i++;
				}
			fc.close();
			fos.close();
			
			long endTime = System.currentTimeMillis();
			System.out.println("");
			System.out.println(unnamed.G.L("") + (endTime - startWriteTime) + unnamed.G.L("") + totalBytesWritten );
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void printUsage() {
		System.out.println(unnamed.G.L(""));
	}
	
	public static void main (String[] params) {
		
		// With the property set, bytes are drawn directly from 1 to 250; otherwise the bounds are
		// offsets into alphabet, and randomInRange returns the character found there.
		if (System.getProperty(unnamed.G.L(""))!=null) {
			minByte =  1; 
			maxByte = 250;
		} else {
			minByte =  0;
			maxByte = alphabet.length()-1;
		}
		
		String fileToWrite=null;
		// -1 marks a size that was never given; this, or a missing path, leads to the usage text.
		double fileSizeInMB = -1; 
		boolean isSpecialChars=false;
		boolean useBufferedStream = false;
		
		int index=0;
		int len = params.length;
		while (index<len) {
			// Flags match case-insensitively. A flag that takes a value consumes the next
			// parameter only when one exists, and any unrecognised word is skipped.
			if ( params[index].equalsIgnoreCase(unnamed.G.L("")) && (index+1 < len) ) {
				fileToWrite = params[++index];
			} else if ( params[index].equalsIgnoreCase(unnamed.G.L("")) && (index+1 < len) ) {
				String num = params[++index];
				try {
					fileSizeInMB = Double.parseDouble(num);
				} catch (NumberFormatException nfe) {
					System.err.println(unnamed.G.L("") + nfe.getMessage());
					return;
				}
			} else if ( params[index].equalsIgnoreCase(unnamed.G.L("")) ) {
				isSpecialChars = true;
			} else if (params[index].equalsIgnoreCase(unnamed.G.L(""))) {
				useBufferedStream = true;
			}
			index++;
		}
		if (fileToWrite == null || fileSizeInMB == -1 ) {
			printUsage();
			return;
		}
		
		
		try {
			// The buffered flag selects the byte-at-a-time writer; otherwise the channel writer
			// runs.
			if (useBufferedStream) {
				DiskBenchmark.writeFile(fileToWrite, fileSizeInMB, isSpecialChars);
			} else {
				DiskBenchmark.benchmarkWrite(fileToWrite, fileSizeInMB, isSpecialChars);
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Formats with the default locale's digit grouping.
	 */
	private static String formatCount(long n) {
		return NumberFormat.getInstance().format(n);
	}
	
	/**
	 * Uses locale formatting with at most two fraction digits, e.g. 12.3456 becomes 12.35 in a
	 * locale that uses a dot.
	 */
	public static String formatDecimal(double decimal) {
		NumberFormat df = NumberFormat.getInstance();
        df.setMaximumFractionDigits(2);
        return df.format(decimal);
	}
	
	// Returns a random integer in the given range, or, when the property is unset,
	// the alphabet character at the random offset
	private static int randomInRange(int min, int max) {
		// toAdd lies in 0..max-min inclusive. For example, min 32 and max 122 give 0..90, so the
		// property-set branch returns 32..122.
		int toAdd = (int)(Math.random()*((max-min)+1));
		
		if (System.getProperty(unnamed.G.L("")) == null) {
			return alphabet.charAt(toAdd);
		}
		
		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}
		
		return (int)(min+toAdd);
	}
	
	// Write a file with specific size
	public static void writeFile(String fileToWrite, double fileSizeInMB, boolean isSpecialChars) throws IOException {
		FileOutputStream fos = null;
		
		fos = new FileOutputStream(new File(fileToWrite));
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		
		double MB = 1024*1024;
		long fileSizeInBytes = (long)(fileSizeInMB*MB);
		long bytesSoFar = 0;
		long numBytesWritten = 0;
		
		
		long startTime = System.currentTimeMillis();
		
		System.out.println(unnamed.G.L("") + fileToWrite + unnamed.G.L("") + (fileSizeInBytes) + unnamed.G.L(""));
		
		long startWriteTime = System.currentTimeMillis();
		long t1 = startTime; 
		
		while (numBytesWritten < fileSizeInBytes) {
			int nextNumber;
			if (isSpecialChars) {
				nextNumber = 0x00;
			} else {
				nextNumber = randomInRange(minByte, maxByte);
			}
			
			// Write one at a time
			bos.write(nextNumber);
			
			// The numBytesWritten > 0 guard stops a marker at the first byte. After that, a marker
			// appears at each 10 MiB boundary and a rate line at each 1000 MiB, given as 1000
			// divided by the seconds since the last report.
			if ( numBytesWritten > 0 ) {
				if ( numBytesWritten % (10*1024*1024L) == 0 ) {
					System.out.print(unnamed.G.L(""));
				}
				
				if ( numBytesWritten % (1024*1024*1000L) == 0 ) {
					long t2 = System.currentTimeMillis();
					double time2 = ((double)t2-(double)t1)/1000d;
					System.out.println( unnamed.G.L("") + formatCount(bytesSoFar)  + unnamed.G.L("") + formatDecimal(1000/time2) + unnamed.G.L("") );
					System.out.print(unnamed.G.L(""));
					t1 = System.currentTimeMillis();
				}
			}
			
			bytesSoFar++;
			numBytesWritten++;
			
		}
		bos.close();
		
		long endTime = System.currentTimeMillis();
		System.out.println("");
		// Reports the milliseconds since writing began and the number of bytes written.
		System.out.println(unnamed.G.L("") + (endTime - startWriteTime) + unnamed.G.L("") + bytesSoFar );
	}
}
