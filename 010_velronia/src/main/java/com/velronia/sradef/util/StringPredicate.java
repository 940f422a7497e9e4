/*
 * Single-method yes-or-no test on a string, implemented by callers.
 */
package com.velronia.sradef.util;

public interface StringPredicate {

	public boolean test(String text);
}
