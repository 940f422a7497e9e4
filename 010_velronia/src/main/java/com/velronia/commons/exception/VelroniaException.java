/*
 * Checked exception that carries an optional numeric error code alongside the message and cause.
 */
package com.velronia.commons.exception;

public class VelroniaException extends java.lang.Exception {

    /**
     * Stays 0 when a constructor without a code argument is used, so getErrorCode then returns 0.
     */
    private int errorCode;
    public static final int BASE_ERROR_CODE = 1000000;

    /**
     * Each code is the base plus a small offset, so SSL_CERT_ERROR is 1000000 + 1 = 1000001 and
     * GENERIC_IO is 1000003.
     */
    public static final  int SSL_CERT_ERROR                     = BASE_ERROR_CODE + 0x0001;
    public static final  int FILE_NOT_FOUND                     = BASE_ERROR_CODE + 0x0002;
    public static final  int GENERIC_IO                         = BASE_ERROR_CODE + 0x0003;
    public static final  int FILE_TRANSFER_COMPLETED_PREMATURELY = BASE_ERROR_CODE + 0x0004;

    public int getErrorCode() {
        return errorCode;
    }
    public VelroniaException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
    public VelroniaException(String message, Throwable cause) {
        super(message, cause);
    }
    public VelroniaException(String message) {
        super(message);
    }
    public VelroniaException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

}
