package com.velronia.commons.util.net;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
* The FingerClient class implements the client side of the
* Finger protocol.
* It is a lightweight protocol used to display information about either logged
* in users on a remote system, or about a particular user on a system.  The usual
* output information includes a user name, their real name, terminal name and
* possibly their idle time, their login time, their office location & phone number.
* The format of the output lacks any standards, being highly installation dependent.
* <p>
* The low-level remote output operations of the FingerClient are performed
* by the superclass @see SocketClient .
***/

public class FingerClient extends SocketClient {


	/**
	 * The default finger port, 79.
	 */
	public static final int DEFAULT_PORT = 79;

	/**
	 * buffer for reading server responses.
	 */
	private transient char[] buffer;

	/**
	 * buffer for sending out the initial command.
	 */
	private transient StringBuffer commandBuffer;
	
	private static final String NO_PREFIX = "";
	
	/**
	 * Creates a client with a read buffer of default size on the default finger port.
	 */
	public FingerClient() {
		commandBuffer = new StringBuffer(64);
		buffer = new char[1024];
		setDefaultPort(79);
	}

	/**
	 * Sends a query with an empty user name and returns the server's reply.
	 * If verbose is true then longer format is used, otherwise the shorter format.
	 */
	public String readResponse(boolean verbose) throws IOException {
		return query(verbose, NO_PREFIX);
	}

	
	public String query(boolean verbose, String user) throws IOException
    {
        int i = verbose ? 1 : 0;
        StringBuffer stringbuffer = new StringBuffer(buffer.length);
        
        BufferedReader bufferedreader = new BufferedReader(
                new InputStreamReader(openStream(i != 0, user)));
        
        while((i = bufferedreader.read(buffer, 0, buffer.length)) > 0) 
        {
            stringbuffer.append(buffer, 0, i);
        }
        
        bufferedreader.close();
        return stringbuffer.toString();
    }
	

	
	/**
	 * If verbose is true then a longer format is used, otherwise the shorter
	 * format.
	 *
	 * Sends the query command to the finger server.
	 *
	 */
	 public InputStream openStream(boolean verbose, String userQuery)
	            throws IOException
	    {
	        commandBuffer.setLength(0);
	        if(verbose)
	        {
	            commandBuffer.append(NO_PREFIX);
	        }
	        commandBuffer.append(userQuery);
	        commandBuffer.append(SocketClient.CRLF);
	        
	        DataOutputStream dataoutputstream = 
	                new DataOutputStream(new BufferedOutputStream(output, 1024));
	        dataoutputstream.writeBytes(commandBuffer.toString());
	        dataoutputstream.flush();
	        return input;
	    }
	 

	public InputStream openStream(boolean verbose) throws IOException {
		return openStream(verbose, NO_PREFIX);
	}
}
