/*
 * Keeps the operation names of a mapping table as a sorted list.
 */
package com.velronia.sradef.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The sorted list of the operation names that have a mapping.
 */
public final class OperationIndex {

	private static final OperationIndex instance = new OperationIndex();
	private List<String> operations = new ArrayList<String>();

	private OperationIndex() {
	}

	public static OperationIndex getInstance() {
		return instance;
	}

	/**
	 * Keys become text through String.valueOf and are sorted in natural String order; a new list
	 * replaces the old one instead of the old one being edited.
	 */
	public synchronized void setMappings(Map mappings) {
		List<String> names = new ArrayList<String>();
		for (Object key : mappings.keySet()) {
			names.add(String.valueOf(key));
		}
		Collections.sort(names);
		operations = names;
	}
}
