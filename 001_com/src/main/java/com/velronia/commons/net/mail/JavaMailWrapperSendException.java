/*
 * Carries a mail-send failure with two classifiers: a severity level from the SL_ constants and a
 * code, stored in smtpReturnCode, that is matched against the EC_ constants. The constructors fix
 * the severity and the code. The server, port and SMTP response are filled in afterwards through
 * setters. getFailureDescription then builds readable text by switching on the code and splicing
 * in those later-set fields together with the exception message.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

public class JavaMailWrapperSendException
    extends VelroniaException
{
    /**
     * The EC_ codes run from 1001 to 1014 and are matched in getFailureDescription.
     * EC_SERVICE_NOT_AVAILABLE and EC_CONNECTION_NOT_SECURE have no case there and fall to the
     * default text.
     */
    public static final int EC_GENERIC_ERROR = 1001;

    public static final int EC_NO_RECIPIENT_SPECIFIED = 1002;

    public static final int EC_NO_MX_RECORD_FOUND = 1003;

    public static final int EC_RECEIVING_SERVER_NOT_RESPONDING = 1004;

    public static final int EC_INVALID_BANNER = 1005;

    public static final int EC_SERVER_LISTENING_BUT_HELO_FAILED = 1006;

    public static final int EC_CAPABILITY_NOT_SUPPORTED = 1007;

    public static final int EC_GREY_LISTED = 1008;

    public static final int EC_SENDER_REJECTED = 1009;

    public static final int EC_RECIPIENT_REJECTED = 1010;

    public static final int EC_DATA_REJECTED = 1011;

    public static final int EC_NETWORK_ERROR = 1012;

    public static final int EC_SERVICE_NOT_AVAILABLE = 1013;
    
    public static final int EC_CONNECTION_NOT_SECURE = 1014;

    /**
     * Defaults to SL_UNKNOWN in the constructors that take no severity.
     */
    private int severityLevel;
    public static final int SL_UNKNOWN = 0;
    public static final int SL_FATAL = 1;
    public static final int SL_TEMPORARY_ERROR = 2;

    // The smtp server and port
    private String server;
    private int port;

    public String getServer()
    {
        return server;
    }

    /**
     * A code of 0 matches no EC_ constant, so exceptions built here always get the default text
     * from getFailureDescription.
     */
    public JavaMailWrapperSendException(String msg)
    {
        super(msg);
        severityLevel = SL_UNKNOWN;
        smtpReturnCode = 0;
    }

    public JavaMailWrapperSendException(int severityLevel, String msg)
    {
        super(msg);
        this.severityLevel = severityLevel;
        smtpReturnCode = 0;
    }

    public String getResponse()
    {
        return response;
    }

    public JavaMailWrapperSendException(String msg, Throwable t)
    {
        super(msg, t);
        severityLevel = SL_UNKNOWN;
        smtpReturnCode = 0;
    }

    /**
     * The fields are read at call time, so setServer, setPort and setResponse must run first for
     * their values to appear; unset ones print as null or 0. For example, code 1005 with a server
     * and port set splices both between fixed texts, while code 1008 appends the exception message
     * instead.
     */
    public String getFailureDescription()
    {
        switch (smtpReturnCode)
        {
            case EC_NO_RECIPIENT_SPECIFIED:
                return unnamed.I.C("");

            case EC_RECEIVING_SERVER_NOT_RESPONDING:
                return unnamed.I.C("") + server + unnamed.I.C("") + port + unnamed.I.C("") + port + unnamed.I.C("");

            case EC_NO_MX_RECORD_FOUND:
                return getMessage()
                    + unnamed.I.C("");

            case EC_INVALID_BANNER:
                return unnamed.I.C("") + server + unnamed.I.C("") + port + unnamed.I.C("");

            case EC_SERVER_LISTENING_BUT_HELO_FAILED:
                return unnamed.I.C("") + server + unnamed.I.C("") + port + unnamed.I.C("");

            case EC_CAPABILITY_NOT_SUPPORTED:
                return unnamed.I.C("") + response;

            case EC_GREY_LISTED:
                return unnamed.I.C("") + getMessage();

            case EC_DATA_REJECTED:
                return unnamed.I.C("") + getResponse() + unnamed.I.C("");

            case EC_SENDER_REJECTED:
                return unnamed.I.C("") + response
                    + unnamed.I.C("");

            case EC_RECIPIENT_REJECTED:
                return unnamed.I.C("") + response;

            case EC_GENERIC_ERROR:
                return unnamed.I.C("") + getMessage();

            // Returns the stored response by itself, which is null if setResponse was never
            // called.
            case EC_NETWORK_ERROR:
                return response;

            default:
                return unnamed.I.C("");
        }
    }

    /**
     * Only the constructors that take a code can lead to a description other than the default.
     */
    public JavaMailWrapperSendException(int severityLevel, int code, String msg)
    {
        super(msg);
        this.severityLevel = severityLevel;
        this.smtpReturnCode = code;
    }

    public int getPort()
    {
        return port;
    }

    public void setResponse(String response)
    {
        this.response = response;
    }

    public int getSmtpReturnCode()
    {
        return smtpReturnCode;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setServer(String server)
    {
        this.server = server;
    }

    private String response;

    public int getSeverityLevel()
    {
        return severityLevel;
    }

    private int smtpReturnCode;

    /**
     * Same as the three-argument form, but it also keeps the cause for getCause.
     */
    public JavaMailWrapperSendException(int severity, int code, String msg, Throwable t)
    {
        super(msg, t);
        severityLevel = severity;
        smtpReturnCode = code;
    }
}
