/*
 * Callback receiving a processed file together with an integer status.
 */
package com.velronia.commons.callbacks;

import java.io.File;

public interface FileProcessListener {
	public void onFileProcessed(File file, int status);
}
