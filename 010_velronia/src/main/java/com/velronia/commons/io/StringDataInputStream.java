package com.velronia.commons.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.Msg;

public class StringDataInputStream extends DataInputStream
{
	public StringDataInputStream( InputStream in)
	{
		super( in);
	}

	/**
	 * Reads a length-prefixed UTF-8 string. Lengths above 5 MB are rejected.
	 */
	public String readString() throws IOException
	{
		int len;
		if (( len = readInt()) > 5242880L)
		{
			throw new IOException( Msg.getMsg("") + len) ;
		}
		byte inBuffer[] = new byte[ len ];
		readFully( inBuffer, 0, len );
		return new String( inBuffer, "UTF-8" );
	}

}		// End class
