/*
 * In-memory list of int values, looked up by position or found by value. search tries a binary
 * search first, which is only valid once the list is ascending (call sort after out-of-order
 * adds). On a miss it falls back to a linear scan, so an absent value costs both passes and
 * returns -1. main fills two million even values and times lookups.
 */
package com.velronia.commons.records;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import unnamed.StringDecoder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IntIndex {

    protected RandomAccessFile raf = null;
    protected File backingFile;
    public static final int DEFAULT_CAPACITY = 20000;
    protected int count = 0;

    protected List<Integer> values = new ArrayList<>(2000);

    public void close() {
    }

    public void clear() {
        values = new ArrayList<>(2000);
    }

    public void sort() {
        Collections.sort(values);
    }

    public int indexOf(int value) {
        return search(value, true);
    }

    public int search(int value, boolean binary) {
        if (binary) {
            // Arrays.binarySearch gives a negative insertion point when the value is absent, and
            // an unspecified match among duplicates.
            int x = Arrays.binarySearch(values.toArray(), new Integer(value));
            if (x < 0) {
                LoggingFW.log(30000, this, StringDecoder.decode("") + value
                        + StringDecoder.decode("")
                        + values.size());
            } else {
                return x;
            }
        }

        // fall back to a sequential search
        long start = System.currentTimeMillis();
        // The parameter is reused to hold the found position, -1 when no element equals it.
        value = values.indexOf(new Integer(value));
        LoggingFW.log(10000, this, StringDecoder.decode("")
                + (System
                .currentTimeMillis() - start)
                + StringDecoder.decode(""));
        return value;
    }

    public int get(int i) {
        return values.get(i).intValue();
    }

    public void open() {
    }

    public void add(int recNum) {
        values.add(new Integer(recNum));
    }

    public void set(int i, int value) {
        values.set(i, new Integer(value));
    }

    public static void main(String[] args) {

        int total = 2000000;
        System.out.println(StringDecoder.decode("") + FileUtil.getMemoryUsage());
        IntIndex index = new IntIndex();
        long start = System.currentTimeMillis();
        int top = 0;
        for (int i = 0; i < total; i++) {
            // Values 0, 2, 4 ... 3999998 go in ascending order, so binary search works without
            // calling sort.
            index.add((top++) * 2);
        }
        System.out.println(StringDecoder.decode("") + (System
                .currentTimeMillis() - start) + StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + FileUtil.getMemoryUsage());

        System.out.println(StringDecoder.decode("") + index.get(0));
        System.out.println(StringDecoder.decode("") + index.get(total - 1));

        // Found values map to half their value: 20 gives 10 and 90000 gives 45000, while the odd
        // value 5 misses both searches and yields -1.
        System.out.println(StringDecoder.decode("") + index.indexOf(20));
        System.out.println(StringDecoder.decode("") + index.indexOf(100));
        System.out.println(StringDecoder.decode("") + index.indexOf(2000));
        System.out.println(StringDecoder.decode("") + index.indexOf(20000));
        System.out.println(StringDecoder.decode("") + index.indexOf(90000));
        System.out.println(StringDecoder.decode("") + index.indexOf(5));
        index.close();

    }

    public int size() {
        return values.size();
    }

}
