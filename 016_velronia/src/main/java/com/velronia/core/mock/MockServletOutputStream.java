/*
 * Collects every byte written to it in an in-memory ByteArrayOutputStream, and each of the three
 * write overloads passes its data straight to that buffer. getContent returns the bytes written so
 * far.
 */
package com.velronia.core.mock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class MockServletOutputStream extends ServletOutputStream {

	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b, int off, int len) {
		baos.write(b, off, len);
	}

	public byte[] getContent() {
		// toByteArray builds a new array on each call, so later writes never change an array that
		// was already returned.
		return baos.toByteArray();
	}

	@Override
	public boolean isReady() {
		return false;
	}


	/* (non-Javadoc)
	 * @see javax.servlet.ServletOutputStream#setWriteListener(javax.servlet.WriteListener)
	 */
	@Override
	public void setWriteListener(WriteListener arg0) {

	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// Closing a ByteArrayOutputStream has no effect, so writes after close still land and
		// getContent keeps working.
		baos.close();
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public void write(byte[] b) throws IOException {
		baos.write(b);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) throws IOException {
		baos.write(b);
	}

}
