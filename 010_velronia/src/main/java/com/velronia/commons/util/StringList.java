package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a list of strings
 * 
 */
public class StringList {

	/** The strings */
	public List<String> names = new ArrayList<String>();
}
