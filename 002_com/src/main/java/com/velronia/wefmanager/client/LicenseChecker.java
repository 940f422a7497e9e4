/*
 * Loads a licence string and exposes what it holds. loadLicense decrypts the string, rejects it if
 * it is stale, and stores its URL, token and session key through the inherited setters.
 * createRequestToken packs the same fields with the current time into a new encrypted string.
 * isRegistered reports whether loading got through every step.
 */
package com.velronia.wefmanager.client;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileEncryptor;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import java.net.URL;

import unnamed.StringDecoder;

public class LicenseChecker extends UrlBuilder {
	public LicenseChecker() {
		expired = false;
	}

	protected boolean expired;
	
	public boolean isExpired() {
		return expired;
	}
	
	
	protected boolean valid = false;
	public void loadLicense(String license) {
		try {
			if(license == null || license.length() < 10) return;
			license = FileEncryptor.decryptWithKey(license, "CHANGE_ME_LOCAL_SECRET");
			Tokenizer tk = new Tokenizer(license, StringDecoder.decode(""));
			long timeStamp = Long.parseLong(tk.getToken(0));
			// A timestamp more than 1,800,000 ms (30 minutes) old marks the licence expired; for
			// example, a timestamp 1,900,000 ms before now fails this check.
			if(timeStamp < System.currentTimeMillis() - 1800000L) {
				expired = true;
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				return;
			}
			String sURL = tk.getToken(1);
			if(!sURL.endsWith("")) {
				sURL +=  "";
			}
			setUrl(new URL(sURL));
			setToken(tk.getToken(2));
			setSessionKey(tk.getToken(3));
			// This line is reached only when every token was read; any exception jumps to the log
			// below and leaves valid unchanged.
			valid = true;
		} catch(Exception ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}
	}

	public String createRequestToken() {
		String str = System.currentTimeMillis() + StringDecoder.decode("") + getUrl()
		+ StringDecoder.decode("") + getToken() + StringDecoder.decode("") + getSessionKey();
		try {
			// The fields are joined in the order loadLicense reads them, and an encryption failure
			// yields an empty string.
			str = FileEncryptor.encryptWithKey(str, "CHANGE_ME_LOCAL_SECRET");
		} catch (ErrorCodeException e) {
			str = ""; 
		}
		return str;
	}

	protected SessionSettings settings = new SessionSettings();

	public SessionSettings getSettings() {
		return settings;
	}

	/** The folder name URL-encoded (UTF-8) for a request parameter. */
	public String encodeFolder(String folder) {
		try {
			return java.net.URLEncoder.encode(toForwardSlashes(folder), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return folder;
		}
	}

	protected String userName;
	protected String password;

	public String getUserName() {
		return userName;
	}

	public void setUser(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRegistered() {
		return valid;
	}
}
