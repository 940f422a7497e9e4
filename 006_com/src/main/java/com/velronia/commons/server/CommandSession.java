/*
 * Runs a line-based text console over one accepted socket. close() starts a thread that calls
 * handleSession, which opens the socket streams and runs commandLoop. The loop writes a prompt,
 * reads a line and matches it exactly against a chain of commands that report server time and
 * memory, dump threads, send the sendHelp text or exit the JVM. The loop and closeSession share
 * the closed flag and the socket field, and closeSession sets closed to end the loop.
 * transformLine, appendStatus and handleCustomCommand return empty or false here, so the base loop
 * knows only the built-in commands.
 */
package com.velronia.commons.server;

import com.velronia.commons.callback.SocketSession;
import com.velronia.commons.util.DirectoryCleaner;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ThreadDumper;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;

public class CommandSession implements SocketSession   
    {
	protected Socket socket;
	/**
	 * Set once when the class is initialized, so every session reports the same start time in
	 * sendServerTime.
	 */
	public static final long startTime = System.currentTimeMillis();
    protected static final String emptyPrefix = "";
    protected static final String emptySuffix = "";
	/**
	 * Guard for commandLoop: closeSession sets it, and the loop stops at its next check.
	 */
	protected boolean closed;

	/**
	 * A line of five or more characters names one property. For "abcd user.home", substring(4)
	 * gives " user.home" and trim gives "user.home". A shorter line lists every property. Each
	 * entry ends in CRLF, and everything is flushed once at the end.
	 */
	protected void writeProperties(OutputStream out, String line) throws IOException 
		{
		if( line.length() > 4)
			{
			String key = line.substring(4).trim();
			String value = System.getProperty( key ) ;
			if( value == null )
				line = unnamed.I.d("") + key + unnamed.I.d("") + "\r\n";
			else
				line = key + unnamed.I.d("") + value + "\r\n";
			out.write( line.getBytes() );
			}
		else
			{
			String key, value;
			Enumeration<Object> e = System.getProperties().keys(); 
			while( e.hasMoreElements() )
				{
				key = e.nextElement().toString();
				value = System.getProperty( key, unnamed.I.d("") );
				line = key + unnamed.I.d("") + value + "\r\n";
				out.write( line.getBytes() );
				}
			}
		out.flush();
		}

	/**
	 * If either stream cannot be opened, the error is logged and closeSession runs with null
	 * streams, which closes only the socket. Exceptions that escape commandLoop are logged with
	 * their stack trace.
	 */
	protected void handleSession()
		{
		BufferedReader in;
		BufferedOutputStream out;
		try
			{
			in = new BufferedReader( new InputStreamReader( socket.getInputStream() ));
			out = new BufferedOutputStream( socket.getOutputStream(), 255 );
			}
		catch( IOException ex)
			{
			LoggingFW.log(40000, this, unnamed.I.d("") + ex.getMessage());
			this.closeSession( (BufferedReader) null, (OutputStream) null);
			return;
			}

			
		try
			{
			commandLoop( in, out );
			}
		catch (Exception ex)
			{
			LoggingFW.log(40000, this, ex.getMessage(), ex );
			}	
		}


	/**
	* Starts handling the session on a new thread.
	*/
	public void close()
		{
		// The handler thread owns the socket from here on, so the caller, such as the accept loop
		// in SocketServer, returns at once.
		Runnable r = new Runnable()
			{
			public void run()
				{
				handleSession();
				}
			};
		new Thread( r ).start();
		}

	public CommandSession(Socket s)
		{
		this.socket = s;
		this.closed = false;
		}

	/**
	 * Writes the server time, requests three garbage collections, then writes the server time
	 * again, so memory figures from before and after appear together. Write errors are dropped
	 * without logging.
	 */
	protected void reportMemory( OutputStream out )
		{
		String message = unnamed.I.d("");
		String successMessage = unnamed.I.d("");
		try
		 	{
			out.write(message.getBytes());
            sendServerTime( out );
			System.gc();
			System.gc();
			System.gc();
			out.write( successMessage.getBytes() );
		    sendServerTime( out );
			} 
		catch (IOException ex) 
			{
			}
		}

    /**
     * Only clients accepted by NetworkUtils.isLocalAddress that send more than four characters get
     * an answer; the rest get an empty write. The path is the trimmed text after the first four
     * characters. A file gets a header with its absolute path, then one row: modification time
     * padded to 23 columns, size padded to 16, and the name. A directory goes to
     * DirectoryCleaner.listDirectory.
     */
    protected void sendFile( OutputStream out, String line ) throws IOException 
    	{
        String prefix;

        if( !NetworkUtils.isLocalAddress( this.getRemoteAddress() ))
        	{
	        out.write( "".getBytes());
	        out.flush();
        	return;
        	}

        if( line != null && line.length() <= 4 )
        	{
	        out.write( "".getBytes());
	        out.flush();
        	return;
        	}

        File root;
        root = new File( line.substring(4).trim());
        if (root.exists()) 
        	{
            if( root.isFile())
            	{				
                prefix = unnamed.I.d("") +
	                     root.getAbsolutePath() + "\r\n\r\n";
	            out.write( prefix.getBytes() );
                prefix = 	FileUtils.pad( FileUtils.formatDateTime( root.lastModified()), 23, ' ') + unnamed.I.d("") +
                			FileUtils.pad( FileUtils.formatNumber( root.length() ), 16, ' ') + unnamed.I.d("") +
                			root.getName() + "\r\n";
                out.write( prefix.getBytes() );

                StringBuffer error = new StringBuffer();
		        if( !root.canRead() )
	                    prefix += unnamed.I.d("");
                else
                	{
			        if( !canReadFile( root, error ))
	                    prefix += unnamed.I.d("") + error.toString() + "\r\n";
                	}
                out.flush();
                }
            else
            	{
				DirectoryCleaner.listDirectory( root, out );
				}
            }
        else 
	    	{
	        out.write( unnamed.I.d("").getBytes());
	        out.flush();
            }
        }

    /**
     * commandLoop passes the previous line here when a blank line arrives and runs what comes
     * back. Returning "" makes a blank line print the server time.
     */
    protected String transformLine( String s )
    	{
    	return "";
    	}

	/**
	 * Sets closed first, so the loop ends even if a close throws. On any exception the remaining
	 * closes are skipped, but socket is still cleared. A second call skips the socket because it
	 * is null.
	 */
	protected void closeSession( BufferedReader in, OutputStream out )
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

    protected String getRemoteAddress()
    	{
        if( socket == null )
            return null;

        SocketAddress  remote = socket.getRemoteSocketAddress();
        if ( remote == null)
            return null;

        if ( remote instanceof InetSocketAddress )
            {
            InetSocketAddress iaddr =(InetSocketAddress)remote;
            return iaddr.getAddress().getHostAddress();
            }
        else
            {
            return remote.toString();
            }
        }

    /**
     * appendStatus writes its lines before the rest. Write failures are logged rather than thrown,
     * so commandLoop carries on.
     */
    protected void sendHelp(OutputStream out) 
        {
        StringBuffer text = new StringBuffer( 512 );
        String nl = "\r\n";
        appendStatus( text );
        text.append( unnamed.I.d("") + nl);
        text.append( unnamed.I.d("") + nl);
        text.append( unnamed.I.d("") + nl);
        text.append( unnamed.I.d("") + nl);
        text.append( unnamed.I.d("") + nl);
        text.append( unnamed.I.d("") + nl );
        text.append( unnamed.I.d("") + nl );
        text.append( unnamed.I.d("") + nl);
        text.append( unnamed.I.d("") + nl);
        
        try
        	{
        	out.write( text.toString().getBytes() );
	        out.flush();
        	} 
        catch (IOException ex) 
        	{
        	LoggingFW.log(40000, this, unnamed.I.d("") + ex.getMessage());
        	}
        }
    
    /**
     * Writes a thread dump into a new temp file from TempFileManager and sends the client the
     * file's path rather than the dump.
     */
    protected void dumpToTempFile( OutputStream out ) throws IOException 
    	{
		File t = TempFileManager.getInstance().createTempFileWithInfix(unnamed.I.d(""));
		FileOutputStream os = new FileOutputStream( t );
		sendVersion( os );
		os.close();
		out.write((unnamed.I.d("")+t.getAbsolutePath()).getBytes());
		out.flush();
		}

	protected void sendVersion( OutputStream out )  throws IOException 
			{
			String top = ThreadDumper.dumpAllThreads();		// all threads
			out.write( top.getBytes() );
			out.flush();
			}

	/**
	 * Sends the server time once. On each pass it then writes and flushes the prompt and blocks on
	 * readLine. A null line means the peer closed its side. Any IOException, such as the read
	 * timeout that SocketServer sets, closes the session.
	 */
	protected void commandLoop( BufferedReader in, OutputStream out )
		{
		String line;
		String lastLine = "";
		sendServerTime( out );

		try
			{
			while( !this.closed )
				{
				out.write(unnamed.I.d("").getBytes());
				out.flush();
				line = in.readLine();
				if( line == null )
					{
					this.closeSession( in, out );
					return;
					}
			
				// A whitespace-only line becomes "" if the previous line was empty, and otherwise
				// becomes transformLine(lastLine). With the base transformLine both give "", which
				// prints the server time.
				if( line.trim().length() == 0)
					{
					if( lastLine.equals( "" ))
						{
						line = "";
						}
                    else
                    	line = this.transformLine( lastLine );
					}
				lastLine = line;

				if( line.equals( "" ))				
					sendServerTime( out );
				else if( line.equals(unnamed.I.d("")))				
					{
					closeSession( in, out );
					return;
					}
				else if( line.equals( unnamed.I.d("") ))				
					{
					sendVersion(out);							
					return;
                    }
				else if( line.equals( unnamed.I.d("") ))				
					reportMemory( out );
				else if( line.equals( unnamed.I.d("") ))					
					{
					shutdown(out);					
					}
				else if( line.equals( unnamed.I.d("") ))
					sendHelp( out );
				else if( handleCustomCommand( line, in, out ))
					;
				else
					{
					out.write( (line+unnamed.I.d("")).getBytes());
					out.flush();
					}
				};
			}
		catch( IOException ex)
			{
			closeSession( in, out );
			}
		}

	protected void appendStatus(StringBuffer text) 
		{
		// called from sendHelp()
    	}
	/**
	 * Writes all system properties to a file from File.createTempFile, where a null suffix means
	 * ".tmp", and sends the client the path.
	 */
	protected void dumpPropertiesToFile(OutputStream out, String line) throws IOException 
    	{
		String key, value, data;
		Enumeration<Object> e = System.getProperties().keys(); 
		StringBuffer buf = new StringBuffer();
		while( e.hasMoreElements() )
			{
			key = e.nextElement().toString();
			value = System.getProperty( key, unnamed.I.d("") );
			buf.append( key+unnamed.I.d("") +value +"\r\n");
			}
			
		File t = File.createTempFile(unnamed.I.d(""), null);
		data = unnamed.I.d("")+t.getAbsolutePath();
		FileUtils.writeToFile( t, buf.toString() );
		out.write( data.getBytes() );
        out.flush();
		}

	/**
	 * Opens the file and reads one byte to prove it can be read. An empty file passes because read
	 * returns -1 without throwing. On IOException the message plus CRLF is appended to error and
	 * false is returned.
	 */
	protected boolean canReadFile( File f, StringBuffer error ) throws IOException 
    	{
    	boolean success = true;
    	try
    		{
    		FileInputStream in = new FileInputStream( f );
				in.read();
			in.close();
			}
		catch( IOException ioe)
			{
			error.append( ioe.getMessage() + "\r\n");
			success = false;
            }
    	return success;
    	}

	/**
	 * Returning true marks the line as handled and suppresses the echo. It is always false here,
	 * so every unmatched line is echoed back.
	 */
	protected boolean handleCustomCommand( String s, BufferedReader in, OutputStream out ) throws IOException 
		{
		return false;
		}

	/**
	 * Logs the peer address, then ends the whole JVM with status 0, stopping the server and every
	 * other session too.
	 */
	protected void shutdown(OutputStream out) 
		{
		LoggingFW.log(20000, this, unnamed.I.d("") + socket.getRemoteSocketAddress());
        System.exit(0);
		}

    /**
     * Writes five CRLF lines: the current time and the class start time, both via
     * FileUtils.formatDateTime, then used, free and total memory. Sent when the loop starts, on
     * blank lines, and around the collections in reportMemory.
     */
    protected void sendServerTime( OutputStream out ) 
    	{
        StringBuffer text = new StringBuffer( 512 ); 
        String nl = "\r\n";        

		text.append( unnamed.I.d("") +  FileUtils.formatDateTime( System.currentTimeMillis() )).append(nl);
		text.append( unnamed.I.d("") + FileUtils.formatDateTime( CommandSession.startTime )).append(nl);
		text.append( unnamed.I.d("") + FileUtils.getUsedMemory() ).append(nl);
		text.append( unnamed.I.d("") + FileUtils.getFreeMemory() ).append(nl);
		text.append( unnamed.I.d("") + FileUtils.getTotalMemory() ).append(nl);
		
		try
	      	{
			out.write( text.toString().getBytes() );
	        out.flush();
			} 
		catch (IOException ex) 
			{
	        LoggingFW.log(40000, this, unnamed.I.d("") + ex.getMessage());
			}
		}
	}
