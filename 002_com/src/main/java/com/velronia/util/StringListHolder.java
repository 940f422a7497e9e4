package com.velronia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A place to store a list of strings.
 */
public class StringListHolder {

	public List<String> items = new ArrayList<String>();
}
