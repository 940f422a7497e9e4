/*
 * Opens a byte array as a ZipInputStream through the constructor that takes no charset.
 */
package com.velronia.commons.util.zip;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

public class DefaultZipStreamFactory implements ZipStreamFactory {
	@Override
	public ZipInputStream createZipStream(byte[] content) {
		return new ZipInputStream(new ByteArrayInputStream(content));
	}
}
