package com.velronia.commons.security;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class TimedToken {
	private int timeoutSeconds = 5 * 60; // Defaults to 5 minutes
	
	/**
	 * Overrides the default TTL
	 * @param seconds
	 */
	public void setTimeoutSeconds(int seconds) {
		timeoutSeconds = seconds;
	}
	
	/**
	 * Returns true if the token decrypts to a known marker and has not expired
	 * @param token
	 * @return
	 */
	public boolean isValid(String token) {
		try {
			token = FileCipher.decryptToken(token);
			Tokenizer tz = new Tokenizer(token, "");
			if(tz.countTokens() != 2) {
				return false;
			}
			long requestTime = CommonUtil.parseLongOr(tz.getToken(0), 0);
			if(tz.getToken(1).equals(StringDecoder.decode(""))) {
				if(Math.abs(System.currentTimeMillis() - requestTime) >= timeoutSeconds * 1000) {
					return false;
				}
				return true;
			}
			return false;
		} catch (VelroniaException e1) {
			return false;
		}
	}
	
	/**
	 * Creates an encrypted token holding the current time
	 * @return
	 */
	public String generate() {
		String s = System.currentTimeMillis() + "" + StringDecoder.decode("");
		try {
			return FileCipher.encryptToken(s);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Returns the declared timeout in seconds
	 * @return
	 */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}
}
