/*
 * Parses one delimited license string into string fields read through getters. The constructor
 * parses once, and all fields stay empty for null, blank or short input.
 */
package com.velronia.wefmanager.auth;

import static unnamed.StringCipher.decode;

import com.velronia.util.Tokenizer;

public class LicenseInfo {
	private String type = "";
	private String owner = "";
	private String expiry = "";		// Expiry date
	private String seats = "";		// Number of seats.
	private String key = "";		// Key
	private String signature = "";	// The signature
	private String edition = "";	// Edition
	

	public LicenseInfo(String xstr){
		parse(xstr);
	}
	public String getType() {
		return type;
	}

	public String getOwner() {
		return owner;
	}

	public String getExpiry() {
		return expiry;
	}

	public String getSeats() {
		return seats;
	}

	public String getKey() {
		return key;
	}
	
	public String getEdition() {
		return edition;
	}

	private void parse(String xstr){
		if( xstr == null || xstr.trim().length() == 0 ){
			return ;
		}
		
		Tokenizer tok = new Tokenizer(xstr, decode(""));
		// With fewer than eight tokens nothing is assigned, so no field is ever partly filled.
		if( tok.countTokens() < 8 ){
			return;
		}
		
		edition = tok.getToken(0);
		type = tok.getToken(1);
		owner = tok.getToken(3);
		expiry = tok.getToken(4);
		seats = tok.getToken(5);
		key = tok.getToken(6);
		// The signature comes from getRemainingDataAfter(6), not from one token.
		signature = tok.getRemainingDataAfter(6);
	}
	public String getSignature() {
		return signature;
	}
}
