package com.velronia.commons.util;

/**
 * This is a class for performing the Knuth-Morris-Pratt pattern matching
 * algorithm.  <br><br>
 *
 */
public class KmpSearch {
    /**
     * Search the data byte array for the first occurrence 
     * of the byte array pattern.
     */
    public int indexOf(byte[] data, byte[] pattern) {
        int[] failure = buildFailureTable(pattern);

        if( data.length == 0 ) return -1;

        int j=0;

        for (int i = 0; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) { j++; }
            if (j == pattern.length) 
            {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * Computes the failure function using a boot-strapping process,
     * where the pattern is matched against itself.
     */

    private int [] buildFailureTable (byte[] pattern) {
        int[] failure = new int[pattern.length];
        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j>0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }

        return failure; 
    }

}//End Class
