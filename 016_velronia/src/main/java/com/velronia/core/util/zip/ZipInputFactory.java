/*
 * Shared instance that wraps a byte array in a ZipInputStream; the caller reads entries with
 * getNextEntry and closes the stream.
 */
package com.velronia.core.util.zip;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

/** Opens zip data held in memory. */
public class ZipInputFactory {
	private static final ZipInputFactory INSTANCE = new ZipInputFactory();

	public static ZipInputFactory getInstance() {
		return INSTANCE;
	}

	public ZipInputStream open(byte[] zip) {
		return new ZipInputStream(new ByteArrayInputStream(zip));
	}
}
