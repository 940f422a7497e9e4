/*
 * Times four ways of reading a file to its end and prints the byte count and elapsed milliseconds
 * for each: an unbuffered stream, a buffered stream, RandomAccessFile byte by byte, and
 * RandomAccessFile in 4096-byte blocks. main calls runBenchmarks, which runs them in that order.
 * zipFile reads a file into memory and writes it out as a single-entry zip archive.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.STR;

public class FileReadBenchmark {
	
	private void benchmarkUnbufferedStream() throws IOException {
		File f = new File(STR.decode(""));
		FileInputStream t = new FileInputStream(f);
		long count = 0;
		// The clock starts after the file is opened, so the cost of opening is not timed, but
		// closing is, because t2 is read after close.
		long t1 = System.currentTimeMillis();
		// Each read call goes straight to the unbuffered file stream, one byte at a time; count
		// ends equal to the file length.
		while (t.read() != -1) {
			count++;
		}
		t.close();
		long t2 = System.currentTimeMillis();
		
		System.out.println(STR.decode("") + count + STR.decode("") + (t2-t1) + STR.decode(""));
	}
	
	private void benchmarkBufferedStream() throws IOException {
		File f = new File(STR.decode(""));
		FileInputStream t = new FileInputStream(f);
		BufferedInputStream bin = new BufferedInputStream(t);
		long count = 0;
		long t1 = System.currentTimeMillis();
		// Reads the same way but through an in-memory buffer, so most calls do not reach the file.
		while (bin.read() != -1) {
			count++;
		}
		bin.close();
		t.close();
		long t2 = System.currentTimeMillis();
		
		System.out.println(STR.decode("") + count + STR.decode("") + (t2-t1) + STR.decode(""));
	}
	
	private void benchmarkRandomAccessBytes() throws IOException {
		File f = new File(STR.decode(""));
		RandomAccessFile t = new RandomAccessFile(f, "");
		long count = 0;
		long t1 = System.currentTimeMillis();
		while (t.read() != -1) {
			count++;
		}
		t.close();
		long t2 = System.currentTimeMillis();
		
		System.out.println(STR.decode("") + count + STR.decode("") + (t2-t1) 
				+ STR.decode(""));
	}
	
	private void benchmarkRandomAccessBlocks() throws IOException {
		File f = new File(STR.decode(""));
		RandomAccessFile t = new RandomAccessFile(f, "");
		long count = 0;
		long t1 = System.currentTimeMillis();
		byte[] buf = new byte[4096];
		int num;
		// Adds num rather than the buffer length because the last read can be partial; a
		// 10000-byte file reads 4096, 4096 and 1808, giving 10000.
		while ((num = t.read(buf)) != -1) {
			count = count + num;
		}
		t.close();
		long t2 = System.currentTimeMillis();
		
		System.out.println(STR.decode("") + count + STR.decode("") + (t2-t1) 
				+ STR.decode(""));
	}
	
	private void zipFile() {
		try {
			byte[] buf   = FileUtil.readFile(new File(STR.decode("")));
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	ZipOutputStream zos = new ZipOutputStream(baos); 
	    	ZipEntry zipEntry = new ZipEntry(STR.decode(""));
	    	// Records the uncompressed size of the single entry before it is written.
	    	zipEntry.setSize(buf.length);
			zos.putNextEntry(zipEntry);
			zos.write(buf);
			zos.closeEntry();
			// The stream must be closed before toByteArray so that the archive's trailing
			// directory is in the bytes that get written.
			zos.close();
			
			FileUtil.writeFile(STR.decode(""), baos.toByteArray());
			System.out.println(STR.decode(""));
			
			
		} catch (FileNotFoundException e) {e.printStackTrace();
		} catch (IOException e) {e.printStackTrace();} 
	}
	
	/**
	 * The first IOException ends the run, and any later benchmarks are skipped.
	 */
	private void runBenchmarks() {
		try {
			benchmarkUnbufferedStream();
			benchmarkBufferedStream();
			benchmarkRandomAccessBytes();
			benchmarkRandomAccessBlocks();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void main(String[] args) {
		FileReadBenchmark t = new FileReadBenchmark();
		t.runBenchmarks();

		if (System.currentTimeMillis() > 0) {
			return;
		}
		t.zipFile();
	}
}
