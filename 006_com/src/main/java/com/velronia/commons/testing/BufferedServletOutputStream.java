/*
 * Collects everything written to this servlet stream in an in-memory byte buffer, so a test can
 * read it back with toByteArray.
 */
package com.velronia.commons.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class BufferedServletOutputStream extends ServletOutputStream {

	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	public void write(int value) throws IOException {
		buffer.write(value);		
	}

	public void write(byte[] bytes, int offset, int length) {
		buffer.write(bytes, offset, length);		
	}

	public void write(byte[] bytes) throws IOException {
		buffer.write(bytes);		
	}
	@Override
	public void close() throws IOException {
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the written
		// bytes after close.
		buffer.close();
	}

	public byte[] toByteArray() {
		return buffer.toByteArray();
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setWriteListener(WriteListener listener) {
	}
}
