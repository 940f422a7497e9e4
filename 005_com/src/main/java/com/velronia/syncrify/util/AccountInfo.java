package com.velronia.syncrify.util;

/**
 * A backup account as the server describes it to a client: its login name, its id and the key of
 * its repository. Written from its callers.
 */
public class AccountInfo {

	private final String name;
	private final int id;

	/** The key of the account's repository on the server */
	public final String repositoryKey;

	public AccountInfo(String name, int id, String repositoryKey) {
		this.name = name;
		this.id = id;
		this.repositoryKey = repositoryKey;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}
}
