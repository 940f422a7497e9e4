package com.velronia.sradef.config;

/**
 * This class holds configuration information. Used by AppConfig class. Each of
 * the object owns name, value and type.
 * 
 */
public class ConfigHolder {

	/**
	 * Sets the <b>value</b> of the holder
	 */
	public void setValue(String newValue) {
		value = newValue;
	}

	public static final short CT_STRING = 1;
	public static final short CT_LONG = 2;
	public static final short CT_DOUBLE = 3;
	public static final short CT_BOOLEAN = 4;
	private short type;
	private String name;
	private String value;

	/**
	 * Returns the <b>type</b> of the configuration item. Type could be either
	 * CT_STRING, CT_LONG, CT_DOUBLE or CT_BOOLEAN
	 *
	 * @return type
	 */
	public short getType() {
		return type;
	}

	/**
	 * Sets the type of the configuration item. Type could be either CT_STRING,
	 * CT_LONG, CT_DOUBLE or CT_BOOLEAN
	 */
	public void setType(short newType) {
		type = newType;
	}

	/**
	 * Renames the holder.
	 */
	public void setName(String newName) {
		name = newName;
	}

	/**
	 * Returns name of the holder.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value of the holder.
	 *
	 * @return value of the holder
	 */
	public String getValue() {
		return value;
	}
}
