package com.velronia.store;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import unnamed.StringDecoder;

/**
 * List of ints that buffers in memory up to MAX_IN_MEMORY items. Once that is
 * exceeded, all items are moved to a temporary file and further items are
 * appended to it.
 * Byte offset = index * int_size
 */
public class SpillingIntList {

	public static final int MAX_IN_MEMORY = 20000;

	protected int[] buffer = null;
	protected int size;
	protected File tempFile;
	protected RandomAccessFile file = null;

	public SpillingIntList() {
		size = 0;
		buffer = new int[MAX_IN_MEMORY];
	}

	public static void main(String[] args) {
		int totalMailCount = 20;
		System.out.println(StringDecoder.decode("") + FileUtils.getMemoryUsage());
		SpillingIntList list = new SpillingIntList();
		long startTime = System.currentTimeMillis();
		for (int i = 0, j = 0; i < totalMailCount; i++, j++) {
			list.add(j * 2);
		}
		System.out.println(StringDecoder.decode("") + (System.currentTimeMillis() - startTime) + StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + FileUtils.getMemoryUsage());
		System.out.println(StringDecoder.decode("") + list.get(0));
		System.out.println(StringDecoder.decode("") + list.get(totalMailCount - 1));


		for (int i = 0, j = 0; i < totalMailCount; i++, j++) {
			System.out.println(StringDecoder.decode("") + j * 2 + StringDecoder.decode("") + list.indexOf(j * 2));
		}

		System.out.println(StringDecoder.decode("") + list.indexOf(5));
		list.close();

	}

	/**
	 * Returns the index position of the given value, or -1 if it is not found
	 */
	public int indexOf(int id) {
		return find(id, true);
	}

	/**
	 * Appends a value to the list. Once the in-memory buffer is full, values
	 * are written to the temporary file.
	 */
	public void add(int id) {
		try {
			if (size < MAX_IN_MEMORY) {
				buffer[size] = id;
			} else {
				if (file == null) {
					spillToDisk();
				}
				file.writeInt(id);
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		size++;
	}

	public int size() {
		return size;
	}

	public int get(int i) {
		if (size <= MAX_IN_MEMORY) {
			return buffer[i];
		} else {
			try {
				file.seek(i * 4);
				int value = file.readInt();
				file.seek(file.length());
				return value;
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				return -1;
			}
		}
	}

	/**
	 * At any given time, only one of in-memory or file system is the store.
	 * They do not co-exist.
	 */
	public void set(int i, int value) {
		if (size <= MAX_IN_MEMORY) {
			buffer[i] = value;
		} else {
			try {
				file.seek(i * 4);
				file.writeInt(value);
				file.seek(file.length());
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Closes and deletes the temporary file, if one was created.
	 */
	public void close() {
		if (file != null) {
			try {
				file.close();
				tempFile.delete();
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Reserves temporary file for use for storing Integers. Creates random
	 * access handle to access the temporary file and spill items that were in memory.
	 */
	public void spillToDisk() {
		try {
			tempFile = File.createTempFile(StringDecoder.decode(""), null);
			file = new RandomAccessFile(tempFile, StringDecoder.decode(""));
			for (int k = 0, j = 0; k < MAX_IN_MEMORY; k++) {
				file.writeInt(buffer[j++]);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * If sorted is true, first tries a binary search over the in-memory
	 * buffer. Otherwise, or if that finds nothing, scans the list linearly.
	 * Returns -1 if the value is not found.
	 */
	public int find(int id, boolean sorted) {

		if (sorted) {
			int[] listInt = new int[this.size()];
			System.arraycopy(buffer, 0, listInt, 0, this.size());
			int index = Arrays.binarySearch(listInt, id);
			if (index >= 0) {
				return index;
			}
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
		for (int i = 0; i < this.size(); i++) {
			if (this.get(i) == id) {
				return i;
			}
		}
		return -1;
	}
}
