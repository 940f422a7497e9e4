package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

import unnamed.StringDecoder;

public class JavaMailWrapperSendException extends VelroniaException {

    /**
* Severity level : SL_UNKNOWN
* */
    public static final int SL_UNKNOWN = 0;

    /**
* Severity level : SL_FATAL
* */
    public static final int SL_FATAL = 1;

    /**
* Severity level : SL_TEMPORARY_ERROR
* */
    public static final int SL_TEMPORARY_ERROR = 2;

    /**
* Error Code : EC_GENERIC_ERROR
*/
    public static final int EC_GENERIC_ERROR = 1001;

    /**
* Error Code : EC_NO_RECIPIENT_SPECIFIED
* Returns when the message had no recipient specified.
*/
    public static final int EC_NO_RECIPIENT_SPECIFIED = 1002;

    /**
* Error Code : EC_NO_MX_RECORD_FOUND
* Returns when no MX record has been found for the recipient's domain.
*/
    public static final int EC_NO_MX_RECORD_FOUND = 1003;

    /**
* Error Code : EC_RECEIVING_SERVER_NOT_RESPONDING
* Returns when the Receiving server is not responding at the time of
* connection attempt.
*/
    public static final int EC_RECEIVING_SERVER_NOT_RESPONDING = 1004;

    /**
* Error Code : EC_INVALID_BANNER
* Returns when the client connects but the server sends an invalid banner.
*/
    public static final int EC_INVALID_BANNER = 1005;

    /**
* Error Code : EC_SERVER_LISTENING_BUT_HELO_FAILED
* Returns when the client connects but the HELO command fails.
*/
    public static final int EC_SERVER_LISTENING_BUT_HELO_FAILED = 1006;

    /**
* Error Code : EC_CAPABILITY_NOT_SUPPORTED
* Returns when the required capability is not supported by the Receiving
* server.
*/
    public static final int EC_CAPABILITY_NOT_SUPPORTED = 1007;

    /**
* Error Code : EC_GREY_LISTED
* Returns when the Receiving Server temporarily rejects the recipient.
*/
    public static final int EC_GREY_LISTED = 1008;

    /**
* Error Code : EC_SENDER_REJECTED
* Returns when the Receiving Server rejects the sender.
*/
    public static final int EC_SENDER_REJECTED = 1009;

    /**
* Error Code : EC_RECIPIENT_REJECTED
* Returns when the Receiving Server rejects the recipient.
*/
    public static final int EC_RECIPIENT_REJECTED = 1010;

    /**
* Error Code : EC_DATA_REJECTED
* Returns when the complete data transmission was rejected by the receiving
* server.
*/
    public static final int EC_DATA_REJECTED = 1011;

    /**
* Error Code : EC_NETWORK_ERROR
* Returns whenever a network error was observed.
*/
    public static final int EC_NETWORK_ERROR = 1012;

    /**
* Error Code : EC_SERVICE_NOT_AVAILABLE
* Returns when the service is not available.
*/
    public static final int EC_SERVICE_NOT_AVAILABLE = 1013;

    /**
* Error Code : EC_CONNECTION_NOT_SECURE
* Returns when the client was not able to start TLS over the existing
* connection.
*/
    public static final int EC_CONNECTION_NOT_SECURE = 1014;

    private int severityLevel = JavaMailWrapperSendException.SL_UNKNOWN;

    /**
* Response received from the server
* */
    private String response = null;

    private String server;
    private int port;
    private int smtpReturnCode;

