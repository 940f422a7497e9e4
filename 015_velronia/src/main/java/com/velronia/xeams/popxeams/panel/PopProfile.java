/*
 * Holds one POP/IMAP account profile as seven string properties. Each starts as "", so a getter
 * returns "" rather than null until its setter is called. The setters store whatever they are
 * given, null included.
 */
package com.velronia.xeams.popxeams.panel;

/**
 * One POP/IMAP account profile of the POP client; written from its callers (PopProfileAdapter,
 * PopXeamsAdapter).
 */
public class PopProfile {

	/**
	 * Together the fields give the account's address, display name, server, profile label,
	 * protocol and login.
	 */
	private String email = "";
	private String fullName = "";
	private String host = "";
	private String profileName = "";
	private String protocol = "";
	private String pwd = "";
	private String uid = "";

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getFullName() { return fullName; }
	public void setFullName(String fullName) { this.fullName = fullName; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public String getProfileName() { return profileName; }
	public void setProfileName(String profileName) { this.profileName = profileName; }
	public String getProtocol() { return protocol; }
	public void setProtocol(String protocol) { this.protocol = protocol; }
	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
}
