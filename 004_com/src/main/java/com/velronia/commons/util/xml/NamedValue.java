package com.velronia.commons.util.xml;

public class NamedValue {
    private String name;
    private String value;
    private boolean flag;

/**
 * Get the flag
 * @return boolean
 */
public boolean isFlag() {
	return flag;
}

/**
 * Set the flag
 * @param flag the initial value for the flag
 */
public void setFlag(boolean flag) {
	this.flag = flag;
}

/**
 * Get the name
 * @return String
 */
public String getName() {
	return name;
}

/**
 * Set the value
 * @param value the initial value for the value
 */
public void setValue(String value) {
	this.value = value;
}

/**
 * Get the value
 * @return String
 */
public String getValue() {
	return value;
}

/**
 * Named value constructor
 * @param name The name of the pair
 * @param value The value
 * @param flag The value of the flag
 */
public NamedValue(String name, String value, boolean flag) {
	this.name=name;
	this.value=value;
	this.flag = flag;
}

public NamedValue() {
}

/**
 * Set the name
 * @param name the initial value for the name
 */
public void setName(String name) {
	this.name = name;
}

}
