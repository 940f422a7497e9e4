/*
 * Carries a label, a message and a numeric code whose setters are protected, so only this package
 * and subclasses can fill them; the code starts at NO_CODE.
 */
package com.velronia.syncrify.client;

public class ClientState {
	private String message;
	private String label;
	private int code = -1;

	public static final int NO_CODE = -1 ;

	protected void setLabel(String s) {
		label = s;
	}
	public String getLabel() {
		return label;
	}
	protected void setMessage(String msg) {
		message = msg;
	}
	public int getCode() {
		return code;
	}
	/**
	 * False only when code equals -1, so setting the code to -1 reads the same as never setting
	 * it.
	 */
	public boolean hasCode() {
		if ( code == NO_CODE ) {
			return false;
		}
		else {
			return true;
		}
	}
	public String getMessage() {
		return message;
	}

	protected void setCode(int code) {
		this.code = code;
	}
}
