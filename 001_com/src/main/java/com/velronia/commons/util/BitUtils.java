package com.velronia.commons.util;

public class BitUtils {
  /*********************************************************************************
   *                                                                               *
   * Int Methods                                                                   *
   *                                                                               *
   ********************************************************************************/

  /*
   * Set one or more bits (that is, turn them on, give them a value of 1).
   */ 
  public static int setBits(int currentBits, int bitsToSet) { 
    currentBits |= bitsToSet; 
    return currentBits; 
  } 

  /*
   * Clear one or more bits (that is, turn them off, give them a value of 0).
   */ 
  public static int clearBits(int currentBits, int bitsToClear)  { 
    currentBits &= ~bitsToClear; 
    return currentBits; 
  } 

  /*
   * Return true if all of the provided bits are set.
   */ 
  public static boolean hasBits(int currentBits, int bitsToCheck) { 
    if ((currentBits & bitsToCheck) == bitsToCheck) return true ;
    return false;
  } 

  /*
   * Generate the complement (to not, to invert) of the current value; 1's become 0's and 0's become 1's. This generates the complement of value. 
   */ 
  public static int complement(int value) { 
    return ~value; 
  } 
  
  /*
   * Clear the given bits if all of them are set, otherwise set them.
   */ 
  public static int toggleBits(int currentBits, int bitsToToggle) {
	if (hasBits(currentBits, bitsToToggle)) {
      return clearBits(currentBits, bitsToToggle);
    }
	return setBits(currentBits, bitsToToggle);
  } 

  


  /*********************************************************************************
   *                                                                               *
   * Long Methods                                                                  *
   *                                                                               *
   ********************************************************************************/

  /*
   * Set one or more bits (that is, turn them on, give them a value of 1).
   */ 
  public static long setBits(long currentBits, long bitsToSet) { 
    currentBits |= bitsToSet; 
    return currentBits; 
  } 

  /*
   * Clear one or more bits (that is, turn them off, give them a value of 0).
   */ 
  public static long clearBits(long currentBits, long bitsToClear)  { 
    currentBits &= ~bitsToClear; 
    return currentBits; 
  } 

  /*
   * Return true if all of the provided bits are set.
   */ 
  public static boolean hasBits(long currentBits, long bitsToCheck) { 
    if ((currentBits & bitsToCheck) == bitsToCheck) return true ;
    return false;
  } 

  /*
   * Generate the complement (to not, to invert) of the current value; 1's become 0's and 0's become 1's. This generates the complement of value. 
   */ 
  public static long complement(long value) { 
    return ~value; 
  } 

  /*
   * Clear the given bits if all of them are set, otherwise set them.
   */ 
  public static long toggleBits(long currentBits, long bitsToToggle) {
	if (hasBits(currentBits, bitsToToggle)) {
      return clearBits(currentBits, bitsToToggle);
    }
	return setBits(currentBits, bitsToToggle);
  } 
}
