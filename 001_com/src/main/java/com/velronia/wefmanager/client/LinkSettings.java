/*
 * Carries the options for a shared link as plain properties with getters and setters and no
 * checks. Booleans start false and strings null until set.
 */
package com.velronia.wefmanager.client;

public class LinkSettings {
	private String linkUrl;
	private String subject;
	private boolean passwordProtected;
	/**
	 * The password is stored separately from passwordProtected, and setting one never changes the
	 * other.
	 */
	private String password;
	private boolean readOnly;
	private boolean notifyRecipients;

	public LinkSettings() {
		super();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isPasswordProtected() {
		return passwordProtected;
	}

	public boolean isNotifyRecipients() {
		return notifyRecipients;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getSubject() {
		return subject;
	}

	public void setNotifyRecipients(boolean notify) {
		this.notifyRecipients = notify;
	}

	public void setPasswordProtected(boolean passwordProtected) {
		this.passwordProtected = passwordProtected;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getPassword() {
		return password;
	}
}
