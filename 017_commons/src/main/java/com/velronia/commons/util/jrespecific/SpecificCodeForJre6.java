/*
 * Wraps the byte array in a ZipInputStream built without a charset argument, so entry names are
 * decoded with that constructor's default, UTF-8.
 */
package com.velronia.commons.util.jrespecific;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

public class SpecificCodeForJre6  implements SpecificCode {

	@Override
	public ZipInputStream createZipInputStream(byte[] inputBytes) {
		return new ZipInputStream(new ByteArrayInputStream(inputBytes));
	}
}