    /**
* Returns a more descriptive explanation of why the error occurred.
* */
    public String getFailureDescription () {
        switch (smtpReturnCode) {
            case 1001:
                return new StringBuilder (StringDecoder.xorDecode ("")).append (getMessage()).toString();
            case 1002:
                return StringDecoder.xorDecode ("");
            case 1003:
                return new StringBuilder (String.valueOf (getMessage())).append (StringDecoder.xorDecode ("")).toString();
            case 1004:
                return new StringBuilder (StringDecoder.xorDecode ("")).append (server).append (StringDecoder.xorDecode ("")).append (port).append (StringDecoder.xorDecode ("")).append (port).append (StringDecoder.xorDecode ("")).toString();
            case 1005:
                return new StringBuilder (StringDecoder.xorDecode ("")).append (server).append (StringDecoder.xorDecode ("")).append (port).append (StringDecoder.xorDecode ("")).toString();
            case 1006:
                return new StringBuilder (StringDecoder.xorDecode ("")).append (server).append (StringDecoder.xorDecode ("")).append (port).append (StringDecoder.xorDecode ("")).toString();
            case 1007:
                return new StringBuilder (StringDecoder.xorDecode ("")).append (response).toString();
            case 1008:
                return new StringBuilder (StringDecoder.xorDecode ("")).append (getMessage()).toString();
            case 1009:
                return new StringBuilder (StringDecoder.xorDecode ("")).append (response).append (StringDecoder.xorDecode ("")).toString();
            case 1010:
                return new StringBuilder (StringDecoder.xorDecode ("")).append (response).toString();
            case 1011:
                return new StringBuilder (StringDecoder.xorDecode ("")).append (getResponse()).append (StringDecoder.xorDecode ("")).toString();
            case 1012:
                return response;
            default:
                return StringDecoder.xorDecode ("");
        }
    }

    /**
* @param port The port to set.
*/
    public void setPort (int port) {
        this.port = port;
    }

    /**
* Sets the server name.
*
* @param server Mail server sending the message
*/
    public void setServer (String server) {
        this.server = server;
    }

    /**
* @return Returns the server.
*/
    public String getServer () {
        return server;
    }

    /**
* Sets the response.
*
* @param response response
*/
    public void setResponse (String response) {
        this.response = response;
    }

    /**
* @return Returns the response.
*/
    public String getResponse () {
        return response;
    }

    /**
* Retrieves the SMTP return code for this SMTP session
*
* @return The SMTP return code for this SMTP session
*/
    public int getSmtpReturnCode () {
        return smtpReturnCode;
    }

    /**
* @return Returns the port.
*/
    public int getPort () {
        return port;
    }

    /**
* Retrieves the severity level of the error
*/
    public int getSeverityLevel () {
        return severityLevel;
    }

    /**
* Constructor for <code>JavaMailWrapperSendException</code>.
*
* @param severityLevel Indicates the severity of the error
* @param smtpReturnCode SMTP return code
* @param message Message
*/
    public JavaMailWrapperSendException (int severityLevel, int smtpReturnCode, String message) {
        super (message);
        this.severityLevel = severityLevel;
        this.smtpReturnCode = smtpReturnCode;
    }

    /**
* Constructor for <code>JavaMailWrapperSendException</code>.
*
* @param severityLevel Indicates the severity of the error
* @param message Message
*/
    public JavaMailWrapperSendException (int severityLevel, String message) {
        super (message);
        this.severityLevel = severityLevel;

        // Set a consistent SMTP return code so we can have a default fail message
        this.smtpReturnCode = JavaMailWrapperSendException.SL_UNKNOWN;
    }

    /**
* Constructor for <code>JavaMailWrapperSendException</code>.
*
* @param severityLevel Indicates the severity of the error
* @param smtpReturnCode SMTP return code
* @param msg Message
* @param e Throwable
*/
    public JavaMailWrapperSendException (int severityLevel, int smtpReturnCode, String msg, Throwable e) {
        super (msg, e);
        this.severityLevel = severityLevel;
        this.smtpReturnCode = smtpReturnCode;
    }

    /**
* Constructor for <code>JavaMailWrapperSendException</code>.
*/
    public JavaMailWrapperSendException (String msg) {
        super (msg);
    }

    /**
* Constructor for <code>JavaMailWrapperSendException</code>.
*
* @param msg Message
* @param e Exception
*/
    public JavaMailWrapperSendException (String msg, Throwable e) {
        super (msg, e);
    }
}
