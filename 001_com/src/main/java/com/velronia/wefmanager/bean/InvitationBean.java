/*
 * Records the result of sending one invitation to an email address as an int status code.
 * getStatusStr maps codes 1, 2 and 3 to fixed texts, and getStatusImage wraps that text in markup
 * chosen for each code.
 */
package com.velronia.wefmanager.bean;

import unnamed.StringDecoder;

public class InvitationBean {
	
	public static final int ERROR_SENDING_EMAIL = 3;
	public static final int UNKNOWN = 0;
	public static final int INVALID_EMAIL = 1;
	public static final int EMAIL_SENT = 2;
	private String email;
	private int status;
	
	public InvitationBean (String email, int statusCode) {
		this.email = email;
		this.status = statusCode;
	}
	/**
	 * Any code other than 1 to 3, including UNKNOWN (0), falls through to the last return, where
	 * getStatusStr contributes an empty string.
	 */
	public String getStatusImage() {
		if (status == INVALID_EMAIL) {
			return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");
		} else if (status == EMAIL_SENT) {
			return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");		
		} else if (status == ERROR_SENDING_EMAIL) {
			return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");		
		}
		return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");
	}

	public int getStatus() {
		return status;
	}

	public String getStatusStr() {
		if (status == INVALID_EMAIL) {
			return StringDecoder.decode("");
		} else if (status == EMAIL_SENT) {
			return StringDecoder.decode("");
		} else if (status == ERROR_SENDING_EMAIL) {
			return StringDecoder.decode("");
		}
		return "";
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
}
