/*
 * Collects everything written to the servlet stream in memory so that tests can read it back
 * through getContent.
 */
package com.velronia.commons.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class MockServletOutputStream extends ServletOutputStream {
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	@Override
	public void write(byte[] b) throws IOException {
		buffer.write(b);
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		buffer.write(b);
	}
	
	public byte[] getContent() {
		// toByteArray returns a copy, so later writes do not change an array already returned.
		return buffer.toByteArray();
	}

	@Override
	public void setWriteListener(WriteListener arg0) {
	}

	@Override
	public void close() throws IOException {
		// Closing a ByteArrayOutputStream has no effect, so the content stays readable and
		// writable afterwards.
		buffer.close();
		
	}
}
