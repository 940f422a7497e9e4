package com.velronia.commons.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple output stream that ignores everything that is sent to it. And, I mean, <i>everything</i>.
 */
public class NullOutputStream extends OutputStream {
	@Override
	public void write(byte b[]) {
	}

	@Override
	public void write(byte b[], int off, int len) {
	}

	@Override
	public void write(int b) throws IOException {
	}

}
