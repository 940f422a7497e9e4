/*
 * Pairs a mail Message with a text label; both fields start null and are set and read through
 * plain accessors.
 */
package com.velronia.commons.net.mail;

import javax.mail.Message;

public class MessageHolder {

	private Message message;
	private String label;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public String getLabel() {
		return label;
	}

	public Message getMessage() {
		return message;
	}

}
