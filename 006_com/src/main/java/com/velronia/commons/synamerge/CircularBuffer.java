package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;

import unnamed.StringDecoder;

/***
 * 
 *  
 * Implementation of a Circular FIFO buffer (ring buffer) that can be of any byte length. It has a fixed capacity. Once the capacity is reached, the insertion of the next byte results in the first byte being removed or "pushed out of 
 * the buffer". Subsequent bytes will be added in a FIFO order.
 * 
 */
public class CircularBuffer {

	/**  
	 * Buffer array of bytes  
	 */
    private byte[] buffer = null;
    
    /**  
     * Maximum length of the "cyclic buffer" 
     */
    private int capacity;
    
    /** 
     * Position where the next byte will be written
     */
    private int position;
    
    
    /**
     * true once the buffer has been filled and the position has wrapped to 0
     */
    private boolean full = false;

    /**
     * Creates an instance of this object given the fixed capacity.
     * @param capacity  Capacity of the buffer array
     * @throws InvalidInputException Input was not valid
     */
    public CircularBuffer(int capacity) throws InvalidInputException {
    	if (capacity < 1) {
    		throw new InvalidInputException( StringDecoder.decode(""));
    	}
    	this.capacity = capacity;
		buffer = new byte[capacity];
		position = 0;
    }

    /**
     * Resizes the circular buffer. It works with a new size even if it is bigger or smaller. If it is smaller then only the last 'size' number of bytes are preserved. 
     * The 'position' is set to the number of bytes preserved.
     * @param size New requested size
     */
    public void resize(int size) {
    	if (size < 1) {
    		throw new IndexOutOfBoundsException( StringDecoder.decode(""));
    	}
    	
    	byte[] temp = new byte[size];
    	byte[] source = toArray();
    	
    	// note the tIndex as it is going to become the new number of elements added to this list.
    	int tIndex = 0;
    	for( int i=0; i< temp.length && source.length > tIndex; i++ ) {
    		if( size < source.length ) {
    			temp[tIndex] = source[tIndex + (source.length - temp.length)];
    		} else {
    			temp[tIndex] =  source[tIndex];
    		}
    		tIndex ++;
    	}
    	
    	this.position  = tIndex;
    	this.capacity  = size;
    	this.buffer  = temp;
    }
    
    /**
     * Sets the value of 'by' at the given index 'at'. The index counts from the oldest byte in the buffer
     * and could also correspond to an empty index. The
     * object must be large enough to accommodate the given index. 
     * @param by Byte value
     * @param at Index where the byte is to be set
     */
    public void setAt(byte by, int at) {
        at = physicalIndex(at);
    	buffer[at] = by;
    }
    
    /**
     * Creates an instance of this object given the fixed capacity and initial value to start with.
     * @param capacity capacity of the buffer
     * @param data byte values to add initially
     * @throws InvalidInputException The input values exceed the capacity
     */
    public CircularBuffer(int capacity, byte[] data) throws InvalidInputException {
        this(capacity);
        int x = data.length;
        if(  x> capacity ) {
    		throw new InvalidInputException( StringDecoder.decode(""));
        }
        
		System.arraycopy(data, 0, buffer, 0, x);
		if (x == capacity) {
			position = 0;
			full = true;
        } else {
        	position = x;
        }
        
    }

    /**
     * Adds the given byte into the buffer at its current position. If the position is at the end, we bring it then back to the beginning
     * @param by byte to add
     */
    public void add(byte by) {
		buffer[position] = by;
    	position++;
    	
    	// upon reaching the capacity, bring the position back to 0.
        if  (position>=capacity) { 
        	position=0;
        	full = true;
        }
    }

    /**
     * Returns the size of the buffer
     * @return
     */
    public int size() {
    	// always true if the buffer has been full and has started to contain fresh bytes
    	if (full) {
    		return capacity;
    	} else {
    		return position;
    	}
    }
   
    /**
     * Return byte at the given index, counted from the oldest byte in the buffer.
     * @param index
     * @return
     */
    public byte get(int index) {
        if ( index >= capacity ) {
			throw new ArrayIndexOutOfBoundsException( StringDecoder.decode(""));
        }
		return buffer[physicalIndex(index)];
    }
    
    /**
     * Returns the index in the underlying buffer array corresponding this the index passed in
     * @param index
     * @return
     */
    private int physicalIndex(int index) {
    	
    	// The buffer has NOT reached capacity
    	if ( !full ) {
    		return index;
    	}
    	
    	// The buffer HAS reached capacity.
    	if (position + index < capacity) {
    		return position + index;
    	}

    	// All the elements after position are exhausted and the physical index must begin from 0
    	return  position + index - capacity;
    	
    }
    
    /**
     * Clears all the values in this buffer.
     */
    public void clear() {
		buffer = new byte[capacity];
		full = false;
		position = 0;
    }
    
    /**
     * Returns the content of the buffer in an array byte[] in FIFO order
     * @return
     */
    public byte[] toArray() {
    	byte byteArray[] = new byte[size()];
		for ( int i = 0; i < byteArray.length; i++) {
			byteArray[i] = get(i);
		}
		return byteArray;
    }

}
