package com.velronia.commons.fileutils;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * The first 20000 values are kept in an int array. Adding value 20001 moves everything to a temp
 * file of 4-byte ints, and index i then sits at byte offset i*4.
 */
public class DiskBackedArrayX {

	public static final int inMemorySize = 20000;

	/**
	 * Adds an entry to the array.
	 * 
	 * @param anEntry
	 */
	public void add(int anEntry) {
		// totalSize counts the entries before this add, so slots 0..19999 fill memory.
		if (totalSize < inMemorySize) {
			inMemoryArray[totalSize] = anEntry;
		} else {
			try {
				if (file == null) {
					switchToDisk();
				}
				file.writeInt(anEntry);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		// Incremented even when the disk write failed, so size() can count an entry that was never
		// stored.
		totalSize++;
	}

	public void close() {
		if (file != null) {
			try {
				file.close();
				// The temp file is deleted only here; without close it is left in the temp
				// directory.
				tempFile.delete();
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the entry at the specified index
	 * 
	 * @param index
	 * @return the entry at the specified index. -1 if it could not be read from disk.
	 */
	public int get(int index) {
		// This uses <= because with exactly 20000 entries no file exists yet. Once the array is
		// larger, the memory copy is no longer consulted.
		if (totalSize <= inMemorySize) {
			return inMemoryArray[index];
		}
		try {
			// Each entry is one writeInt of 4 bytes, e.g. index 20000 is at byte 80000. The
			// product is int, so an index above 536870911 overflows.
			file.seek(index * 4);
			int answer = file.readInt();
			// Moves the pointer back to the end so the next add appends instead of overwriting.
			file.seek(file.length());
			return answer;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		// -1 can also be a stored value, so callers cannot tell a read failure from real data.
		return -1;
	}

	/**
	 * Returns the index of the data. The data must exist at the index or else -1 will be returned
	 * 
	 * @param data
	 *            data to be looked for
	 * @return index of the record with the data
	 */
	public int getIndexOfData(int data) {
		return getIndexOfData(data, true);
	}

	/**
	 * Finds the index of the record based on the key
	 * 
	 * @param data
	 *            the data to be searched for
	 * @param sorted
	 *            true if this array is already sorted. A binary search will be attempted. If binary search fails,
	 *            linear search will be attempted.
	 * @return the index of the data. If not found, -1 is returned.
	 */
	public int getIndexOfData(int data, boolean sorted) {
		if (sorted) {
			// copy elements to an array. This array must be passed to binarySearch
			int[] tempArray = new int[size()];
			if (totalSize <= inMemorySize) {
				System.arraycopy(inMemoryArray, 0, tempArray, 0, size());
			} else {
				for (int i = 0; i < tempArray.length; i++) {
					tempArray[i] = get(i);
				}
			}
			int candidate = Arrays.binarySearch(tempArray, data);
			if (candidate >= 0) {
				return candidate;
			} else {
				LoggingFW.log(30000, this, "Records are sorted but could not find data. Will search sequentially");
			}
		}

		// Returns the first index holding the value.
		for (int i = 0; i < size(); i++) {
			int candidate = get(i);
			if (candidate == data) {
				return i;
			}
		}
		return -1;
	}

	public static void main(String[] args) {
		// With only 20 entries the temp file is never created.
		int desiredSize = 20;
		System.out.println("Memory used: " + TGlob.getMemoryUsed());
		DiskBackedArrayX holder = new DiskBackedArrayX();
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < desiredSize; i++) {
			holder.add(i * 2);
		}
		System.out.println("File written in " + (System.currentTimeMillis() - startTime) + " ms");
		System.out.println("Memory used: " + TGlob.getMemoryUsed());
		System.out.println("Value at index 0 = " + holder.get(0));
		System.out.println("Last value = " + holder.get(desiredSize - 1));
		for (int i = 0; i < desiredSize; i++) {
			System.out.println("Index of " + (i * 2) + " is: " + holder.getIndexOfData(i * 2));
		}
		System.out.println("Index of 5 is: " + holder.getIndexOfData(5));
		holder.close();
	}

	protected int[] inMemoryArray = null;

	protected RandomAccessFile file = null;

	protected File tempFile;

	protected int totalSize = 0;

	public DiskBackedArrayX() {
		inMemoryArray = new int[inMemorySize];
	}

	/**
	 * Returns the size of the array
	 * 
	 * @return the size of the array
	 */
	public int size() {
		return totalSize;
	}

	public void switchToDisk() {
		try {
			tempFile = File.createTempFile("msh", null);
			file = new RandomAccessFile(tempFile, "rw");
			// Copies all 20000 memory entries first so that file offsets equal indices. The
			// caller's pending value then lands at offset 80000.
			for (int i = 0; i < inMemorySize; i++) {
				file.writeInt(inMemoryArray[i]);
			}
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}

	/**
	 * Updates the entry at the specified index
	 * 
	 * @param index
	 * @param newValue
	 */
	public void update(int index, int newValue) {
		if (totalSize <= inMemorySize) {
			inMemoryArray[index] = newValue;
		} else {
			try {
				file.seek(index * 4);
				file.writeInt(newValue);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}
}
