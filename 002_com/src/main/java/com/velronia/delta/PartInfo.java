/*
 * Holds a length and a count as package-visible fields, with no behaviour.
 */
package com.velronia.delta;

public class PartInfo {
	long	length;
	int		count;
}
