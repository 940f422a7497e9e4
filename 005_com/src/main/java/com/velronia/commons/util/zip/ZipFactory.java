/*
 * Abstracts how an in-memory zip byte array becomes a readable ZipInputStream.
 */
package com.velronia.commons.util.zip;

import java.util.zip.ZipInputStream;

public interface ZipFactory {
	ZipInputStream createZipStream(byte[] buffer);
}
