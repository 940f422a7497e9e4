/*
 * Boolean test over a name and its length in bytes.
 */
package com.velronia.commons.callbacks;

public interface StringLongPredicate {
	public boolean test(String name, long lengthInBytes);
}
