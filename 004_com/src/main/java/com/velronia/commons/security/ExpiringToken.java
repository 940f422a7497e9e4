/*
 * Issues and checks time-limited tokens. generateToken joins the current milliseconds with a fixed
 * marker and passes the text to AesFileCipher, returning null if that throws. isValid reverses
 * this with decryptCompactString and TokenHolder, and accepts only two parts whose second equals
 * the marker. timeoutSeconds is read at check time, so changing it affects tokens already issued.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class ExpiringToken {

	private int timeoutSeconds = 5 * 60 ;
	
	public void setTimeoutSeconds(int value) {
		this.timeoutSeconds = value;
	}
	
	public int getTimeoutSeconds() {
		return this.timeoutSeconds;
	}
	
	/**
	 * 
	 * @return null on error
	 */
	public String generateToken() {
		
		String unencoded = System.currentTimeMillis() + "" + StringDecoder.decode("");
		try {
			return AesFileCipher.encryptStringWithSuffix(unencoded);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			
			return null;
		}
		
	}
	
	public boolean isValid(String token) {
		
		try {
			token = AesFileCipher.decryptCompactString(token);
		} catch (VelroniaException e) {
			return false;
		}
		
		TokenHolder items = new TokenHolder(token, "");
		
		/* The token must consist of exactly two parts: a timestamp and a marker */
		if (items.size() != 2) {
			return false;
		}
		
		// An unparsable timestamp becomes 0, far before now, so such a token fails the age check
		// below.
		long time = TGlob.strToLong(items.get(0), 0);
		String userType = items.get(1);
		
		if (!userType.equals(StringDecoder.decode(""))) {
			return false;
		}
		
		long currentTimeMillis = System.currentTimeMillis();
		// The absolute difference also accepts timestamps ahead of the local clock by less than
		// the timeout.
		long delta = Math.abs(currentTimeMillis - time);
		
		if (delta < timeoutSeconds * 1000) {
			return true;
		}
		
		return false;
	}
}
