/*
 * Wraps a socket's input stream so that closing the stream also closes the socket.
 */
package com.velronia.commons.util.net.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class SocketInputStream extends FilterInputStream
{

	private Socket __socket;

	public SocketInputStream(Socket socket, InputStream stream)
	{
		super(stream);
		__socket = socket;
	}
    public void close()
        throws IOException
    {
        super.close();
        // Closing the socket also closes its output stream.
        __socket.close();
    }    
}
