/*
 * Reads one input file in four ways and prints, for each, the number of bytes read and the elapsed
 * milliseconds. main calls runBenchmarks, which runs the unbuffered, buffered, single-byte random
 * access and block random access readers in that order. Each reader opens its own stream, counts
 * until read returns -1, closes the stream and prints its figures. compressToZip reads a whole
 * file into memory and writes it to another file as a single zip entry.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Measures the time needed to read a file in different ways
 */
public class FileReadBenchmark {

	public static void main(String[] args) {
		FileReadBenchmark test = new FileReadBenchmark ();
		test.runBenchmarks();
		
		if (System.currentTimeMillis () > 0) {
			return;
		}
		
		test.compressToZip();
	}		
		
	private void benchmarkBuffered () throws IOException {
		FileInputStream fis = new FileInputStream(new File (unnamed.F.c("")));
		BufferedInputStream bis = new BufferedInputStream(fis);
		long counter = 0;
		// The clock starts after the stream is opened, so opening is not timed, but closing
		// happens before endTime and is timed.
		long startTime = System.currentTimeMillis();
		
		while (true) {
			// Each call is served from BufferedInputStream's internal buffer, which refills from
			// the file in larger chunks.
			int result = bis.read();
			if (result == -1) {
				break;
			}
			counter ++;
		}
		bis.close();
		fis.close();
		
		long endTime = System.currentTimeMillis();
		System.out.println(unnamed.F.c("") + counter + unnamed.F.c("") + (endTime-startTime) + unnamed.F.c(""));		
	}
	
	private void compressToZip () {
		try {
			// Both the file content and the zipped bytes are held in memory, so the file's size
			// sets the heap needed.
			byte[] content = CommonUtil.readFileBytes(new File(unnamed.F.c("")));			
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			
			ZipOutputStream zos = new ZipOutputStream(baos);
			ZipEntry entry = new ZipEntry(unnamed.F.c(""));
			// The uncompressed length is set on the entry before any data is written.
			entry.setSize(content.length);			
			zos.putNextEntry(entry);
			zos.write(content);
			zos.closeEntry();
			zos.close();	
			
			CommonUtil.writeBytes(new File(unnamed.F.c("")), baos.toByteArray());
			System.out.println (unnamed.F.c(""));
			
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}			
	}
	
	private void benchmarkUnbuffered () throws IOException {				
		FileInputStream fis = new FileInputStream(new File (unnamed.F.c("")));
		long counter = 0;		
		long startTime=System.currentTimeMillis();
		while (true) {
			// With no buffer, every byte is a separate read call on the FileInputStream.
			int result = fis.read();
			if (result == -1) {
				break;
			}
			counter ++;
		}
		fis.close();
		long endTime=System.currentTimeMillis();
		System.out.println(unnamed.F.c("") + counter + unnamed.F.c("") + (endTime-startTime) + unnamed.F.c(""));
	}
	

	/**
	 * Open a file and traverse through it one byte at a time using a random access file.
	 */
	private void benchmarkRandomAccess () throws IOException {
		RandomAccessFile file = new RandomAccessFile(new File (unnamed.F.c("")), "");
		long counter = 0;
		long startTime = System.currentTimeMillis();
		
		while (true) {
			int result = file.read();
			if (result == -1) {
				break;
			}
			counter ++;
		}
		file.close();
		
		long endTime = System.currentTimeMillis();
		System.out.println(unnamed.F.c("") + counter + unnamed.F.c("") + (endTime-startTime) + unnamed.F.c(""));		
	}
	
	
	private void benchmarkRandomAccessBulk () throws IOException {
		RandomAccessFile file = new RandomAccessFile(new File (unnamed.F.c("")), "");
		long counter = 0;
		long startTime = System.currentTimeMillis();
		
		int bufferSize = 4 * 1024;
		byte[] buffer = new byte[bufferSize];
		
		while (true) {
			int result = file.read(buffer);
			if (result == -1) {
				break;
			}
			// The last block can be shorter than the buffer, so the bytes actually read are added
			// rather than bufferSize: a 10000-byte file adds 4096, 4096, then 1808.
			counter += result;
		}
		file.close();
		
		long endTime = System.currentTimeMillis();
		System.out.println(unnamed.F.c("") + counter + unnamed.F.c("") + (endTime-startTime) + unnamed.F.c(""));		
	}	
	
	
	private void runBenchmarks () {
		try {
			// The first IOException skips all the readers that follow it.
			benchmarkUnbuffered();
			benchmarkBuffered();
			benchmarkRandomAccess();
			benchmarkRandomAccessBulk();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
