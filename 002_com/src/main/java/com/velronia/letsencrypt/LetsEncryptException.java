/*
 * Exception for certificate operations that carries an integer error code alongside its message
 * and hands both to ErrorCodeException.
 */
package com.velronia.letsencrypt;

import com.velronia.crypto.ErrorCodeException;

public class LetsEncryptException extends ErrorCodeException {
    
    /**
     * Codes run from 100 to 113 without gaps; LetsEncryptManager throws CODE_STORE when saving
     * properties fails and CODE_REQUEST when obtaining a certificate fails.
     */
    public static final int CODE_GENERAL=100;
    public static final int CODE_FILE_MISSING=101;
    public static final int CODE_BAD_OUTPUT=102;
    public static final int CODE_NO_OPENSSL=103;
    public static final int CODE_TIMEOUT=104;
    public static final int CODE_RENEW=105;
    public static final int CODE_DOMAIN=106;
    public static final int CODE_WRITE=107;
    public static final int CODE_READ=108;
    public static final int CODE_LOG=109;
    public static final int CODE_OPTIONS=110;
    public static final int CODE_SAVE=111;
    public static final int CODE_STORE=112;
    public static final int CODE_REQUEST=113;
    
    public LetsEncryptException(String msg, int code)  {
        super(msg, code);
    }

    /**
     * The Throwable is passed on to the superclass together with the message and code.
     */
    public LetsEncryptException(String msg, int code, Throwable errorCode) {
        super( msg, code, errorCode);
    }
}
