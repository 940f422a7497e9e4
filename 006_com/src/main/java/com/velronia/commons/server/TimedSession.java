/*
 * Answers one request per connection. A handler thread reads a 4-byte header, checks its value,
 * replies with the current time in milliseconds as decimal ASCII and closes the connection.
 * close() starts the thread, and handleSession sets a 2-second read timeout and then runs
 * readLength followed by writeTimestamp. closeSession in the finally block releases the streams
 * and socket whatever the outcome.
 */
package com.velronia.commons.server;

import com.velronia.commons.callback.SocketSession;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TimedSession implements SocketSession
    {
	protected Socket socket;
	protected boolean closed;

	/**
	 * Value read from the 4-byte header
	 */
	protected int length;
	
	/**
	 * Largest header value accepted
	 */
	protected int maxLength = 1;
	
	/**
	 * Address of the connected peer
	 */
	protected InetAddress remoteAddress;
	
    /**
     * Code attached to every VelroniaException thrown by readLength.
     */
    public static final int ERROR_CODE = 1001;

	/**
	* Starts handling the session on a new thread.
	*/
	@Override
    public void close()
		{
		Runnable r = new Runnable()
			{
			@Override
            public void run()
				{
				handleSession();
				}
			};
		new Thread( r ).start();
		}

	public TimedSession(Socket s)
		{
		this.socket = s;
		this.closed = false;
		}

	protected void handleSession()
		{
		BufferedInputStream in;
		BufferedOutputStream out = null;
		
		try
			{
			// The peer address is saved for the timeout log message.
			remoteAddress = ((InetSocketAddress)this.socket.getRemoteSocketAddress()).getAddress();
            // A client that does not send its header within 2000 ms causes a
            // SocketTimeoutException, which is logged at level 20000 rather than as an error.
            this.socket.setSoTimeout( 2000 );
			in = new BufferedInputStream( this.socket.getInputStream() );
			out = new BufferedOutputStream( this.socket.getOutputStream(), 255 );
			}
		catch( IOException ex)
			{
			LoggingFW.log(40000, this, unnamed.I.d("") + ex.getMessage());
			this.closeSession( (BufferedInputStream) null, (OutputStream) null );
			return;
			}

			
		try
			{
			readLength( in );
			writeTimestamp( in, out );
			out.flush();
			closeSession( in, out );
			}
		catch (SocketTimeoutException ex)
			{
			LoggingFW.log(20000, this, unnamed.I.d("")+remoteAddress.getHostAddress());			
			}
		catch (IOException ex)
			{
			LoggingFW.log(40000, this, ex.getMessage(), ex );
			}	
		catch (VelroniaException ex)
			{
			LoggingFW.log(40000, this, ex.getMessage(), ex );			
			}
		finally
			{
			closeSession( in, out );
			}
		}

	/**
	 * The reply has no length prefix or terminator, so the client finds its end when the
	 * connection closes.
	 */
	protected void writeTimestamp(BufferedInputStream in, BufferedOutputStream out) throws IOException
	    {
		String sTimeStamp = System.currentTimeMillis()+"";
	    out.write(sTimeStamp.getBytes());
	    }

	protected void closeSession( BufferedInputStream in, OutputStream out )
		{	
		try
			{
			this.closed = true; 
			if( in != null )
				in.close();
			if( out != null )
				out.close();
			if( this.socket != null )
				{
				this.socket.close();
				this.socket = null;
				}
			}
		catch(Exception ex)
			{
	        this.socket = null;
			}
		}

    /**
     * A single read call must return all four bytes; a short read, or -1 at end of stream, throws
     * with the count. With the default maxLength of 1, only the value 1 passes, while 0, negatives
     * and 2 or more throw.
     */
    protected void readLength(BufferedInputStream in) throws IOException, VelroniaException
    	{
        byte[] b = new byte[4];
        
        int len = in.read(b, 0, 4);
        if( len != 4 )
        	throw new VelroniaException(unnamed.I.d("")+len, ERROR_CODE );

        length = ByteCodec.bytesToInt( b );
        if(  length <= 0 || length > maxLength )
        	throw new VelroniaException(unnamed.I.d("")+ length, ERROR_CODE );
        }
    }
