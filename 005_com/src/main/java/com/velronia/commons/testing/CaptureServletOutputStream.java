/*
 * Collects every byte written to it in an in-memory buffer so that a test can read back the whole
 * body with toByteArray, and each write overload forwards straight to that buffer.
 */
package com.velronia.commons.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class CaptureServletOutputStream extends ServletOutputStream {

	/**
	 * Grows as needed and is shared by all three write overloads, so bytes land in the order they
	 * were written, whichever overload wrote them.
	 */
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	@Override
	public void close() throws IOException {
		baos.close();
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
	}

	public byte[] toByteArray() {
		return baos.toByteArray();
	}

	@Override
	public void write(int b) throws IOException {
		baos.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		baos.write(b, off, len);
	}

	@Override
	public void write(byte[] b) throws IOException {
		baos.write(b);
	}
}
