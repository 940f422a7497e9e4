package com.velronia.commons.listener;

import java.io.File;

/** Told the result of each file a batch task processed. */
public interface FileStatusListener {
	void onFileProcessed(File file, int status);
}
