/*
 * Wraps a list of boxed ints with add, get, set, sort and lookup by value. indexOf always asks
 * find for a binary search first, which is only meaningful when the values are in ascending order,
 * as after sort or after ascending adds. On a miss, find falls back to a linear scan and logs how
 * long it took. flush and close do nothing here and are left for subclasses.
 */
package com.velronia.store;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * The class is not thread safe
 *
 */
public class IntList {

	protected List<Integer> values;
	protected File file;

	public int find(int key, boolean sorted) {
		if (sorted) {
			// binarySearch runs over an Object array copy of the list. A non-negative index is a
			// real match; a negative one means the key is absent or the list is not sorted.
			int index = Arrays.binarySearch(values.toArray(), new Integer(key));
			if (index >= 0) {
				return index;
			}
			LoggingFW.log(30000, this, StringDecoder.decode("") + key + StringDecoder.decode("") + values.size());
		}
		long startTime = System.currentTimeMillis();
		// Returns the first matching position, or -1 when the key is absent.
		int index = values.indexOf(new Integer(key));
		long finishTime = System.currentTimeMillis();
		LoggingFW.log(10000, this, StringDecoder.decode("") + (finishTime - startTime) + StringDecoder.decode(""));
		return index;
	}

	public static final int CHUNK_SIZE = 20000;
	protected RandomAccessFile handle = null;
	protected int counter = 0;

	public static void main(String[] args) {
		int totalMailCount = 2000000;
		System.out.println(StringDecoder.decode("") + FileUtils.getMemoryUsage());
		IntList list = new IntList();
		long startTime = System.currentTimeMillis();
		// Adds 2,000,000 even values in order (0, 2, ..., 3999998). indexOf(20) then finds 10 by
		// binary search, while indexOf(5) misses both searches and yields -1.
		for (int i = 0, j = 0; i < totalMailCount; i++, j++) {
			list.add(j * 2);
		}
		System.out.println(StringDecoder.decode("") + (System.currentTimeMillis() - startTime) + StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + FileUtils.getMemoryUsage());
		System.out.println(StringDecoder.decode("") + list.get(0));
		System.out.println(StringDecoder.decode("") + list.get(totalMailCount - 1));
		System.out.println(StringDecoder.decode("") + list.indexOf(20));
		System.out.println(StringDecoder.decode("") + list.indexOf(100));
		System.out.println(StringDecoder.decode("") + list.indexOf(2000));
		System.out.println(StringDecoder.decode("") + list.indexOf(20000));
		System.out.println(StringDecoder.decode("") + list.indexOf(90000));
		System.out.println(StringDecoder.decode("") + list.indexOf(5));
		list.flush();

	}

	/**
	 * Does nothing here; subclasses may write pending values.
	 */
	public void flush() {
	}

	public void reset() {
		values = new ArrayList<Integer>(2000);
	}

	public void add(int id) {
		values.add(new Integer(id));
	}

	public int size() {
		return values.size();
	}

	public int get(int i) {
		return (values.get(i)).intValue();
	}

	public void set(int i, int value) {
		values.set(i, new Integer(value));
	}

	/**
	 * Searches the existing key in the list and returns the index position
	 */
	public int indexOf(int id) {
		return find(id, true);
	}

	/**
	 * Sorts the list
	 */
	public void sort() {
		Collections.sort(values);
	}

	public void close() {
		// Implementing class should close any file handle
	}

	public IntList() {
		super();
		values = new ArrayList<Integer>(2000);
	}

}
