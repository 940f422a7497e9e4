/*
 * Holds a key with a use limit and a use count, and turns it into an opaque string and back.
 * toToken joins key, limit, count and an expiry, then passes the text through FileUtils encryption
 * and then encoding. The String constructor decodes, decrypts and splits on '|', rejecting a token
 * whose expiry lies in the past.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

public class ExpiringToken {

	private int count;
	private boolean active;
	private int limit;

	public String getKey() {
		return key;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isActive() {
		return active;
	}

	public int getLimit() {
		return limit;
	}

	public int getCount() {
		return count;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ExpiringToken(String key, int count, int limit) {
		this.count = count;
		this.limit = limit;
		this.key = key;
		// Active is derived only here, from the starting count: count 0 gives an inactive token,
		// and later setCount calls do not change it.
		this.setActive(count > 0);
	}

	public void setCount(int count2) {
		this.count = count2;
	}

	/**
	 * Returns null, after logging, when encryption or encoding throws.
	 */
	public String toToken(long expiry) {
		String s = key + "" + this.limit + "" + count + "" + expiry;
		try {
			String s1 = FileUtils.encryptText(s);
			return FileUtils.encodeText(s1);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage(), e);
		}
		return null;
	}

	private String key;

	public ExpiringToken(String tokenString) throws InvalidInputException {
		if (tokenString == null || tokenString.isEmpty()) {
			throw new InvalidInputException(unnamed.I.d(""));
		}
		try {

			tokenString = FileUtils.decodeText(tokenString);
			tokenString = FileUtils.decryptText(tokenString);
			// Fields are read by position: 0 key, 1 limit, 2 count, 3 expiry.
			Tokenizer tokenizer = new Tokenizer(tokenString, '|', true);
			key = tokenizer.getString(0);
			limit = tokenizer.getInt(1, 0);
			count = tokenizer.getInt(2, 0);
			long expiry = tokenizer.getLong(3, 10);
			// An expiry of zero or less never expires, while one a second before now is rejected.
			// This constructor never sets active, so a parsed token reports inactive until
			// setActive is called.
			if (expiry > 0 && expiry < System.currentTimeMillis()) {
				throw new InvalidInputException(unnamed.I.d(""));
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
			throw new InvalidInputException(unnamed.I.d(""));
		}
	}

}
