/*
 * Plain holder of a long size and int count, with no methods, reachable only within this package.
 */
package com.velronia.commons.synamerge;

public class PartHeader {

	long size;
	int count;
	
}
