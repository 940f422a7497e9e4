/*
 * Keeps record numbers as boxed Integers in an ArrayList and looks them up by position. add
 * appends without ordering, so sort must run before a search with resort set, because that
 * search's binary search assumes ascending order. The main method is a timing demo over two
 * million even numbers.
 */
package com.velronia.commons.filetransaction;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * SortedIntList wraps a java.util.List and provides convenience methods for
 * storing and searching record numbers.
 * 
 */
public class SortedIntList {
   public static final int INFO_LEVEL = 20000;
   protected List<Integer> values;
   protected int count;
   protected File file;
   protected RandomAccessFile randomAccess = null;
   
   public void close() {   }
   
   /**
    * Overwrites a slot directly, which can break the ascending order that binary search needs.
    */
   public void set(int index, int value) {      
      values.set(index, new Integer(value));
   }
   
   public int get(int index) {
      return values.get(index).intValue();
   }
   
   public int size() {
      return values.size();
   }
   
   public void add(int value) {
      values.add(new Integer(value));
   }
   
   public int indexOf(int value) {
      return search(value, true);
   }
   
   public void sort() {
      Collections.sort(values);
   }
   
   public SortedIntList() {
      count = 0;
      values = new ArrayList<Integer>(2000);
   }
   
   public static void main(String args[]) {
      final int SIZE = 2000000;
      
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(FileUtil
            .getMemoryUsage()).toString());

      SortedIntList value = new SortedIntList();      
      long st = System.currentTimeMillis();
      int aa = 0, num = 0;
      // Fills values 0, 2, 4, ... up to 3,999,998, already ascending, so the lookups below succeed
      // by binary search.
      while (aa < SIZE) {
         value.add(num++ * 2);      
         aa++;
      }
      System.out.println(new StringBuilder(StringDecoder.decode(""))
            .append(System.currentTimeMillis() - st).append(StringDecoder.decode("")).toString());
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(FileUtil
            .getMemoryUsage()).toString());
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(value
            .get(0)).toString());
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(value
            .get(SIZE - 1)).toString());
      
      // Even probes land at half their value: indexOf(20) gives 10 and indexOf(90000) gives 45000;
      // the odd 5 misses the binary search, is logged, and the linear scan returns -1.
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(value
            .indexOf(20)).toString());
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(value
            .indexOf(100)).toString());
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(value
            .indexOf(2000)).toString());
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(value
            .indexOf(20000)).toString());
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(value
            .indexOf(90000)).toString());
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(value
            .indexOf(5)).toString());
      value.close();
   }
   
   /**
    * With resort true it binary-searches an array copy and returns the hit; a miss is logged at
    * level 30000 and falls back to a linear indexOf, which returns the first match or -1. With
    * resort false only the linear scan runs. Duplicates can make the two paths return different
    * indices.
    */
   public int search(int recNumber, boolean resort) {
      long st;      
      if (resort) {                      
         int pos = Arrays.binarySearch(values.toArray(), new Integer(recNumber));
         if (pos >= 0) return pos;         
         LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(recNumber)
               .append(StringDecoder.decode("")).append(values.size()).toString());         
      }
      st = System.currentTimeMillis();
      int pos = values.indexOf(new Integer(recNumber));
      LoggingFW.log(10000, this,
            new StringBuilder(StringDecoder.decode(""))
                  .append(System.currentTimeMillis() - st)
                  .append(StringDecoder.decode("")).toString());
      return pos;
   }

   public void flush() {
   }

   public void clear() {
      // Replaces the list with a fresh one of initial capacity 2000; count is left unchanged.
      values = new ArrayList<Integer>(2000);
   }
   
}
