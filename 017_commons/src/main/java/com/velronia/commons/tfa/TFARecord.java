/*
 * Holds one user's two-factor settings (active flag, user ID, method type and method data such as
 * an email address) and turns them into, and back from, one pipe-separated line. deflate and
 * inflate cover only these four fields. The disabled-until time lives only in memory, and a marker
 * file can override it.
 */
package com.velronia.commons.tfa;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

import java.io.File;
import java.io.Serializable;

public class TFARecord implements Serializable {

	private boolean 			active;
	
	/**
	 * Transient and not written by deflate, so it is zero again after a reload.
	 */
	private transient long 		disabledUntil; 
	private String 				userId;
	private String 				tfaData;
	private TFAType 			tfaType = TFAType.tfaEmail;
	
	public enum TFAType {tfaEmail, tfaTotp, tfaSms};
	
	public TFARecord() {}

	/** Initialize a record from a string. The string must be
	 * in the format returned by deflate() method
	 */
	public TFARecord(String stringifedRecord) throws InvalidInputException {
		inflate(stringifedRecord);
	}
	
	public String deflate() {
		// Active flag, user ID, TFA type, TFA data
		return 
			  (active ? "1" : "0") +"|"+ userId +"|"+ tfaType +"|"+ tfaData; 
	}
	
	/**
	 * Only userId counts, and an argument whose userId is null is never equal.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof TFARecord) {
			TFARecord other = (TFARecord)o;
			if (other.userId == null)
				return false;
			return other.userId.equals(this.userId);
		}
		return false;
	}

	/**
	 * While config/disable2FA.txt was modified within the timeout (property 2fa.disable.timeout,
	 * default 5 minutes), this returns modification time plus timeout, so a file touched at T
	 * gives T+300000 ms.
	 */
	public long getDisabledUntil() {
		
		// If there is a file named disable2FA.txt, that means disable this 2FA for some number of minutes
		File dFile = getDisabledFile();
		if (dFile.exists()) {
			int timeout = TGlob.strToInt(System.getProperty("2fa.disable.timeout", "5"), 5);
			if (dFile.lastModified()+60000L*timeout > System.currentTimeMillis()) { 
				return dFile.lastModified()+60000L*timeout;
			}
		}
		
		return disabledUntil;
	}

	private File getDisabledFile() {
		return new File("config", "disable2FA.txt");
	}
	
	public String getTfaData() {
		return tfaData;
	}

	public TFAType getTfaType() {
		return tfaType;
	}
	
	public String getTfaTypeAsString() {
		if (tfaType == TFAType.tfaSms)
			return "sms";
		else if (tfaType == TFAType.tfaTotp)
			return "totp";
		return "email";
	}
	
	public String getUserId() {
		return userId;
	}

	public void inflate(String line) throws InvalidInputException {
		TokenHolder tokens = new TokenHolder(line, "|");
		if (tokens.getTokenCount() < 4) {
			throw new InvalidInputException(line +" does not represent a full record.");
		}
		
		try {
			active	= tokens.getTokenAt(0).equals("1");
			userId 	= tokens.getTokenAt(1);
			// valueOf accepts only an exact enum name, and any failure here is rethrown as
			// InvalidInputException.
			tfaType = TFAType.valueOf(tokens.getTokenAt(2));
			tfaData = tokens.getTokenAt(3);
		} catch (Throwable t) {
			throw new InvalidInputException(t.getMessage());
		}
		
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setDisabledUntil(long disabledUntil) {
		this.disabledUntil = disabledUntil;
	}
	
	public void setTfaData(String tfaData) {
		this.tfaData = tfaData;
	}

	public void setTfaType(TFAType tfaType) {
		this.tfaType = tfaType;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
