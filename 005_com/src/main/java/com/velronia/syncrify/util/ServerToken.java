/*
 * Decodes a token string into user name, host, token and status code. parseToken Base64-decodes
 * the input as UTF-8 text, decrypts it with AesFileCipher under a fixed key, and splits the result
 * on "|" into exactly four parts. The remaining flags, counters and timestamp are plain properties
 * that parseToken never touches, so callers set them separately.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

public class ServerToken {
    private String userName;
    private int    limit;
    private long   timestamp;
    private String token;
    private String host;
    private boolean active;
    private int      statusCode;
    private boolean  enabled;
    private boolean  verified;
    private boolean  locked;
    private boolean  paused;
    private boolean  ready;
    private int      retries;


    public ServerToken() {
        super();
    }


    /**
     * Parts are read in the order status code, user name, host, token. For example,
     * "3|user|host|tok" yields status code 3, and a non-numeric first part is converted with 0
     * passed as the fallback.
     */
    public boolean parseToken(String tokenString)  {
        try {
            String decoded = new String(Base64FileUtil.decodeBase64(tokenString.toCharArray()), "UTF-8");
            String decrypted = AesFileCipher.decryptString(decoded, "PLACEHOLDER_KEY_");
            TokenHolder df = new TokenHolder(decrypted, "|");
            // A wrong part count returns false without changing any field, so values from an
            // earlier successful parse remain.
            if (df.getTokenCount() != 4) return false;
            statusCode = CommonUtil.toInt(df.getTokenAt(0), 0);
            userName   = df.getTokenAt(1);
            host       = df.getTokenAt(2);
            token      = df.getTokenAt(3);
            return true;
        }catch (Throwable t) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + tokenString);
            statusCode = -1;
            userName = "";
            this.token = "";
            host = "";
            return false;
        }
    }


    /**
     * Null until parseToken has run, and empty after a parse that threw.
     */
    public String getUserName() {
        return userName;
    }
    public int getLimit() {
        return limit;
    }
    public void setLimit(int limit) {
        this.limit = limit;
    }
    public String getToken() {
        return token;
    }
    public boolean getActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public int getStatusCode() {
        return statusCode;
    }

    public boolean getEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public String getHost() {
        return host;
    }
    public boolean getVerified() {
        return verified;
    }
    public void setVerified(boolean verified) {
        this.verified = verified;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public boolean getLocked() {
        return locked;
    }
    public void setLocked(boolean locked) {
        this.locked = locked;
    }


 
    public boolean getPaused() {
        return paused;
    }
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean getReady() {
        return ready;
    }
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getRetries() {
        return retries;
    }
    public void setRetries(int retries) {
        this.retries = retries;
    }
}
