/*
 * Keeps the most recent elements in a fixed-size array, overwriting the oldest once the array has
 * filled. add advances writeIndex and wraps it to zero, setting full; from then on the oldest
 * element sits at writeIndex, which toPhysicalIndex uses to map offsets for get, set and toArray.
 * resize rebuilds the array from the oldest-to-newest copy that toArray returns.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class RingBuffer<T> {
	private boolean full = false;
	private int capacity;
	private Object[] elements;
	private int writeIndex;

	/**
	 * With capacity 10 this adds "1" to "12", so the two oldest are overwritten; writeIndex ends
	 * at 2, and get(0) maps to slot 2, printing "3" first.
	 */
	public static void main(String args[]) {

		try {

			int capacity = 10;
			RingBuffer<String> rb = new RingBuffer<String>(capacity);
			int n = 1;
			while ((n <= (capacity)+ 2)) {
				rb.add(Integer.toString(n++));
			}
			Object[] objs = rb.toArray();
			for (int j = 0; j < objs.length; j++) {
				System.out.println(StringDecoder.xorDecode("") + j + StringDecoder.xorDecode("") + rb.get(j));
			}
			System.out.println(StringDecoder.xorDecode(""));
			n = capacity + 3;

			rb.resize(capacity + 2);
			while ((n <= (capacity)+ 4)) {
				rb.add(Integer.toString(n++));
			}
			objs = rb.toArray();
			for (int j = 0; j < objs.length; j++) {
				System.out.println(StringDecoder.xorDecode("") + j + StringDecoder.xorDecode("") + rb.get(j));
			}
			System.out.println(StringDecoder.xorDecode(""));

			rb.resize(5);
			rb.set(StringDecoder.xorDecode(""), 1);
			objs = rb.toArray();
			for (int j = 0; j < objs.length; j++) {
				System.out.println(StringDecoder.xorDecode("") + j + StringDecoder.xorDecode("") + rb.get(j));
			}

		} catch (InvalidInputException e1) {
			System.out.println(e1.getMessage());
		}
	}

	/**
	 * When writeIndex reaches capacity it wraps to 0 and full stays set, so each later add
	 * overwrites the oldest element.
	 */
	public synchronized void add(T o) {
		elements[writeIndex] = o;
		writeIndex++;
		if (writeIndex >= capacity) {
			writeIndex = 0;
			full = true;
		}
	}

	@SuppressWarnings("unchecked")
	public T peek() {
		try {
			// Reads the slot just behind writeIndex; any exception from the array access is logged
			// at level 30000 with the index and array length, and null is returned.
			if (writeIndex == 0) {
				return null;
			}
			return (T) elements[writeIndex - 1];
		} catch (Throwable e) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + writeIndex + StringDecoder.xorDecode("") + elements.length);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public T get(int offset) {
		if (offset >= capacity) throw new ArrayIndexOutOfBoundsException(StringDecoder.xorDecode(""));
		return (T) elements[toPhysicalIndex(offset)];
	}

	public synchronized void set(T val, int offset) {
		int i = toPhysicalIndex(offset);
		elements[i] = val;
	}

	public synchronized Object[] toArray() {
		int n = 0;
		Object[] objs = new Object[size()];
		for (int i = 0; i < objs.length; i++) {
			objs[i] = get(n++);
		}
		return objs;
	}
	
	// Maps a logical offset (0 = oldest element) to an index in the backing array
	private int toPhysicalIndex(int offset) {
		if (!full) {
			return offset;
		}
		// Example with capacity 10, writeIndex 2 and full set: offset 0 maps to slot 2, offset 7
		// to slot 9, and offset 8 wraps to slot 0.
		if (writeIndex + offset < capacity) {
			return (writeIndex + offset);
		}
		return writeIndex + offset - capacity;
	}

	public RingBuffer(int cap) throws InvalidInputException {
		if (cap < 1) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}
		this.capacity = cap;
		this.elements = new Object[cap];
		writeIndex = 0;
	}

	public int size() {
		if (full) {
			return capacity;
		} else {
			return writeIndex;
		}
	}

	/**
	 * Fills the new array from slot 0 in oldest-to-newest order; when shrinking, it skips the
	 * oldest entries, so shrinking 10 elements to 5 keeps oldels[5] through oldels[9]. writeIndex
	 * becomes the number of elements copied.
	 */
	public synchronized void resize(int newcapacity) {
		if (newcapacity < 1) throw new IndexOutOfBoundsException(StringDecoder.xorDecode(""));
		Object newels[] = new Object[newcapacity];
		Object oldels[] = this.toArray();
		int n = 0;
		for (int i = 0; i < newels.length; i++) {
			if (oldels.length <= n) {
				break;
			}
			if (newcapacity < oldels.length) {
				newels[n] = oldels[n + (oldels.length - newels.length)];
			} else {
				newels[n] = oldels[n];
			}
			n++;
		}
		this.writeIndex = n;
		this.capacity = newcapacity;
		this.elements = newels;
	}

}
