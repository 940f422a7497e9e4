package com.velronia.commons.filetransaction;

import com.velronia.commons.util.CommonUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

import unnamed.StringDecoder;

/* 
 * Record structure contains: 
 * 
 * int -- [set by writeTo when we read the record] 
 * byte[30] -- [set by readFrom when we write the record] 
 * byte[30] -- [set by readFrom when we write the record]
 * int -- [set by writeTo when we read the record]
 * char -- [set by writeTo when we read the record]
 * 
 * Total: 4 + 30 + 30 + 4 + 2 = 70
 * Assuming Java stores a char in 2 bytes. 
 * 
 * In practice, the record size is 4 + 2 + 60 + 4 + 2 = 72 bytes. Add 2 more for UTF header
 * and the size is 74.
 *  
 */
public class FileRecord implements Storable {
   private int id;
   private String name;
   private String path;
   private int revision;
   private char flag;
   private static final int FILE_NAME_SIZE = 30;
   
   @Override
   public boolean isDirty() {
      if (flag == 'Y') return true;
      else return false;
   }
   
   @Override
   public void readFrom(RandomAccessFile raf1) throws IOException {
      id = raf1.readInt();
      name = raf1.readUTF();
      path = raf1.readUTF();
      revision = raf1.readInt();
      flag = raf1.readChar();
   }
   
   public void setName(String names) {
      name = names;
   }

   FileRecord(int ids, String names, String paths, int revisions) {
      id = ids;
      name = names;
      path = paths;
      revision = revisions;
      flag = 'N';
   }
   
   public void setPath(String paths) {
      path = paths;
   }
   
   @Override
   public int getOffset() {
      return id;
   }

   @Override
   public boolean matchesKey(Storable objOfComparison, int comparisonMethod) {
      return false;
   }
   
   @Override
   public void setDirty(boolean dirty) {
      flag = dirty?'Y':'N';
   }
   
   @Override
   public void writeTo(RandomAccessFile raf1) throws IOException {
      if (name.length() > FILE_NAME_SIZE)
         name = name.substring(0, FILE_NAME_SIZE);
      else
         name = CommonUtil.pad(name, FILE_NAME_SIZE, ' ');
         
      if (path.length() > FILE_NAME_SIZE)
         path = path.substring(0, FILE_NAME_SIZE);
      else
         path = CommonUtil.pad(path, FILE_NAME_SIZE, ' ');
      raf1.writeInt(id);      
      raf1.writeUTF(name);
      raf1.writeUTF(path);
      raf1.writeInt(revision);
      raf1.writeChar(flag);
   }   
   
   @Override
   public String toString() {
      return new StringBuilder(StringDecoder.decode("")).append(id)
            .append(StringDecoder.decode("")).append(name).append(StringDecoder.decode(""))
            .append(path).append(StringDecoder.decode(""))
            .append(revision).toString();
   }

   public int getRevision() {
      return revision;
   }

   public String getPath() {
      return path;
   }

   /* 
   * Size of a stored record: int, two UTF strings of 30 chars with their
   * 2-byte headers, int and char.
   */
   @Override
   public int getSize() {
      return 4 + 2 + FILE_NAME_SIZE*2 + 4 + 2 + 2;
   }

   public String getName() {
      return name;
   }

   public void setId(int ids) {
      id = ids;
   }
   
   FileRecord() {
      id = -1;
      name = "";
      path = "";
      revision = -1;
   }
   
   public void setRevision(int revisions) {
      revision = revisions;
   }
   
    public int getRecordNumber() {
        return id;
    }
   
}
