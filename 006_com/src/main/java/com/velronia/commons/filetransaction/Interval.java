/*
 * Holds a start and end position as two independent long values; the setters apply no ordering or
 * range check.
 */
package com.velronia.commons.filetransaction;

public class Interval {
   private long end;
   private long start;
   
   public void setEnd(long l) {
      end = l;
   }
   
   public void setStart(long l) {
      start = l;
   }
   
   public long getEnd() {
      return end;
   }
   
   public long getStart() {
      return start;
   }
   
}
