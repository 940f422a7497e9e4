/*
 * Holds one temporary-address entry tied to a foreign address, with creation and expiry times in
 * milliseconds and a whitelist flag. The foreign address may be empty, a specific address, a
 * domain pattern, or one of the FIRST_EMAIL and FIRST_DOMAIN placeholders. isMatchingSenderFound
 * replaces a placeholder with the first sender seen and persists it through the given store.
 * Sender matching treats an empty address as matching everything, while recipient matching treats
 * it as matching nothing.
 */
package com.velronia.xeams.transformers;

import com.velronia.commons.net.mail.EmailAddressUtil;

import java.util.List;

import unnamed.StringDecoder;

public class ForeignAddressEntry {
	protected long expirationDate;
    protected long creationDate = System.currentTimeMillis();
	protected String foreignAddress;
	protected boolean whiteListed;

	public final static String FIRST_EMAIL = "FIRST_EMAIL";
	public final static String FIRST_DOMAIN = "FIRST_DOMAIN";
	protected String tempAddress;

	/**
	 * The entry is expired once the expiry time lies strictly before now. The default
	 * expirationDate of 0 counts as expired from the start.
	 */
	public boolean isExpired() {
		if (expirationDate < System.currentTimeMillis()) 
			return true;
		return false;
		
	}

	public String getTransformHeader() {
		return new StringBuilder(StringDecoder.decode("")).append(creationDate).toString();
	}

	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setTempAddress(String tempAddress) {
		this.tempAddress = tempAddress;
	}

	/**
	 * A placeholder is resolved on the first call, and store.save() persists the new value.
	 * FIRST_DOMAIN becomes the prefix plus the sender's domain, and FIRST_EMAIL becomes the sender
	 * itself. The comparison then runs on the resolved value, so the sender that resolves a
	 * placeholder always matches.
	 */
	public boolean isMatchingSenderFound(String sender, TempEmailHolderStore store) {
		if (isForeignAddressMissing()) {
			return true; // If sender address is not specified, match every single message
		}
		
		// Resolve foreign address if needed
		if (foreignAddress.equals(FIRST_DOMAIN)) {
			foreignAddress = new StringBuilder(StringDecoder.decode("")).append(EmailAddressUtil.getDomain(sender)).toString();
			store.save();
		}
		if (foreignAddress.equals(FIRST_EMAIL)) {
			foreignAddress = sender;
			store.save();
		}

		if (foreignAddress.startsWith(StringDecoder.decode(""))) {
			String d = new StringBuilder(StringDecoder.decode("")).append(EmailAddressUtil.getDomain(sender)).toString();
			if (d.equalsIgnoreCase(foreignAddress)) {
				return true;
			}
		} else if (sender.equalsIgnoreCase(foreignAddress)) {
			return true;
		}
		
		
		return false;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public String getForeignAddress() {
		return foreignAddress;
	}


	public boolean isWhiteListed() {
		return whiteListed;
	}


	public void setForeignAddress(String foreignAddress) {
		this.foreignAddress = foreignAddress;
	}


	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public boolean isForeignAddressMissing() {
		if (foreignAddress==null || foreignAddress.trim().length()==0) 
			return true;
		else 
			return false;
	}


	public String getTempAddress() {
		return tempAddress;
	}

	public void setWhiteListed(boolean whiteListed) {
		this.whiteListed = whiteListed;
	}


	/**
	 * Returns true at the first matching recipient. A domain-style address is compared with each
	 * recipient's prefixed domain; otherwise the full addresses are compared case-insensitively.
	 * Placeholders are not resolved here, so one is compared as literal text.
	 */
	public boolean isMatchingRecipientFound(List<String> recipients) {
		if (isForeignAddressMissing()) {
			return false;
		}
		for (String recipient : recipients) {
			if (foreignAddress.startsWith(StringDecoder.decode(""))) {
				String d = new StringBuilder(StringDecoder.decode("")).append(EmailAddressUtil.getDomain(recipient)).toString();
				if (d.equalsIgnoreCase(foreignAddress)) {
					return true;
				}
			} else if (recipient.equalsIgnoreCase(foreignAddress)) {
				return true;
			}
		}
		return false;
	}

}
