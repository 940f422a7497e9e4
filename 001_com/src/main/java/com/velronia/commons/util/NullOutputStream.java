/*
 * Discards every byte written to it: each write overload returns at once. It serves wherever an
 * OutputStream is required but output is unwanted.
 */
package com.velronia.commons.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * null device
 */
public class NullOutputStream extends OutputStream {

	@Override
	public void write(byte b[]) {
		return;
	}

	@Override
	public void write(byte b[], int off, int len) {
		return;
	}

	@Override
	public void write(int arg0) throws IOException {
		return;
	}
}
