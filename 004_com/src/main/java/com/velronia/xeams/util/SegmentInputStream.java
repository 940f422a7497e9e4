package com.velronia.xeams.util;

import com.velronia.commons.contract.RestartableInputStream;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import unnamed.StringDecoder;

public class SegmentInputStream extends InputStream implements RestartableInputStream
{
	private long startOffset;
	private static final int BUFFER_SIZE = 4096;
	private RandomAccessFile file;
	private boolean opened;
	private long length;
	private int position;
	private File source;
	
	private byte[] buffer;
	long bufferStart = -1;
	long bufferEnd = -1;
	private int markPosition = -1;
	
    @Override
	public boolean markSupported()
	{
		return true;
	}
	private int byteAt( long position ) throws IOException
	{
		int bc; 
		if( position < bufferStart || position > bufferEnd ){
			long start = (position / BUFFER_SIZE) * BUFFER_SIZE;
			file.seek( start );
			bc = file.read( buffer );
			bufferStart = start;
			bufferEnd = bufferStart + bc -1;
			if( position < bufferStart || position > bufferEnd )
				return -1;
		}
		return buffer[ (int) (position - bufferStart ) ] & 0xFF;
	}
	
	/**
	 * Repositions location of the pointer to the start of the stream 
	 */
	@Override
	public void repositionToStart() 
	{
		this.position = 0;
		bufferStart = -1;
		bufferEnd = -1;
	}
	
	/**
	 * Repositions the location of the pointer from current location to last marked location
	 */
	@Override
	public void reset()
	{
		if( markPosition>=0 ){
			this.position = this.markPosition;
			bufferStart = -1;
			bufferEnd = -1;
		}
	}
	
	/**
	 * Creates a new, input stream bounded by a start offset and a length
	 * @param source The file from which this stream will be created
	 * @param startOffset Start offset, offset begins with 0.
	 * @param length Number of bytes in the segment
	 */
	public SegmentInputStream( File source, long startOffset, long length )
	{
		this.source = source;
		try 
		{
			file = new RandomAccessFile( source, "" ); //$NON-NLS-1$
			file.seek( startOffset );
			opened = true;
		} 
		catch (IOException e) 
		{
			LoggingFW.log( 40000, this, StringDecoder.decode("") + source + StringDecoder.decode("") + e.getMessage() );
			opened = false;
		}
		buffer = new byte[BUFFER_SIZE];
		this.startOffset = startOffset;
		this.length = length;
	}

	/**
	 * Marks this position in the input stream.
	 * 
	 * @param readAheadLimit ignore this parameter.
	 */
	@Override
    public void mark( int readAheadLimit ) 
	{
		markPosition = position;
	}

	/**
	 * Read next byte from the input stream
	 */
	
    @Override
	public int read() throws IOException 
	{
		if( !opened )
			return -1;
		
		if( position >= this.length )
			return -1;
		
		int b;
		try {
			b = byteAt( startOffset + position );
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + source + StringDecoder.decode("") + e.getMessage() );
			throw e;
		}
		position++;
		return b;
	}
	
	/**
	 * Close the stream
	 */
    @Override
	public void close()
	{
		if( !opened )
			return;

		try 
		{
			file.close();
		} 
		catch (IOException e) 
		{
			// Ignore
		}
	}
	
    @Override
	public int available()  
	{
		return (int)(length - position);
	}
}
