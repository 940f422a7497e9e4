package com.velronia.util;

import java.io.IOException;
import java.io.OutputStream;

// Output stream that discards everything written to it.
public class NullOutputStream extends OutputStream {
	@Override
	public void write(int b) throws IOException {
	}
	@Override
	public void write(byte[] b, int off, int len) {
	}
	@Override
	public void write(byte[] b) {
	}
}
