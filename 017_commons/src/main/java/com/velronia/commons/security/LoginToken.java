/*
 * Holds a user's uid, level, role and authenticated flag, and converts them to and from an
 * encrypted, URL-safe string. stringify joins the fields with '|', encrypts the result and
 * URL-encodes it. The string constructor undoes those steps with TGlob, splits the text and
 * refuses expired tokens.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

public class LoginToken {

    private boolean authenticated;
    private int level;
    private int role;
    private String uid;
    
    /**
     * Initialize a new token 
     * @param inpToken
     * @throws InvalidInputException
     */
    public LoginToken( String inpToken) throws InvalidInputException {
        
        // Null and empty input are rejected before any decoding is tried.
        if( inpToken == null || inpToken.isEmpty()) {
            throw new InvalidInputException("Authentication token is missing");
        }
        
        try {
            inpToken = TGlob.decodeUrlSafe(inpToken);    
            inpToken = TGlob.decryptPasswordV2(inpToken);
            
            TokenHolder tokens = new TokenHolder( inpToken, '|', true);
            // Fields are read in the order stringify writes them: uid, level, role, expiration.
            uid = tokens.getTokenAt(0);
            level = tokens.getTokenAtAsInt(1, 0);
            role = tokens.getTokenAtAsInt(2, 0);
            
            long expiration = tokens.getTokenAtAsLong(3, 10);
            // An expiration of 0 or less skips the check. Otherwise a token whose millisecond
            // timestamp lies before now is refused, e.g. 1000 against a current time of 5000.
            if( expiration > 0 ) {
                long now = System.currentTimeMillis();
                if( expiration    < now  ) {
                    throw new InvalidInputException("Authentication token expired");
                }
            }
            
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, "Unable to decrypt auth-token: " + e.getMessage());
            // Decryption failures are logged and rethrown as InvalidInputException, without the
            // original exception as cause.
            throw new InvalidInputException("Authentication token is invalid");
        }
    }

    public LoginToken( String anUid, int aRole, int aLevel) {
        this.role = aRole;
        this.level = aLevel;
        this.uid = anUid;
        // Only a positive role counts as authenticated; a role of 0 or below leaves the flag
        // false.
        this.setAuthenticated(aRole > 0);
    }
     
    public int getLevel() {
        return level;
    }

    public int getRole() {
        return role;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
    
    public String stringify( long expirationMillis) {
        // Builds uid|level|role|expiration, e.g. uid "u7", level 2, role 3 and expiry 5000 give
        // "u7|2|3|5000". It then encrypts and URL-encodes that text, and returns null if TGlob
        // throws.
        String data = this.uid + "|" + this.level + "|" + this.role + "|" + expirationMillis;
        try {
            data = TGlob.encryptPasswordV2( data);
            data = TGlob.encodeUrlSafe( data);
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, "Unable to encrypt password: " + e.getMessage(), e);
            data = null;
        }
        return data;
    }
}
