/*
 * A mutable name/value pair. ImageChooserDialog collects these in a list and passes it to
 * QueryStringBuilder.buildQuery to form the POST body.
 */
package com.velronia.sradef.client;

public class NameValuePair2 {
	private String value;
	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public NameValuePair2(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
		
}
