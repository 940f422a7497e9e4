package com.velronia.commons.util.net.smtp;

import java.io.IOException;

/**
 * This exception class extends IOException
 * 
 */
public final class SMTPConnectionClosedException extends IOException {


	/**
	 * Constructs a new SMTPConnectionClosedException with no detail message
	 */
	public SMTPConnectionClosedException() {
	}

	/**
	 * Constructs a new SMTPConnectionClosedException with specified detail message
	 * 
	 * @param message
	 *            The detailed message
	 */
	public SMTPConnectionClosedException(String message) {
		// The message becomes the IOException detail message returned by getMessage().
		super(message);
	}

}
