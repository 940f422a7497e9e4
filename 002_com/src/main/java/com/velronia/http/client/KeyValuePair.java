package com.velronia.http.client;

/**
 * A name and its value, read from a line such as a header line. Written from its callers.
 */
public class KeyValuePair {
	private String key;
	private String value;

	/**
	 * Reads the pair from the line: the name before the first separator, the value after it, both trimmed.
	 * Returns false when the line holds no separator or no name.
	 */
	public boolean parse(String line, String separator) {
		int i = separator.length() == 0 ? -1 : line.indexOf(separator);
		if (i <= 0) {
			return false;
		}
		this.key = line.substring(0, i).trim();
		this.value = line.substring(i + separator.length()).trim();
		return this.key.length() > 0;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
