/*
 * Declares handling a File in an int mode. DEFAULT_MODE equals 1.
 */
package com.velronia.task;

import java.io.File;

public interface FileHandler {
  public static final int DEFAULT_MODE = 1;

  public void handleFile(File file, int mode);
}
