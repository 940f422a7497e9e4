package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

import unnamed.StringDecoder;

/**
 * A special instance of {@link VelroniaException}, which typically bubbles up errors occurred during sending of an SMTP message.
 */
public class JavaMailWrapperSendException extends VelroniaException {
   
	// Add more error codes as need arises
	public final static int EC_GENERIC_ERROR 								= 1001;
	public final static int EC_NO_RECIPIENT_SPECIFIED 					= 1002;
	public final static int EC_NO_MX_RECORD_FOUND        				= 1003;
	public final static int EC_RECEIVING_SERVER_NOT_RESPONDING 		   = 1004;
	public final static int EC_INVALID_BANNER								= 1005;
	public final static int EC_SERVER_LISTENING_BUT_HELO_FAILED 		= 1006;
	public final static int EC_CAPABILITY_NOT_SUPPORTED   				= 1007;
	public final static int EC_GREY_LISTED                           	= 1008;
	public final static int EC_SENDER_REJECTED 								= 1009;
	public final static int EC_RECIPIENT_REJECTED   					   = 1010;
	public final static int EC_DATA_REJECTED   								= 1011;
	public final static int EC_NETWORK_ERROR                            = 1012;
	public final static int EC_SERVICE_NOT_AVAILABLE                    = 1013;
	public final static int EC_CONNECTION_NOT_SECURE						= 1014;

	public final static int SL_FATAL = 1;
	public final static int SL_TEMPORARY_ERROR = 2;
	public final static int SL_UNKNOWN = 0;

	private int smtpReturnCode;
	private int severityLevel;
	private String response;
	private String server;
	private int port;

	/**
	 * Constructs a new instance of this exception with the specified message
	 * @param Pmessage The message specific to this exception
	 */
	public JavaMailWrapperSendException(String Pmessage) { 
		super(Pmessage); 
		this.severityLevel = this.SL_UNKNOWN;
		this.smtpReturnCode = 0;
	}

	/** Constructs a new instance of this exception with the specified severity level, error code and the specified message.
	 * @param Psl The severity level of the exception
	 * @param Psmc the SMTP error code that was encountered
	 * @param Pmessage The message specific to this exception
	 */
	public JavaMailWrapperSendException(int Psl, int Psmc, String Pmessage) {
		super(Pmessage);
		this.severityLevel = Psl;
		this.smtpReturnCode = Psmc;
	}

	/** Constructs a new instance of this exception with the specified severity level and the specified message. 
	 * @param Psl Severity level of the exception
	 * @param Pmessage The message specific to this exception
	 */
	public JavaMailWrapperSendException(int Psl, String Pmessage) {
		super(Pmessage);
		this.severityLevel = Psl;
		this.smtpReturnCode = 0;
	}
	
	/** Constructs a new instance of this exception with the specified message and cause
	 * @param Pmessage The message specific to this exception
	 */
	public JavaMailWrapperSendException(String Pmessage, Throwable Pcause) {
		super(Pmessage, Pcause);
		this.severityLevel = this.SL_UNKNOWN;
		this.smtpReturnCode = 0;
	}	
	
	/** Constructs a new instance of this exception with the error code, severity level, and the specified message and cause
	 * @param Psl Severity level of the exception
	 * @param Psmc the SMTP error code that was encountered
	 * @param Pmessage The message specific to this exception
	 * @param Pcause The original exception that triggered this exception
	 */
	public JavaMailWrapperSendException(int Psl, int Psmc, String Pmessage, Throwable Pcause) {		
		super(Pmessage, Pcause);
		this.severityLevel = Psl;
		this.smtpReturnCode = Psmc;
	}

	/**
	 * Returns the severity level set for this exception.
	 * @return The severity level of the exception. This will be set to one of the constants defined in {@link JavaMailWrapperSendException}. If this exception was constructed using
	 * a constructor that does not set the severity level, then {@link JavaMailWrapperSendException#SL_UNKNOWN} will be returned.
	 */
	public int getSeverityLevel() { return this.severityLevel; }
	
	/**
	 * Retrieves the SMTP return code. This value may be set to a value that correlates to SMTP return codes.
	 * @return The SMTP return code specified it this {@link JavaMailWrapperSendException} was created. If no SMTP error code was set for this exception, then 0 will be returned.
	 */
	public int getSmtpReturnCode() { return this.smtpReturnCode; }
	
	public void setResponse(String Presponse) { this.response = Presponse; }
	
	public void setServer(String Pserver) { this.server = Pserver; }
	
	public void setPort(int Pport) { this.port = Pport; }
	
	public String getResponse() { return this.response; }
	
	public String getServer() { return this.server; }
	
	public int getPort() { return this.port; }
	
	/**
	 * Retrieves a mode detailed description of the error message that triggered this exception
	 * @return A detailed description of the error encountered
	 */
	public String getFailureDescription() {
		String retVal = null;
		switch(this.smtpReturnCode) {
			case EC_GENERIC_ERROR:
				retVal = StringDecoder.decode("") + this.getMessage();
				break;
			case EC_NO_RECIPIENT_SPECIFIED:
				retVal = StringDecoder.decode("");
				break;
			case EC_NO_MX_RECORD_FOUND:
				retVal = this.getMessage() + StringDecoder.decode("");
				break;
			case EC_RECEIVING_SERVER_NOT_RESPONDING:
				retVal = StringDecoder.decode("") + this.server + "" + this.port + StringDecoder.decode("") + this.port + StringDecoder.decode("");
				break;
			case EC_INVALID_BANNER:
				retVal = StringDecoder.decode("") + this.server + "" + this.port + StringDecoder.decode("");
				break;
			case EC_SERVER_LISTENING_BUT_HELO_FAILED:
				retVal = StringDecoder.decode("") + this.server + "" + this.port + StringDecoder.decode("");
				break;
			case EC_CAPABILITY_NOT_SUPPORTED:
				retVal = StringDecoder.decode("") + this.response;
				break;
			case EC_GREY_LISTED:
				retVal = StringDecoder.decode("") + this.getMessage();
				break;
			case EC_SENDER_REJECTED:
				retVal = StringDecoder.decode("") + this.response + StringDecoder.decode("");
				break;
			case EC_RECIPIENT_REJECTED:
				retVal = StringDecoder.decode("") + this.response;
				break;
			case EC_DATA_REJECTED:		
				retVal = StringDecoder.decode("") + this.getResponse() + StringDecoder.decode("");
				break;
			case EC_NETWORK_ERROR:
				retVal = this.response;
				break;
			default:
				retVal = StringDecoder.decode("");
		}
		
		return retVal;
	}
}
