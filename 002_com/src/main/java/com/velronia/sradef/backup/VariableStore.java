package com.velronia.sradef.backup;

/**
 * The values a page's variable tags are replaced with: the server's settings of the same name, cut to the
 * tag's field length.
 */
public class VariableStore {
	private static final VariableStore instance = new VariableStore();

	public static VariableStore getInstance() {
		return instance;
	}

	/** The variable's value, at most fieldLength characters long (no limit when it is not positive). */
	public String getValue(String name, int fieldLength) {
		String value = PropertyStore.getInstance().getProperty(name);
		return fieldLength > 0 && value.length() > fieldLength ? value.substring(0, fieldLength) : value;
	}
}
