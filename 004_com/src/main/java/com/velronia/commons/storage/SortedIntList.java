package com.velronia.commons.storage;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * List of ints that can be searched with a binary search when it is sorted,
 * falling back to a linear search otherwise.
 */

public class SortedIntList {
	public static final int THRESHOLD = 20000;
	protected List<Integer> values;
	protected int count = 0;

	protected File file;
	protected RandomAccessFile randomFile = null;

	/**
	 * Creates sorted int list
	 */
	public SortedIntList() {
		values = new ArrayList<>(2000);
	}
	public void flush() {
	}

	public int size() {
		return values.size();
	}

	public int indexOf(final int v, final boolean wellSorted) {
		if(wellSorted) {
			int xx;
			if((xx=Arrays.binarySearch(values.toArray(), new Integer(v))) >= 0)
				return xx;
			LoggingFW.log(30000, this, new StringBuilder(unnamed.h.k("")).append(v).append(unnamed.h.k("")).append(values.size()).toString());
		}
		long time = System.currentTimeMillis();
		int result = values.indexOf(new Integer(v));
		LoggingFW.log(10000, this, new StringBuilder(unnamed.h.k("")).append(System.currentTimeMillis()-time).append(unnamed.h.k("")).toString());
		return result;
	}

	public void release() {
	}

	public void sort() {
		Collections.sort(values);
	}

	public void add(final int v) {
		values.add(new Integer(v));
	}

	public static void main(final String[] args) {
		final int size = 2000000;
		System.out.println(new StringBuilder(unnamed.h.k("")).append(TGlob.getMemoryUsed()).toString());

		SortedIntList c = new SortedIntList();
		long mark = System.currentTimeMillis();
		int x = 0;
		while(x<size) {
			c.add(x++*2);
		}
		System.out.println(new StringBuilder(unnamed.h.k("")).append(System.currentTimeMillis()-mark).append(unnamed.h.k("")).toString());
		System.out.println(new StringBuilder(unnamed.h.k("")).append(TGlob.getMemoryUsed()).toString());

		x = 0;

		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.get(x)).toString());
		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.get(size-1)).toString());

		// x index should always correspond to it's value
		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.searchIndex(20)).toString());
		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.searchIndex(100)).toString());
		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.searchIndex(2000)).toString());
		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.searchIndex(20000)).toString());
		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.searchIndex(90000)).toString());
		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.searchIndex(5)).toString());
		c.release();
	}

	/**
	 * Get given element as an integer
	 * @param n	index of the element to be retrieved
	 * @return int	element at the specified position
	 */
	public int get(final int n) {
		return values.get(n).intValue();
	}

	/**
	 * @param n	value to search for
	 * @return index of the value, if it is contained in the list,
	 * 		otherwise -1.
	 */
	public int searchIndex(final int n) {
		return indexOf(n, true);
	}

	/**
	 * @param index	Index of the element to replace
	 * @param newValue	value to store at the index
	 */
	public void set(final int index, final int newValue) {
		values.set(index, new Integer(newValue));
	}

	public void clear() {
		values = new ArrayList<>(2000);
	}

}
