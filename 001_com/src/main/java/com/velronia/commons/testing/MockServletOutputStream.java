/*
 * Collects every written byte in a ByteArrayOutputStream so that getContent can return a copy of
 * the whole body; isReady reports true and listeners are ignored.
 */
package com.velronia.commons.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class MockServletOutputStream extends ServletOutputStream
{

	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	

	@Override
	public void write(byte[] b) throws IOException {
		
		buffer.write(b);
	}

	@Override
	public void write(int arg0) throws IOException {

		buffer.write(arg0);
	}
	
	public byte[] getContent()
	{
		return buffer.toByteArray();
	}
	
	@Override
	public void close() throws IOException {

		// Closing a ByteArrayOutputStream has no effect, so the content stays readable after
		// close.
		buffer.close();
	}
	
	@Override
	public void write( byte[] b, int off, int len ) { 
		buffer.write( b, off, len ); 
	}


    public boolean isReady() {
        return true;
    }

    public void setWriteListener(WriteListener writeListener) {
    }

}
