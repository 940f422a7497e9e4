package com.velronia.relay.mock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class MockOutputStream extends ServletOutputStream {

	ByteArrayOutputStream b;
	
	public MockOutputStream() { this.b = new ByteArrayOutputStream(); }

	public void write(byte[] b, int off, int len) { this.b.write(b, off, len); }

	public void write(byte[] b) throws IOException { this.b.write(b); }

	public void write(int b) throws IOException { this.b.write(b); }

	public void close() throws IOException { this.b.close(); }

	public byte[] getBytes() { return this.b.toByteArray(); }

	/** Always ready: the bytes go to memory. */
	public boolean isReady() { return true; }

	/** Writing never blocks, so the listener is told at once that it may write. */
	public void setWriteListener(WriteListener listener) {
		try {
			listener.onWritePossible();
		} catch (IOException e) {
			listener.onError(e);
		}
	}

}
