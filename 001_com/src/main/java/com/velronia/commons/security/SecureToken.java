/*
 * Holds a token string with its signature, expiry time, count, revision and a |-joined list of
 * parts, which getParts splits back apart; two instances are equal when their token fields match.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.FileUtil;

import java.util.List;

public class SecureToken {
   
  String token;
    
  String signature;
    
  long expiresAt;
  
  int count;
  
  /** Parts joined together by a | */
  String joinedParts;
  
  int revision;
  
  /**
   * Splits joinedParts on the | delimiter into a list.
   */
  List<String> getParts() {
    return FileUtil.splitByDelimiter( joinedParts, "|" );        
  }

  @Override
  public int hashCode() {
    return signature.hashCode();
  }

  @Override
  public String toString() {
    return token.toString();
  }

  @Override
  public boolean equals(Object object) {
    if ( object instanceof SecureToken ) {
      return ( ( SecureToken ) object ).token.equals( token );
    } else {
      return false;
    }
  }

  SecureToken() {
  }

}
