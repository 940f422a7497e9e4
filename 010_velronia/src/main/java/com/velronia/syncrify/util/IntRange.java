/*
 * Two package-visible int fields, minValue and maxValue, with no methods.
 */
package com.velronia.syncrify.util;

public class IntRange {

	int minValue;
	int maxValue;
	
}
