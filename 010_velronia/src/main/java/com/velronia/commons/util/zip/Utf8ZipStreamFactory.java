/*
 * Opens a byte array as a ZipInputStream that decodes entry names as UTF-8; JvmZipSupport picks it
 * when isNonStandardJvm is true.
 */
package com.velronia.commons.util.zip;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

public class Utf8ZipStreamFactory implements ZipStreamFactory{


	@Override
	public ZipInputStream createZipStream(byte[] content) {
		return new ZipInputStream(new ByteArrayInputStream(content), Charset.forName("UTF-8"));
	}
}
