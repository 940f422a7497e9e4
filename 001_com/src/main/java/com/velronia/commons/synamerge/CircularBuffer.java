package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;
import unnamed.StringDecoder;

/**
 * A circular buffer of bytes.
 */
public class CircularBuffer{

    private int 	capacity; // Max size of the circular buffer
    private boolean full = false;	// Have we reached the end index?
    private int 	head;		// The index where the next byte is added
	private byte[] 	buffer;

    public CircularBuffer(int _capacity) throws InvalidInputException{
    	
    	if (_capacity < 1) throw new InvalidInputException(StringDecoder.decode( "" ));
    	
        capacity =_capacity;	
        buffer = new byte[_capacity];
        head = 0;
	}
	
	public void resize( int newSize ){
		
		if (newSize < 1) throw new IndexOutOfBoundsException( StringDecoder.decode( "" ));
		
		byte[] newBuffer = new byte[newSize];
		byte[] old = toArray(); // What we had earlier
		
		// Start filling the new array
		int i = 0;
		while (i < newBuffer.length && old.length > i){
			
			// Keep the newest bytes if the new array forces a truncation
			if (newSize < old.length)
				newBuffer[i] = old[i + (old.length -  newBuffer.length)];
			else
				newBuffer[i] = old[i ];
			
			i++;
		}
		head = i;	// Next byte goes at this index
		full = head >= newSize;	// Wrap around if the new array is filled up
		if (full) head = 0;
		buffer = newBuffer;
		capacity = newSize;
	}
	
    public CircularBuffer(int _capacity, byte[] input) throws InvalidInputException{
    	
    	this(_capacity);
    	
    	int lenX = 0;
    	if ((lenX = input.length) > _capacity ) throw new InvalidInputException(StringDecoder.decode( "" ));
    	System.arraycopy(input, 0, this.buffer, 0, lenX );

    	if (lenX == _capacity ) {
            head = 0; // The next byte overwrites the oldest one
            full = true;
    	}else{
    		head = lenX;	// next byte goes right after the input
    	}     	
    	
    }

	public byte[] toArray(){

    	byte[] x = new byte[size()];
    	for (int i = 0; i < x.length; i++)
    		x[i] = get(i);
    	
    	return x;
   
    }
    /**
     * Clears the array. A call to size() after this will return 0
     */
    public void clear(){
    	buffer = new byte[capacity];
    	full = false; 
    	head = 0;
    }

    /**
     * How big is the buffer. This will be the max size, if it has been filled to its maximum, or the position
     * of the head
     */
    public int size(){
    	return full ? capacity : head; 
    }
	
	/**
	 * Returns the byte at the specified index
	 */
	public byte get(int index){
		// Index beyond the capacity?
		if (index >= capacity){
			throw new ArrayIndexOutOfBoundsException(StringDecoder.decode( "" ));
		}
		return buffer[toPhysicalIndex(index)];
	}
	
	/**
	 * Sets the byte at the specified position
	 */
	public void set(byte e, int index){
		index = toPhysicalIndex(index);
		buffer[index] = e;
	}
	
	/**
	 * Return the physical index of the byte at position i
	 */
	private int toPhysicalIndex(int i ){
		// Basic case, array hasn't filled up to capacity, yet
		if (!full ) return i;
		
		// Array has wrapped around, so find the actual index of the first byte
		// For example, is head = 2, capacity = 4 and i = 2, the result should be 0
		return (head + i) < capacity ? head + i : head + i - capacity;   
	}
	
	/** 
	 * Add a byte to the array, if it is full, it displaces the oldest byte
	 */
	public void add(byte value){
		buffer[head] = value;	// Add it to the array
		head++;					// Update the index of the tail
		if (head >= capacity){
			head = 0;	// Wrap around to the beginning
			full = true;	// Indicate that we have run to the end of the circular buffer
		}
	}
}
