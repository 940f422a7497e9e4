package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>StringListHolder</code>, holds a list of strings
 */
public class StringListHolder {
	public List<String> values;
	
	public StringListHolder() {
		this.values = new ArrayList<String>();
	}
}
