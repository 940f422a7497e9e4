package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * A fixed size ring buffer implementation. When more entries as compared to the size of the ring buffer
 * are added, oldest entries get overwritten first.   
 */
public class RingBuffer<T> { 
	
	private int capacity;
	private Object [] elements;
	private int writeIndex; // this is the index where the next entry will be written
	private boolean full = false;

	/**
	 * Returns the last added object. If there are multiple threads that are putting
	 * objects in the ring, which ever value was written last will be returned. 	 
	 */
	public T peekLast() { 
		try {
			// Nothing written yet, or the last write went to the end of the array
			if(writeIndex == 0) {
				return full ? (T) elements[capacity - 1] : null;
			} else { 
				return (T) elements[writeIndex - 1];
			}
		} catch (Throwable e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + writeIndex + StringDecoder.decode("") + elements.length);
			return null;
		}
	}
	
	/**
	 * Returns the number of elements in this Ring Buffer.
	 */
	public int size() {
		if (full) {
			return capacity;
		}else {
			return writeIndex;
		}
	}
	
	/**
	 * Adds the specified value to the ring.
	 * @param place
	 */
	public synchronized void add(T place) { // Note: this method is synchronised for reading an writing
		elements[writeIndex] = place;
		
		// After you've added the object, increment the write index and check if we've to go to beginning of the buffer
		writeIndex++;
		if (writeIndex >= capacity) {
			writeIndex = 0;
			full = true;
		}
	}
	
	/**
	 * Changes the size of this Ring Buffer and copies the existing values.
	 * 
	 * @param newsize
	 */
	public synchronized void resize(int newsize) {
		if (newsize < 1){
			throw new IndexOutOfBoundsException(StringDecoder.decode("")); //$NON-NLS-1$
		}
		Object[] temp = new Object[newsize];
		Object oldArray[] = toArray();
		int writeIndex = 0;
		for (int i=0; i<temp.length; i++) {
			if (oldArray.length <=writeIndex) {
				break;
			}
			if (newsize < oldArray.length) {
				temp[writeIndex] = oldArray[writeIndex + (oldArray.length - temp.length)];
			} else {
				temp[writeIndex] = oldArray[writeIndex];
			}
			
			writeIndex ++;
		}
		
		// A completely filled array wraps the write position back to the start
		this.full = writeIndex >= newsize;
		this.writeIndex = full ? 0 : writeIndex;
		this.capacity = newsize;
		this.elements = temp;
	}

	/**
	 * This method is synchronized - it may not always be required.
	 * 
	 * @param val
	 * @param index
	 */
	public synchronized void setAt(T val, int index){
		index = toPhysicalIndex(index);
		elements[index] = val;
		
	}
	
	/**
	 * Creates a ring buffer of the specified size.
	 * 
	 * @param size
	 *            The number of entries for which this ring buffer can hold.
	 * @throws InvalidInputException
	 *             if the specified size is less than 1 (one).   
	 */
	@SuppressWarnings("unchecked")
	public RingBuffer(int size) throws InvalidInputException{
		if (size < 1) throw new InvalidInputException(StringDecoder.decode("")); //$NON-NLS-1$
		capacity = size;
		elements = new Object[capacity];
		writeIndex = 0;
	}

	public static void main(String[] args) {
		try {
			
			final int cap = 10;
			RingBuffer<String> objs = null;
			
			objs = new RingBuffer<String>(cap);
			for(int x=1,y=1; y<=cap+2; y++){
				objs.add(x++ + ""); //$NON-NLS-1$
			}
			
			for(Integer j=0; j<objs.toArray().length; j++){
				System.out.println(StringDecoder.decode("") + j + StringDecoder.decode("") + objs.get(j)); //$NON-NLS-1$
			}
			System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
			
			int temp = 13;
			objs.resize(12);
			for(int x=temp; x<temp+2; ){
				objs.add(x++ + ""); //$NON-NLS-1$
			}
			for(Integer j=0; j<objs.toArray().length; j++){
				System.out.println(StringDecoder.decode("") + j + StringDecoder.decode("") + objs.get(j)); //$NON-NLS-1$
			}
			System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
			
			
			objs.resize(5);
			objs.setAt(StringDecoder.decode(""), 1); //$NON-NLS-1$
			for(Integer j=0; j<objs.toArray().length; j++){
				System.out.println(StringDecoder.decode("") + j + StringDecoder.decode("") + objs.get(j)); //$NON-NLS-1$
			}
			
		} catch (InvalidInputException e){
			System.out.println(e.getMessage());
		}
	}

	private int toPhysicalIndex(int offset){
			// Until the buffer has wrapped, the logical index is the physical index
			if (!full) {
				return offset;
			} else { // Once wrapped, the oldest entry sits at writeIndex
				// If we're still within the array 
				if (writeIndex + offset < capacity){
					return writeIndex + offset;
				} else {
					return writeIndex + offset - capacity;
				}
			}
	}
	
	public synchronized Object[] toArray(){
		Object arr[] = new Object[size()];
		int i=0;
		for (int t = 0; t<arr.length; t++) {
			arr[t] = get(i++);
		}
		return arr;
	}
	
	public T get(int index){
		if (index >= capacity) {
			throw new ArrayIndexOutOfBoundsException(StringDecoder.decode("")); //$NON-NLS-1$
		}
		return (T) elements[toPhysicalIndex(index)];
	}
}
