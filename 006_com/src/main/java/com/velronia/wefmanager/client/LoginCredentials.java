package com.velronia.wefmanager.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.URL;

/**
 * Connection parameters that can be loaded from, or written to, an encrypted token carrying
 * a creation time, the server URL, the user name and the auth token.
 */

public class LoginCredentials extends ServerUrlBuilder {

	protected boolean loaded = false;
	protected boolean expired = false; // session expired

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isExpired() {
		return expired;
	}

	public void loadToken(String token)  {

		try {

			// check for validity of the token

			if (token == null || token.length() < 10) return;

			token = FileCipher.decryptText(token, "TOKEN_KEY_PLACEHOLDER");

			Tokenizer parts = new Tokenizer(token, "");
			long expires = Long.parseLong(parts.getToken(0));
			if (expires < (System.currentTimeMillis() - 30 * 60 * 1000)) {
				expired = true;
				LoggingFW.log(20000, this, unnamed.I.d(""));
				return;
			}

			String parentServer = parts.getToken(1);
			if (!parentServer.endsWith(""))
				parentServer += "";

			this.setBaseUrl(new URL(parentServer));
			this.setUserName(parts.getToken(2));
			this.setAuthToken(parts.getToken(3));

			loaded = true;

		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
		}
	}

	public String buildToken() {

		String token = System.currentTimeMillis() + "" + getBaseUrl() + "" + getUserName() + "" + getAuthToken();
		try {
			return FileCipher.encryptText(token, "TOKEN_KEY_PLACEHOLDER");
		} catch (VelroniaException e) {
			return "";
		}
	}

}
