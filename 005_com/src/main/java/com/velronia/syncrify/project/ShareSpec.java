/*
 * Describes one project share for a login: its name, readonly and encrypted flags, and a secret. A
 * share is built either from values or by parsing a pipe-delimited line, and serialize writes the
 * fields out in the same order the parser reads them.
 */
package com.velronia.syncrify.project;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.Base64FileUtil;

import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

public class ShareSpec {

	protected boolean readonly;
	protected String name;
	protected boolean valid;
	protected boolean encrypted;
	protected String secret;

	public ShareSpec(String name, boolean readonly, boolean encrypted, String secret) {
		this.name = name;
		this.readonly = readonly;
		this.encrypted = encrypted;
		this.secret = secret;
		
		valid = true;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public ShareSpec(String line) {
		TokenHolder da = new TokenHolder(line, '|', true);
		// With fewer than two tokens, valid stays false and every field keeps its default.
		if ( da.getTokenCount() >= 2 ) {
			name = da.getTokenAt(0);
			readonly = da.getTokenAt(1).equals(StringDecoder.xorDecode("")) ;
			valid = true;
		}
		// The encrypted flag and secret are read only when at least four tokens are present; the
		// secret token is Base64 text decoded as UTF-8.
		if ( da.getTokenCount() >= 4 ) {
			encrypted = da.getTokenAt(2).equals(StringDecoder.xorDecode("")) ;
			try {
				secret = new String(Base64FileUtil.decodeBase64(da.getTokenAt(3).toCharArray()), "UTF-8") ;
			}catch (UnsupportedEncodingException e) {
				secret = "CHANGE_ME_SECRET" ;
			} 
		}
	}
	public String serialize() {
		return new StringBuilder()
		.append(name)
		.append("")
		.append(readonly)
		.append("")
		.append(encrypted)
		.append("")
		.append(secret)
		.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public boolean isValid() {
		return valid;
	}	

}
