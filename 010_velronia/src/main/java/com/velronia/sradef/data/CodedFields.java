package com.velronia.sradef.data;

import unnamed.StringDecoder;

/**
 * Holds the code, name, type, value, label and extra text of a field.
 */
public class CodedFields {

	private String code;
	
	private String value;
	
	private String label;
	
	private String type;
	
	private String extra;

	private String name;
	
	/**
	 * @param label the label to set
	 */
	public void setLabel(final String label) {

		this.label = StringDecoder.decode("") + label;
	}
	/**
	 * @return the extra
	 */
	public String getExtra() {

		return this.extra;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(final String value) {

		this.value = StringDecoder.decode("") + value;
	}

	/**
	 * @param extra the extra to set
	 */
	public void setExtra(final String extra) {

		this.extra = StringDecoder.decode("") + extra;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(final String type) {

		this.type = StringDecoder.decode("") + type;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(final String name) {

		this.name = StringDecoder.decode("") + name;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(final String code) {

		this.code = StringDecoder.decode("") + code;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {

		return this.name;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {

		return this.label;
	}

	/**
	 * @return the value
	 */
	public String getValue() {

		return this.value;
	}

	/**
	 * @return the summary of the object
	 */
	public String summary() {

		return this.code + StringDecoder.decode("") + this.name + StringDecoder.decode("") + this.type
				+ StringDecoder.decode("") + this.value + StringDecoder.decode("") + this.label
				+ StringDecoder.decode("") + this.extra;
	}

	/**
	 * @return the type
	 */
	public String getType() {

		return this.type;
	}

	/**
	 * @return the code
	 */
	public String getCode() {

		return this.code;
	}
}
