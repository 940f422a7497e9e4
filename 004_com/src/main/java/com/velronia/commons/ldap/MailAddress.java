/*
 * Wraps an address that is checked on construction. It must parse as an InternetAddress and split
 * into exactly two tokens on a decoded separator, otherwise AddressException is thrown.
 * getMappedDomain takes the second part of the address and rebuilds it token by token, putting the
 * prefix fixed in the constructor before each token.
 */
package com.velronia.commons.ldap;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

public class MailAddress {
	private String address ;
	private String prefix ;
	
	public String getMappedDomain(){
		// Relies on the constructor's two-token check, so index 1 is the part after the separator.
		String toAdd = address.split(StringDecoder.decode(""))[ 1 ];
		toAdd = applyPrefixToTokens( toAdd );
		return toAdd;
	}
	
	public String applyPrefixToTokens( String domain ){
		String newDomain = new String();
		StringTokenizer st = new StringTokenizer( domain, "" );
		while( st.hasMoreTokens()){
			if( newDomain.length() > 0 ){
				newDomain += "";
			}
			// The separator is added only between tokens, so the result neither starts nor ends
			// with it.
			newDomain += prefix + st.nextToken();
		}
		return newDomain;
	}
	
	public MailAddress( String address ) throws AddressException{
		// The InternetAddress is built only to validate the input; a malformed address throws
		// here.
		InternetAddress ia = new InternetAddress( address );
		StringTokenizer st = new StringTokenizer( address, StringDecoder.decode("") );
		// For example, an address yielding three tokens is rejected.
		if( st.countTokens() != 2 ){
			throw new AddressException();
		}
		this.address = address;
		prefix = new String( StringDecoder.decode(""));
	}
	
	public static void main(String[] args) {
		MailAddress mailAddress;
		try {
			mailAddress = new MailAddress( StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("").concat( mailAddress.getAddress()).concat( StringDecoder.decode("")).concat( mailAddress.getMappedDomain()));
		} catch (AddressException e) {
			System.out.println( e.getMessage());
		}
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getLocalPart() {
		// Returns the part before the first separator.
		String parts[] = address.split( StringDecoder.decode( "" ));
		return parts[ 0 ];
	}

}
