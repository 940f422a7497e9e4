/*
 * Callback that reports an integer status code for a given file.
 */
package com.velronia.commons.callback;

import java.io.File;

public interface FileStatusListener {
	void onFileStatus(File file, int status);
}
