/*
 * Maps one email address to another and records whether the pair is usable. A bean can be parsed
 * from a "original|forward" line, or built from two separate addresses that are trimmed and
 * lowercased. Both paths run validate, which sets the valid flag. stringify writes the
 * pipe-separated form that the line constructor reads.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.CommandLine;

/**
 * 
 * This is a container class for reading, validating and storing a mapping from one 
 * email address to another
 *
 */
public class EmailAliasBean {
	private String originalEmail;
	private String forwardTo;
	private boolean valid;
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setForwardTo(String forwardTo) {
		this.forwardTo = forwardTo;
	}
	
	@Override
	public boolean equals (Object o) {
		if (o instanceof EmailAliasBean) {
			// Matching ignores case and compares only the original address, so two aliases for the
			// same sender count as duplicates.
			return ((EmailAliasBean)o).getOriginalEmail().equalsIgnoreCase(this.originalEmail);
		} else {
			return false;
		}
	}

	public String stringify () {
		return new StringBuilder(String.valueOf(originalEmail)).append("|").append(forwardTo).toString();
	}

	public String getOriginalEmail() {
		return originalEmail;
	}

	public void setOriginalEmail(String originalEmail) {
		this.originalEmail = originalEmail;
	}

	public EmailAliasBean(String line) {
		CommandLine cl = new CommandLine(line, '|', false);
		// Any line that does not split into exactly two pipe-separated tokens leaves both
		// addresses null and valid false.
		if (cl.getTokenCount() != 2) {
			// Not a valid alias line
			return;
		}
		this.originalEmail = cl.getToken(0);
		this.forwardTo = cl.getToken(1);
		this.validate();
	}
	
	private void validate () {
		// Both addresses must be non-empty and must pass Mailer.isValidAddress.
		this.valid = 
			(this.originalEmail.length() > 0 && this.forwardTo.length()> 0) &&
			(Mailer.isValidAddress(this.originalEmail) &&
			 Mailer.isValidAddress(this.forwardTo));
	}

	public boolean isValid() {
		return valid;
	}
	
	public EmailAliasBean (final String originalEmail, final String forwardTo) {
		if (originalEmail == null || forwardTo== null) {
			return;
		}
		this.originalEmail = originalEmail.trim().toLowerCase();
		this.forwardTo = forwardTo.trim().toLowerCase();
		this.validate();
	}

	public String getForwardTo() {
		return forwardTo;
	}

}
