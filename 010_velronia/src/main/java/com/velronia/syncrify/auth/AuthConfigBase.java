/*
 * Holds the per-user defaults that authentication providers share, and turns a login, a timestamp
 * and a password into an encrypted cache string that verifyCredentials can check later.
 * buildCacheKey joins six tokens with SEPARATOR: the lowercased login, its hashCode, the timestamp
 * text, its hashCode, the password's hashCode and the password. verifyCredentials decrypts the
 * string, splits it on the same separator, and checks each value against the hash stored beside
 * it. Verification succeeds only when decrypt gives back the text that buildCacheKey produced.
 * Subclasses supply lookupUser.
 */
package com.velronia.syncrify.auth;

import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * Base class for authentication providers. Builds and verifies encrypted cache keys made of the login,
 * a timestamp and the password together with their hash codes.
 */
public class AuthConfigBase {
	/**
	 * Subclasses fill these defaults from their configuration and copy them into each user they
	 * look up.
	 */
	protected String diskQuota = "";
	protected int maxVersions = 0;
	protected boolean notifyUserViaEmail = true;
	protected String repositoryPath;

	private static final String SALT = "";
	protected static final String PREFIX = "";
	protected static final String SUFFIX = "";
	protected static final String SEPARATOR = "";
	protected static final String HASH_PREFIX = "";
	
	public static final String ENCODING_KEY = "";

	public String getDiskQuota() {
		return diskQuota;
	}

	public void setDiskQuota(String diskQuota) {
		this.diskQuota = diskQuota;
	}

	public void setRepositoryPath(String repPath) {
		this.repositoryPath = repPath;
	}

	/**
	 * Returns null for a null or empty login. The login is lowercased before both its text and its
	 * hashCode are written, so the name and hash checks in verifyCredentials agree for any letter
	 * case.
	 */
	public String buildCacheKey(String login, String ldapPassword, String fullName, String userDn, long cacheTimestamp) {
		if (login == null || login.isEmpty())
			return null;
		// A missing password is replaced by a decoded fallback string, so the password token
		// always has a value to hash.
		if (ldapPassword == null || ldapPassword.isEmpty())
			ldapPassword = StringDecoder.decode("");
		login = login.toLowerCase();
		StringBuffer cacheKey = new StringBuffer();
		// The timestamp is written as decimal text, for example 12345L becomes "12345", and the
		// hash beside it is that text's String.hashCode.
		String str = cacheTimestamp + "";
		cacheKey.append(login).append(SEPARATOR)
				.append(login.hashCode()).append(SEPARATOR)
				.append(str).append(SEPARATOR)
				.append(str.hashCode()).append(SEPARATOR)
				.append(ldapPassword.hashCode()).append(SEPARATOR)
				.append(ldapPassword);

		// Returns null when encryption fails, because encrypt catches the error and logs it.
		return encrypt(cacheKey.toString());
	}

	/**
	 * Rejects a cache string that is null or shorter than 10 characters before or after
	 * decryption, one that splits into fewer than 6 tokens, and a null user name.
	 */
	public boolean verifyCredentials(String userName, String cacheStr) {
		if (cacheStr == null || cacheStr.length() < 10)
			return false;

		String decrypted;
		if ((decrypted = decrypt(cacheStr)) == null || decrypted.length() < 10)
			return false;

		CommandLine cmd = new CommandLine(decrypted, SEPARATOR, false);
		if (cmd.getTokenCount() < 6)
			return false;

		if (userName == null)
			return false;
		userName = userName.toLowerCase();

		String encodedUserName = cmd.getToken(0);
		// The three hash tokens are parsed as int, with 0 passed as the fallback argument.
		int dnCode = FileUtil.parseInt(cmd.getToken(1), 0);
		String cacheTimestamp = cmd.getToken(2); // Timestamp previously converted to string
		int cTsCode = FileUtil.parseInt(cmd.getToken(3), 0);
		int ctcCode = FileUtil.parseInt(cmd.getToken(4), 0);
		String ldapPassword = cmd.getToken(5);

		// The name comparison ignores case, and each stored hash must equal String.hashCode of its
		// token. For example, the token "12345" must come with 46792755.
		if ( ! userName.equalsIgnoreCase(encodedUserName) )
			return false;
		if (encodedUserName.hashCode() != dnCode)
			return false;
		if (cacheTimestamp.hashCode() != cTsCode)
			return false;
		if (ldapPassword.hashCode() != ctcCode)
			return false;

		return true;
	}

	public void setMaxVersions(int maxVersions) {
		this.maxVersions = maxVersions;
	}

	public void setNotifyUserViaEmail(boolean notifyUserViaEmail) {
		this.notifyUserViaEmail = notifyUserViaEmail;
	}

	/**
	 * On VelroniaException, logs at level 40000 and returns null.
	 */
	protected String encrypt(String data) {
		try {
			return "" + AesFileCipher.encryptStringWithSuffix(data);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}

	public int getMaxVersions() {
		return maxVersions;
	}

	/**
	 * Returns null for null input. Otherwise it strips a prefix of the literal's length and passes
	 * the rest to FileUtil.decrypt, and a failure is logged with the input and gives null.
	 */
	protected String decrypt(String data) {
		if (data == null)
			return null;
		if (!data.startsWith(""))
			return null;
		try {
			return FileUtil.decrypt(data.substring(("").length()));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + data + StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}

	/**
	 * The base version always returns null, so a provider that does not override it never matches
	 * in AuthManager.resolveUser.
	 */
	public LdapUserInfo lookupUser(String searchScope, String ldapPassword, String cacheStr, StringBuffer failureReason) {
		return null;
	}

	public boolean isNotifyUserViaEmail() {
		return notifyUserViaEmail;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}
}
