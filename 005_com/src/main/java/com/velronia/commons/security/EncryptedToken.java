package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * Builds and parses encrypted tokens carrying a payload, a counter, a level
 * and an optional expiration time.
 */
public class EncryptedToken {
	private String payload;
	private int counter;
	private int level;
	private boolean active;
	

    /**
     * Creates a new instance
     * @param payload The data to be encrypted and decrypted
     * @param level The level; the token is active if it is greater than zero
     * @param counter The counter
     */
	public EncryptedToken(String payload, int level, int counter) {
		super();
		this.level=level;
		this.counter = counter;
		this.payload = payload;
		setActive(level>0);
	}

	/**
	 * Creates an encrypted token from its string form. Throws an exception if expired / token 
	 * is null, or if unable to decrypt etc.
	 * @param token The token to decrypt
	 * @throws InvalidInputException
	 */
	public EncryptedToken(String token) throws InvalidInputException {
		if (token==null || token.isEmpty()) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}
		
		try {
			token = CommonUtil.decode(token);
			token = CommonUtil.decrypt(token);
			
			DelimitedString braked = new DelimitedString(token, '|', true);
			
			payload = braked.getToken(0);
			counter = braked.getInt(1, 0);
			level = braked.getInt(2,0);

			long expires = braked.getLong(3, 10);
			if (expires>0 && expires < System.currentTimeMillis()) {
				throw new InvalidInputException(StringDecoder.xorDecode(""));
			}
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}
	}

	/**
	 * Builds an encrypted access token
	 * @param ttl The expiration time in milliseconds since the epoch; zero or less for none
	 * @return String The token
	 */
	public String buildToken(long ttl) {
		String referenceToken = payload + "" + counter + "" + level + "" + ttl;
		try {
			referenceToken = CommonUtil.encrypt(referenceToken);
			referenceToken = CommonUtil.encode(referenceToken);
			return referenceToken;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString(), e);
		}
		return null;
	}

	/**
	 * Sets the counter
	 * @param counter The counter
	 */
	public void setCounter(int counter) {
		this.counter = counter;
    }

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public int getCounter() {
		return counter;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
