package com.velronia.syncrify.util;

/**
 * Holds a pair of counters. 
 */
public class PairCounters {

	int primaryCount;
	
	int secondaryCount;
}
