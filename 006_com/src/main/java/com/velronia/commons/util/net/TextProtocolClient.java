package com.velronia.commons.util.net;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextProtocolClient extends SocketClient {

    private transient StringBuffer  commandBuffer = new StringBuffer( 64 );

	private static final String BLANK_PREFIX = ""; 
	
    /**
     * The default finger port.
     */
    public static final int FINGER_PORT = 79;

    private transient char[] readBuffer = new char[1024];

    /**
     * Sends the given command, followed by CRLF, to the server.
     *
     * @param command The command to send.
     * @param dow If true, prepend a prefix in front of the typed command.
     * @return The client's input stream.
     * @exception IOException  If an I/O error occurs sending the command.
     */
    public InputStream sendCommand( boolean dow, String command ) throws IOException {
        commandBuffer.setLength( 0 );
        if( dow ) 
            commandBuffer.append( BLANK_PREFIX );
        commandBuffer.append( command );
        commandBuffer.append("\r\n" ); // CRLF line terminator
        DataOutputStream d = new DataOutputStream( new BufferedOutputStream( _output_, 1024 ) );
        d.writeBytes( commandBuffer.toString() );
        d.flush();
        return _input_;
    }


    /**
     * Fetches the information requested from the server.
     *
     * @param dow If true, prepend a prefix in front of the typed command.
     * @param command the name to finger.
     * @return The information requested from the server.
     */
    public String readResponse( boolean dow, String command ) throws IOException {
        int ret;
        ret = dow ? 1 : 0;
        StringBuffer result;
        result = new StringBuffer( readBuffer.length ); 
        BufferedReader reader = new BufferedReader( new InputStreamReader( sendCommand( ret != 0, command ) ) );
        while ( ( ret = reader.read( readBuffer, 0, readBuffer.length ) ) > 0 )
            result.append( readBuffer, 0, ret );
        reader.close();
        return result.toString();
    }

    
    /**
     * Fetches the information requested from the server.
     *
     * @param dow If true, prepend a prefix in front of the typed command.
     * @return The information requested from the server.
     */
    public String readAll( boolean dow ) throws IOException {
        return readResponse( dow, "" );
    }

    public InputStream openStream( boolean dow )  throws IOException {
        return sendCommand( dow, "" );
    }    
    
    
    /**
     * The default TextProtocolClient constructor.  Initializes the
     * default port to FINGER_PORT.
     */
    public TextProtocolClient() {
        setDefaultPort(FINGER_PORT);
    }



}
