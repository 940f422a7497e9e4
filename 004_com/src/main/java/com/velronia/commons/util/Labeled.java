package com.velronia.commons.util;

/**
 * An object that has a label and a key.
 */

public interface Labeled {
	
	public String getLabel();
	public String getKey();

}
