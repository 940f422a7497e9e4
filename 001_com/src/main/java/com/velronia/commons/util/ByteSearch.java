package com.velronia.commons.util;

/**
 * Finds a byte array within another byte array.
 */
public class ByteSearch {

	// Uses Knuth-Morris-Pratt (KMP) Algorithm
    // Worst case time complexity O(n + m)
    public int indexOf(byte[] data, byte[] pattern) {
        int[] failure = buildFailureTable(pattern);
 
        int j = 0;
        if (data.length == 0) return -1;
 
        for (int i = 0; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }
 
    /**
     * Computes the failure function using a bootstrapping process,
     * where the pattern is matched against itself.
     */
    private int[] buildFailureTable(byte[] pattern) {
        int[] failure = new int[pattern.length];
 
        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }
 
        return failure;
    }
}
