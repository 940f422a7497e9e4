/*
 * Wraps a mail address that InternetAddress accepts and that splits into exactly two tokens on a
 * delimiter; otherwise the constructor throws AddressException. getUserName returns the first
 * part, and getDomainDn passes the second part to toDn.
 */
package com.velronia.commons.ldap;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailAddress {

	private String address;
	private String attrPrefix;
	
	public static void main(String[] args){
		try{
			MailAddress add = new MailAddress( unnamed.G.L( "" ) );
			System.out.println( unnamed.G.L( "" ) + add.getAddress() + unnamed.G.L( "" ) + add.getDomainDn() );
		}catch( AddressException e ){
			System.out.println( e.getMessage() );
		}
	}
	
	public MailAddress( String address ) throws AddressException {
		
		// This throws address exception
		new InternetAddress( address );

		// Check # tokens in address
		StringTokenizer st = new StringTokenizer( address, unnamed.G.L( "" ) );
		if ( st.countTokens() != 2 )
			throw new AddressException();
		
		this.address = address;
		attrPrefix = new String( unnamed.G.L( "" ) );
	}
	
	public String getUserName(){
		return address.split( unnamed.G.L( "" ) )[ 0 ];
	}
	
	public String toDn( String errorAddress ){
		String dn = new String();
		// Each token of the input gets attrPrefix and the tokens are joined with a separator; an
		// input with no tokens yields an empty string.
		for( StringTokenizer st = new StringTokenizer( errorAddress, unnamed.G.L( "" ) ); st.hasMoreTokens(); ){
			if( dn.length() > 0 )dn += unnamed.G.L( "" );
			dn += attrPrefix + st.nextToken();
		}
		return dn;
	}
	
	public String getAddress(){
		return address;
	}

	public String getDomainDn(){
		return toDn( address.split( unnamed.G.L( "" ) )[ 1 ] );
	}

}
