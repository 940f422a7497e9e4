/*
 * Callback told of each file and its number as processing moves along.
 */
package com.velronia.commons.callback;

import java.io.File;

public interface FileProgressListener {
    public static final int FILE_STARTED = 1;
    public void onFileProgress(File currentFile, int no);
}
