/*
 * Pairs an invited email address with a numeric outcome and renders that outcome as a decoded
 * label and as image markup. The markup embeds the label text.
 */
package com.velronia.wefmanager.bean;

import unnamed.StringDecoder;

public class InvitationBean {

	private String email;
	/**
	 * Meant to hold UNKNOWN, INVALID_EMAIL, EMAIL_SENT or ERROR_SENDING_EMAIL, but the constructor
	 * and setStatus accept any int. Any value outside those four falls into the final else branch
	 * of both getters.
	 */
	private int status;
	public static final int UNKNOWN = 0;
	public static final int INVALID_EMAIL = 1;
	public static final int EMAIL_SENT = 2;
	public static final int ERROR_SENDING_EMAIL = 3;  // error when sending email
	
	public InvitationBean(String email, int code) {
		this.email = email;
		this.status = code;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * UNKNOWN and any unrecognised code, for example 7, return the literal empty string.
	 */
	public String getStatusStr() {
		if (status == INVALID_EMAIL) {
		    return StringDecoder.decode("");
		} else if (status == EMAIL_SENT) {
            return StringDecoder.decode("");
        } else if (status == ERROR_SENDING_EMAIL) { 
            return StringDecoder.decode("");
        } else {
		    return "";
		}
	}
	
	/**
	 * Each branch wraps getStatusStr() in its own decoded prefix and suffix. An unknown status
	 * still gets a wrapper, but around empty text.
	 */
	public String getStatusImage() {
        if (status == INVALID_EMAIL) {
            return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");
        } else if (status == EMAIL_SENT) {
            return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");
        } else if (status == ERROR_SENDING_EMAIL) { 
            return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");
        } else {
        	return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");
        }
	}

	
	public String getEmail() {
		return email;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
