package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Represents a simple message from the server.  This response is used to send 
 * both confirmation as well as an erroneous message
 */
public class StatusResponse extends SyncResponse {

    /**
     * Indicates that the processing went without any glitches and the server is 
     * able to send back the requested response to the client. This is very 
     * similar to 200 in HTTP but it is not the same.  
     */
    public static final int OK = 1;

    /** The code used to indicate an error from the server. */
    public static final int ERROR = 3;

    /** Response has not been computed yet, otherwise it can also indicate 
     * successful computation */
    public static final int NONE = 0;

    /** 
     * Indicates that the requested item could not be provided.
     */
    public static final int NOT_FOUND = 2;


    /** It contains the actual message (textual) of what happened on the server */ 
    private String message;

    /** Indicates the status of the response.  It is either OK themed (1), or 
     * some error themed (2 or 3) value. */
    private int status = NONE;

    /**
     * Constructor
     * @param sessionId The id of the session 
     * @param sizeOfBody The size of the body in Bytes 
     */
    public StatusResponse(int sessionId, long sizeOfBody) {
        super(sessionId, sizeOfBody);
    }

    private int parseStatus() {
        if (status >= OK) {
            return status;
        }

        if (message == null || message.length() < 2 || message.charAt(1) != '-') {
            // The second character should be a hyphen
            this.status = OK;
            return this.status;
        }

        try {
            int i;
            if ((i = CommonUtil.parseLeadingInt(message)) == ERROR || i == NOT_FOUND) {
                status = i;
                message = message.substring(2);
            } else {
                status = OK;
            }
        } catch (VelroniaException e) {
            status = OK;
        }

        return status;
    }

    /**
     * @see com.velronia.syncrify.transfer.SyncResponse#writeBody(OutputStream)
     */ 
    @Override
    protected void writeBody(OutputStream out) throws IOException {
        writeString(out, message);
    }

    /**
     * @see com.velronia.syncrify.transfer.SyncResponse#parseBody(String)
     */ 
    @Override
    protected void parseBody(String text) {
    }

    /**
     * @see com.velronia.syncrify.transfer.SyncResponse#readBody(InputStream)
     */ 
    @Override
    protected void readBody(InputStream input) throws VelroniaException, IOException {
        message = readString(input, 1048576);
    }

    /**
     * @see com.velronia.syncrify.transfer.SyncResponse#writeStatus(OutputStream, int, String)
     */ 
    @Override
    public void writeStatus(OutputStream output, int version, String md5) {
        throw new RuntimeException(StringDecoder.xorDecode(""));
    }

    /**
     * Returns the status, parsing it from the message first if needed
     * @return status 
     */ 
    public int getStatus() {
        if (this.status == NONE) {
            return parseStatus();
        } else {
            return status;
        }

    }


    /**
     * @see com.velronia.syncrify.transfer.SyncResponse#getCode()
     */ 
    @Override
    public int getCode() {
        return 1;
    }

    /**
     * Accessor of message
     * @return message 
     */ 
    public String getMessage() {
        if (this.status == NONE) {
            parseStatus();
        }
        return message;
    }

    /**
     * @see com.velronia.syncrify.transfer.SyncResponse#getHeaderText()
     */ 
    @Override
    protected String getHeaderText() {
        return "";
    }

    /**
     * @see com.velronia.syncrify.transfer.SyncResponse#serve(HttpServletRequest, HttpServletResponse, InputStream, OutputStream)
     */ 
    @Override
    public void serve(HttpServletRequest request, HttpServletResponse response, InputStream input, OutputStream output) throws IOException {
    }

    /**
     * Sets a status and a message at the same time and appends them to get the message in
     * the format xY to get the parseStatus() method recognize the appropriate
     * status 
     * @param status Status of type OK, ERROR, or NOT_FOUND
     * @param message Actual message to indicate what happened on the server 
     */ 
    public void setStatusMessage(int status, String message) {
        this.message = status + "" + message; 
    }


}
