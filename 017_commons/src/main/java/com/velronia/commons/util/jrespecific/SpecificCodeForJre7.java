/*
 * Wraps the byte array in a ZipInputStream and names UTF-8 explicitly through the two-argument
 * constructor, whose charset decodes entry names and comments.
 */
package com.velronia.commons.util.jrespecific;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

public class SpecificCodeForJre7  implements SpecificCode {

	@Override
	public ZipInputStream createZipInputStream(byte[] inputBytes) {
		return new ZipInputStream(new ByteArrayInputStream(inputBytes), Charset.forName("UTF-8"));
	}
}
