package com.velronia.commons.util.net.smtp;

public class SmtpResult {
	
	
	/**
	 * Contains the message.
	 */
	public String message;

	/**
	 * Stores the exception that was generated.
	 */
	public Exception cause;

	public final static byte KIND_1 = 1;

	public final static byte KIND_2 = 2;

	public final static byte KIND_3 = 3;

	public final static byte KIND_4 = 4;

	public final static byte KIND_5 = 5;

	public final static byte KIND_6 = 6;

	/**
	 * Stores the type of the problem.
	 */
	public byte type;

	/**
	 * Any auxiliary information about the connection (such as the
	 * certificates that could be gathered.)
	 */
	private CertificateInfo state;
	
	public void setState(CertificateInfo state) {
		this.state = state;
	}

	public CertificateInfo getState() {
		return state;
	}	
	
	/**
	 * Default constructor.
	 */
	public SmtpResult () {}

	/**
	 * Constructs the object with both the parameters.
	 * 
	 * @param type
	 * @param message
	 */
	public SmtpResult(byte type, String message) {
		this.message = message;
		this.type = type;
	}
}
