/*
 * Exposes two TGlob stream helpers as static methods: one writes an InputStream into a file and
 * returns TGlob's boolean, the other copies one stream into another and returns TGlob's long
 * result.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This facade provides access to common utility components.
 *
 */
public class SynCommonFacade {

	public static boolean inputStreamToFile(File theFile, InputStream iStream) {
		return TGlob.inputStreamToFile(theFile, iStream);
	}

	/**
	 * IOException from the copy reaches the caller unchanged.
	 */
	public static long inputStreamToOutputStream(InputStream source, OutputStream target) throws IOException {
		return TGlob.inputStreamToOutputStream(source, target);
	}
}
