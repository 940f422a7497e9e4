/*
 * Wraps an in-memory zip byte array in a ZipInputStream built with its single-argument
 * constructor.
 */
package com.velronia.commons.util.zip;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

public class DefaultZipFactory implements ZipFactory {
	public ZipInputStream createZipStream(byte[] buffer){
		return new ZipInputStream(new ByteArrayInputStream(buffer));
	}
}
