package com.velronia.syncrify.project;

import com.velronia.commons.util.DelimitedFields;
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
		DelimitedFields da = new DelimitedFields(line, '|', true);
		if ( da.fieldCount() >= 2 ) {
			name = da.field(0);
			readonly = da.field(1).equals(StringDecoder.xorDecode("")) ;
			valid = true;
		}
		if ( da.fieldCount() >= 4 ) {
			encrypted = da.field(2).equals(StringDecoder.xorDecode("")) ;
			try {
				secret = new String(Base64FileUtil.decodeBase64(da.field(3).toCharArray()), "UTF-8") ;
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
