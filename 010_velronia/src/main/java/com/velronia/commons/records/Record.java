/*
 * Contract for records that a store reads and writes through a RandomAccessFile, each with an int
 * key, a byte size and a boolean mark.
 */
package com.velronia.commons.records;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface Record {

   public void read(RandomAccessFile reader) throws IOException;
   public int recordSize();
   public int getKey();
   public boolean matches(Record queryRec, int mode);
   public void write(RandomAccessFile writer) throws IOException;
   public void setMarked(boolean marked);
   public boolean isMarked();

}
