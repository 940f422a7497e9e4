/*
 * Holds one named provider setting with its value, a display label and an optional extra string,
 * and flattens them into a five-slot array for display or storage.
 */
package com.velronia.dnsapi;

public class ConfigParam {
	
	public String getValue() {
		return value;
	}
	
	public boolean isPromptAtRuntime () {
		if (value == null)
			return false;
		// Only a value equal to PROMPT_VALUE counts; the null check keeps an unset value from
		// throwing.
		return value.equals(PROMPT_VALUE);
	}
		
	public void setName(String name) {
		this.name = name;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getLabel() {
		return label;
	}
	String name;
	String value;
	public ConfigParam (String name, String value) {
		type = "1";
		this.name = name;
		this.value = value;
		this.extra = "";
	}
			
	/** Returns the list of attributes: type, name, value, label, extra 
	 *  @param maskSecrets if is true then the value is left empty.
	 */
	public String[] toArray(boolean maskSecrets) {
		String array[] = new String[5];
		array [0] = this.type;
		array [1] = this.name;
		array [2] = maskSecrets ? "" : value;
		array [3] = this.label;
		array [4] = this.extra;
		return array;
	}
	public String getName() {
		return name;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	String label;
	
	public static final String PROMPT_VALUE = "PROMPT_AT_RUNTIME";
	String type;
	String extra;
	
	public ConfigParam (String name, String value, String extra) {
		// Type "2" marks a parameter carrying a non-empty extra; a null or empty extra falls back
		// to type "1" with an empty extra, as the two-argument constructor does.
		if (extra != null && extra.length() > 0) {
			type = "2";
			this.extra = extra;
		}
		else {
			type = "1";
			this.extra = "";
		}
		this.name = name;
		this.value = value;
	}
	
}
