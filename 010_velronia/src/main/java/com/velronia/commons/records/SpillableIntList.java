/*
 * A list of ints that keeps the first CAPACITY values in an array. When one more value arrives, it
 * copies them into a temporary RandomAccessFile and appends there from then on, each int taking 4
 * bytes at offset index*4. get and set use the array while size is at most CAPACITY and the file
 * after that, which works because the file then holds every element. search tries a binary search
 * before a linear scan. dispose closes and deletes the temp file.
 */
package com.velronia.commons.records;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import unnamed.StringDecoder;

/**
 * Accepts ints. Once the number of elements in the list exceeds
 * {@link #CAPACITY}, the list automatically spills to a temp file.<br>
 */
public class SpillableIntList {

	public static final int CAPACITY = 20000;
	protected int[] buffer = null;
	protected RandomAccessFile spillFile = null;
	

	/**
	 * Counts every call to add, even one whose write failed, and decides whether get and set read
	 * the array or the file.
	 */
	protected int size = 0;

	protected File tempFile = null;

	public SpillableIntList() {
		super();
		buffer = new int[CAPACITY];
	}

	public void add(int aValue) {
		try{
			if(size < CAPACITY) {
				buffer[size] = aValue;
			}else {
				if(spillFile == null) {
					// The spill happens on the 20001st add, when size has reached CAPACITY, so
					// later writes append after the copied values.
					spillToDisk();
				}
				spillFile.writeInt(aValue);
			}
		}catch(Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		size++;
	}

	public void dispose() {
		if(spillFile != null) {
			try{
				spillFile.close();
				tempFile.delete();
			}catch (IOException ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
	}

	public void spillToDisk() {

		try {
			tempFile = File.createTempFile(StringDecoder.decode(""), null);
			spillFile = new RandomAccessFile(tempFile, StringDecoder.decode(""));

			// Move the in-memory values into the file
			for(int i=0, j=0; i<CAPACITY; i++, j++) {
				// i and j advance together, copying the buffer in index order so that value k sits
				// at byte k*4.
				spillFile.writeInt(buffer[j]);
			}
		}catch(IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}

	public int indexOf(int aIdToSearch) {
		return search(aIdToSearch, true);
	}

	public int get(int aIndex) {

		// With exactly CAPACITY elements, nothing has spilled yet, so the array still holds them.
		if(size <= CAPACITY) {
			return buffer[aIndex];
		}

		try {
			// For example, index 20005 reads from byte 80020; seeking back to the end afterwards
			// keeps the next add appending.
			spillFile.seek(aIndex * 4);
			int returnValue = spillFile.readInt();
			spillFile.seek(spillFile.length());
			return returnValue;
		}catch(IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return -1;
		}
	}

	public void set(int aIndex, int anIntValue) {

		if(size <= CAPACITY) {
			buffer[aIndex] = anIntValue;
			return;
		}
		try {
			spillFile.seek(aIndex * 4);
			spillFile.writeInt(anIntValue);
		}catch(IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}

	/**
	 * The binary search assumes the values are sorted; a negative result logs a message and falls
	 * back to a linear scan through get, so with values 0,2,4,… a search for 5 scans everything
	 * and returns -1.
	 */
	public int search(int aIdToSearch, boolean anIsSorted) {

		if(anIsSorted) {
			
			// Copy all values from within the buffer into a new int array
			int[] ids = new int[size()];
			System.arraycopy(buffer, 0, ids, 0, size());

			// Use Array's Binary search routine to locate the id
			int result = Arrays.binarySearch(ids, aIdToSearch);
			if(result >= 0) {
				return result;
			}else {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
			}
		}

		// Fall back to a linear search
		for(int i=0; i<size(); i++) {
			if(get(i) == aIdToSearch) {
				return i;
			}
		}

		return -1;
	}

	public static void main(String[] args) {
		
		// Twenty records stay below CAPACITY, so the demo never spills to disk.
		int numberOfRecords = 20;
		
		System.out.println(StringDecoder.decode("") + FileUtil.getMemoryUsage());

		SpillableIntList list = new SpillableIntList();
		int counter = 0;

		long startTime = System.currentTimeMillis();
		for(int i=0; i<numberOfRecords; i++) {
			list.add(counter++ * 2);
		}

		System.out.println(StringDecoder.decode("") + (System.currentTimeMillis() - startTime) + StringDecoder.decode("") );
		System.out.println(StringDecoder.decode("") + FileUtil.getMemoryUsage());
		System.out.println(StringDecoder.decode("") + list.get(0));
		System.out.println(StringDecoder.decode("") + list.get(numberOfRecords - 1));
		for(int i=0; i<numberOfRecords; i++) {
			System.out.println(StringDecoder.decode("") + i*2 + StringDecoder.decode("") + list.indexOf(i * 2));
		}
		
		System.out.println(StringDecoder.decode("") + list.indexOf(5));

		list.dispose();
	}


	/**
	 * @return Returns the size.
	 */
	public int size() {
		return size;
	}
}
