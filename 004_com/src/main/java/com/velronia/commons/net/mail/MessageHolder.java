/*
 * Holds a mail message together with a string label; both are set and read through plain accessors
 * with no checks.
 */
package com.velronia.commons.net.mail;

import javax.mail.Message;

public class MessageHolder {

	private String label;
	private Message message;

	public String getLabel() {
		return label;
	}

	public void setMessage(Message msg) {
		this.message = msg;
	}

	public void setLabel(String s) {
		this.label = s;
	}

	public Message getMessage() {
		return message;
	}

}
