/*
 * Issues encrypted tokens that carry their creation time and accepts them back only within a
 * timeout, which is five minutes unless setTimeout changes it.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class TokenManager {

    private int timeout;    // Seconds
    
    public TokenManager() {
        
        timeout = 5 * 60; // Seconds
    }
    
    public String generateToken() {
        
        // The token is the current milliseconds followed by a fixed decoded suffix, and null comes
        // back when encryption fails.
        String token = System.currentTimeMillis() + "" + StringDecoder.decode( "" );
        try {
            return  AesFileCipher.encryptStringWithSuffix(token);
        }
        catch ( VelroniaException e ) {
            LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getMessage() );
            return null;
        }
    }
    
    public void setTimeout( int seconds ) {
        
        timeout = seconds;
    }
    
    public int getTimeout() {
        
        return timeout;
    }
    
    public boolean validateToken( String token ) {
        
        try {
            
            // Decrypt
            String decoded = AesFileCipher.decryptCompactString(token);
            
            // Parse and make sure there are exactly two parts
            TokenHolder args = new TokenHolder( decoded, "" );
            // Input that does not split into exactly two parts is rejected, as is input that fails
            // to decrypt and raises VelroniaException.
            if ( args.getTokenCount() != 2 ) {
                return false;
            }
            
            // Check the second part and the timestamp
            long saved = FileUtil.parseLong( args.getToken( 0 ), 0 );
            // With the default of 300 s the limit is 300000 ms: a token 299 s old passes and one
            // 300 s old fails, and abs treats future stamps the same way. An unparsable time reads
            // as 0 and fails, and the int product timeout * 1000 holds only up to 2147483 seconds.
            if ( ! args.getToken( 1 ).equals( StringDecoder.decode( "" ) ) ||
                    Math.abs( System.currentTimeMillis() - saved ) >= ( timeout * 1000 )) {
                return false;
            }
            
            return true;
            
        } catch (VelroniaException e1) {
            return false;
        }
    }
}
