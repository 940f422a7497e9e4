/*
 * Decides whether a file name is excluded by checking it against a suffix list held by
 * FileBackedList. The list is seeded with six defaults and tied to a file under the configuration
 * path. Callers reach it through the lazily created single instance.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.FileBackedList;
import com.velronia.xeams.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

public class ExtensionFilter extends FileBackedList {

  private static ExtensionFilter instance = null;

  @Override
  protected void addDefaultEntries() {
    data.add(StringDecoder.decode(""));
    data.add(StringDecoder.decode(""));
    data.add(StringDecoder.decode(""));
    data.add(StringDecoder.decode(""));
    data.add(StringDecoder.decode(""));
    data.add(StringDecoder.decode(""));

  }

  @Override
  protected File getFile() {
    return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
  }

  public static ExtensionFilter getInstance() {
    if (instance == null) {
      instance = new ExtensionFilter();
    }

    return instance;
  }

  /**
   * Null or empty names count as excluded; otherwise any case-sensitive suffix match excludes the
   * name.
   */
  public boolean isExcluded(String FileName) {
    if (FileName == null || FileName.isEmpty()) {
      return true;
    }

    for (String s : data) {
      if (FileName.endsWith(s)) {
        return true;
      }
    }

    return false;
  }

  private ExtensionFilter() {
    super(false, false, false);
  }
}
