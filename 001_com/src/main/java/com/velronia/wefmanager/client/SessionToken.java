package com.velronia.wefmanager.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.URL;

import unnamed.StringDecoder;

/**
 * The session token is built from the current timestamp followed by the
 * connection properties, encrypted with a fixed key. A token older than 30
 * minutes is treated as expired.
 */
public class SessionToken extends ConnectionSettings {
	protected boolean expired = false;
	protected boolean valid = false;

	/**
	 * Parses an encrypted token and loads the connection properties from it.
	 * 
	 * @param tokenData
	 */
	public void loadToken(String tokenData) {
		try {
			if (tokenData == null || tokenData.length() < 10)
				return;

			tokenData = AesFileCipher.decryptHex(tokenData,
					"TOKEN_KEY_PLACEHOLDER");
			TokenHolder args = new TokenHolder(tokenData, "");
			
			// TIMESTAMP
			String val = args.getArgument(0);
			long timeStamp = Long.parseLong(val);
			if (timeStamp < System.currentTimeMillis() - 1800000L) {
				expired = true;
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				return;
			}

			val = args.getArgument(1);
			if (!val.endsWith("")) {
				val += "";
			}
			setServerUrl(new URL(val));

			val = args.getArgument(2);
			setAccountName(val);

			val = args.getArgument(3);
			setAccessKey(val);
			valid = true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ e.getMessage());
		}
	}

	public boolean isExpired() {
		return expired;
	}

	public String buildToken() {
		StringBuffer sb = new StringBuffer();
		sb.append("" + System.currentTimeMillis());
		sb.append("").append(
				getServerUrl());
		sb.append("").append(
				getAccountName());
		sb.append("").append(
				getAccessKey());
		try {
			return AesFileCipher.encryptString(sb.toString(),
					"TOKEN_KEY_PLACEHOLDER");
		} catch (VelroniaException e) {
			return "";
		}
	}

	public boolean isValid() {
		return valid;
	}
}
