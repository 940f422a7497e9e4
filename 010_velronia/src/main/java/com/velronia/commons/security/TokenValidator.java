/*
 * Issues and checks short-lived tokens: the current time plus a fixed marker, encrypted with
 * AesFileCipher.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class TokenValidator {
  private int timeoutSeconds = 300;

  public void setTimeoutSeconds(int timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
  }
  

  public boolean isValidToken (String token) {
    try {
      // A token that fails to decrypt throws VelroniaException and is treated as invalid.
      token = AesFileCipher.decryptCompactString( token );
      
      CommandLine cmd = new CommandLine( token, "" );
      // A valid token has exactly two parts: a millisecond timestamp and the fixed marker.
      if( cmd.getTokenCount() == 2 ) {
        long timestamp = FileUtil.parseLong(cmd.getToken(0), 0);
        if( cmd.getToken(1).equals(StringDecoder.decode("")) ){
          // Age is taken as an absolute value, so clock skew either way is accepted; with the
          // default of 300, timestamps within 300000 ms of now pass.
          if( Math.abs(System.currentTimeMillis() - timestamp) < timeoutSeconds * 1000){
            return true;
          }
        }
      }
      
      return false;
    }
    catch( VelroniaException e ) {
      return false;
    }
  }
  
  /**
   * Returns null if encryption fails, after logging the error.
   */
  public String generateToken() {
    String token = System.currentTimeMillis() + "" + StringDecoder.decode("");
    try {
      return AesFileCipher.encryptStringWithSuffix(token);
    }
    catch( VelroniaException e ) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
      return null;
    }
  }

  public int getTimeoutSeconds() {
    return timeoutSeconds;
  }
}
