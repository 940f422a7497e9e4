/*
 * Holds a subject, level and count. It is built either directly or by decoding a URL-safe
 * encrypted string, whose clear text is handed to TokenHolder with '|'; fields 0 to 3 supply
 * subject, count, level and timestamp. toEncodedToken encrypts and URL-encodes the fields together
 * with a time the caller supplies.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class AccessToken {

  private int count;
  private String subject;
  private int level;
  private boolean enabled;

  public int getCount() {
    return count;
  }

  public int getLevel() {
    return level;
  }

  /**
   * Decoding failures that TGlob or TokenHolder raise as VelroniaException are logged and rethrown
   * as InvalidInputException.
   */
  public AccessToken(final String codes) throws InvalidInputException {
    if (codes == null || codes.isEmpty()) {
      throw new InvalidInputException(StringDecoder.decode(""));
    }

    try {
      String dec = TGlob.decodeUrlSafe(codes);
      String clearTex = TGlob.decryptPasswordV2(dec);
      TokenHolder dl = new TokenHolder(clearTex, '|', true);
      this.subject = dl.getString(0);
      this.count = dl.getInt(1, 0);
      this.level = dl.getInt(2, 0);
      long timeStamp = dl.getLong(3, 10);
      // A positive timestamp earlier than now means the token has expired. Zero or a negative
      // value never expires.
      if (timeStamp > 0 && timeStamp < System.currentTimeMillis()) {
        throw new InvalidInputException(StringDecoder.decode(""));
      }
    } catch (VelroniaException e) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
      throw new InvalidInputException(StringDecoder.decode(""));
    }
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
	}
  
  /**
   * Returns null, after logging, when encryption or encoding throws VelroniaException.
   */
  public String toEncodedToken(long t) {
    String dec = subject + "" + count + "" + level + "" + t;

    try {
      String enc = TGlob.encryptPasswordV2(dec);
      String urlSafe = TGlob.encodeUrlSafe(enc);
      return urlSafe;
    } catch (VelroniaException e) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
    }
    return null;
  }

  public boolean isEnabled() {
		return enabled;
	}
  
  /**
   * Only this constructor sets enabled, to true when level is positive. The decoding constructor
   * leaves it false.
   */
  public AccessToken(String subject, int level, int count) {
    this.level = level;
    this.count = count;
    this.subject = subject;
    setEnabled(level > 0);
  }

	public String getSubject() {
		return subject;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

}
