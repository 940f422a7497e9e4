package com.velronia.commons.util;

/**
 * This grabs the thread name (Thread-35, Thread-74, etc...) of the creating thread
 * and holds on to it, together with an index.
 */
public class NamedThreadHolder {
   
   protected String threadName;
   protected int index;
   
   public NamedThreadHolder() {
      threadName = Thread.currentThread().getName();
   }

   public String getThreadName() {
      return threadName;
   }

   public int getIndex() {
      return index;
   }

   public void setIndex(int index) {
      this.index = index;
   }

}
