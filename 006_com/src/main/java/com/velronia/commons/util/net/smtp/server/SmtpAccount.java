package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.net.mail.MailAccount;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;

/**
 * 
 * An account that is allowed to send messages through the simple SMTP server. It can be created from a tokenized string holding all its
 * settings.
 * 
 */
public class SmtpAccount {
	private String accountName;
	private String host;
	private int port;
	private String userName;
	private String password;
	private boolean useSsl;
	private boolean authRequired;
	private boolean enabled;
	private boolean modified;

	public boolean getAuthRequired() {
		return authRequired;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * Constructor. Parses the given account string; the modified flag is set when parsing succeeds.
	 * 
	 * @param account
	 */
	public SmtpAccount(String account) {
		boolean ret = false;

		try {
			ret = parse(account);
		} finally {
		}

		this.setModified(ret);
	}

	

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns the string version of this account
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(accountName).append("").append(host).append("").append(port).append("")
				.append(userName).append("").append(FileUtils.encode(password, 16)).append("").append(useSsl).append("")
				.append(authRequired).append("").append(enabled);
		return sb.toString();
	}

	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * Converts this account into a mail account.
	 */
	public MailAccount toMailConfig() {
		MailAccount acct = new MailAccount();
		acct.setServer(password);
		acct.setPort(port);
		acct.setName(host);
		acct.setEmail(userName);
		acct.setSecure(useSsl);
		acct.setEnabled(authRequired);
		acct.setValid(true);

		return acct;
	}

	public String getAccountName() {
		return accountName;
	}

	public boolean getUseSsl() {
		return useSsl;
	}

	/**
	 * Parses the tokenized account string. Returns false when it holds fewer than 8 tokens.
	 * 
	 * @param account
	 */
	private boolean parse(String account) {
		Tokenizer tok = new Tokenizer(account, "", true);

		if (tok.countTokens() < 8) {
			return false;
		}

		this.accountName = tok.getToken(0);
		this.host = tok.getToken(1);
		this.port = Integer.parseInt(tok.getToken(2));
		this.userName = tok.getToken(3);
		this.password = tok.getToken(4);
		if (password.length() > 16) {
			// Longer values are stored encoded
			password = FileUtils.decode(password, 16);
		}
		
		this.useSsl = tok.getToken(5).equals(unnamed.I.d(""));

		this.authRequired = tok.getToken(6).equals(unnamed.I.d(""));

		this.enabled = tok.getToken(7).equals(unnamed.I.d(""));

		return true;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @param useSsl
	 */
	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns true if this account was modified, false otherwise
	 * 
	 * @return
	 */
	public boolean getModified() {
		return modified;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SmtpAccount) {
			SmtpAccount acct = (SmtpAccount) obj;
			// Only compare the first column
			return (this.accountName.equals(acct.accountName));
		} else {
			return false;
		}
	}

	public String getHost() {
		return host;
	}

	public SmtpAccount() {
		this.setModified(false);
	}

	/**
	 * @param modified
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public String getPassword() {
		return password;
	}

	public void setAuthRequired(boolean req) {
		this.authRequired = req;

	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}
}
