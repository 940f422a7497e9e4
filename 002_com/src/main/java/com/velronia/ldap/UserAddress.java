package com.velronia.ldap;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Holds a validated address and splits it into its user name and domain.
 * The domain tokens can be rebuilt with a prefix before every token.
 */

public class UserAddress {

  private String prefix;
  private String address;
  
  public UserAddress(String s) throws AddressException{
    // parsing checks the address syntax
    new InternetAddress (s);
    StringTokenizer st = new StringTokenizer (s, unnamed.b.g(""));
    if (st.countTokens() != 2) {
      throw new AddressException();
    }
    this.address = s;
    this.prefix = new String (unnamed.b.g(""));
  }

  public String getAddress() {
    return this.address;
  }

  public String getUsername() {
    return this.address.split( unnamed.b.g("") )[0];
  }

  public String getDomain() {
    return joinTokens(address.split( unnamed.b.g("") )[1]);
  }

  public static void main (String argc[]) {
    try {
      UserAddress userAddress = new UserAddress (unnamed.b.g(""));
      System.out.println (unnamed.b.g("") + userAddress.getAddress() + unnamed.b.g("") + userAddress.getDomain());
    } catch (AddressException ex) {
      System.out.println (ex.getMessage() );
    }

  }

  /**
   * Adds the prefix before every token of the given string and joins the tokens again.
   * 
   * @param s the tokens to prefix
   * @return the prefixed tokens
   */
  public String joinTokens(String s) {
  	StringTokenizer st = new StringTokenizer (s, unnamed.b.g(""));
  	String out = new String ();
  	while ( st.hasMoreTokens()) {
      if ( out.length() > 0 )
  		  out += unnamed.b.g("");	
      out += prefix + st.nextToken();
  	}
  	return out;
  }


}
