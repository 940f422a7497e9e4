package com.velronia.commons.util;

/**
 * Searches a byte array, which may hold binary data, for a sequence of bytes
 * using the KMP algorithm.
 */
public class ByteSequenceMatcher {

  /**
   * Attempt to locate where the second argument is found in the first argument
   * and return the index.
   * 
   * @param data
   * @param dataToLocate
   * @return index of the first match, or -1 if there is none
   */
  public int indexOf(byte[] data, byte[] dataToLocate) {
    int[] failureTable = buildFailureTable(dataToLocate);

    int indexForData = 0;
    int indexForDataSearch = 0;

    if (data.length == 0) {
      return -1;
    }

    while (indexForData < data.length) {
      while (indexForDataSearch > 0 && dataToLocate[indexForDataSearch] != data[indexForData]) {
        indexForDataSearch = failureTable[indexForDataSearch - 1];
      }

      if (dataToLocate[indexForDataSearch] == data[indexForData]) {
        indexForDataSearch++;
      }

      if (indexForDataSearch == dataToLocate.length) {
        return indexForData - dataToLocate.length + 1;
      }

      indexForData++;
    }

    // No match found, return -1.
    return -1;
  }

  /**
   * Build the failure table used in the KMP algorithm
   * 
   * @param subsequence
   * @return
   */
  private int[] buildFailureTable(byte[] subsequence) {
    int indexForFailureTable = 0;
    int indexForSubsequence = 1;
    int[] failureTable = new int[subsequence.length];

    while (indexForSubsequence < subsequence.length) {
      while (indexForFailureTable > 0 && subsequence[indexForFailureTable] != subsequence[indexForSubsequence]) {
        indexForFailureTable = failureTable[indexForFailureTable - 1];
      }

      if (subsequence[indexForFailureTable] == subsequence[indexForSubsequence]) {
        indexForFailureTable++;
      }

      failureTable[indexForSubsequence] = indexForFailureTable;

      indexForSubsequence++;
    }

    return failureTable;
  }

}// end of class declaration
