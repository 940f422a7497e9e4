package com.velronia.commons.util;

import java.io.File;

/**
 * Similar to java.io.FileFilter; decides whether a file should be processed.
 */
public interface FileAcceptor {

	/**
	 * Method returns true if it is OK to process given file
	 */
	boolean accept(File pathname);
}
