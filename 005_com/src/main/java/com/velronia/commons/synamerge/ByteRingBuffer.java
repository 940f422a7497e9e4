package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;

import unnamed.StringDecoder;

public class ByteRingBuffer {

   private byte[] buffer;
   private int writeIndex;
   private int capacity;
   private boolean full = false;
   
   public ByteRingBuffer( int capacity ) throws InvalidInputException {
      if ( capacity < 1 ) {
         throw new InvalidInputException( StringDecoder.xorDecode("") );
      }
      this.capacity = capacity;
      buffer = new byte[capacity];
      writeIndex = 0;
   }

   public ByteRingBuffer( int capacity, byte[] prefill ) throws InvalidInputException {
      this( capacity );
      int j = prefill.length;
      if ( j > capacity ) {
         throw new InvalidInputException( StringDecoder.xorDecode("") );
      }
      System.arraycopy( prefill, 0, buffer, 0, j);
      if ( j == capacity) {
         writeIndex = 0;
         full = true;
      } else {
         writeIndex = j;
      }
   }

   private int toPhysicalIndex( int i ) {
      if ( !full ) {
         return i;
      }
      if ( writeIndex + i < capacity ) {
         return writeIndex + i;
      }
      return writeIndex + i - capacity;
   }
   
   
   /** 
    * resize the ring buffer size to the new capacity
    */
   public void resize( int capacity ) {
      if ( capacity < 1 ) {
         throw new IndexOutOfBoundsException( StringDecoder.xorDecode("") );
      }
      byte[] copy = new byte[capacity];
      int j = 0;
      byte[] old = toArray();
      for (int i = 0, k = copy.length; i < k; i++) {
         if ( old.length <= j) {
            break;
         }
         if ( capacity < old.length ) {
            // Chop if we are reducing the size
            copy[j] = old[j + (old.length - copy.length)];
         } else {
            // Add extras if we are increasing the size
            copy[j] = old[j];
         }
         j++;
      }
      // A completely filled copy wraps the write position like add() does
      if ( j >= capacity ) {
         writeIndex = 0;
         full = true;
      } else {
         writeIndex = j;
         full = false;
      }
      this.capacity = capacity;
      buffer = copy;
   }
   
   /** 
    * return the elements of the ring buffer in a array.
    */
   public byte[] toArray() {
      byte[] byteArray = new byte[size()];
      for (int i = 0, j = byteArray.length; i < j; i++) {
         byteArray[i] = get(i);
      }
      return byteArray;
   }
   
   /**
    * Adds a new element to the buffer, possibly overwriting the previous oldest element if necessary.
    */
   public void add(byte b) {
      buffer[writeIndex] = b;
      writeIndex++;
      if (writeIndex >= capacity) {
         writeIndex = 0;
         full = true;
      }
   }
   
   /** 
    * Return the current number of elements in the ring buffer.
    */
   public int size() {
      if (full) {
         return capacity;
      }
      return writeIndex;
   }
   
   
   /**
    * Replaces the element at the specified position.
    */
   public void set( byte b, int index) {
      index = toPhysicalIndex(index);
      buffer[index] = b;
   }

   
   /**
    * Retrieves an element from the ring buffer at the specified position.
    */
   public byte get( int index) {
      if ( index >= capacity) {
         throw new ArrayIndexOutOfBoundsException( StringDecoder.xorDecode(""));
      }
      return buffer[toPhysicalIndex(index)];
   }

   /**
    * Removes all elements, keeping the capacity.
    */
   public void clear() {
      buffer = new byte[capacity];
      full = false;
      writeIndex = 0;
   }
   
   
}
