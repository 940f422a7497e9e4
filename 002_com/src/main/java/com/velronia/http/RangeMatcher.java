/*
 * Declares one check of an int value against a long minimum and maximum.
 */
package com.velronia.http;

public interface RangeMatcher {

	boolean matchesRange(long min, long max, int needle);
}
