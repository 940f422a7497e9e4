/*
 * Makes and checks short-lived tokens: generateToken encrypts the current time in milliseconds
 * with fixed text, and validateToken decrypts, splits and accepts the token only within
 * maxAgeSeconds of now.
 */
package com.velronia.auth;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

public class ExpiringToken {
	
	private int maxAgeSeconds = 300;
	public void setMaxAgeSeconds(int seconds) {
		this.maxAgeSeconds = seconds; 
	}

	public String generateToken() {
		String in = System.currentTimeMillis() + StringDecoder.decode("")+StringDecoder.decode("");
		try {
			return FileEncryptor.encryptWithSuffix(in);
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this,StringDecoder.decode("")+e.getMessage());
		}
		return null;
	};
	
	public int getMaxAgeSeconds() {
		return maxAgeSeconds;
	}
	
	// Decrypt and compare time and secret
	public boolean validateToken(String token) {
		try {
			String tok = FileEncryptor.decryptSuffixed(token);
			Tokenizer tk = new Tokenizer(tok, StringDecoder.decode(""));
			if (tk.countTokens() != 2) {
				return false;
			}
			long timevalue = FileUtils.parseLong(tk.getToken(0), 0);
			String expectedSecret = tk.getToken(1);
			// Math.abs rejects future-dated and old tokens alike; with the default 300 seconds a
			// gap of 300000 ms or more fails, and an unparseable time parses to 0 and so fails.
			if(!expectedSecret.equals(StringDecoder.decode("")) || (Math.abs(System.currentTimeMillis() - timevalue) >= (maxAgeSeconds*1000))) {
				return false;
			}
		} catch (ErrorCodeException e1) {
			return false;
		}
		return true;
	}
}
