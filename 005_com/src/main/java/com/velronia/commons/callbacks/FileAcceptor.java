/*
 * Filter deciding whether a file passes size bounds, a date flag and files-only criteria.
 */
package com.velronia.commons.callbacks;

import java.io.File;

public interface FileAcceptor {
	public boolean accept(File f, long sizeMin, long sizeMax, int dateFlag, boolean filesOnly);
}
