/*
 * A growable int list. Its first INMEMORY_LIMIT values live in an array. Once the array is full,
 * append2 copies it into a temporary RandomAccessFile and writes every later value there as a
 * 4-byte int. getValue and setValue use the array while the count is at most the limit, and
 * otherwise seek to i*4 in the file. indexOf uses findIndex's binary-search path, and close closes
 * and deletes the temp file.
 */
package com.velronia.commons.filetransaction;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import unnamed.StringDecoder;

public class SpillableIntArray {

	protected RandomAccessFile spillFile = null;
	protected File tempFile;
	protected int[] buffer;
	/**
	 * The constructor allocates all 20000 ints up front, 80000 bytes of array.
	 */
	public final static int INMEMORY_LIMIT = 20000;
	protected int elementCount = 0;

	/**
	 * The append at position INMEMORY_LIMIT triggers spillToDisk, which first writes the whole
	 * array. The file then holds every value in order at byte index*4. A write failure is only
	 * logged, and elementCount still grows.
	 */
	public void append2(int value) {
		if (elementCount < INMEMORY_LIMIT) {
			buffer[elementCount] = value;
		} else {
			try {
				if (spillFile == null) spillToDisk();
				spillFile.writeInt(value);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		elementCount++;
	}
	
	public void close(){
		if (spillFile != null){
			try {
				spillFile.close();
				tempFile.delete();
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);			
			}
		}
	}
	
	/**
	 * 
	 * @param key - Key to look
	 * @param sorted - If the collection is sorted, do a quick binary search
	 */
	public int findIndex(int key, boolean sorted){
		// Binary search runs on a copy of the first size() array entries and relies on them being
		// ascending. A miss is logged, and the linear scan below runs anyway.
		if (sorted){
			int[] copy = new int[size()];
			System.arraycopy(buffer, 0, copy, 0, size());
			// Arrays.binarySearch returns a negative value when the key is absent, so only a
			// result of 0 or more counts as found.
			int result = Arrays.binarySearch(copy, key);
			if (result >= 0) return result;
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
		
		// The scan returns the first matching position, or -1 when there is none.
		for (int i=0; i<size(); i=i+1){
			if(getValue(i) == key) return i;
		}
		return -1;
	}
	
	public int getValue(int i){
		if (elementCount <= INMEMORY_LIMIT) return buffer[i];
		try {
			// Each int takes 4 bytes, so element i starts at byte i*4. For example, i=20005 starts
			// at byte 80020.
			spillFile.seek(i*4);
			int result = spillFile.readInt(); 
			// Seeking back to the end restores the append position that append2's writeInt relies
			// on.
			spillFile.seek(spillFile.length());
			return result;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		// -1 after a read error looks the same as a stored -1.
		return -1;
	}
	
	public static void main(String[] args) {
		// With max 20, all values stay in the array and no temp file is created. The stored values
		// are 0, 2, …, 38, so indexOf(5) misses the binary search and the scan returns -1.
		int max = 20;
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(FileUtil.getMemoryUsage()).toString());
		SpillableIntArray siarray = new SpillableIntArray();

		long time = System.currentTimeMillis();
		for (int i=0; i<max; i=i+1){
			siarray.append2(i*2);
		}
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis() - time).append(StringDecoder.decode("")).toString());			
		
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(FileUtil.getMemoryUsage()).toString());
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(siarray.getValue(0)).toString());
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(siarray.getValue(max-1)).toString());
		for (int i=0; i<max; i=i+1){
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(i*2).append(StringDecoder.decode("")).append(siarray.indexOf(i*2)).toString());
		}
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(siarray.indexOf(5)).toString());	
		siarray.close();
	}

	public int size(){
		return elementCount;
	}
	
	public int indexOf(int key){
		return findIndex(key, true);
	}
	
	public void setValue(int i, int value){
		if (elementCount <= INMEMORY_LIMIT){
			buffer[i] = value;
			return;
		}
		
		try {
			spillFile.seek(i * 4);
			spillFile.writeInt(value);
			// Restores the append position, as getValue does.
			spillFile.seek(spillFile.length());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	// Copies the in-memory buffer to a temporary file; later values are written there
	public void spillToDisk(){
		try {

			// Runs once, when append2 first reaches the limit, since spillFile stays set
			// afterwards.
			this.tempFile = File.createTempFile(StringDecoder.decode(""), null);
			this.spillFile = new RandomAccessFile(this.tempFile, StringDecoder.decode(""));
			// Copies all INMEMORY_LIMIT array entries, so later appends land right after them.
			for (int i=0; i<INMEMORY_LIMIT; i=i+1){
				spillFile.writeInt(buffer[i]);
			}

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} 
	}

	public SpillableIntArray() {
		buffer = new int[INMEMORY_LIMIT];
	}
}
