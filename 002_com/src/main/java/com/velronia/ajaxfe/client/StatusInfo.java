/*
 * Carries a numeric code with a label and detail text; the no-argument constructor starts the code
 * at 0 and leaves both strings null.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class StatusInfo implements Serializable {
	private String label;
	private String detail;
	private int code;
	
	public StatusInfo() {
		code = 0;
	}

	public int getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * Arguments come in the order code, label, detail, which differs from the field order.
	 */
	public StatusInfo(int code, String label, String detail) {
		this.label = label;
		this.detail = detail;
		this.code = code;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
