/*
 * Mutable outcome of an attempt to encrypt and send a message: the resulting message, a delivered
 * flag, a validity flag and an error text. PasswordInviteSender reads isDelivered and getMail to
 * decide whether to pass the message to SmtpConnection and delete the shelved file.
 */
package com.velronia.xeams.pdf;

import com.velronia.xeams.rulesengine.RuleContext;

public class SendResult {
	private String errorMessage;
	private RuleContext mail;
	private boolean delivered;
	private boolean valid;
	public void setMail(RuleContext mail) {
		this.mail = mail;
	}
	public boolean isValid() {
		return valid;
	}
	public RuleContext getMail() {
		return mail;
	}
	public boolean isDelivered() {
		return delivered;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}
}
