package com.velronia.commons.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides a null output stream to use.
 *
 */
public class NullOutputStream extends OutputStream {
	public void write(int b) throws IOException {
	}

	public void write(byte buf[], int off, int len) {
	}

	public void write(byte buf[]) {
	}
}
