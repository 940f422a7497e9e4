package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;

/**
 * Implements a circular array of bytes. As the array keeps getting filled, it
 * will replace elements at the beginning.
 * 
 */
public class CircularArrayOfBytes {
 
	/**
	 * Once the buffer has wrapped, currentIndex marks the oldest byte and logical index 0 maps
	 * there; before that, logical and physical indexes are equal.
	 */
	private boolean hasCirculated = false;
	private int arraySize;
	private byte[] data;
	private int currentIndex;

	/**
	 * Creates a new container of bytes of the specified size
	 * 
	 * @param size
	 * @throws InvalidInputException
	 */
	public CircularArrayOfBytes(int size) throws InvalidInputException {
		if (size < 1)
			throw new InvalidInputException("Size of a circular array must be greater than 0");
		arraySize = size;
		data = new byte[size];
		currentIndex = 0;
	}

	/**
	 * Creates a new container of bytes of the specified size
	 * 
	 * @param size
	 * @param initialData
	 * @throws InvalidInputException
	 */
	public CircularArrayOfBytes(int size, byte[] initialData) throws InvalidInputException {
		this(size);
		int length = initialData.length;
		if (length > size)
			throw new InvalidInputException(
					"Data length of the circular array is greater than provided size.");
		System.arraycopy(initialData, 0, data, 0, length);

		if (length == size) { // Filled up completely
			// This evaluates to 0: a full buffer counts as wrapped, so the next push overwrites
			// the oldest byte in slot 0.
			currentIndex = arraySize - arraySize;
			hasCirculated = true;
		} else {
			currentIndex = length;
		}
	}

	/**
	 * Returns the byte at the specified index
	 * 
	 * @param index
	 * @return
	 */
	public byte get(int index) {
		if (index >= arraySize)
			throw new ArrayIndexOutOfBoundsException("Index is greater than the array size");
		return data[getOffsetIndex(index)];
	}

	/**
	 * Returns all the elements of this array. These going to be copies and not
	 * the applicable references
	 * 
	 * @return
	 */
	public byte[] getAll() {
		// The copy is ordered oldest first, whatever the physical layout.
		byte[] results = new byte[getArraySize()];
		for (int i = 0; i < results.length; i++) {
			results[i] = get(i);
		}
		return results;
	}

	/**
	 * Returns the size of array. This method might return a smaller value than
	 * what was allocated using {@link CircularArrayOfBytes#CircularArrayOfBytes(int)}
	 * if so many elements have not added to this array
	 * 
	 * @return
	 */
	public int getArraySize() {
		if (hasCirculated)
			return arraySize;
		else
			return currentIndex;
	}

	private int getOffsetIndex(int index) {
		if (hasCirculated) {
			// Example: size 5 after wrap with currentIndex 3; index 1 maps to slot 4 and index 3
			// maps to 6 - 5 = 1.
			if (currentIndex + index < arraySize)
				return currentIndex + index;
			else
				return (currentIndex + index) - arraySize;
		} else
			return index;
	}

	/**
	 * Pushes one byte into the internal array
	 * 
	 * @param value
	 */
	public void push(byte value) {
		// Writes first, then advances. On reaching the end, the index returns to 0, which then
		// holds the oldest byte.
		data[currentIndex] = value;
		currentIndex++;
		if (currentIndex >= arraySize) {
			currentIndex = 0;
			hasCirculated = true;
		}
	}

	public void reset() {
		// Allocates a fresh zeroed array instead of clearing the old one.
		data = new byte[arraySize];
		hasCirculated = false;
		currentIndex = 0;
	}

	/**
	 * Replaces the byte at the specified index with the given value.
	 * 
	 * @param value
	 * @param index
	 */
	public void set(byte value, int index) {
		// Uses the same logical indexing as get, so index 0 is the oldest byte.
		int offsetIndex = getOffsetIndex(index);
		data[offsetIndex] = value;
	}

	/**
	 * Sets the canvas size for this array. As the size is being changed:
	 * <ol>
	 * <li>Already existing data will be preserved as may be possible.
	 * If the existing data exceeds the new allocated size, then the most
	 * recently entered data will be preserved.</li>
	 * <li>The previous contents will be copied as far as possible</li>
	 * </ol>
	 * 
	 * @param newSize
	 *            of this internal array.
	 */
	public void setArraySize(int newSize) {
		if (newSize < 1)
			throw new IndexOutOfBoundsException("Size of the new array must be greater than 0");
		byte[] newArray = new byte[newSize];
		// Linearized oldest first, so the tail of oldArray holds the newest bytes.
		byte[] oldArray = getAll();
		int i = 0;
		for (; i < newArray.length && oldArray.length > i; i++) {
			if (newSize < oldArray.length)
				newArray[i] = oldArray[i + (oldArray.length - newArray.length)];
			else
				newArray[i] = oldArray[i];
		}

		// i is the number of bytes carried over.
		currentIndex = i;
		arraySize = newSize;
		data = newArray;
	}

}
