/*
 * Holds elements in a LinkedList. add appends at the tail, while peek and pop read or remove the
 * head, so elements come back in the order they were added. Both peek and pop throw
 * VelroniaRuntimeException when the list is empty.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaRuntimeException;

import java.util.LinkedList;
import java.util.ListIterator;

import unnamed.StringDecoder;

public class SimpleStack<T> {
   private LinkedList<T> elements = new LinkedList<T>();
   
   public synchronized void clear() {
      this.elements.clear();
   }
   
   public boolean isEmpty() { 
      return (size() == 0); 
   }
   
   /**
    * The returned count is read after the append, so the first add on an empty stack returns 1.
    */
   public synchronized int add(T obj) {
      elements.add(obj);

      return elements.size();
   }
  
   public T peek() {
      if (elements.size() == 0) { 
         throw new VelroniaRuntimeException(StringDecoder.decode("")); 
      }
      
      return elements.getFirst();
   }
   
   public ListIterator<T> iterator() {
      return elements.listIterator();
   }
   
   public int size() {
      return elements.size();
   }
   
   /**
    * Returns false for a null element.
    */
   public boolean contains(T elm) {
      if (elm == null) {
         return false;
      }
      return elements.contains(elm);
      
   }
   
   public synchronized T pop() {
      if (elements.size() == 0) {
         throw new VelroniaRuntimeException(StringDecoder.decode(""));
      }
      
      return elements.removeFirst();
   }
}
