package com.velronia.commons.util.net.smtp;

import java.io.IOException;

/**
 * Signals a timeout while reading data from the SMTP server.
 */

public class SMTPDataReadTimeout extends IOException {

    /**
     * Creates the exception with no message and no cause.
     */
    public SMTPDataReadTimeout() {
    }

    public SMTPDataReadTimeout(final String message, final Throwable cause) {
        super(message, cause);
    }

}
