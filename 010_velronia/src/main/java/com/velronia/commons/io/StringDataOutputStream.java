package com.velronia.commons.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class StringDataOutputStream extends DataOutputStream
{
	/**
	 * Writes string to the output stream, prefixed with its length in bytes.
	 * UTF-8 is used, falling back to the platform encoding.
	 */
	public void writeString( String value) throws IOException
	{
		byte outBuffer[] = null;

		try
		{
			outBuffer = value.getBytes( "UTF-8");
		}
		catch ( UnsupportedEncodingException e)
		{
			outBuffer = value.getBytes();
		}
		writeInt( outBuffer.length);
		write( outBuffer );
	}

	public StringDataOutputStream(OutputStream out) {
		super(out);
	}


}		// End class
