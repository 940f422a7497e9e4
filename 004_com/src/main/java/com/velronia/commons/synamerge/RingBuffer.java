package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;

/**
 * RingBuffer to store bytes. Initial capacity of the buffer must be specified 
 * when creating the buffer. Values are inserted into the buffer using the put() method. 
 * If buffer is full then the latest value replaces the oldest value stored 
 * in the buffer. The value can be retrieved by calling get() method, or
 * it can be applied using setAt() method. 
 *
 */
public class RingBuffer {
	
	private byte[] buffer;
	private int writeIndex;
	private int capacity;

	private boolean full = false;
	
	/**
	 * Specify the starting capacity of the ringbuffer.
	 */
	public RingBuffer(int capacity) throws InvalidInputException {
		if (capacity < 1) {
			throw new InvalidInputException(unnamed.h.k(""));
		}
		this.capacity = capacity;
		buffer = new byte[capacity];
		writeIndex = 0;
	}

	/**
	 * Create a ringbuffer with certain initial capacity, and fill it with 
	 * elements specified in initElements 
	 */
	public RingBuffer(int capacity, byte[] initElements) throws InvalidInputException {
		this(capacity);
		int l = initElements.length;
		if (l > capacity) {
			throw new InvalidInputException(unnamed.h.k(""));
		}
		System.arraycopy(initElements, 0, buffer, 0, l);
		
		if (l == capacity) {
			writeIndex = 0;
			full = true;
		}
		else {
			writeIndex = l;
		}
	}

	/**
	 * Put the value at the next position in the buffer. Overwrite the oldest value
	 * if neceesary
	 * 
	 * Complexity = O(1)
	 */
	public void put(byte value) {
		buffer[writeIndex] = value;
		writeIndex++;
		
		if (writeIndex >= capacity) {
			writeIndex = 0;
			full = true;
		}
	}
	
	/**
	 * Set the value at the virtual position in the buffer.
	 *  
	 * This is just like put(value) method, except that this method allows us
	 * to set the location to which the value gets applied. Since virtual index
	 * is sent, it will be re-mapped into real index.
	 * 
	 * Complexity = O(1)
	 * 
	 * @param value
	 * @param virtualPhysicalIndex
	 */
	public void setAt(byte value, int virtualPhysicalIndex) {
		virtualPhysicalIndex = toPhysicalIndex(virtualPhysicalIndex);
		buffer[virtualPhysicalIndex] = value;
	}
	
	/**
	 * Reset the buffer. Remove all elements, the writeIndex and full variables
	 */
	public void clear() {
		buffer = new byte[capacity];
		writeIndex = 0;
		full = false;
	}
	
	/**
	 * Extend the buffer. Puts the existing content into the new buffer. 
	 * Useful when we want to increase the size of the buffer. 
	 * May cause loss of data if we are trying to reduce the size!!
	 * 
	 */
	public void resize(int newCapacity) {
		if (newCapacity < 1) 
			throw new IndexOutOfBoundsException(unnamed.h.k(""));
		
		byte[] bytes = new byte[newCapacity];
		byte[] currentValues = toArray();
		int z = 0;
		for (; z<bytes.length; z++) {
			if (currentValues.length <= z) break;
			
			if (newCapacity < currentValues.length) {
				bytes[z] = currentValues[z + (currentValues.length - bytes.length) ];
			}
			else {
				bytes[z] = currentValues[z];
			}
		}
		writeIndex = z;
		capacity = newCapacity;
		buffer = bytes;
	}
	
	/**
	 * Returns a COPY of the contents of the ringbuffer. This means we are not
	 * returning the real underlying array, but rather a copy. So you can 
	 * manipulate the return value of this method without affecting the contents
	 * of the ringbuffer.
	 * 
	 * @return
	 */
	public byte[] toArray() {
		byte[] bytes = new byte[size()];
		int z = 0;
		for (; z<bytes.length; z++) {
			bytes[z] = get(z);
		}
		
		return bytes;
	}
	
	/**
	 * Return the current size of the buffer.
	 * 
	 * Complexity = O(1)
	 * 
	 * @return
	 */
	public int size() {
		if (full) {
			return capacity;
		}
		else {
			return writeIndex;
		}
	}
	
	/**
	 * Retrieve the value from the virtual position in the buffer.
	 * 
	 * Complexity = O(1)
	 * 
	 * @param virtualIndex
	 * @return
	 */
	public byte get(int virtualIndex) {
		if (virtualIndex >= capacity) {
			throw new ArrayIndexOutOfBoundsException(unnamed.h.k(""));
		}
		virtualIndex = toPhysicalIndex(virtualIndex);
		return buffer[virtualIndex];
	}
	
	
	/**
	 * Turn the specified virtual index into a physical index.
	 * 
	 * Complexity = O(1)
	 * 
	 * @param virtualPhysicalIndex which is a physical index if the buffer is not full
	 */
	private int toPhysicalIndex(int virtualPhysicalIndex) {
		if (!full) { // if not full  virtualIndex == physicalIndex 
			return virtualPhysicalIndex;
		}
		else {
			if (writeIndex + virtualPhysicalIndex < capacity) {
				return writeIndex + virtualPhysicalIndex;
			}
			else {
				return writeIndex + virtualPhysicalIndex - capacity;
			}	
		}
	} // toPhysicalIndex
} // class
