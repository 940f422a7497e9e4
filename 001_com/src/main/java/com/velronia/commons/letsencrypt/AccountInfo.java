/*
 * Holds an account identifier and an email address, both fixed by the constructor and exposed only
 * through getters.
 */
package com.velronia.commons.letsencrypt;

public class AccountInfo {
	private String email;
	private String accountId;

	public String getEmail() {
		return email;
	}

	public AccountInfo( String id, String email) {
		this.accountId = id;
		this.email = email;
	}

	public String getAccountId() {
		return accountId;
	}
}
