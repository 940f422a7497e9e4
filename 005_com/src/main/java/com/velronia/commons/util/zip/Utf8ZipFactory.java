/*
 * Wraps an in-memory zip byte array in a ZipInputStream whose entry names are decoded with an
 * explicitly named UTF-8 charset.
 */
package com.velronia.commons.util.zip;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

public class Utf8ZipFactory implements ZipFactory {
	public ZipInputStream createZipStream(byte[] buffer){
		return new ZipInputStream(new ByteArrayInputStream(buffer), Charset.forName("UTF-8"));
	}
}
