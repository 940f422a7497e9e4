package com.velronia.commons.fileutils;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * All entries live in the in-memory list; switchToDisk and close do nothing, so memory use grows
 * with every add no matter how large the array gets.
 */
public class DiskBackedArray {

	public static final int inMemorySize = 20000;

	/**
	 * Adds an entry to the array.
	 * 
	 * @param anEntry
	 */
	public void add(int anEntry) {
		inMemoryArray.add(new Integer(anEntry));
	}

	public void close() {
	}

	/**
	 * Returns the entry at the specified index
	 * 
	 * @param index
	 * @return the entry at the specified index.
	 */
	public int get(int index) {
		// An index outside 0..size()-1 throws IndexOutOfBoundsException from the list.
		Integer answer = inMemoryArray.get(index);
		return answer.intValue();
	}

	/**
	 * Returns the index of the data. The data must exist at the index or else -1 will be returned
	 * 
	 * @param data
	 *            data to be looked for
	 * @return index of the record with the data
	 */
	public int getIndexOfData(int data) {
		int answer = getIndexOfData(data, true);
		return answer;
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
			// use binary search
			Object[] tempArray = inMemoryArray.toArray();
			// Arrays.binarySearch compares the Integers by natural order, so a hit is only
			// reliable when the list is in ascending order, e.g. after sort(). A negative result
			// means a miss and falls through to the linear scan.
			int candidate = Arrays.binarySearch(tempArray, new Integer(data));
			if (candidate >= 0) {
				return candidate;
			} else {
				LoggingFW.log(30000, this, "Could not find record with binary search. Looking for: "  + data + ". In-memory array size: " + inMemoryArray.size());
			}
		}

		long startTime = System.currentTimeMillis();
		// indexOf compares with equals, so it finds the first match in any order and returns -1
		// when the value is absent.
		int answer = inMemoryArray.indexOf(new Integer(data));
		LoggingFW.log(10000, this, "Sequential search took: " + (System.currentTimeMillis() - startTime) + " ms");
		return answer;
	}

	public static void main(String[] args) {
		int desiredSize = 2000000;
		System.out.println("Memory used: " + TGlob.getMemoryUsed());
		DiskBackedArray holder = new DiskBackedArray();
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < desiredSize; i++) {
			// Stores 0, 2, 4, ... in ascending order, so binary search finds the even values
			// directly. Looking up 5 misses in both searches and prints -1.
			holder.add(i * 2);
		}
		System.out.println("File written in " + (System.currentTimeMillis() - startTime) + " ms");
		System.out.println("Memory used: " + TGlob.getMemoryUsed());
		System.out.println("Value at index 0 = " + holder.get(0));
		System.out.println("Last value = " + holder.get(desiredSize - 1));
		System.out.println("Index of 20 is: " + holder.getIndexOfData(20));
		System.out.println("Index of 100 is: " + holder.getIndexOfData(100));
		System.out.println("Index of 2000 is: " + holder.getIndexOfData(2000));
		System.out.println("Index of 20000 is: " + holder.getIndexOfData(20000));
		System.out.println("Index of 90000 is: " + holder.getIndexOfData(90000));
		System.out.println("Index of 5 is: " + holder.getIndexOfData(5));
		holder.close();
	}

	protected List<Integer> inMemoryArray;

	protected RandomAccessFile file = null;

	protected File tempFile;

	protected int totalSize = 0;

	public DiskBackedArray() {
		inMemoryArray = new ArrayList<Integer>(2000);
	}

	public void removeAll() {
		// Starts a new list with room for 2000 entries rather than clearing the old one.
		inMemoryArray = new ArrayList<Integer>(2000);
	}

	/**
	 * Returns the size of the array
	 * 
	 * @return the size of the array
	 */
	public int size() {
		return inMemoryArray.size();
	}

	public void sort() {
		Collections.sort(inMemoryArray);
	}

	public void switchToDisk() {
	}

	/**
	 * Updates the entry at the specified index
	 * 
	 * @param index
	 * @param newValue
	 */
	public void update(int index, int newValue) {
		inMemoryArray.set(index, new Integer(newValue));
	}
}
