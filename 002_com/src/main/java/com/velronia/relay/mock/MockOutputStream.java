package com.velronia.relay.mock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class MockOutputStream extends ServletOutputStream {

	ByteArrayOutputStream b;
	
	public MockOutputStream() { this.b = new ByteArrayOutputStream(); }

	public void write(byte[] b, int off, int len) { this.b.write(b, off, len); }

	public void write(byte[] b) throws IOException { this.b.write(b); }

	public void write(int b) throws IOException { this.b.write(b); }

	public void close() throws IOException { this.b.close(); }

	public byte[] getBytes() { return this.b.toByteArray(); }

}
