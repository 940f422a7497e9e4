package com.velronia.util;

/**
 * A Knuth-Morris-Pratt search algorithm that will find 
 * the first occurrence of a byte pattern inside a byte array. 
 *
 */
public class KmpSearcher {

    /**
     * Builds the failure table for the given pattern.
     */
    private int[] buildFailureTable(byte []target) {
        int []failureTable = new int[target.length];
        int j = 0;
        for (int i = 1; i < target.length; i++) {
            while (j > 0 && target[j] != target[i]) j = failureTable[j-1];
            if (target[j] == target[i]) j++;
            failureTable[i] = j;
        }
        return failureTable;
    }

    /**
     * Does a KMP Search
     * @param in Byte array to search for pattern int
     * @param pattern Byte array pattern to search for in the it
     * @return Index in data array if pattern was found, -1 if there was no match
     */
    public int indexOf(byte []in, byte []pattern) {
        int []failureTable = buildFailureTable(pattern);
        int j = 0;
        if (in.length == 0) return -1;
        for (int i = 0; i < in.length; i++) {
            while (j > 0 && pattern[j] != in[i]) j = failureTable[j-1];
            if (pattern[j] == in[i]) { j++; }
            if (j == pattern.length) { return i - pattern.length + 1; }
        }
        return -1;
    }
}
