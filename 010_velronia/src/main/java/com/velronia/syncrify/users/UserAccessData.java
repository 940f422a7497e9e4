/*
 * Turns a stored per-user string into a last-access time and a long of bit flags, and back again;
 * toString joins the two values with "|".
 */
package com.velronia.syncrify.users;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class UserAccessData {
	
	long lastAccess;
	long flags;				// a long value represents bits within binary form
	
	UserAccessData (String encodedFlags) {

		// A null or blank string leaves both fields at zero.
		if (encodedFlags == null) {
			return;
		}
		if (encodedFlags.trim ().length () == 0) {
			return;
		}
		
		String tokens[] = encodedFlags.split (StringDecoder.decode (""));
		if (tokens == null) {
			return;
		}
		
		this.lastAccess = FileUtil.parseLongOrDefault (tokens[0], 1);
		// A string with only one token, such as a bare timestamp, keeps the flags at zero.
		if (tokens.length >= 2) {
			this.flags = FileUtil.parseLongOrDefault (tokens [1], 0);
		}
	}

	@Override
	public String toString () {
		
		return new StringBuilder ().append (this.lastAccess)
				.append ("|")
				.append (this.flags).toString ();
	}
}
