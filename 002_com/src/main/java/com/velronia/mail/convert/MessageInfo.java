/*
 * Pairs a javax.mail Message with a text label; both fields start null and are set only through
 * the setters.
 */
package com.velronia.mail.convert;

import javax.mail.Message;

public class MessageInfo {

    private String label;
    private Message message;
	public String getLabel() {
		return label;
	}
	public Message getMessage() {
		return message;
	}
	public void setMessage(Message message) {
		this.message = message;
	}
	public void setLabel(String label) {
		this.label = label;
	}
    
    
}
