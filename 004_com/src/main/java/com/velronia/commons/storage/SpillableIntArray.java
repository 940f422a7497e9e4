package com.velronia.commons.storage;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * An array of integers that keeps up to THRESHOLD integers in memory. When more values are 
 * 		added, the in-memory values are written to a temporary file and all further reads 
 * 		and writes go to that file.
 */

public class SpillableIntArray {
	public static final int THRESHOLD = 20000;		// Maximum number of integers in memory
	protected int size;
	protected int[] buffer = null;
	protected File spillFile;
	protected RandomAccessFile randomFile = null;
	
	/**
	 * Creates an empty array
	 */
	public SpillableIntArray() {
		size = 0;
		buffer = new int[THRESHOLD];
	}
	/**
	 * Creates the temporary file and writes the in-memory values to it
	 */
	public void spillToDisk() {
		try {
			spillFile = File.createTempFile(unnamed.h.k(""), null);
			randomFile = new RandomAccessFile(spillFile, "");
			int x = 0;
			while(x<THRESHOLD) {
				randomFile.writeInt(buffer[x++]);
			}
		} catch(IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}
	/**
	 * Returns the size of this array 
	 * @return int	size of array
	 */
	public int size() {
		return size;
	}
	/**
	 * Get given element as an integer
	 * @param n	index of the element to be retrieved
	 * @return int	element at the specified position
	 */
	public int get(int n) {
		if(size <= THRESHOLD)
			return buffer[n]; 	// No synchronization needed, faster access
		try {
			randomFile.seek(n*4);
			n = randomFile.readInt();
			randomFile.seek(randomFile.length());		/* Setup file pointer for writing */
			return n;
		} catch(IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);			
		}
		return -1;
	}

	/**
	 * @param v	value to search for
	 * @return int	index of the value, or -1
	 * @see #indexOf(int, boolean)
	 */
	public int indexOf(final int v) {
		return indexOf(v, true);
	}
	/**
	 * Returns the index of a given value. If <code>useBinarySearch</code> flag is true, it is first attempted 
	 * 		to find exact index by assuming that the in-memory values are sorted, if found, this index is returned, 
	 * 		otherwise an exhaustive search is done on this array. 
	 * @param v	value for which index is resolved
	 * @param useBinarySearch	flag to decide whether this array is already sorted
	 * @return int index of value, or -1 if not found
	 */
	public int indexOf(final int v, final boolean useBinarySearch) {
		if(useBinarySearch) {
			int xx;
			int xarr[] = new int[size()];
			System.arraycopy(buffer, 0, xarr, 0, size());
			if((xx=Arrays.binarySearch(xarr, v)) >= 0)
				return xx;
			LoggingFW.log(30000, this, unnamed.h.k(""));
		}
		for(int x=0; x<size(); x++) {
			if(get(x) == v)
				return x;
		}
		return -1;
	}
	
	/**
	 * @param n	index of the element to replace
	 * @param newValue	value to store at the index
	 */
	public void set(final int n, final int newValue) {
		if(size <= THRESHOLD) {
			buffer[n] = newValue; 	// No synchronization needed, faster access
			return;
		}
		try {
			randomFile.seek(n*4);
			randomFile.writeInt(newValue);
		} catch(IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);			
		}
	}
	/**
	 * @param v	value to append
	 */
	public void add(final int v) {
		if(size<THRESHOLD) {
			buffer[size] = v; 	// No synchronization needed, faster access
		} else try {
			if(randomFile == null) {
				spillToDisk();	// first value past the threshold moves the buffer to disk
			}
			randomFile.writeInt(v);
		} catch(Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);			
		}
		size++;		
	}

	/**
	 * Disposes this array, including the file holding the spilled data, if the data was more than the 
	 * 		threshold. 
	 */
	public void dispose() {
		if(randomFile != null) {
			try {
				randomFile.close();
				spillFile.delete();
			} catch(IOException ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
	}

	public static void main(final String[] args) {
		final int size = 20;
		System.out.println(new StringBuilder(unnamed.h.k("")).append(TGlob.getMemoryUsed()).toString());

		SpillableIntArray c = new SpillableIntArray();
		long mark = System.currentTimeMillis();
		int x = 0;
		while(x<size) {
			c.add(x++*2);
		}
		System.out.println(new StringBuilder(unnamed.h.k("")).append(System.currentTimeMillis()-mark).append(unnamed.h.k("")).toString());
		System.out.println(new StringBuilder(unnamed.h.k("")).append(TGlob.getMemoryUsed()).toString());
		
		x=0;
		
		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.get(x)).toString());
		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.get(size-1)).toString());
		
		// x index should always correspond to it's value
		x=0;
		while(x<size) {
			System.out.println(new StringBuilder(unnamed.h.k("")).append(x*2).append(unnamed.h.k("")).append(c.indexOf(x++*2)).toString());			
		}
		System.out.println(new StringBuilder(unnamed.h.k("")).append(c.indexOf(5)).toString());
		c.dispose();
	}
}
