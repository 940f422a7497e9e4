package com.velronia.delta;

import com.velronia.crypto.AppCheckedException;
import unnamed.StringDecoder;

/**
 * <b>CircularBuffer</b> implements a circular byte buffer for storing and 
 * retrieving bytes.
 */
public class CircularBuffer {

    private byte[] data;

    private int capacity;

    private int writePos;

    /* Indicates if the buffer is full */
    private boolean full = false;
    
    /**
     * Returns the size of the data stored. 
     * 
     * @return int
     */
    public int size() {
        return full ? capacity : writePos;
    }

    /**
     * Maps a logical index (0 is the oldest byte) to an index in the data
     * array. Once the buffer is full, the oldest byte sits at the write pointer.
     * 
     * @param i int
     * 
     * @return int
     */
    private int physicalIndex(int i) {

        if (!full) {
            return i;
        } else {
            return ((writePos + i) < capacity) ? writePos + i : writePos + i - capacity;
        }
    }

    public CircularBuffer(int i) throws AppCheckedException {
        if (i < 1) {
            throw new AppCheckedException(StringDecoder.decode(""));
        }
        capacity = i;
        data = new byte[i];
        writePos = 0;
    }

    public byte get(int position) {
        if (position >= capacity) {
            throw new ArrayIndexOutOfBoundsException(StringDecoder.decode(""));
        }
        return data[physicalIndex(position)];
    }
    
    public void add(byte b) {
        data[writePos] = b;
        if (++writePos >= capacity) {
            writePos = 0;
            full = true;
        }
    }

    public void set(byte byt, int pos) {
        pos = physicalIndex(pos);
        data[pos] = byt;
    }

    /**
     * Clear the circular buffer
     */
    public void clear() {
        data = new byte[capacity];
        full = false;
        writePos = 0;
    }

    /**
     * Returns the stored bytes, oldest first.
     * 
     * @return byte[]
     */
    public byte[] toArray() { 
        byte[] array = new byte[size()];
        int i = 0;
        for (i = 0; i < array.length; i++) {
            array[i] = get(i);
        }
        return array;
    }

    public void resize(int newSize) {
        if (newSize < 1 ) {
            throw new IndexOutOfBoundsException(StringDecoder.decode(""));
        }
        
        byte[] newData = new byte[newSize];
        byte[] array = toArray();
        int pos = 0;
        for (pos =0; pos < newData.length; pos++) {
            if(array.length <= pos) break;
            if (newSize < array.length) {
               newData[pos] = array[pos+ (array.length-newData.length)];
            } else {
                newData[pos] = array[pos];
            }
            
            
        }
        
        writePos = pos;
        capacity = newSize;
        data = newData;
    }

    public CircularBuffer(int capacity, byte[] initValue) throws AppCheckedException{
        this(capacity);
        int size = initValue.length;
        if (size > capacity){
            throw new AppCheckedException(StringDecoder.decode(""));
        }
        System.arraycopy(initValue, 0, data, 0, size);
        if (size == capacity){
            writePos = 0;
            full = true;
        } else {
            writePos = size;
        }
        
    }
    
}
