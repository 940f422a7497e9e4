package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;

/*
 * This is a FIFO Queue where older values are purged when more items are
 * push()ed.
 *
 */

public class CircularArray {
	private Object[] data; // 0 based..... 0 is the index oldest element
	private int arraySize;
	/**
	 * Next slot push writes to; once the array has circulated, this is also the slot of the oldest
	 * element.
	 */
	private int currentIndex;
	private boolean hasCirculated = false;

	public CircularArray(int size) throws InvalidInputException {
		if (size < 1) throw new InvalidInputException("Size of a circular array must be greater than 0");
		arraySize = size;
		data = new Object[size];
		currentIndex= 0;
	}

	/**
	 * Index is logical, 0 being the oldest. Only the upper bound is checked; before circulation,
	 * indexes at or past getArraySize return unfilled null slots.
	 */
	public Object get(int index) {
		if (index >= arraySize)
			throw new ArrayIndexOutOfBoundsException("Index is greater than the array size");
		return data[getOffsetIndex(index)];
	}
	
	/** 
	 * The returned objects are sorted such that older objects appear first then 
	 * the more recent ones appear later
	 */
	public synchronized Object[] getAll() {
		Object[] results= new Object[getArraySize()];
		for (int i= 0; i < results.length; i ++) {
			results[i]= get(i);
		}

		return results;
	}

	public int getArraySize() {
		if (hasCirculated) return arraySize;
		return currentIndex;
	}

	/**
	 * Example: size 10 after 12 pushes gives currentIndex 2, so logical 0 maps to slot 2 and
	 * logical 8 wraps to slot 0.
	 */
	private int getOffsetIndex(int index) {
		if (!hasCirculated) return index;

		// Do we need to wrap around... let's see
		if (currentIndex + index < arraySize) return currentIndex + index;
		return currentIndex + index - arraySize;
	}

	public static void main(String[] arg) {
		int max= 10;

		CircularArray array= null;
		try {
			array= new CircularArray(max);
			for (int i= 1; i <= max + 2; i ++) {
				array.push("" + i);
			}
			Object[] allObjects= array.getAll();
			for (int i= 0; i < allObjects.length; i ++) {
				System.out.println("Value at index " + i + " is: " + ((String) array.get(i)));
			}
			System.out.println("-----------------------------------------------------");
			
		
			array.setArraySize(max + 2);
			for (int i= max + 3; i < max + 5; i ++) {
				array.push("" + i);
			}
			allObjects= array.getAll();
			for (int i= 0; i < allObjects.length; i ++) {
				System.out.println("Value at index " + i + " is: " + ((String) array.get(i)));
			}
			System.out.println("-----------------------------------------------------");
			
			array.setArraySize(5);
			array.set("Jordan", 1);
			allObjects= array.getAll();
			for (int i= 0; i < allObjects.length; i ++) {
				System.out.println("Value at index " + i + " is: " + ((String) array.get(i)));
			}
			
			
		} catch (InvalidInputException ex) {
			System.out.println(ex.getMessage());
		}
	}

	public synchronized void push(Object something) {
		data[currentIndex]= something; // Overwrites the oldest element once the array has circulated
		currentIndex ++;
		
		// Past the last slot, the next push goes to slot 0 and overwrites the oldest element.
		if (currentIndex >= arraySize) {
			currentIndex= 0; // Get ready to filling from front again
			hasCirculated= true;
		}

	}

	/**
	 * Index is logical, as in get, but is not checked against the size.
	 */
	public synchronized void set(Object obj, int index) {
		int offsetIndex= getOffsetIndex(index);
		data[offsetIndex]= obj;
	}

	/**
	 * This will alter the position of the existing objects in the array. So this
	 * is a bad function performance wise.
	 * 
	 * @param newSize
	 */
	public synchronized void setArraySize(int newSize) {
		if (newSize < 1)
			throw new IndexOutOfBoundsException("Size of the new array must be greater than 0");

		Object[] newArray= new Object[newSize];
		Object[] oldArray= getAll();
		int i= 0;
		// Shrinking keeps the newest elements: going from 10 to 5 copies old elements 5 to 9.
		for (; i < newArray.length && oldArray.length > i; i ++) {
			if (newSize < oldArray.length)
				newArray[i]= oldArray[i + (oldArray.length - newArray.length)];
			else 
				newArray[i]= oldArray[i];
		}

		// So far i = number of elements in oldArray that were copied
		currentIndex= i; 
		arraySize= newSize;
		data= newArray;
		// Elements now start at index 0; the array has circulated only if it is full
		hasCirculated= false;
		// When the copy fills the new array, currentIndex wraps to 0 and the array counts as
		// circulated.
		if (currentIndex >= arraySize) {
			currentIndex= 0;
			hasCirculated= true;
		}
	}

}
