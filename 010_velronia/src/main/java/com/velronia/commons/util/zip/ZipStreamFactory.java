/*
 * Hides how in-memory zip bytes become a ZipInputStream.
 */
package com.velronia.commons.util.zip;

import java.util.zip.ZipInputStream;

public interface ZipStreamFactory {
	ZipInputStream createZipStream(byte[] content);
}
