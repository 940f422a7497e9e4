/*
 * Holds a named password, sorted by name, and converts it to and from one "name|encryptedPassword"
 * line; serialize and the String constructor both pass 8 to TGlob, so the two round-trip.
 */
package com.velronia.xeams.pdf;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

public class PasswordEntry implements Comparable<PasswordEntry> {
	public String name;
	public String password;		// Stored decrypted; encrypted on serialize
	public boolean valid;
	
	public PasswordEntry(String name, String password) {
		super();
		this.name = name;
		this.password = password;
		this.valid = true;		
	}

	@Override
	public int compareTo(PasswordEntry p2) {
		return this.name.compareTo(p2.name);
	}
	
	/**
	 * A null input, or one that does not split into exactly two tokens, leaves name and password
	 * null and valid false.
	 */
	public PasswordEntry(String raw) {
		super();
		if (raw == null) {
			return;
		}
		TokenHolder dl = new TokenHolder(raw, '|', true);
		if (dl.getCount() == 2) {
			this.name = dl.getToken(0);
			this.password = TGlob.decryptPassword(dl.getToken(1), 8);
			this.valid = true;
		}		
	}
	
	public String serialize () {
		return name + "|" + TGlob.encryptPassword(password, 8);
	}
}
