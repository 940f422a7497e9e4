/*
 * Keeps labeled items in a fixed-capacity RingBuffer and registers itself with TaskRegistry as a
 * ClientSession, mapping the session calls onto the list. close registers the list and records the
 * creation stack, and reset unregisters it. isReady and start replace the buffer with an empty
 * one. getPriority, getName and getStatus report the item count and contents.
 */
package com.velronia.commons.util;

import com.velronia.commons.callbacks.ClientSession;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringCodec;

/**
 * A tiny management system that keeps track of the most recently added objects.  The list registers itself with {@link TaskRegistry}.    
 */

public class ManagedList implements ClientSession { 

   private RingBuffer<Labeled> items;
   private String name;
   private String creationStack;
   private static final int DEFAULT_CAPACITY = 200;
   private int capacity = DEFAULT_CAPACITY;
   
   public ManagedList() throws InvalidInputException {
      // The current time in milliseconds becomes the list's name, with 200 slots.
      this("" + System.currentTimeMillis(), DEFAULT_CAPACITY);
   }
   
   public ManagedList(String name, int capacity) throws InvalidInputException {
      items = new RingBuffer<Labeled>(capacity);
      this.capacity = capacity;
      this.name = name;
      // Calling close() here is what registers the new list; if the RingBuffer constructor throws,
      // registration never happens.
      close();
   }
   
   public Labeled findItem(String name) {
      final int size = items.size();
      Labeled toolkit;
      // Linear scan in buffer order: the first item whose name equals the argument is returned, or
      // null when none matches.
      for (int i = 0; i < size; i++) {
         toolkit = items.get(i);
         if (toolkit.getName().equals(name)) {
            return toolkit;
         }
      }
      return null;
   }
   
   public void addItem(Labeled toolkit) {
      items.add(toolkit);     
   }
   
   @Override
   public boolean isReady() {
      try {
         // Swaps in an empty buffer of the same capacity; if that throws, the error is logged, the
         // old items stay and true is still returned.
         items = new RingBuffer<Labeled>(capacity);
      } catch (InvalidInputException iie) {
         LoggingFW.log(40000, this, iie.getMessage(), iie);         
      }
      return true;
   }
   
   @Override
   public boolean isActive() {
      return true;
   }
   
   @Override
   public void close() {
      LoggingFW.log(20000, this, StringCodec.xorDecode("") + getDescription() + StringCodec.xorDecode(""));      
      creationStack = CommonUtil.stackTraceToString(new Throwable());
      TaskRegistry.getInstance().addTask(this);
   }
   
   @Override
   public void reset() {
      TaskRegistry.getInstance().removeTask(this);
   }   
   
   @Override
   public String getPath() {
      return creationStack == null ? "" : creationStack;
   }
   
   @Override
   public int getPriority() {
      return items.size();
   }
   
   @Override
   public String getName() {
      final int size = items.size();
      StringBuffer sb = new StringBuffer(4096);
      for (int i = 0; i < size; i++) {
         sb.append(items.get(i).toString()).append(CommonUtil.LINE_SEPARATOR);
      }
      return sb.toString();
   }
   
   @Override
   public String getDescription() {
      return name;
   }
   
   @Override
   public String getStatus() {
      return StringCodec.xorDecode("") + items.size() + StringCodec.xorDecode("") + name;
   }
   
   @Override
   public void start() {
      isReady();
   }  
}
