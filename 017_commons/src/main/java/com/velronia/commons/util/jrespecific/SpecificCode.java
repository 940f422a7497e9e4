/*
 * Declares the one factory method used to open ZIP streams over in-memory bytes.
 */
package com.velronia.commons.util.jrespecific;

import java.util.zip.ZipInputStream;

public interface SpecificCode {
	public ZipInputStream createZipInputStream(byte[] inputBytes);
}
