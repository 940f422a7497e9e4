/*
 * Carries the details of a failed mail send: a severity level from the SL_ constants, a numeric
 * code, and optional server, port and reply text that callers attach through setters after
 * construction. getFailureDescription turns the stored code into readable text by matching it
 * against the EC_ constants and splicing in the exception message, server, port or response. The
 * setters must therefore run before getFailureDescription for the cases that use those fields.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

import unnamed.StringDecoder;

public class JavaMailWrapperSendException extends VelroniaException {
    /**
     * Severity levels. The constructors that take no level store 0, which equals SL_UNKNOWN.
     */
    public final static int SL_UNKNOWN = 0;

    public final static int SL_FATAL = 1;

    public final static int SL_TEMPORARY_ERROR = 2;
    
    /**
     * Error codes that getFailureDescription compares against smtpReturnCode.
     * EC_SERVICE_NOT_AVAILABLE and EC_CONNECTION_NOT_SECURE have no case there, so they fall to
     * the default text.
     */
    public final static int EC_GENERIC_ERROR = 1001;

    public final static int EC_NO_RECIPIENT_SPECIFIED = 1002;

    public final static int EC_NO_MX_RECORD_FOUND = 1003;

    public final static int EC_RECEIVING_SERVER_NOT_RESPONDING = 1004;

    public final static int EC_INVALID_BANNER = 1005;

    public final static int EC_SERVER_LISTENING_BUT_HELO_FAILED = 1006;

    public final static int EC_CAPABILITY_NOT_SUPPORTED = 1007;

    public final static int EC_GREY_LISTED = 1008;

    public final static int EC_SENDER_REJECTED = 1009;

    public final static int EC_RECIPIENT_REJECTED = 1010;

    public final static int EC_DATA_REJECTED = 1011;

    public final static int EC_NETWORK_ERROR = 1012;

    public final static int EC_SERVICE_NOT_AVAILABLE = 1013;

    public final static int EC_CONNECTION_NOT_SECURE = 1014;

    private int severityLevel;

    /**
     * getFailureDescription only recognises the EC_ values, so a raw SMTP reply such as 550 stored
     * here gets the default text.
     */
    private int smtpReturnCode;


    /**
     * No constructor sets server, port or response. They stay null, 0 and null until setServer,
     * setPort and setResponse run.
     */
    private String server;

    private int port;

    private String response;

    public JavaMailWrapperSendException(final int sevLevel, final int smtpReturnCode, final String message) {
        super(message);
        severityLevel = sevLevel;
        this.smtpReturnCode = smtpReturnCode;
    }
    
    /**
     * Stores code 0, which matches no case in getFailureDescription.
     */
    public JavaMailWrapperSendException(final int sevLevel, final String message) {
        super(message);
        severityLevel = sevLevel;
        this.smtpReturnCode = 0;
    }

    /**
     * errorCode goes into the same field as the other constructors' smtpReturnCode, so passing an
     * EC_ value here selects the matching branch of getFailureDescription.
     */
    public JavaMailWrapperSendException(int sevLevel, int errorCode, String description, Throwable throwable) {
        super(description, throwable);
        severityLevel = sevLevel;
        smtpReturnCode = errorCode;
    }

    public JavaMailWrapperSendException(String description, Throwable throwable) {
        super(description, throwable);
        this.severityLevel = 0;
        this.smtpReturnCode = 0;
    }

    public JavaMailWrapperSendException(String description) {
        super(description);
        this.severityLevel = 0;
        this.smtpReturnCode = 0;
    }

    /**
     * Picks text by the stored code. For example, with code EC_INVALID_BANNER, setServer called
     * and setPort(25), the result is decoded fragments around the server name and 25. Unset fields
     * are appended as "null" or 0.
     */
    public String getFailureDescription() {
        switch (smtpReturnCode) {
            case EC_RECEIVING_SERVER_NOT_RESPONDING:
            	// port is appended twice in this message.
            	return StringDecoder.decode("") + server + StringDecoder.decode("") + port + StringDecoder.decode("") + port + StringDecoder.decode("");
                    
            case EC_SERVER_LISTENING_BUT_HELO_FAILED:
                return StringDecoder.decode("") + server + StringDecoder.decode("") + port + StringDecoder.decode("");    

            case EC_INVALID_BANNER:
                return StringDecoder.decode("") + server + StringDecoder.decode("") +
                    port + StringDecoder.decode("");    


            case EC_NO_MX_RECORD_FOUND:
            	// These branches use the constructor's message rather than the attached fields.
            	return new StringBuilder().append(getMessage()).append(StringDecoder.decode("")).toString();        
            	                                                                                                                      
            case EC_GREY_LISTED:
            	return new StringBuilder().append(StringDecoder.decode("")).append(getMessage()).toString();

            case EC_SENDER_REJECTED:
            	return new StringBuilder().append(StringDecoder.decode("")).append(response).append(StringDecoder.decode("")).toString();

            case EC_RECIPIENT_REJECTED:
                return new StringBuilder().append(StringDecoder.decode("")).append(response).toString();
              
            case EC_CAPABILITY_NOT_SUPPORTED:    
            	return new StringBuilder().append(StringDecoder.decode("")).append(response).toString();    

                
            case EC_DATA_REJECTED:
            	return new StringBuilder().append(StringDecoder.decode("")).append(getResponse()).append(StringDecoder.decode("")).toString() ;

            case EC_NO_RECIPIENT_SPECIFIED:
            	return StringDecoder.decode("");

            case EC_GENERIC_ERROR:
                return new StringBuilder().append(StringDecoder.decode("")).append(getMessage()).toString();
            	
            case EC_NETWORK_ERROR:
            	// Returns response unchanged, so the result is null when setResponse was never
            	// called.
            	return response;
            	
            default:
                return StringDecoder.decode("");
        }
    }

	public void setResponse(String response) {
		this.response = response;
	}

    public int getSeverityLevel() {
        return severityLevel;
    }

    public int getSmtpReturnCode() {
        return smtpReturnCode;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getResponse() {
        return response;
    }

    public void setServer(String value) {
        server = value;
    }

    public void setPort(int value) {
        port = value;
    }

}
