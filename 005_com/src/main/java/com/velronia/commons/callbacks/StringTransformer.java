/*
 * Maps one string to another through a single transform method.
 */
package com.velronia.commons.callbacks;

public interface StringTransformer {
	public String transform(String str);
}
