package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesEncrypter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * Creates and validates time-limited authentication tokens. This class only
 * provides a way for generating and checking tokens. The regeneration of tokens should be taken care of 
 * by the caller. 
 * <br>
 * Tokens are encrypted with {@link AesEncrypter}, so they can only be checked for validity using this class
 */
public class AuthToken {
	
	/**
	 * Tokens are only valid for 300 seconds (five minutes) by default 
	 */
	private int gracePeriodInSeconds = 300;
	
	/**
	 * Appends a fixed marker to the current time in milliseconds and encrypts both as the token
	 */
	public String createToken() {
		String tokenInClear = System.currentTimeMillis() + "|" + "ABC";
		try {
			return AesEncrypter.encryptPassword(tokenInClear);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to create token for AuthToken. " + e.getMessage());
			return null;
		}		
	}
	
	/**
	 * Tests an encrypted token to see if it is within the grace period
	 */
	public boolean validateToken(String encryptedToken) {
		try {
			String token = AesEncrypter.decryptPassword(encryptedToken);
			TokenHolder tokens = new TokenHolder(token, "|");
			if (tokens.getTokenCount() != 2) {
				return false;
			}
			long creationTime = TGlob.strToLong(tokens.getTokenAt(0), 0);
			if (!tokens.getTokenAt(1).equals("ABC")) {
				return false;
			}
			
			if (Math.abs(System.currentTimeMillis() - creationTime) >= gracePeriodInSeconds * 1000) {
				return false;
			}
			
			return true;
		} catch (VelroniaException e) {
			return false;
		}
	}

	public int getGracePeriodInSeconds() {
		return gracePeriodInSeconds;
	}

	public void setGracePeriodInSeconds(int gracePeriodInSeconds) {
		this.gracePeriodInSeconds = gracePeriodInSeconds;
	}


}
