package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * This object provides a very simple implementation of the CircularBuffer
 * object. It is quite convinient to use it to deal with time-series events. It
 * is a wrapper around an array but has the following limitation: Once a
 * buffer is declared with a given capacity, it cannot expand on its own and
 * there is no ensure capacity. The callers thus decides how many readings to
 * observe and use.
 * 
 */

public class CircularBuffer<T> {

	/** The capacity of the container buffer **/
	private int capacity;

	/** Holds the elements of the buffer **/
	private Object[] buffer;

	/**
	 * Points to the index of the next write operation. Until the buffer is
	 * full, data in the buffer are positioned below writeIndex.
	 **/
	private int writeIndex;

	/**
	 * Indicates whether the buffer is full. If it is, then the logical
	 * index has to be translated to a physical location at get and set
	 * operations.
	 **/
	private boolean full = false;

	/**
	 * Replaces the value at the given logical index.
	 */
	
	public synchronized void setAt(T o, int i) {
		i = toPhysicalIndex(i);
		buffer[i] = o;
	}

	/**
	 * Returns the number of elements currently in the buffer
	 */
	
	public int size() {
		if (full)
			return capacity;
		return writeIndex;
	}

	/**
	 * Returns an array containing the items in the buffer starting from the
	 * oldest to the most recent.
	 */
	
	public synchronized Object[] toArray() {
		Object array[] = new Object[size()];
		for (int j = 0, n = array.length; j < n; j++) {
			array[j] = get(j);
		}
		return array;
	}

	/**
	 * Changes the shape of the buffer. If the new length is shorter than the
	 * present length then the observations are deleted such that we maintain 
	 * the most recent entries, not the oldest.
	 */
	
	public synchronized void resize(int capacity) {
		if (capacity < 1)
			throw new IndexOutOfBoundsException(unnamed.h.k(""));
		Object _newBuffer[] = new Object[capacity];
		Object old[] = toArray();
		int j = 0;
		for (int i = 0, n = _newBuffer.length; i < n; i++, j++) {
			if (old.length <= j)
				break;
			if (capacity < old.length) {
				_newBuffer[j] = old[j + (old.length - _newBuffer.length)];
			} else {
				_newBuffer[j] = old[j];
			}
		}
		// the copied entries start at index 0, so the buffer is full only if they fill it
		this.full = j >= capacity;
		this.writeIndex = full ? 0 : j;
		this.capacity = capacity;
		this.buffer = _newBuffer;
	}

	/** Appends a value, overwriting the oldest one once the buffer is full **/
	
	public synchronized void add(T o) {
		buffer[writeIndex++] = o;
		if (writeIndex >= capacity) {
			writeIndex = 0;
			full = true;
		}
	}

	/*
	 * Creates a buffer operating on objects whose size is equal to the given
	 * capacity.
	 * 
	 * @param n
	 *            Capacity of the buffer
	 */
	public CircularBuffer(int n) throws InvalidInputException {
		if (n < 1)
			throw new InvalidInputException(unnamed.h.k(""));
		this.capacity = n;
		buffer = new Object[n];
		writeIndex = 0;
	}

	/**
	 * Returns the last added entry or null if it was not possible
	 * to find anything.
	 */
	
	public T getLast() {
		try {
			if (writeIndex == 0)
				return full ? (T) buffer[capacity - 1] : null;
			return (T) buffer[writeIndex - 1];
		} catch (Throwable e) {
			LoggingFW.log(30000, this, unnamed.h.k("") + writeIndex + unnamed.h.k("") + buffer.length);
		}
		return null;
	}

	/**
	 * Returns a reference to the item at i^th place in the buffer.
	 * 
	 * @param i the logical index at which the data is expected, counted from
	 * the oldest item
	 */
	
	public T get(int i) {
		if (i >= capacity)
			throw new ArrayIndexOutOfBoundsException(unnamed.h.k(""));
		return (T) buffer[toPhysicalIndex(i)];
	}

	/**
	 * Simple demonstration of this class.
	 */
	
	public static void main(String args[]) {
		try {
			final int CAP = 10;
			final String BOOM = unnamed.h.k("");
			CircularBuffer<String> b = new CircularBuffer<String>(CAP);
			for (int i = 1, n = 12; i <= n;)
				b.add("" + (i++));
			Object a[] = b.toArray();
			for (int i = 0, n = a.length; i < n; i++)
				System.out.println(i + unnamed.h.k("") + (String) b.get(i));

			System.out.println(unnamed.h.k(""));
			int begin = 13;
			b.resize(CAP + 2);
			for (int i = begin, n = 15; i < n;)
				b.add("" + (i++));
			a = b.toArray();
			for (int i = 0, n = a.length; i < n; i++)
				System.out.println(i + unnamed.h.k("") + (String) b.get(i));

			System.out.println(unnamed.h.k(""));
			b.resize(5);
			b.setAt(BOOM, 1);
			a = b.toArray();
			for (int i = 0, n = a.length; i < n; i++)
				System.out.println(i + unnamed.h.k("") + (String) b.get(i));

		} catch (InvalidInputException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Converts a logical index to a physical index. Logical indices
	 * relate to a view of the array starting with logical index 0 to n-1 from
	 * the oldest to most recent items. Once the buffer is full, the oldest
	 * item sits at the current location of the write pointer.
	 */
	
	private int toPhysicalIndex(int i) {
		if (!full)
			return i;

		if (writeIndex + i < capacity)
			return writeIndex + i;
		/* wrap around to the start of the array */
		return writeIndex + i - capacity;
	}
}
