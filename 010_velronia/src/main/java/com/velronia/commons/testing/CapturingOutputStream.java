/*
 * Captures everything written to a servlet output stream in an in-memory byte buffer, so tests can
 * read it back. getContent returns a copy of the bytes written so far. Closing the underlying
 * ByteArrayOutputStream has no effect, so the content stays readable after close.
 */
package com.velronia.commons.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class CapturingOutputStream extends ServletOutputStream {
    ByteArrayOutputStream buff = new ByteArrayOutputStream();

    public void write(int b) throws IOException {
        buff.write(b);
    }

    public void write(byte[] b, int offset, int length) {
        buff.write(b, offset, length);
    }

    public void write(byte[] b) 
    throws IOException {
        buff.write(b);
    }

    public byte[] getContent(){
        return buff.toByteArray();
    }

	@Override
	public void close() throws IOException {
		buff.close();
		
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		
	}
}
