/*
 * Callback that gives a file and an integer progress value, plus one flag constant.
 */
package com.velronia.commons.callback;

import java.io.File;

public interface FileProgressListener {
	public static final int FLAG_1 = 1; 
	void onFileProgress(File file, int progress);
}
