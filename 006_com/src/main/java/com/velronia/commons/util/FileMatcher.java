/*
 * Extends DirectoryIOViewer with a hook that receives a matched File and returns a boolean.
 */
package com.velronia.commons.util;

import java.io.File;

public interface FileMatcher extends DirectoryIOViewer {

	public abstract boolean matchingFileFound(File match);

}
