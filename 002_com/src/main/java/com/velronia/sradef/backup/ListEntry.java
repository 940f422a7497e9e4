package com.velronia.sradef.backup;

/** One entry of the list a request handler hands to its view (name, value, label). Written from its caller. */
public class ListEntry {

	private final String name;
	private final String value;
	private final String label;

	public ListEntry(String name, String value, String label) {
		this.name = name;
		this.value = value;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
