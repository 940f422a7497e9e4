/*
 * Pairs a label with one of four type codes and turns the code into a prefix and a display string.
 * Codes other than 1, 2 or 3 are handled like TYPE_NONE: an empty prefix and the final display
 * form.
 */
package com.velronia.wefmanager.branding;

import static unnamed.StringDecoder.decode;

public class ConnectionType {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_PRIMARY = 1;
	public static final int TYPE_SECONDARY = 2;
	public static final int TYPE_TERTIARY = 3;
	
	private String label;
	private int type;


	public ConnectionType( String label, int type ){
		this.label = label;
		this.type = type;
	}

	/**
	 * Each branch wraps getPrefix in its own decoded text. The label is not part of the result.
	 */
	public String toDisplayString(){			
		if ( this.type == TYPE_PRIMARY ){
			return decode("") + getPrefix() + decode("");
		} else if ( this.type == TYPE_SECONDARY ){
			return  decode("") + getPrefix() + decode("");
		} else if ( this.type == TYPE_TERTIARY ){
			return decode("") + getPrefix() + decode("");
		} else {
			return decode("") + getPrefix() + decode("");
		}
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * Returns the empty string for TYPE_NONE and for any unknown code.
	 */
	public String getPrefix(){
		if ( this.type == TYPE_PRIMARY ){
			return decode("");
		} else if ( this.type == TYPE_SECONDARY ){
			return decode("");
		} else if ( this.type == TYPE_TERTIARY ){
			return decode("");
		} else {
			return "";
		}				
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	public int getType() {
		return type;
	}
	public String getLabel() {
		return label;
	}		
}
