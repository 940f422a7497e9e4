/*
 * Pairs a login email and profile name with a repository path, filled either by the three-argument
 * constructor or by the setters after the empty constructor.
 */
package com.velronia.syncrify.bean;

public class RepositoryPathExceptionBean {
	private String loginEmail;
	private String profileName;
	private String path;

	public void setLoginEmail(String loginEmail) {
		this.loginEmail = loginEmail;
	}

	public String getPath() {
		return path;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public RepositoryPathExceptionBean() {
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Hashes the concatenation of the three fields, so a null field contributes the text "null";
	 * this is a separate method and does not replace Object.hashCode.
	 */
	public int getHashCode() {
		return (loginEmail + profileName + path).hashCode();
	}

	public RepositoryPathExceptionBean( String loginEmail, String profileName, String path ) {
		this.loginEmail = loginEmail;
		this.profileName = profileName;
		this.path = path;
	}

	public String getLoginEmail() {
		return loginEmail;
	}

}
