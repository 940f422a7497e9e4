/*
 * Callback told of a file plus an int type, TYPE_1 being one.
 */
package com.velronia.commons.callbacks;

import java.io.File;

public interface FileEventListener {
	public static final int TYPE_1 = 1;
	
	public void onFile(File file, int type);
}
