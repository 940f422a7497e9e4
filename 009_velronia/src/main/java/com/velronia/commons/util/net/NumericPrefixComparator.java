/*
 * Orders strings by the integer before their first space, so "10 a" sorts after "9 b". A string
 * with no space or a non-numeric prefix compares as equal.
 */
package com.velronia.commons.util.net;

import java.util.Comparator;

/**
 * 
 * 
 *A simple comparator that is used to compare numeric prefixes. 
 * 
 */

final class NumericPrefixComparator implements Comparator {

  private static int comparePrefix(String obj1, String obj2) {

    try {

      return Integer.parseInt(obj1.substring(0, obj1.indexOf(" "))) -
          Integer.parseInt(obj2.substring(0, obj2.indexOf(" ")));

    } catch (Exception e) {
      return 0;
    }

  }

  public final int compare(Object o1, Object o2) {
    return comparePrefix((String) o1, (String) o2);
  }

}
