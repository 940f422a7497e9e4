/*
 * Holds an email alias that maps an original address to a forwarding address. It is built either
 * from the two addresses or from the pipe-joined text that stringify produces, and each path ends
 * in validate to set the valid flag.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TokenHolder;

/**
 * An email alias: an original address and the address it is forwarded to
 */
public class EmailAliasBean {

	private boolean valid;
	private String originalEmail;
	private String forwardTo;
	
	public EmailAliasBean(String original, String forwardTo) {
		// If either address is null the constructor returns early, leaving both fields null and
		// valid false.
		if (original == null || forwardTo == null) {
			return;
		}
		// Only this constructor trims and lowercases; the stringified constructor keeps its tokens
		// as given.
		originalEmail = original.trim().toLowerCase();
		this.forwardTo = forwardTo.trim().toLowerCase();
		validate();
	}

	/**
	 * @param stringified value produced by {@link #stringify()}
	 */
	public EmailAliasBean(String stringified) {
		TokenHolder elements = new TokenHolder(stringified, '|', false);
		// Anything other than exactly two tokens leaves the bean invalid with null fields, e.g.
		// "a|b|c" yields three tokens.
		if (elements.getTokenCount() != 2) {
			return;
		}
		originalEmail = elements.getTokenAt(0);
		forwardTo = elements.getTokenAt(1);
		validate();
	}
	
	private void validate() {
		valid = originalEmail.length() > 0 && forwardTo.length() > 0 && EmailAddressUtil.isValidAddress(originalEmail) && EmailAddressUtil.isValidAddress(forwardTo);
	}

	public String stringify() {
		return originalEmail + "|" + forwardTo;
	}
	
	public String getForwardTo() {
		return forwardTo;
	}

	public boolean isValid() {
		return valid;
	}


	public String getOriginalEmail() {
		return originalEmail;
	}

	public void setOriginalEmail(String originalEmail) {
		this.originalEmail = originalEmail;
	}

	public void setForwardTo(String forwardTo) {
		this.forwardTo = forwardTo;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EmailAliasBean) {
			// Only the original address is compared, ignoring case; two aliases that forward to
			// different targets still count as equal.
			return ((EmailAliasBean)obj).getOriginalEmail().equalsIgnoreCase(originalEmail);
		}
		return false;
	}
}
